/*
 * Declares the data operations the app calls, grouped by the comment markers into areas such as
 * landing, brands, images, rewards, cart and receipts. Methods come in two shapes. Some return a
 * value straight from the call, like getBrand(id) or getHomeCells(shared, offset). Others return
 * void and report through a DataProcessor.LoadingCompleteCallback, which carries no type
 * parameter, or a FetchingCompleteCallback<T>, whose type argument names the result, such as
 * String, Boolean or List<City>. Many fetch methods take isRefresh together with an offset or
 * limit, which pairs them with direct getters that read pages by offset.
 */
package io.veltelor.veltelor.data;

import android.graphics.Bitmap;

import io.veltelor.veltelor.api.poko.req.AdditionalUserInfo;
import io.veltelor.veltelor.api.poko.req.DeliveryInfoRequestModel;
import io.veltelor.veltelor.api.poko.req.OTPLoginCredentials;
import io.veltelor.veltelor.api.poko.req.SurveyRewardAnswers;
import io.veltelor.veltelor.api.poko.req.TwitterInfo;
import io.veltelor.veltelor.api.poko.res.CategoryModel;
import io.veltelor.veltelor.fragments.ShareFragment;
import io.veltelor.veltelor.dataclasses.City;
import io.veltelor.veltelor.dataclasses.RewardImage;
import io.veltelor.veltelor.pojo.Brand;
import io.veltelor.veltelor.pojo.DeliveryInfo;
import io.veltelor.veltelor.pojo.HomeCell;
import io.veltelor.veltelor.pojo.Image;
import io.veltelor.veltelor.pojo.Notification;
import io.veltelor.veltelor.pojo.Receipt;
import io.veltelor.veltelor.pojo.Reward;
import io.veltelor.veltelor.pojo.StoreItem;
import io.veltelor.veltelor.pojo.User;

import java.util.ArrayList;
import java.util.List;

public interface DataProcessorModel {

    /*CHECK STATE DATA*/
    void connectFacebookAccount(String access_token, DataProcessor.LoadingCompleteCallback callback);
    void updateTwitterInfo(TwitterInfo twitterInfo, DataProcessor.LoadingCompleteCallback callback);
    /**
     * Takes any Object rather than a specific request type, so the compiler checks nothing about
     * what is passed.
     */
    void updateAdditionalUserInfo(Object additionalUserInfo, DataProcessor.LoadingCompleteCallback callback);
    void updateInstagramToken(String token, DataProcessor.LoadingCompleteCallback callback);
    void checkInstagramUsername(String instagramUsername, DataProcessor.LoadingCompleteCallback callback);
    /**
     * Requires the concrete ArrayList type, so a plain List must be copied into an ArrayList
     * before the call.
     */
    void updateCategories(ArrayList<Integer> categoryIds, DataProcessor.LoadingCompleteCallback callback);
    /*END CHECK STATE DATA*/

    /*LANDING DATA*/
    void loadStatistics(boolean isRefresh, DataProcessor.LoadingCompleteCallback callback);
    /**
     * The voucher code comes back as a String through the typed callback, not as a return value.
     */
    void fetchVoucherCode(long rewardId, DataProcessor.FetchingCompleteCallback<String> callback);
    /**
     * The answer arrives as a Boolean in the callback.
     */
    void checkEmail(String email, DataProcessor.FetchingCompleteCallback<Boolean> callback);
    void addSocialAccount(String provider, String accessToken, DataProcessor.LoadingCompleteCallback callback);

    /**
     * Yields a String result through the callback. requestOTP below takes only the phone number
     * and reports no typed result.
     */
    void OTPLogin(OTPLoginCredentials otpLoginCredentials, DataProcessor.FetchingCompleteCallback<String> callback);
    void requestOTP(String phone, DataProcessor.LoadingCompleteCallback callback);
    /*END LANDING DATA*/

    /*CATEGORY DATA*/
    void fetchCategories(boolean isRefresh, DataProcessor.FetchingCompleteCallback<List<CategoryModel.Category>> fetchingCompleteCallback);
    /*END CATEGORY DATA*/


    /*GENERAL APP DATA*/
    @Deprecated
    DatabaseHelper getDatabaseHelper();
    void fetchCities(DataProcessor.FetchingCompleteCallback<List<City>> fetchingCompleteCallback);
    void clearData(DataProcessor.LoadingCompleteCallback callback);
    void registerStoreView(long rewardId, DataProcessor.LoadingCompleteCallback callback);
    void registerStoreClick(long rewardId, DataProcessor.LoadingCompleteCallback callback);
    void suggestBrand(String brandName, DataProcessor.LoadingCompleteCallback callback);
    void reportImage(long imageId, String reason, DataProcessor.LoadingCompleteCallback callback);
    /**
     * The brand id is a boxed Long here, unlike the primitive long ids taken by registerStoreView
     * and registerStoreClick.
     */
    void fetchBrandImages(boolean isRefresh, int limit, Long brandId, boolean feature, DataProcessor.LoadingCompleteCallback callback);
    void loadImage(Long imageId, DataProcessor.LoadingCompleteCallback callback);
    /*END GENERAL APP DATA*/


