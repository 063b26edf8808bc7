package io.veltelor.veltelor.contract;

public interface RequestContract {
    /**
     * requestSent and displayError report the outcome, separately from showing or hiding the form.
     */
    public interface RequestView {
        void returnToBrand();

        void hideRequestForm();

        void displayError(int message);

        void requestSent();
    }
}
