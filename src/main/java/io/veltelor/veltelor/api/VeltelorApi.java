/*
 * Declares the backend's HTTP endpoints for Retrofit, so no request runs in this interface.
 * Retrofit generates an implementation in which each method returns an unexecuted Call; the caller
 * runs it with execute or enqueue, and a Call runs only once, so a retry needs clone. @Path and
 * @Query arguments are written into the URL, @Body objects go through the converter, and the
 * response is parsed into the declared model type. Several methods hit the same URL and differ
 * only in which query parameters they send.
 */
package io.veltelor.veltelor.api;

import io.veltelor.veltelor.api.poko.req.CategoriesRequest;
import io.veltelor.veltelor.api.poko.req.CheckoutRequestModel;
import io.veltelor.veltelor.api.poko.req.DeliveryInfoRequestModel;
import io.veltelor.veltelor.api.poko.req.Email;
import io.veltelor.veltelor.api.poko.req.FbToken;
import io.veltelor.veltelor.api.poko.req.FirebaseToken;
import io.veltelor.veltelor.api.poko.req.ImageReportReason;
import io.veltelor.veltelor.api.poko.req.ImageScore;
import io.veltelor.veltelor.api.poko.req.ImageSharedTo;
import io.veltelor.veltelor.api.poko.req.JoinRequest;
import io.veltelor.veltelor.api.poko.req.OTPLoginCredentials;
import io.veltelor.veltelor.api.poko.req.RedeemReward;
import io.veltelor.veltelor.api.poko.req.SocialAccount;
import io.veltelor.veltelor.api.poko.req.SuggestBrand;
import io.veltelor.veltelor.api.poko.req.SurveyRewardAnswers;
import io.veltelor.veltelor.api.poko.req.TwitterInfo;
import io.veltelor.veltelor.api.poko.req.UserSettings;
import io.veltelor.veltelor.api.poko.res.AuthModel;
import io.veltelor.veltelor.api.poko.res.BooleanHashMapModel;
import io.veltelor.veltelor.api.poko.res.CategoryModel;
import io.veltelor.veltelor.api.poko.res.CityModel;
import io.veltelor.veltelor.api.poko.res.ClaimedItemModel;
import io.veltelor.veltelor.api.poko.res.DeliveryInfoModel;
import io.veltelor.veltelor.api.poko.res.HomeCellsModel;
import io.veltelor.veltelor.api.poko.res.ImagesModel;
import io.veltelor.veltelor.api.poko.res.InstagramCheckModel;
import io.veltelor.veltelor.api.poko.res.InstagramUserDataModel;
import io.veltelor.veltelor.api.poko.res.InviteCodesModel;
import io.veltelor.veltelor.api.poko.res.JoinRequestModel;
import io.veltelor.veltelor.api.poko.res.NotificationsModel;
import io.veltelor.veltelor.api.poko.res.ObjectModel;
import io.veltelor.veltelor.api.poko.res.PhotoModel;
import io.veltelor.veltelor.api.poko.res.ReceiptModel;
import io.veltelor.veltelor.api.poko.res.RedeemRewardModel;
import io.veltelor.veltelor.api.poko.res.RewardCodeModel;
import io.veltelor.veltelor.api.poko.res.RewardImagesModel;
import io.veltelor.veltelor.api.poko.res.RewardWinnersModel;
import io.veltelor.veltelor.api.poko.res.RewardsModel;
import io.veltelor.veltelor.api.poko.res.SettingsModel;
import io.veltelor.veltelor.api.poko.res.SingleBrandModel;
import io.veltelor.veltelor.api.poko.res.SingleRewardModel;
import io.veltelor.veltelor.api.poko.res.StickersModel;
import io.veltelor.veltelor.api.poko.res.StoreListingModel;
import io.veltelor.veltelor.api.poko.res.SubmissionModel;
import io.veltelor.veltelor.api.poko.res.UnreadNotificationsModel;
import io.veltelor.veltelor.api.poko.res.UserModel;
import io.veltelor.veltelor.social.instagram.InstagramToken;

import java.util.ArrayList;
import java.util.Map;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.PartMap;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Retrofit interface, resolved against the base URL stored as the selected region. Paths starting
 * with "/" replace the base URL's path. The few without it ("api/city", "api/reward/public",
 * "api/brand/{brandId}/join", "auth/user/login") are appended to that path instead.
 */
public interface VeltelorApi {

    @POST("/auth/user/requestOtp")
    Call<AuthModel> requestOtp(@Body Email email);