    /*NOTIFICATION DATA*/
    List<Notification> getNotificationsByOffset(int offset);
    /**
     * Takes no offset, unlike getNotificationsByOffset, which returns one page.
     */
    List<Notification> getNotifications();
    void fetchNotifications(boolean isRefresh, int offset, DataProcessor.LoadingCompleteCallback callback);
    /**
     * Despite the get prefix, the count is not returned. It arrives as an Integer through the
     * callback.
     */
    void getUnreadNotificationsCount(DataProcessor.FetchingCompleteCallback<Integer> callback);
    /*END NOTIFICATION DATA*/


    /*BRAND FEED DATA*/
    List<Brand> getBrands(int offset);
    /**
     * Takes the callback as the first argument, then userId, isRefresh and offset. This order
     * differs from most fetch methods here.
     */
    void fetchHomeCellsForUser(DataProcessor.LoadingCompleteCallback callback, int userId, boolean isRefresh, int offset);
    /**
     * Uses a raw FetchingCompleteCallback, so this signature does not fix the type of the result
     * handed back.
     */
    void uploadSubmission(long brandId, ShareFragment.SharePayload sharePayload, Bitmap bitmap, String title, String caption, DataProcessor.FetchingCompleteCallback callback);
    /*END BRAND FEED DATA*/


    /*SETTINGS DATA*/
    void updateUserSettings(boolean copyrightApproval, boolean enableNotifications, DataProcessor.LoadingCompleteCallback callback);
    /*END SETTINGS DATA*/


    /*SPOTLIGHT DATA*/
    List<Image> getSpotlightImages(int offset);
    void fetchSpotlightImages(DataProcessor.LoadingCompleteCallback callback, int offset, boolean isRefresh);
    /*END SPOTLIGHT DATA*/


    /*BRAND DATA*/
    Brand getBrand(Long id);
    void updateBrand(Brand brand);
    void fetchBrand(boolean isRefresh, long brandId, DataProcessor.LoadingCompleteCallback callback);
    void joinBrandRequest(Long brandId, String message, String contact, ArrayList<String> links, DataProcessor.LoadingCompleteCallback callback);
    void changeBrandOpenedState(Long brandId, DataProcessor.LoadingCompleteCallback callback);
    /**
     * Answers synchronously with a boolean, with no callback.
     */
    boolean brandExistsInLocalStorage(Long id);
    void fetchHomeCells(DataProcessor.LoadingCompleteCallback callback, long userId, int offset, boolean forceRefresh, String sortCategory);
    /**
     * Same as the overload above, plus an isShared flag placed before sortCategory.
     */
    void fetchHomeCells(DataProcessor.LoadingCompleteCallback callback, long userId, int offset, boolean forceRefresh, boolean isShared, String sortCategory);
    HomeCell getHomeCell(Long id);
    /**
     * Overloaded with getHomeCells(boolean, int) below. A long first argument picks this one, and
     * a boolean picks the other.
     */
    List<HomeCell> getHomeCells(long id, int offset);
    HomeCell getHomeCellForBrand(Long brandId);
    List<HomeCell> getHomeCells(boolean shared, int offset);
    /*END BRAND DATA*/


    /*MY PHOTOS DATA*/
    List<Image> getUserImagesByOffset(int offset, Long userId);
    void updateSharedTo(Long imageId, String sharedTo, DataProcessor.LoadingCompleteCallback callback);
    /**
     * Returns void and takes no callback, so callers get no completion or failure signal.
     */
    void updateLocalInstagramInfo(Long id, String instagram);
    void deletePhoto(Long id, DataProcessor.LoadingCompleteCallback callback);
    void unpostPhoto(Long id, DataProcessor.LoadingCompleteCallback callback);
    /**
     * Like updateLocalInstagramInfo, it takes no callback.
     */
    void updateLocalUserInfo(Long id, AdditionalUserInfo additionalUserInfo);
    void fetchUserImages(boolean isRefresh, int offset, Long userId, DataProcessor.LoadingCompleteCallback callback);
    /**
     * Uses a raw callback, so the type of the user result is not stated in the signature.
     */
    void getCurrentUser(boolean isRefresh, long userId, DataProcessor.FetchingCompleteCallback callback);
    /**
     * Returns a User directly, unlike getCurrentUser and getOtherUser, which report through
     * callbacks.
     */
    User getUser(Long id);
    /**
     * Despite the get prefix, the codes arrive as a List<String> through the callback.
     */
    void getInviteCodes(Long id, DataProcessor.FetchingCompleteCallback<List<String>> callback);
    /*END MY PHOTOS DATA*/


