package io.veltelor.veltelor.contract;

public interface RequestContract {
    /**
     * requestSent, returnToBrand and showWrongCode each report one outcome of a join request;
     * displayError shows any other error.
     */
    public interface RequestView {
        void returnToBrand();

        void showWrongCode();

        void displayError(int message);

        void requestSent();
    }
}