    /**
     * Answers with the same AuthModel type as requestOtp and loginWithFacebook, so one response
     * handler can read all three.
     */
    @POST("/auth/user/login")
    Call<AuthModel> loginWithOtp(@Body OTPLoginCredentials credentials);

    /**
     * Same endpoint as loginWithOtp, but written without a leading slash. Both reach the same URL
     * only when the base URL's path is the root.
     */
    @POST("auth/user/login")
    Call<AuthModel> loginWithFacebook(@Body FbToken token);

    /**
     * No argument selects the user here. Compare getUserById, which puts the id in the path.
     */
    @GET("/api/user")
    Call<UserModel> getUser();

    /**
     * The InstagramToken is sent as the JSON body, and the answer is read as a generic ObjectModel
     * rather than a user.
     */
    @POST("/api/user/connectInstagram")
    Call<ObjectModel> connectInstagram(@Body InstagramToken token);

    /**
     * Sent as a PUT with the FirebaseToken as the JSON body, and parsed as AuthModel like most
     * update calls here.
     */
    @PUT("/api/user/firebasetoken")
    Call<AuthModel> updateFirebaseToken(@Body FirebaseToken token);

    @PUT("/api/user/social")
    Call<AuthModel> updateSocialAccount(@Body SocialAccount social);

    /**
     * Takes the same FbToken body as loginWithFacebook but returns a UserModel instead of an
     * AuthModel.
     */
    @PUT("/api/user/facebook")
    Call<UserModel> updateFacebook(@Body FbToken token);

    @PUT("/api/user/twitter")
    Call<AuthModel> updateTwitterInfo(@Body TwitterInfo info);

    /**
     * Retrofit percent-encodes the username before it goes into the path, so characters such as
     * spaces cannot change the URL's structure.
     */
    @GET("/api/user/instagram/{username}")
    Call<InstagramUserDataModel> getInstagramUserData(@Path("username") String username);

    /**
     * Same URL as getInstagramUserData. The two differ only in the model Gson parses the response
     * into.
     */
    @GET("/api/user/instagram/{username}")
    Call<InstagramCheckModel> checkInstagramUser(@Path("username") String username);

    /**
     * The trailing slash is kept in the URL that is sent, so the server sees /api/user/settings/
     * and not /api/user/settings.
     */
    @PUT("/api/user/settings/")
    Call<SettingsModel> updateSettings(@Body UserSettings settings);

    /**
     * The int id is written into the path as decimal text, so 42 gives /api/user/42.
     */
    @GET("/api/user/{userId}")
    Call<UserModel> getUserById(@Path("userId") int id);

    @GET("/api/notifications/unread")
    Call<UnreadNotificationsModel> getUnreadNotifications();

    /**
     * encoded = true inserts the value as given, so the caller must percent-encode it. A raw "+"
     * in an address would otherwise reach the server unescaped.
     */
    @GET("/api/user/checkEmail/")
    Call<BooleanHashMapModel> checkEmailExists(@Query(value = "email", encoded = true) String email);

    @GET("api/city")
    Call<CityModel> getCities();

    /**
     * includeAll is a primitive, so it is always sent, as includeAll=true or includeAll=false.
     */
    @GET("/api/user/category")
    Call<CategoryModel> getCategories(@Query("includeAll") boolean includeAll);

    @PUT("/api/user/category")
    Call<AuthModel> updateCategories(@Body CategoriesRequest request);

    /**
     * brandId is a boxed Long. A null value cannot fill the path and makes the request fail, while
     * 7 gives /api/brand/7. The same holds for every Long path id below.
     */
    @GET("/api/brand/{brandId}")
    Call<SingleBrandModel> getBrand(@Path("brandId") Long brandId);

    /**
     * offset is a primitive int, so it is always in the query, even when it is 0. Every int offset
     * parameter below works the same way.
     */
    @GET("/api/brand/{brandId}/store")
    Call<StoreListingModel> getBrandStore(@Path("brandId") Long brandId, @Query("offset") int offset);

    @GET("/api/brand/{brandId}/invitecodes")
    Call<InviteCodesModel> getBrandInviteCodes(@Path("brandId") Long brandId);

    @GET("/api/brand/{brandId}/rewards")
    Call<RewardsModel> getBrandRewards(@Path("brandId") Long brandId);

    /**
     * Unlike the Long brand ids, this id is a primitive long and cannot be null.
     */
    @GET("/api/reward/{rewardId}")
    Call<SingleRewardModel> getReward(@Path("rewardId") long rewardId);

