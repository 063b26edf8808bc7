/*
 * Pairs a brand presenter with a brand view. The presenter initializes and reloads a brand, edits
 * a photo's sharing, unposts photos and loads invite codes. The view renders the brand, tags,
 * errors, points and paged tabs.
 */
package io.veltelor.veltelor.contract;

import io.veltelor.veltelor.pojo.Brand;

import java.util.List;

public interface BrandContract {
    interface BrandPresenter {

        void initialize();
        void updateSharedTo(Long imageId, String sharedTo);
        void unpostPhoto(Long imageId);
        void addNewPhoto();
        Long getBrandId();
        Brand getBrand();
        boolean isBrandStored();
        void loadInviteCodes();
        void reloadBrand(boolean refresh);

    }

    interface BrandView {
        void showBrand(Brand brand);
        void showGuideOrGoBack();
        void showTags(List<String> tags);

        void animatePoints();
        void showBrandUnavailable();

        /**
         * Takes the same hasStore flag that setupTabs receives.
         */
        void buildPagerAdapter(boolean hasStore);
        void displayError(int resourceId);

        void startBrandingActivity(Long brandId);

        void setupTabs(boolean hasStore);

        /**
         * Both refresh calls are deprecated, so each use gets a compiler warning.
         */
        @Deprecated void refreshPhotos();
        @Deprecated void refreshRewards();

        void attachPagerAdapter();
    }
}