    /*BRAND STICKER DATA*/
    void getBrandStickers(Long brandId, int limit, DataProcessor.LoadingCompleteCallback callback);
    /*END BRAND STICKER DATA*/


    /*PUBLIC REWARDS DATA*/
    List<Reward> getPublicRewards();
    void fetchPublicRewards(boolean isRefresh, DataProcessor.LoadingCompleteCallback callback);
    /*END PUBLIC REWARDS DATA*/


    /*IMAGE DATA*/
    void scoreImage(int instagramId, int quality, DataProcessor.LoadingCompleteCallback callback);
    List<Image> getBrandImagesByOffset(Long brandId, int offset);
    List<Image> getAllBrandImages(Long brandId);
    List<Image> getAllUserImages(Long brandId);
    /**
     * Delivers the images through the typed callback, with count setting how many are requested.
     */
    void fetchImagesForScoring(int count, DataProcessor.FetchingCompleteCallback<List<Image>> callback);
    /*END IMAGE DATA*/


    /*CLAIMED REWARDS DATA*/
    void fetchClaimedItems(int limit, boolean isRefresh, DataProcessor.LoadingCompleteCallback callback);
    /*END CLAIMED REWARDS DATA*/

    /*BRAND OFFERS DATA*/
    List<StoreItem> getStoreItems(Long brandId);
    StoreItem getStoreItemById(Long id);
    List<StoreItem> getStoreItemsByOffset(Long brandId, int offset);
    void fetchStoreItems(Long id, boolean isRefresh, int limit, DataProcessor.LoadingCompleteCallback callback);
    void updateLocalDeliveryInfo(Long id, DeliveryInfo deliveryInfo);
    /**
     * Reports through a LoadingCompleteCallback, which carries no typed user object.
     */
    void getOtherUser(boolean isRefresh, long userId, DataProcessor.LoadingCompleteCallback callback);
    /*END BRAND OFFERS DATA*/


    /*CART DATA*/
    void fetchDeliveryInfo(Long id, DataProcessor.LoadingCompleteCallback callback);
    void confirmDeliveryInfo(long userId, long storeItemId, DeliveryInfoRequestModel deliveryInfoRequestModel, DataProcessor.LoadingCompleteCallback callback);
    /**
     * The final modifiers on interface parameters do not bind implementations, which may declare
     * them without final.
     */
    void updateDeliveryInfo(final DeliveryInfoRequestModel deliveryInfo, final long id, final DataProcessor.LoadingCompleteCallback callback);
    DeliveryInfo getDeliveryInfoById(Long id);
    DeliveryInfo getDeliveryInfoByUserId(Long id);
    /**
     * The new Long value is delivered through the callback rather than returned.
     */
    void checkoutStoreItem(long userId, long quantity, DeliveryInfo deliveryInfo, DataProcessor.FetchingCompleteCallback<Long> callback);
    /*END CART DATA*/

    /*RECEIPT DATA*/
    Receipt getReceiptByOrderId(Long id);
    void fetchReceipt(long userId, DataProcessor.LoadingCompleteCallback callback);
    /*END RECEIPT DATA*/

    /*REWARD DATA*/
    List<Reward> getRewards(Long brandId);
    void fetchRewards(Long brandId, boolean isRefresh, DataProcessor.LoadingCompleteCallback callback);
    /**
     * The final modifiers here have no effect on implementers.
     */
    void fetchReward(final boolean isRefresh, Long rewardId, final DataProcessor.LoadingCompleteCallback callback);
    Reward getReward(Long id);
    void sendSurveyRewardAnswers(Long rewardId, SurveyRewardAnswers surveyRewardAnswers, DataProcessor.LoadingCompleteCallback callback);
    void redeemReward(String cardNumber, int tableNumber, int cvc, final DataProcessor.LoadingCompleteCallback callback);
    /**
     * Winners arrive as a Reward.Winners object. The limit caps how many are requested.
     */
    void fetchRewardWinners(Long rewardId, int limit, DataProcessor.FetchingCompleteCallback<Reward.Winners> fetchingCompleteCallback);
    void fetchRewardImages(Long rewardId, DataProcessor.FetchingCompleteCallback<List<RewardImage>> fetchingCompleteCallback);
    void registerRewardClick(long rewardId, DataProcessor.LoadingCompleteCallback callback);
    /*END REWARD DATA*/
}