    @POST("/api/reward/{rewardId}/registerView")
    Call<AuthModel> registerRewardView(@Path("rewardId") long rewardId);

    @GET("/api/reward/{rewardId}/rewardImages")
    Call<RewardImagesModel> getRewardImages(@Path("rewardId") long rewardId);

    @GET("/api/reward/{rewardId}/winners")
    Call<RewardWinnersModel> getRewardWinners(@Path("rewardId") long rewardId, @Query("offset") int offset);

    @GET("/api/reward/{rewardId}/code")
    Call<RewardCodeModel> getRewardCode(@Path("rewardId") long rewardId);

    /**
     * Carries both a path id and a JSON body, and its answer is the dedicated RedeemRewardModel
     * rather than AuthModel.
     */
    @POST("/api/reward/{rewardId}/redeem")
    Call<RedeemRewardModel> redeemReward(@Path("rewardId") int rewardId, @Body RedeemReward redeemReward);

    @POST("/api/reward/{rewardId}/confirmDeliveryInfo")
    Call<AuthModel> confirmRewardDeliveryInfo(@Path("rewardId") long rewardId, @Body DeliveryInfoRequestModel requestModel);

    @POST("/api/reward/survey")
    Call<AuthModel> submitSurveyAnswers(@Body SurveyRewardAnswers answers);

    /**
     * offset and version are both primitives, so a request for the first page always carries
     * ?offset=0&version=0 or whatever version is passed.
     */
    @GET("/api/brand/{brandId}/stickers")
    Call<StickersModel> getBrandStickers(@Path("brandId") Long brandId, @Query("offset") int offset, @Query("version") int version);

    @GET("/api/user/deliveryinfo")
    Call<DeliveryInfoModel> getDeliveryInfo();

    @POST("/api/user/deliveryinfo")
    Call<DeliveryInfoModel> saveDeliveryInfo(@Body DeliveryInfoRequestModel requestModel);

    @POST("/api/brand/store/checkout")
    Call<ReceiptModel> checkoutStore(@Body CheckoutRequestModel requestModel);

    @POST("/api/brand/product/{productId}/registerView")
    Call<AuthModel> registerProductView(@Path("productId") long productId);

    @POST("/api/brand/product/{productId}/registerClick")
    Call<AuthModel> registerProductClick(@Path("productId") long productId);

    @GET("/api/brand/order/{orderId}/receipt")
    Call<ReceiptModel> getOrderReceipt(@Path("orderId") long orderId);

    @GET("api/reward/public")
    Call<RewardsModel> getPublicRewards();

    @GET("/api/image/scoring")
    Call<ImagesModel> getScoringImages(@Query("offset") int offset);

    @POST("/api/image/{imageId}/score")
    Call<AuthModel> submitImageScore(@Path("imageId") int imageId, @Body ImageScore score);

    /**
     * All the homeCell methods from here on share one URL, and each sends a different set of query
     * parameters. Boxed or String parameters such as parentBucketID and query are dropped from the
     * URL when null, while primitive ones are always sent.
     */
    @GET("/api/brand/homeCell")
    Call<HomeCellsModel> getHomeCells(@Query("offset") int offset, @Query("member") boolean member);

    /**
     * Retrofit appends queries in declaration order, so an example URL is
     * ?offset=0&member=true&userId=5.
     */
    @GET("/api/brand/homeCell")
    Call<HomeCellsModel> getHomeCellsForUser(@Query("offset") int offset, @Query("member") boolean member, @Query("userId") int userId);

    /**
     * Sends only offset. Leaving member out entirely is a different request from sending
     * member=false.
     */
    @GET("/api/brand/homeCell")
    Call<HomeCellsModel> getHomeCellsPage(@Query("offset") int offset);

    /**
     * A null query drops that parameter, which makes this request identical to getHomeCellsPage.
     */
    @GET("/api/brand/homeCell")
    Call<HomeCellsModel> getHomeCellsByQueryPage(@Query("offset") int offset, @Query("query") String query);

    /**
     * If parentBucketID or query is null, that parameter drops out, so this call can send the same
     * URL as getHomeCellsForBucket or getHomeCellsByQueryPage.
     */
    @GET("/api/brand/homeCell")
    Call<HomeCellsModel> getHomeCellsInBucket(@Query("offset") int offset, @Query("parentBucketID") Long parentBucketID, @Query("query") String query);

