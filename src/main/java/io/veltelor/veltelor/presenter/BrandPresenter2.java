/*
 * Drives a brand screen: it fetches the brand through the data processor, then reads the stored
 * copy back and has the view build its pager and, after a delay, attach it. Later actions such as
 * unposting a photo, changing an image's sharedTo value and loading invite codes each go through
 * the processor with a callback, and unposting triggers a brand reload. Errors are logged and,
 * where the user must know, turned into view messages. The brandId set at construction is the key
 * for every brand call.
 */
package io.veltelor.veltelor.presenter;

import android.os.Handler;
import android.util.Log;

import io.veltelor.veltelor.R;
import io.veltelor.veltelor.contract.BrandContract.BrandPresenter;
import io.veltelor.veltelor.contract.BrandContract.BrandView;
import io.veltelor.veltelor.data.DataProcessor;
import io.veltelor.veltelor.pojo.Brand;

import java.util.List;

public class BrandPresenter2 implements BrandPresenter {

    private BrandView view;

    private DataProcessor dataProcessor;

    private Long brandId;

    public BrandPresenter2(BrandView view, DataProcessor dataProcessor, Long brandId) {
        this.view = view;
        this.dataProcessor = dataProcessor;
        this.brandId = brandId;
    }

    @Override
    public void initialize(){
        // Fetches with refresh true, then reads the brand back in the callback rather than taking
        // it from the fetch result.
        dataProcessor.fetchBrand(true, brandId, new DataProcessor.LoadingCompleteCallback() {
            @Override
            public void onSuccess() {
                final Brand brand = getBrand();
                view.showBrand(brand);
                // storeEnabled is read straight from the brand, so the stored brand must exist
                // once the fetch succeeds; the same flag later decides the tab setup.
                view.buildPagerAdapter(brand.storeEnabled);

                // new Handler() binds to the calling thread's Looper. The pager adapter is attached
                // and the tabs are set up one second after the brand is shown.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // brand is the final local captured at success time, so the pager and tabs
                        // use that snapshot even if reloadBrand shows a newer brand within the
                        // delay.
                        view.attachPagerAdapter();
                        view.setupTabs(brand.storeEnabled);
                    }
                }, 1000);
            }

            @Override
            public void onError(String message) {
                Log.e("ERROR_LOG", "Error fetching brand: " + message);
                // Only the exact message "Forbidden" takes the unavailable path. A switch on a null
                // String throws NullPointerException, so message must not be null.
                switch (message) {
                    case "Forbidden":
                        view.showBrandUnavailable();
                        break;
                    default:
                        view.displayError(R.string.error_message_content);
                        // Any other error shows a generic message and then lets the view choose
                        // between a guide and going back.
                        view.showGuideOrGoBack();
                }
            }
        });
    }

    /**
     * Leaves starting the photo flow to the view and fetches nothing here.
     */
    @Override
    public void addNewPhoto() {
        view.startBrandingActivity(brandId);
    }

    @Override
    public void unpostPhoto(Long imageId) {
        // After unposting, the brand is refetched through reloadBrand(true) and the view is told
        // via refreshPhotos.
        dataProcessor.unpostPhoto(imageId, new DataProcessor.LoadingCompleteCallback() {
            @Override
            public void onSuccess() {
                reloadBrand(true);
                view.refreshPhotos();
            }

            @Override
            public void onError(String message) {
                Log.e("ERROR_LOG", "Error unposting image: " + message);
            }
        });
    }

    @Override
    public void updateSharedTo(Long imageId, String sharedTo) {
        // Success and failure are only logged; the view is not updated either way.
        dataProcessor.updateSharedTo(imageId, sharedTo, new DataProcessor.LoadingCompleteCallback() {
            @Override
            public void onSuccess() {
                Log.i("VELTELOR_LOG", "Successfully updated sharedTo for image on backend");
            }

            @Override
            public void onError(String message) {
                Log.e("ERROR_LOG", "Error updating sharedTo for image on backend: " + message);
            }
        });
    }

    @Override
    public Long getBrandId(){
        return brandId;
    }

    @Override
    public void reloadBrand(boolean refresh){
        // refresh is passed on as fetchBrand's first argument. On success the brand is re-read
        // from the data processor and redisplayed.
        dataProcessor.fetchBrand(refresh, brandId, new DataProcessor.LoadingCompleteCallback() {
            @Override
            public void onSuccess() {
                Log.i("VELTELOR_LOG", "Successfully fetched brand");
                Brand brand = dataProcessor.getBrand(brandId);
                view.showBrand(brand);
                // After each successful reload the view redraws the brand, then animates points
                // and refreshes rewards, in that order.
                view.animatePoints();
                view.refreshRewards();
            }

            @Override
            public void onError(String message) {
                Log.e("ERROR_LOG", "Error fetching brand: " + message);
                // Unlike the initial fetch, a failed reload only shows the generic message:
                // "Forbidden" is not singled out and showGuideOrGoBack is not called.
                view.displayError(R.string.error_message_content);
            }
        });
    }

    @Override
    public Brand getBrand(){
        return dataProcessor.getBrand(brandId);
    }

    @Override
    public boolean isBrandStored(){
        // Checks local storage only; no fetch is started.
        return dataProcessor.brandExistsInLocalStorage(brandId);
    }

    @Override
    public void loadInviteCodes(){
        dataProcessor.getInviteCodes(brandId, new DataProcessor.FetchingCompleteCallback() {
            @Override
            public void onSuccess(Object object) {
                // The cast checks only that the result is a List; its elements are taken as
                // strings without a check.
                showInviteCodes((List<String>) object);
            }

            @Override
            public void onError(String message) {
                Log.e("ERROR_LOG", "Error fetching invite codes: " + message);
                view.displayError(R.string.error_message_content);
            }

            // Declared on the anonymous callback, so it is reachable only from inside it.
            public void showInviteCodes(List<String> tags){
                Log.i("VELTELOR_LOG", "Successfully fetched invite codes.");
                view.showTags(tags);
            }
        });
    }
}
