/*
 * Drives the share screen through a DataProcessor and a ShareView. loadBrand fetches a brand, and
 * optionally a reward, then sends the view a location and the hashtag that wins. The other methods
 * pass the submission upload, the shared-to update, the Facebook link and the unposting on to the
 * processor, and report the outcome to the view or only to the log. The brand field is set only in
 * loadBrand's success callback, and uploadSubmission reads brand.brandId, so loadBrand must have
 * succeeded before an upload.
 */
package io.veltelor.veltelor.presenter;

import android.graphics.Bitmap;
import android.util.Log;

import androidx.annotation.NonNull;

import io.veltelor.veltelor.R;
import io.veltelor.veltelor.contract.ShareContract.ShareView;
import io.veltelor.veltelor.data.DataProcessor;
import io.veltelor.veltelor.data.DataProcessor.FetchingCompleteCallback;
import io.veltelor.veltelor.data.DataProcessor.LoadingCompleteCallback;
import io.veltelor.veltelor.fragments.ShareFragment;
import io.veltelor.veltelor.pojo.Brand;
import io.veltelor.veltelor.pojo.Reward;
import io.veltelor.veltelor.social.facebook.FacebookAuthKt;

public class BrandSubmissionPresenter {

    private DataProcessor processor;
    private ShareView view;
    /**
     * Null until loadBrand succeeds; getBrand returns whatever is here.
     */
    private Brand brand;
    /**
     * Set only when loadBrand gets a non-null rewardId.
     */
    private Reward reward;

    public BrandSubmissionPresenter(ShareView view, final DataProcessor processor) {
        this.view = view;
        this.processor = processor;
    }

    public void loadBrand(final long brandId, final Long rewardId) {
        this.processor.fetchBrand(false, brandId, new LoadingCompleteCallback() {
            @Override
            public void onSuccess() {
                // After the fetch completes, the brand and the reward are read back from the
                // processor by id, not from the callback.
                brand = processor.getBrand(brandId);
                if (rewardId != null) {
                    reward = processor.getReward(rewardId);
                }
                // The reward's hashtag overrides the brand's only when it is non-null and
                // non-empty; for example, brand "#a" with reward "" keeps "#a", while reward "#b"
                // gives "#b".
                String prioHashtag = brand.hashtag;

                if (reward != null && reward.hashtag != null && !reward.hashtag.isEmpty()) {
                    prioHashtag = reward.hashtag;
                }

                // Only the first address is shown; a null or empty address list sends an empty
                // string instead.
                if(brand.addresses != null && !brand.addresses.isEmpty()) {
                    view.showLocationAndHashtag(brand.addresses.get(0), prioHashtag);
                } else {
                    view.showLocationAndHashtag("", prioHashtag);
                }
            }

            @Override
            public void onError(String error) {
                Log.e("ERROR_LOG", error);
                view.showErrorMessage(error);
            }
        });
    }

    /**
     * Requires a loaded brand, because its brandId is read here before the request is made.
     */
    public void uploadSubmission(ShareFragment.SharePayload payload, Bitmap image,
                                 String sharedTo, String hashtag) {
        this.processor.uploadSubmission(brand.brandId, payload, image, sharedTo, hashtag,
                new FetchingCompleteCallback<Long>() {
            public void onSuccess(Long imageId) {
                onSubmissionUploaded(imageId);
            }

            // A plain helper inside the callback; the returned image id goes straight to the view.
            public void onSubmissionUploaded(Long imageId) {
                view.showUploadSuccess(imageId);
            }

            @Override
            public void onError(String error) {
                view.showUploadError(error);
            }
        });
    }

    public Brand getBrand() {
        return this.brand;
    }

    public void updateSharedTo(Long imageId, String sharedTo) {
        this.processor.updateSharedTo(imageId, sharedTo, new LoadingCompleteCallback() {
            @Override
            public void onSuccess() {
                Log.i("VELTELOR_LOG", "Successfully updated sharedTo for image on backend");
            }

            @Override
            public void onError(String error) {
                Log.e("ERROR_LOG", "Error updating sharedTo for image on backend: " + error);
            }
        });
    }

    /**
     * On failure, the view gets the generic Facebook error string and the local Facebook
     * authorization is also dropped through FacebookAuthKt.unAuthorize.
     */
    public void connectFacebook(@NonNull String token) {
        this.processor.connectFacebookAccount(token, new LoadingCompleteCallback() {
            @Override
            public void onSuccess() {
                Log.i("VELTELOR_LOG", "Successfully connected Facebook account");
                view.showFacebookConnected();
            }

            @Override
            public void onError(String error) {
                Log.e("ERROR_LOG", "Error connecting Facebook account");
                view.displayError(R.string.facebook_general_error);
                FacebookAuthKt.unAuthorize();
            }
        });
    }

    /**
     * Reads the user the processor already holds; a non-null facebookId counts as a linked
     * account.
     */
    public boolean hasFacebookAccount(long userId) {
        return this.processor.getUser(userId).facebookId != null;
    }

    /**
     * The outcome is only logged; the view is not told either way.
     */
    public void unpostPhoto(Long imageId) {
        this.processor.unpostPhoto(imageId, new LoadingCompleteCallback() {
            @Override
            public void onSuccess() {
                Log.i("VELTELOR_LOG", "Successfully unposted image");
            }

            @Override
            public void onError(String error) {
                Log.e("ERROR_LOG", "Error unposting image: " + error);
            }
        });
    }
}