    @GET("/api/brand/homeCell")
    Call<HomeCellsModel> getHomeCellsForBucket(@Query("offset") int offset, @Query("parentBucketID") Long parentBucketID);

    /**
     * member is always sent here, while a null query leaves only offset and member in the URL.
     */
    @GET("/api/brand/homeCell")
    Call<HomeCellsModel> getHomeCellsByQuery(@Query("offset") int offset, @Query("query") String query, @Query("member") boolean member);

    @GET("/api/brand/homeCell")
    Call<HomeCellsModel> getHomeCellsInBucketByQuery(@Query("offset") int offset, @Query("parentBucketID") Long parentBucketID, @Query("query") String query, @Query("member") boolean member);

    @GET("/api/brand/homeCell")
    Call<HomeCellsModel> getHomeCellsInBucketForMember(@Query("offset") int offset, @Query("parentBucketID") Long parentBucketID, @Query("member") boolean member);

    @POST("/api/brand/suggest")
    Call<AuthModel> suggestBrand(@Body SuggestBrand body);

    @GET("/api/notifications")
    Call<NotificationsModel> getNotifications(@Query("offset") int offset);

    /**
     * Gson serializes the body from its runtime type, so the request JSON takes whatever shape the
     * passed object has.
     */
    @PUT("/api/user")
    Call<UserModel> updateUser(@Body Object user);

    @GET("/api/user/claimedItems")
    Call<ClaimedItemModel> getClaimedItems(@Query("offset") int offset);


    /**
     * Parts that are not a RequestBody go through the Gson converter, so each is sent as a JSON
     * value; stickers becomes a JSON array. Null parts, such as rewardId or preSelectedId, are
     * left out. The PartMap adds extra named parts, and image carries the file with its own
     * headers.
     */
    @Multipart
    @POST("/api/brand/{brandId}/submission")
    Call<SubmissionModel> submitPhoto(@Path("brandId") Long brandId, @Part("rewardId") Long rewardId,
                                      @Part("inviteCode") String inviteCode, @PartMap Map<String, RequestBody> headers,
                                      @Part("sharedTo") String sharedTo, @Part("geolocation") String geolocation,
                                      @Part("preSelected") boolean preSelected, @Part("preSelectedId") Integer preSelectedId,
                                      @Part("stickers[]") ArrayList<Integer> stickers, @Part MultipartBody.Part image);

    /**
     * The same endpoint serves user, brand and spotlighted images. Which filter applies depends
     * only on the query parameters passed.
     */
    @GET("/api/image/")
    Call<ImagesModel> getUserImages(@Query("userId") Long userId, @Query("offset") int offset);

    /**
     * spotlighted is a primitive, so passing false still adds spotlighted=false. That separates
     * this request from getUserImages even when the other values match.
     */
    @GET("/api/image/")
    Call<ImagesModel> getBrandImages(@Query("brandId") Long brandId, @Query("offset") int offset, @Query("spotlighted") boolean spotlighted);

    /**
     * The Long image id goes into the path and the ImageSharedTo object into the JSON body of a
     * PUT.
     */
    @PUT("/api/image/{imageId}/sharedto")
    Call<AuthModel> updateImageSharedTo(@Path("imageId") Long imageId, @Body ImageSharedTo sharedTo);

    @POST("/api/image/{imageId}/report")
    Call<AuthModel> reportImage(@Path("imageId") Long imageId, @Body ImageReportReason imageReportReason);

    /**
     * Same URL once more, but only spotlighted and offset are sent, with neither userId nor
     * brandId.
     */
    @GET("/api/image/")
    Call<ImagesModel> getSpotlightedImages(@Query("spotlighted") boolean spotlighted, @Query("offset") int offset);

    /**
     * A DELETE whose answer is parsed as PhotoModel, the same type that unpostImage returns.
     */
    @DELETE("/api/image/{imageId}")
    Call<PhotoModel> deleteImage(@Path("imageId") Long imageId);

    /**
     * Takes the image down through a PUT to a sub-path rather than a DELETE, and uses the same
     * path id as deleteImage.
     */
    @PUT("/api/image/{imageId}/unpost")
    Call<PhotoModel> unpostImage(@Path("imageId") Long imageId);

    @POST("api/brand/{brandId}/join")
    Call<JoinRequestModel> requestBrandJoin(@Path("brandId") Long brandId, @Body JoinRequest request);

    @POST("/api/brand/{brandId}/opened")
    Call<AuthModel> registerBrandOpened(@Path("brandId") Long brandId);

}
