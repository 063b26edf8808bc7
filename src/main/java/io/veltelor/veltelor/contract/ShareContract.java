package io.veltelor.veltelor.contract;

public interface ShareContract {
    public interface ShareView {
        void showLocationAndHashtag(String location, String hashtag);
        void showFacebookConnected();
        void displayError(int message);
        void showErrorMessage(String resultMessage);
        void showUploadError(String resultMessage);
        /**
         * postId is a boxed Long, so null can be passed here, unlike the primitive long ids in
         * other views.
         */
        void showUploadSuccess(Long postId);
    }
}
