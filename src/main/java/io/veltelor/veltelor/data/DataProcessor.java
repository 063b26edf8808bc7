/*
 * Keeps a local ORMLite SQLite cache in step with the REST API and passes results to callers
 * through the callback interfaces declared at the end. Many fetch methods first check a cache or
 * connectivity condition and then enqueue a Retrofit call. An unsuccessful HTTP status, or a body
 * whose isSuccess() is false, becomes onError. On success, rows are written through one of the Dao
 * fields before onSuccess, and callers read them back with the synchronous getters further down. A
 * replace, reset, show or refresh flag on several fetches decides whether matching cached rows are
 * deleted first or whether the cache is skipped. When offline, several methods call
 * showNetworkError on the SnackbarHost activity and then either report success so cached rows can
 * be shown, or report an error.
 */
package io.veltelor.veltelor.data;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.util.Log;

import com.google.gson.Gson;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;

import io.veltelor.veltelor.api.ApiClient;
import io.veltelor.veltelor.api.VeltelorApi;
import io.veltelor.veltelor.api.ConnectionState;
import io.veltelor.veltelor.api.poko.req.AdditionalUserInfo;
import io.veltelor.veltelor.api.poko.req.CategoriesRequest;
import io.veltelor.veltelor.api.poko.req.CheckoutRequestModel;
import io.veltelor.veltelor.api.poko.req.DeliveryInfoRequestModel;
import io.veltelor.veltelor.api.poko.req.Email;
import io.veltelor.veltelor.api.poko.req.FbToken;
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
import io.veltelor.veltelor.dataclasses.City;
import io.veltelor.veltelor.dataclasses.InstagramUserData;
import io.veltelor.veltelor.dataclasses.RewardImage;
import io.veltelor.veltelor.fragments.ShareFragment;
import io.veltelor.veltelor.pojo.Brand;
import io.veltelor.veltelor.pojo.DeliveryInfo;
import io.veltelor.veltelor.pojo.HomeCell;
import io.veltelor.veltelor.pojo.Image;
import io.veltelor.veltelor.pojo.Notification;
import io.veltelor.veltelor.pojo.Receipt;
import io.veltelor.veltelor.pojo.Reward;
import io.veltelor.veltelor.pojo.StoreItem;
import io.veltelor.veltelor.pojo.User;
import io.veltelor.veltelor.poko.ClaimedItem;
import io.veltelor.veltelor.social.instagram.InstagramDataProcessor;
import io.veltelor.veltelor.social.instagram.InstagramToken;
import io.veltelor.veltelor.social.instagram.InstagramUtil;
import io.veltelor.veltelor.util.activity.SnackbarHost;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Serves as a single point of data retrieval and storage for all activities, fragments, services, and adapters.
 *
 * Checks for content validity and fires off requests to the server-side API from there.
 *
 * The DataProcessor encapsulates the logic of caching data from the server into the device's internal storage.
 *
 * Logic that should be implemented here includes:
 * 1. Caching remote data to internal device storage
 * 2. Parsing data for streaming, filtering, presenting, etc. through the application.
 */
public class DataProcessor implements DataProcessorModel {

    // Internal local storage dao
    private Dao<HomeCell, Long> mHomeCellDao;
    /**
     * Brand rows keyed by brand id. fetchBrand fills them, and joinBrandRequest, getBrandStickers
     * and checkoutStoreItem change cached rows in place.
     */
    private Dao<Brand, Long> mBrandDao;
    /**
     * Image rows shared by the spotlight, brand and user lists. The imageType column (1, 2 or 3,
     * set by fetchSpotlightImages, fetchBrandImages and fetchUserImages) tells which list a row
     * belongs to. Because the Dao key is the imageId, an image is stored once and belongs to one
     * list at a time.
     */
    private Dao<Image, Long> mImageDao;
    /**
     * Receipt rows keyed by order id, as getReceiptByOrderId queries by id. They are written by
     * fetchReceipt and checkoutStoreItem.
     */
    private Dao<Receipt, Long> mReceiptDao;
    /**
     * Delivery info rows, looked up by their userId column through getDeliveryInfoByUserId, which
     * uses only the first matching row.
     */
    private Dao<DeliveryInfo, Long> mDeliveryInfoDao;
    /**
     * Claimed items, written page by page by fetchClaimedItems and read back newest first by
     * getClaimedItems.
     */
    private Dao<ClaimedItem, Long> mClaimedItemsDao;
    /**
     * User rows for the signed-in user and for other users alike. getCurrentUser and getOtherUser
     * write them, and the updateLocal methods edit cached rows in place.
     */
    private Dao<User, Long> mUserDao;
    /**
     * Store items filtered by their brandId column. fetchStoreItems writes them and
     * registerStoreView sets viewedProduct on them.
     */
    private Dao<StoreItem, Long> mStoreItemDao;
    /**
     * Rewards of brands and public rewards in one table, told apart by the isPublic column.
     * getRewards reads only non-public rows and getPublicRewards only public ones.
     */
    private Dao<Reward, Long> mRewardDao;
    /**
     * Notifications. A replacing fetchNotifications empties this table, and the getters read it
     * back without any filter.
     */
    private Dao<Notification, Long> mNotificationDao;

    /**
     * Helper obtained in the constructor. Every Dao field above comes from it, and some image
     * getters ask it for the image Dao again instead of using mImageDao.
     */
    private DatabaseHelper mDatabaseHelper;

    // Instance of the API interface
    private VeltelorApi mVeltelorApi;

    // Activity displaying a snackbar indicating to the user that they are offline (as well as hide the snackbar)
    private SnackbarHost mActivity;

    /**
     * Builds the API proxy and takes each Dao from the shared helper once, so all methods below
     * work on the same Dao instances for the lifetime of this object.
     */
    public DataProcessor(Activity activity) {
        mVeltelorApi = new ApiClient(activity).getApi(VeltelorApi.class);
        mDatabaseHelper = OpenHelperManager.getHelper(activity, DatabaseHelper.class);
        mImageDao = mDatabaseHelper.getImageDao();
        mBrandDao = mDatabaseHelper.getBrandDao();
        mHomeCellDao = mDatabaseHelper.getHomeCellDao();
        mStoreItemDao = mDatabaseHelper.getStoreItemDao();
        mReceiptDao = mDatabaseHelper.getReceiptDao();
        mDeliveryInfoDao = mDatabaseHelper.getDeliveryInfoDao();
        mClaimedItemsDao = mDatabaseHelper.getClaimedItemDao();
        mUserDao = mDatabaseHelper.getUserDao();
        mRewardDao = mDatabaseHelper.getRewardDao();
        mNotificationDao = mDatabaseHelper.getNotificationDao();
        // The activity must implement SnackbarHost or this cast throws ClassCastException after
        // the helper has already been obtained. The host is used for showNetworkError on offline
        // paths and for getContext when getCurrentUser writes to SharedPreferences.
        mActivity = (SnackbarHost) activity;
    }

    /**
     * Hands out the helper so callers can reach the Daos directly, outside the delete-and-merge
     * rules that the fetch methods keep.
     */
    @Override
    @Deprecated
    public DatabaseHelper getDatabaseHelper() { return mDatabaseHelper; }

    /**
     * LOGIN AND REGISTRATION ENDPOINTS
     */
    @Override
    public void OTPLogin(OTPLoginCredentials credentials, FetchingCompleteCallback<String> callback) {
        // Exchanges the one-time-password credentials for the string in the response data and
        // passes it to the callback. Nothing is cached here.
        mVeltelorApi.loginWithOtp(credentials).enqueue(new Callback<AuthModel>() {
            @Override
            public void onResponse(Call<AuthModel> call, Response<AuthModel> response) {
                // An HTTP error status is reported with the status reason phrase. A 2xx response
                // whose body flags failure is reported with the server's own message. This
                // two-step check recurs throughout the methods below.
                if (!response.isSuccessful()) {
                    callback.onError(response.message());
                    return;
                }

                if (!response.body().isSuccess()) {
                    callback.onError(response.body().getMessage());
                    return;
                }

                callback.onSuccess(response.body().getData());
            }

            @Override
            public void onFailure(Call<AuthModel> call, Throwable t) {
                // Transport failures, such as no connection or a timeout, arrive here. toString
                // puts the exception class name before the message, so the caller sees both.
                callback.onError(t.toString());
            }
        });
    }

    @Override
    public void requestOTP(String email, LoadingCompleteCallback callback) {
        // Asks the server to send a one-time password for this email. Only the success flag and
        // message of the reply are used; no data from the body is passed on.
        mVeltelorApi.requestOtp(new Email(email)).enqueue(new Callback<AuthModel>() {
            @Override
            public void onResponse(Call<AuthModel> call, Response<AuthModel> response) {
                if (!response.isSuccessful()) {
                    callback.onError(response.message());
                    return;
                }

                if (!response.body().isSuccess()) {
                    callback.onError(response.body().getMessage());
                    return;
                }

                callback.onSuccess();
            }

            @Override
            public void onFailure(Call<AuthModel> call, Throwable t) {
                callback.onError(t.toString());
            }
        });
    }

    @Override
    public void updateTwitterInfo(TwitterInfo twitterInfo, LoadingCompleteCallback callback) {
        // Sends the Twitter details to the server only. The cached User row keeps its old values
        // until getCurrentUser is called with refresh true.
        mVeltelorApi.updateTwitterInfo(twitterInfo).enqueue(new Callback<AuthModel>() {
            @Override
            public void onResponse(Call<AuthModel> call, Response<AuthModel> response) {
                if (!response.isSuccessful()) {
                    callback.onError(response.message());
                    return;
                }

                if (!response.body().isSuccess()) {
                    callback.onError(response.body().getMessage());
                    return;
                }

                callback.onSuccess();
            }

            @Override
            public void onFailure(Call<AuthModel> call, Throwable t) {
                callback.onError(t.toString());
            }
        });
    }

    @Override
    public void checkEmail(String email, FetchingCompleteCallback<Boolean> callback) {
        // Reports the Boolean stored under the 'available' key of the response map. If the server
        // omits that key, HashMap.get yields null, and onSuccess receives null rather than an
        // error.
        mVeltelorApi.checkEmailExists(email).enqueue(new Callback<BooleanHashMapModel>() {
            @Override
            public void onResponse(Call<BooleanHashMapModel> call, Response<BooleanHashMapModel> response) {
                if (!response.isSuccessful()) {
                    callback.onError(response.message());
                    return;
                }

                if (!response.body().isSuccess()) {
                    callback.onError(response.body().getMessage());
                    return;
                }

                callback.onSuccess(response.body().getData().get("available"));
            }

            @Override
            public void onFailure(Call<BooleanHashMapModel> call, Throwable t) {
                callback.onError(t.toString());
            }
        });
    }

    @Override
    public void fetchCategories(boolean refresh, FetchingCompleteCallback<List<CategoryModel.Category>> callback) {
        // Returns the category list straight from the server without caching it. refresh is
        // forwarded to the API unchanged.
        mVeltelorApi.getCategories(refresh).enqueue(new Callback<CategoryModel>() {
            @Override
            public void onResponse(Call<CategoryModel> call, Response<CategoryModel> response) {
                if (!response.isSuccessful()) {
                    callback.onError(response.message());
                    return;
                }

                // A 2xx response can still have a null body, for example an empty 204. This check
                // turns that case into an error instead of a NullPointerException on the isSuccess
                // call below.
                if (response.body() == null) {
                    callback.onError("Response body was null.");
                    return;
                }

                if (!response.body().isSuccess()) {
                    callback.onError(response.body().getMessage());
                    return;
                }

                List<CategoryModel.Category> data = response.body().getData();
                callback.onSuccess(data);
            }

            @Override
            public void onFailure(Call<CategoryModel> call, Throwable t) {
                callback.onError(t.toString());
            }
        });
    }

    @Override
    public void updateCategories(ArrayList<Integer> idxs, LoadingCompleteCallback callback) {
        // Wraps the selected category indices in a request object. Only success or failure is
        // reported, and no local state changes.
        CategoriesRequest request = new CategoriesRequest(idxs);
        mVeltelorApi.updateCategories(request).enqueue(new Callback<AuthModel>() {
            @Override
            public void onResponse(Call<AuthModel> call, Response<AuthModel> response) {
                if (!response.isSuccessful()) {
                    callback.onError(response.message());
                    return;
                }

                if (response.body() == null) {
                    callback.onError("Response body was null.");
                    return;
                }

                if (!response.body().isSuccess()) {
                    callback.onError(response.body().getMessage());
                    return;
                }

                callback.onSuccess();
            }

            @Override
            public void onFailure(Call<AuthModel> call, Throwable t) {
                callback.onError(t.toString());
            }
        });
    }

    @Override
    public void fetchClaimedItems(int page, boolean replace, LoadingCompleteCallback callback) {
        // Downloads one page of claimed items into the local table. Callers then read them back in
        // pages of ten with getClaimedItems.
        mVeltelorApi.getClaimedItems(page).enqueue(new Callback<ClaimedItemModel>() {
            @Override
            public void onResponse(Call<ClaimedItemModel> call, Response<ClaimedItemModel> response) {
                if (!response.isSuccessful()) {
                    callback.onError(response.message());
                    return;
                }

                if (response.body() == null) {
                    callback.onError("Response body was null.");
                    return;
                }

                if (!response.body().isSuccess()) {
                    callback.onError(response.body().getMessage());
                    return;
                }

                List<ClaimedItem> data = response.body().getData();

                try {
                    // With replace true, the whole claimed-items table is emptied before writing,
                    // so rows from earlier pages are dropped. With false, the page is merged in by
                    // id. Example: 25 rows are cached and replace is true with a 10-item page, so
                    // 10 rows remain.
                    if (replace)
                        mClaimedItemsDao.deleteBuilder().delete();

                    for (ClaimedItem item : data) {
                        mClaimedItemsDao.createOrUpdate(item);
                    }

                } catch (SQLException e) {
                    // A database error stops the loop at the failing row. Rows written before it
                    // stay, so after a replace the table can hold only part of the page.
                    callback.onError("Error saving claimed items: " + e.toString());
                    return;
                }

                callback.onSuccess();
            }

            @Override
            public void onFailure(Call<ClaimedItemModel> call, Throwable t) {
                // getMessage is passed here rather than toString, so the caller gets only the
                // message text, which can be null for exceptions without one.
                callback.onError(t.getMessage());
            }
        });
    }

    /**
     * BRANDS SUBSYSTEM ENDPOINT CALLS
     */

    @Override
    public void loadStatistics(boolean allTime, LoadingCompleteCallback callback) {
    }


    /**
     * Checks only whether the image id is cached, and reports success whether it is or not. No
     * request is made, and only a database error reaches onError.
     */
    @Override
    public void loadImage(Long imageId, LoadingCompleteCallback callback) {
        // Check if image already exists locally
        try {

            if (mImageDao.idExists(imageId)) {
                // Image already exists, nothing to load.
                callback.onSuccess();
            } else {
                // Image is not stored locally; this is only logged.
                Log.d("DEBUG_LOG", "Image needs to be fetched first");
                callback.onSuccess();
            }
        } catch (SQLException e) {
            callback.onError(e.toString());
        }
    }

    /**
     * Loads a page of spotlighted images starting at offset and stores them as imageType 1 rows,
     * which getSpotlightImages reads back.
     */
    @Override
    public void fetchSpotlightImages(LoadingCompleteCallback callback, int offset, boolean reset) {
        // Offline, showNetworkError is called and onSuccess is still reported, so the caller
        // renders whatever spotlight rows are already cached.
        if (!ConnectionState.isConnected()) {
            Log.i("VELTELOR_LOG", "Not connected to internet, will only display cached content.");
            mActivity.showNetworkError();
            callback.onSuccess();
            return;
        }

        // The boolean sent to the API is fixed at true. Only offset varies between calls.
        mVeltelorApi.getSpotlightedImages(true, offset).enqueue(new Callback<ImagesModel>() {
            @Override
            public void onResponse(Call<ImagesModel> call, Response<ImagesModel> response) {
                if (!response.isSuccessful()) {
                    callback.onError(response.message());
                    return;
                }

                if (!response.body().isSuccess()) {
                    callback.onError(response.body().getMessage());
                    return;
                }

                try {

                    List<Image> images = response.body().getData();
                    // reset removes all cached imageType 1 rows first, so the list then holds just
                    // this page. Without reset, the page is added to what is cached.
                    if (reset) {
                        DeleteBuilder deleteBuilder = mImageDao.deleteBuilder();
                        deleteBuilder.where().eq("imageType", 1);
                        deleteBuilder.delete();
                    }

                    for (Image image : images) {
                        // An existing row with the same id is deleted and the image is recreated
                        // with imageType 1. An image already cached in a brand or user list
                        // therefore moves to the spotlight list and leaves the other one.
                        if (mImageDao.idExists(image.imageId)) {
                            mImageDao.deleteById(image.imageId);
                        }

                        image.imageType = 1;
                        mImageDao.createOrUpdate(image);
                    }

                    callback.onSuccess();
                } catch (Throwable e) {
                    callback.onError(e.toString());
                }
            }

            @Override
            public void onFailure(Call<ImagesModel> call, Throwable t) {
                callback.onError(t.toString());
            }
        });
    }

    /**
     * Pages the brand images of brand b (imageType 2 rows) from the cache or the server. With show
     * true, the cache check is skipped and the server page replaces the cached list. With show
     * false, the cached count decides whether the network is needed. sort is forwarded to the
     * server.
     */
    @Override
    public void fetchBrandImages(boolean show, int offset, Long b, boolean sort, LoadingCompleteCallback cb) {
        try {
            Dao<Image, Long> dao = mImageDao;
            QueryBuilder<Image, Long> qb = dao.queryBuilder();
            qb.where().eq("brandId", b).and().eq("imageType", 2);
            List<Image> images = dao.query(qb.prepare());
            // Example with 15 cached rows and show false. Offset 10 is still inside the cache, so
            // onSuccess is called without a request. Offset 15 is exactly the end of the cache, so
            // the next page is fetched. Offset 20 would leave a gap and is reported as an error.
            if (!show && offset < images.size()) {
                Log.i("VELTELOR_LOG", "There are more images stored locally, get them before fetching from server");
                cb.onSuccess();
                return;
            }
            else if (!show && offset > images.size()) {
                Log.e("ERROR_LOG", "Impossible statement");
                cb.onError("Impossible statement");
                return;
            }
        } catch (java.sql.SQLException e) {
            // A database error during the cache check is only logged, and the method goes on to
            // the network as if nothing were cached.
            Log.e("ERROR_LOG", e.getMessage());
        }

        // Don't go to network if not connected.
        if (!ConnectionState.isConnected()) {
            Log.i("VELTELOR_LOG", "Not connected to internet, will only display cached content.");

            // ensuring to hide the snackbar
            mActivity.showNetworkError();
            // Offline, the call still reports success, so the caller falls back to the cached
            // brand images.
            cb.onSuccess();
            return;
        }

        // The server applies sort. The local getters use no ORDER BY, so rows read back from the
        // cache come in the database's own order.
        mVeltelorApi.getBrandImages(b, offset, sort).enqueue(new Callback<ImagesModel>() {
            @Override
            public void onResponse(Call<ImagesModel> call, Response<ImagesModel> response) {
                if (!response.isSuccessful()) {
                    cb.onError(response.message());
                    return;
                }

                if (!response.body().isSuccess()) {
                    cb.onError(response.body().getMessage());
                    return;
                }

                try {
                    List<Image> images = response.body().getData();

                    // show drops this brand's cached imageType 2 rows before writing, so the list
                    // restarts from this page.
                    if (show) {
                        DeleteBuilder db = mImageDao.deleteBuilder();
                        db.where().eq("brandId", b).and().eq("imageType", 2);
                        db.delete();
                    }

                    for (Image image : images) {
                        // Same delete-then-recreate step as for spotlight images. The image ends
                        // up with imageType 2 even if it was cached under another list.
                        if (mImageDao.idExists(image.imageId)) {
                            mImageDao.deleteById(image.imageId);
                        }

                        image.imageType = 2;
                        mImageDao.createOrUpdate(image);
                    }

                    cb.onSuccess();
                } catch (SQLException e) {
                    cb.onError(e.toString());
                }
            }

            @Override
            public void onFailure(Call<ImagesModel> call, Throwable t) {
                cb.onError(t.toString());
            }
        });
    }

    /**
     * Same cache-or-network paging as fetchBrandImages, applied to imageType 3 rows of user u. u
     * and offset are sent to the server, and there is no sort option.
     */
    @Override
    public void fetchUserImages(boolean show, int offset, Long u, LoadingCompleteCallback cb) {
        try {
            Dao<Image, Long> dao = mImageDao;
            QueryBuilder<Image, Long> qb = dao.queryBuilder();
            qb.where().eq("userId", u).and().eq("imageType", 3);
            List<Image> images = dao.query(qb.prepare());
            // Same offset rule as for brand images. An offset below the cached count of this
            // user's imageType 3 rows is served from the cache. An equal offset goes to the
            // network, and a larger one is an error.
            if (!show && offset < images.size()) {
                Log.i("VELTELOR_LOG", "There are more submissions stored locally, get them before fetching from server");
                cb.onSuccess();
                return;
            }
            else if (!show && offset > images.size()) {
                Log.e("ERROR_LOG", "Impossible statement");
                cb.onError("Impossible statement");
                return;
            }
        } catch (java.sql.SQLException e) {
            Log.e("ERROR_LOG", e.getMessage());
        }

        // Don't go to network if not connected.
        if (!ConnectionState.isConnected()) {
            Log.i("VELTELOR_LOG", "Not connected to internet, will only display cached content.");

            // ensuring to hide the snackbar
            mActivity.showNetworkError();
            cb.onSuccess();
            return;
        }

        mVeltelorApi.getUserImages(u, offset).enqueue(new Callback<ImagesModel>() {
            @Override
            public void onResponse(Call<ImagesModel> call, Response<ImagesModel> response) {
                if (!response.isSuccessful()) {
                    cb.onError(response.message());
                    return;
                }

                if (!response.body().isSuccess()) {
                    cb.onError(response.body().getMessage());
                    return;
                }

                try {
                    List<Image> images = response.body().getData();

                    if (show) {
                        DeleteBuilder db = mImageDao.deleteBuilder();
                        // The delete filter matches userId only, not imageType, so cached rows of
                        // any list that carry this userId are removed.
                        db.where().eq("userId", u);
                        db.delete();
                    }

                    for (Image image : images) {
                        // Delete-then-recreate moves the image into the user list as imageType 3.
                        if (mImageDao.idExists(image.imageId)) {
                            mImageDao.deleteById(image.imageId);
                        }

                        image.imageType = 3;
                        mImageDao.createOrUpdate(image);
                    }

                    cb.onSuccess();
                } catch (Throwable e) {
                    cb.onError(e.toString());
                }
            }

            @Override
            public void onFailure(Call<ImagesModel> call, Throwable t) {
                cb.onError(t.toString());
            }
        });
    }

    /**
     * Loads one brand when refresh is true or the brand is not cached yet. Otherwise it succeeds
     * at once without a request. When a load is needed and the device is offline, it reports an
     * error instead of success.
     */
    @Override
    public void fetchBrand(boolean refresh, long brandId, LoadingCompleteCallback cb) {
        try {
            // If a refresh is requested or the brand is not stored locally, fetch from server
            if (refresh || !mBrandDao.idExists(brandId)) {
                // Don't go to network if not connected.
                if (!ConnectionState.isConnected()) {
                    Log.i("VELTELOR_LOG", "Not connected to internet, will only display cached content.");

                    // ensuring to hide the snackbar
                    mActivity.showNetworkError();

                    cb.onError("Could not connect to internet, please try again");
                    return;
                }

                mVeltelorApi.getBrand(brandId).enqueue(new Callback<SingleBrandModel>() {
                    @Override
                    public void onResponse(Call<SingleBrandModel> call, Response<SingleBrandModel> response) {
                        if (!response.isSuccessful()) {
                            cb.onError(response.message());
                            return;
                        }

                        if (!response.body().isSuccess()) {
                            cb.onError(response.body().getMessage());
                            return;
                        }

                        try {
                            Brand brand = response.body().getData();
                            // createOrUpdate writes the server's copy of the brand over the cached
                            // row with the same id.
                            mBrandDao.createOrUpdate(brand);
                            cb.onSuccess();
                        } catch (SQLException e) {
                            cb.onError(e.getMessage());
                        }
                    }

                    @Override
                    public void onFailure(Call<SingleBrandModel> call, Throwable t) {
                        cb.onError(t.getMessage());
                    }
                });
            } else {
                // Brand already exists, skip server-load step.
                cb.onSuccess();
            }
        } catch (SQLException e) {
            // A database error during the cache check is reported, and no request is made.
            cb.onError(e.getMessage());
        }
    }

    /**
     * Loads page p of home cells for user uid. b is passed to makeFetchHomeCellsCall as its
     * replace flag, and the API's boolean argument is fixed at true. Offline it reports an error.
     */
    @Override
    public void fetchHomeCellsForUser(LoadingCompleteCallback cb, int uid, boolean b, int p) {
        // Don't go to network if not connected.
        if (!ConnectionState.isConnected()) {
            Log.i("VELTELOR_LOG", "Not connected to internet, will only display cached content.");

            // ensuring to hide the snackbar
            mActivity.showNetworkError();

            cb.onError("Could not connect to internet, please try again");
            return;
        }

        makeFetchHomeCellsCall(mVeltelorApi.getHomeCellsForUser(uid, true, p), cb, b);
    }

    /**
     * Picks one of four endpoints depending on whether a bucket and a query are given. A bucketId
     * of -1 means no bucket and an empty string means no query. query must not be null, because
     * equalsIgnoreCase is called on it.
     */
    @Override
    public void fetchHomeCells(LoadingCompleteCallback cb, long bucketId, int offset, boolean replace, String query) {
        // Don't go to network if not connected.
        if (!ConnectionState.isConnected()) {
            Log.i("VELTELOR_LOG", "Not connected to internet, will only display cached content.");

            // ensuring to hide the snackbar
            mActivity.showNetworkError();

            cb.onError("Could not connect to internet, please try again");
            return;
        }

        Call<HomeCellsModel> call;

        // Example: bucketId 7 with query 'shoes' fails the first three tests and uses
        // getHomeCellsInBucket(offset, 7, 'shoes'). bucketId -1 with query '' uses
        // getHomeCellsPage(offset).
        if (bucketId == -1 && query.equalsIgnoreCase("")) {
            call = mVeltelorApi.getHomeCellsPage(offset);
        } else if (bucketId != -1 && query.equalsIgnoreCase("")) {
            call = mVeltelorApi.getHomeCellsForBucket(offset, bucketId);
        } else if (bucketId == -1 && !query.equalsIgnoreCase("")) {
            call = mVeltelorApi.getHomeCellsByQueryPage(offset, query);
        } else {
            call = mVeltelorApi.getHomeCellsInBucket(offset, bucketId, query);
        }

        makeFetchHomeCellsCall(call, cb, replace);
    }

    /**
     * Same four-way choice as the overload above, with public_only forwarded to each endpoint. It
     * uses a different set of four endpoints.
     */
    @Override
    public void fetchHomeCells(LoadingCompleteCallback cb, long bucketId, int offset, boolean replace, boolean public_only, String query) {
        // Don't go to network if not connected.
        if (!ConnectionState.isConnected()) {
            Log.i("VELTELOR_LOG", "Not connected to internet, will only display cached content.");

            // ensuring to hide the snackbar
            mActivity.showNetworkError();

            cb.onError("Could not connect to internet, please try again");
            return;
        }

        Call<HomeCellsModel> call;

        // Example: bucketId -1 with a non-empty query goes to getHomeCellsByQuery(offset, query,
        // public_only).
        if (bucketId == -1 && query.equalsIgnoreCase("")) {
            call = mVeltelorApi.getHomeCells(offset, public_only);
        } else if (bucketId != -1 && query.equalsIgnoreCase("")) {
            call = mVeltelorApi.getHomeCellsInBucketForMember(offset, bucketId, public_only);
        } else if (bucketId == -1 && !query.equalsIgnoreCase("")) {
            call = mVeltelorApi.getHomeCellsByQuery(offset, query, public_only);
        } else {
            call = mVeltelorApi.getHomeCellsInBucketByQuery(offset, bucketId, query, public_only);
        }

        makeFetchHomeCellsCall(call, cb, replace);
    }

    /**
     * Response handling shared by the home-cell endpoints. It checks the status, the body and the
     * success flag, then writes the cells into the single home-cell table that the home-cell
     * getters below read.
     */
    private void makeFetchHomeCellsCall(Call<HomeCellsModel> call, LoadingCompleteCallback cb, boolean replace) {
        call.enqueue(new Callback<HomeCellsModel>() {
            @Override
            public void onResponse(Call<HomeCellsModel> call, Response<HomeCellsModel> response) {
                if (!response.isSuccessful()) {
                    cb.onError(response.message());
                    return;
                }

                if (response.body() == null) {
                    cb.onError("Response body was null.");
                    return;
                }

                if (!response.body().isSuccess()) {
                    cb.onError(response.body().getMessage());
                    return;
                }

                List<HomeCell> data = response.body().getData();
                try {
                    // replace empties the whole table, not just the requested bucket or query, so
                    // after a replacing load only this response's cells remain.
                    // getHomeCells(bucketId, offset) then picks cells by parentBucketID.
                    if (replace)
                        mHomeCellDao.deleteBuilder().delete();

                    for (HomeCell cell : data) {
                        mHomeCellDao.createOrUpdate(cell);
                    }

                    cb.onSuccess();
                } catch (SQLException e) {
                    // A database error can leave the table emptied and only partly refilled.
                    cb.onError(e.getMessage());
                }
            }

            @Override
            public void onFailure(Call<HomeCellsModel> call, Throwable t) {
                cb.onError(t.getMessage());
            }
        });
    }

    /**
     * Fetches the public reward list. b first deletes cached rows with isPublic true and leaves
     * brand rewards alone. Offline it reports success, so cached public rewards are shown.
     */
    @Override
    public void fetchPublicRewards(boolean b, LoadingCompleteCallback cb) {
        // Don't go to network if not connected.
        if (!ConnectionState.isConnected()) {
            Log.i("VELTELOR_LOG", "Not connected to internet, will only display cached content.");

            // ensuring to hide the snackbar
            mActivity.showNetworkError();
            cb.onSuccess();
            return;
        }

        mVeltelorApi.getPublicRewards().enqueue(new Callback<RewardsModel>() {
            @Override
            public void onResponse(Call<RewardsModel> call, Response<RewardsModel> response) {
                if (!response.isSuccessful()) {
                    cb.onError(response.message());
                    return;
                }

                if (!response.body().isSuccess()) {
                    cb.onError(response.body().getMessage());
                    return;
                }

                try {
                    List<Reward> rewards = response.body().getData();

                    if (b) {
                        DeleteBuilder db = mRewardDao.deleteBuilder();
                        db.where().eq("isPublic", true);
                        db.delete();
                    }

                    for (Reward r : rewards) {
                        // Rows are matched by reward id, so a reward also cached by fetchRewards
                        // or fetchReward is overwritten with this copy, including flags such as
                        // viewedReward that were set locally.
                        mRewardDao.createOrUpdate(r);
                    }

                    cb.onSuccess();
                } catch (Throwable e) {
                    cb.onError(e.toString());
                }
            }

            @Override
            public void onFailure(Call<RewardsModel> call, Throwable t) {
                cb.onError(t.toString());
            }
        });
    }

    /**
     * Fetches all rewards of brand id. b first deletes every cached reward with that brandId,
     * public ones included, while getRewards later reads back only the non-public ones.
     */
    @Override
    public void fetchRewards(Long id, boolean b, LoadingCompleteCallback cb) {
        // Don't go to network if not connected.
        if (!ConnectionState.isConnected()) {
            Log.i("VELTELOR_LOG", "Not connected to internet, will only display cached content.");

            // ensuring to hide the snackbar
            mActivity.showNetworkError();
            cb.onSuccess();
            return;
        }

        // Fetch all the rewards, update or add them to the local storage.
        mVeltelorApi.getBrandRewards(id).enqueue(new Callback<RewardsModel>() {
            @Override
            public void onResponse(Call<RewardsModel> call, Response<RewardsModel> response) {
                if (!response.isSuccessful()) {
                    cb.onError(response.message());
                    return;
                }

                if (!response.body().isSuccess()) {
                    cb.onError(response.body().getMessage());
                    return;
                }

                try {
                    List<Reward> rewards = response.body().getData();

                    if (b) {
                        DeleteBuilder db = mRewardDao.deleteBuilder();
                        db.where().eq("brandId", id);
                        db.delete();
                    }

                    for (Reward r : rewards) {
                        mRewardDao.createOrUpdate(r);
                    }

                    cb.onSuccess();
                } catch (Throwable e) {
                    cb.onError(e.toString());
                }
            }

            @Override
            public void onFailure(Call<RewardsModel> call, Throwable t) {
                cb.onError(t.toString());
            }
        });
    }

    @Override
    public void fetchReward(boolean refresh, Long rewardId, LoadingCompleteCallback cb) {
        // Serves a cached reward unless refresh is true. There is no connectivity check, so
        // offline the request fails through onFailure.
        try {
            // Without a refresh request, a locally stored reward is used as is
            if (!refresh && mRewardDao.idExists(rewardId)) {
                // Reward already exists, skip server-load step.
                cb.onSuccess();
                return;
            }
        } catch (SQLException e) {
            // A database error during the cache check ends the call here, and no request is made.
            cb.onError(e.getMessage());
            return;
        }

        // Reward does not exist locally or a refresh was requested, fetch from server.
        mVeltelorApi.getReward(rewardId).enqueue(new Callback<SingleRewardModel>() {
            @Override
            public void onResponse(Call<SingleRewardModel> call, Response<SingleRewardModel> response) {
                if (!response.isSuccessful()) {
                    cb.onError(response.message());
                    return;
                }

                if (!response.body().isSuccess()) {
                    cb.onError(response.body().getMessage());
                    return;
                }

                try {
                    Reward reward = response.body().getData();
                    mRewardDao.createOrUpdate(reward);
                    cb.onSuccess();
                } catch (SQLException e) {
                    cb.onError(e.toString());
                }
            }

            @Override
            public void onFailure(Call<SingleRewardModel> call, Throwable t) {
                cb.onError(t.toString());
            }
        });
    }

    @Override
    public void fetchRewardImages(Long rewardId, FetchingCompleteCallback<List<RewardImage>> callback) {
        // Forwards the reward's image list straight from the server. Nothing is cached.
        mVeltelorApi.getRewardImages(rewardId).enqueue(new Callback<RewardImagesModel>() {
            @Override
            public void onResponse(Call<RewardImagesModel> call, Response<RewardImagesModel> response) {
                if (!response.isSuccessful()) {
                    callback.onError(response.message());
                    return;
                }

                if (response.body() == null) {
                    callback.onError("Response body was null.");
                    return;
                }

                if (!response.body().isSuccess()) {
                    callback.onError(response.body().getMessage());
                    return;
                }

                List<RewardImage> data = response.body().getData();
                callback.onSuccess(data);
            }

            @Override
            public void onFailure(Call<RewardImagesModel> call, Throwable t) {
                callback.onError(t.toString());
            }
        });
    }

    @Override
    public void registerRewardClick(long rewardId, LoadingCompleteCallback callback) {
        // Tells the server a reward was viewed, then sets viewedReward on the cached reward, which
        // must already be stored by fetchReward or fetchRewards.
        mVeltelorApi.registerRewardView(rewardId).enqueue(new Callback<AuthModel>() {
            @Override
            public void onResponse(Call<AuthModel> call, Response<AuthModel> response) {
                if (!response.isSuccessful()) {
                    callback.onError(response.message());
                    return;
                }

                if (!response.body().isSuccess()) {
                    callback.onError(response.body().getMessage());
                    return;
                }

                try {
                    Reward r = mRewardDao.queryForId(rewardId);
                    r.viewedReward = true;
                    mRewardDao.createOrUpdate(r);
                } catch (SQLException e) {
                    // A database error here is only printed. Success is still reported, so the
                    // caller's outcome follows the server result alone.
                    e.printStackTrace();
                }

                callback.onSuccess();
            }

            @Override
            public void onFailure(Call<AuthModel> call, Throwable t) {
                callback.onError(t.toString());
            }
        });
    }

    @Override
    public void fetchRewardWinners(Long rewardId, int page, FetchingCompleteCallback<Reward.Winners> callback) {
        // Forwards one page of winners for a reward. Nothing is cached.
        mVeltelorApi.getRewardWinners(rewardId, page).enqueue(new Callback<RewardWinnersModel>() {
            @Override
            public void onResponse(Call<RewardWinnersModel> call, Response<RewardWinnersModel> response) {
                if (!response.isSuccessful()) {
                    callback.onError(response.message());
                    return;
                }

                if (response.body() == null) {
                    callback.onError("Response body was null.");
                    return;
                }

                if (!response.body().isSuccess()) {
                    callback.onError(response.body().getMessage());
                    return;
                }

                Reward.Winners data = response.body().getData();
                callback.onSuccess(data);
            }

            @Override
            public void onFailure(Call<RewardWinnersModel> call, Throwable t) {
                callback.onError(t.toString());
            }
        });
    }

    @Override
    public void fetchStoreItems(Long brandId, boolean b, int offset, LoadingCompleteCallback cb) {
        // Check local storage first
        try {
            // Pages a brand's store items with the same cache-offset rule as fetchBrandImages.
            // With b false, an offset below the cached count is served locally, an equal offset
            // goes to the server and a larger one is an error. With b true, the cache check is
            // skipped.
            Dao<StoreItem, Long> dao = mStoreItemDao;
            QueryBuilder<StoreItem, Long> qb = dao.queryBuilder();
            qb.where().eq("brandId", brandId);
            List<StoreItem> items = dao.query(qb.prepare());
            if (!b && offset < items.size()) {
                Log.i("VELTELOR_LOG", "There are store items stored locally, get them before fetching from server");
                cb.onSuccess();
                return;
            }
            else if (!b && offset > items.size()) {
                Log.e("ERROR_LOG", "Impossible statement");
                cb.onError("Impossible statement");
                return;
            }
        } catch (java.sql.SQLException e) {
            // Unlike the image fetches, a database error here ends the call with onError instead
            // of falling through to the network.
            Log.e("ERROR_LOG", e.getMessage());
            cb.onError(e.getMessage());
            return;
        }

        // Don't go to network if not connected.
        if (!ConnectionState.isConnected()) {
            Log.i("VELTELOR_LOG", "Not connected to internet, will only display cached content.");

            // ensuring to hide the snackbar
            mActivity.showNetworkError();

            // Offline this reports an error rather than success, even when items are cached.
            cb.onError("Could not connect to internet, please try again");
            return;
        }

        // Fetch all the items, update or add them to the local storage.
        mVeltelorApi.getBrandStore(brandId, offset).enqueue(new Callback<StoreListingModel>() {
            @Override
            public void onResponse(Call<StoreListingModel> call, Response<StoreListingModel> response) {
                if (!response.isSuccessful()) {
                    cb.onError(response.message());
                    return;
                }

                if (response.body() == null) {
                    cb.onError("Response body was null.");
                    return;
                }

                if (!response.body().isSuccess()) {
                    cb.onError(response.body().getMessage());
                    return;
                }

                // The items come from the products list inside the response data, not from the
                // data object itself.
                List<StoreItem> data = response.body().getData().getProducts();
                try {
                    // b deletes only this brand's cached items, then the new page is merged in by
                    // id.
                    if (b) {
                        DeleteBuilder db = mStoreItemDao.deleteBuilder();
                        db.where().eq("brandId", brandId);
                        db.delete();
                    }

                    for (StoreItem item : data) {
                        mStoreItemDao.createOrUpdate(item);
                    }

                } catch (SQLException e) {
                    cb.onError("Error saving store items: " + e.toString());
                    return;
                }
                cb.onSuccess();
            }

            @Override
            public void onFailure(Call<StoreListingModel> call, Throwable t) {
                cb.onError(t.toString());
            }
        });
    }

    @Override
    public void fetchReceipt(long receiptId, LoadingCompleteCallback cb) {
        try {
            // A cached receipt with this id is used as is and never refreshed. If the cache check
            // fails, the error is only logged and the server is asked anyway. There is no
            // connectivity check.
            if (mReceiptDao.idExists(receiptId)) {
                cb.onSuccess();
                return;
            }
        } catch (SQLException e) {
            e.printStackTrace();
            Log.e("ERROR_LOG", "Error checking if receipt exists: " + e.toString());
        }

        mVeltelorApi.getOrderReceipt(receiptId).enqueue(new Callback<ReceiptModel>() {
            @Override
            public void onResponse(Call<ReceiptModel> call, Response<ReceiptModel> response) {
                if (!response.isSuccessful()) {
                    try {
                        // Error responses are read as a JSON body with a 'message' field. Example:
                        // a 404 whose body is an object with message 'Order not found' reports
                        // that text. A missing or unreadable body, or a missing field, falls back
                        // to the HTTP reason phrase.
                        String message = new JSONObject(response.errorBody().string()).getString("message");
                        cb.onError(message);
                    } catch (JSONException | IOException | NullPointerException e) {
                        e.printStackTrace();
                        cb.onError(response.message());
                    }
                    return;
                }

                if (response.body() == null) {
                    cb.onError("Response body was null.");
                    return;
                }

                if (!response.body().isSuccess()) {
                    cb.onError(response.body().getMessage());
                    return;
                }

                try {
                    Receipt data = response.body().getData();
                    mReceiptDao.createOrUpdate(data);
                    cb.onSuccess();
                } catch (SQLException e) {
                    cb.onError(e.toString());
                }
            }

            @Override
            public void onFailure(Call<ReceiptModel> call, Throwable t) {
                cb.onError(t.toString());
            }
        });
    }

    @Override
    public void fetchDeliveryInfo(Long userId, LoadingCompleteCallback cb) {
        // If you already have delivery info for that user, return.
        if (getDeliveryInfoByUserId(userId) != null) {
            // A cached delivery row for this user ends the call, so fresh server data is loaded
            // only when nothing is stored.
            cb.onSuccess();
            return;
        }

        if (!ConnectionState.isConnected()) {
            Log.i("VELTELOR_LOG", "Not connected to internet, will only display cached content.");

            // ensuring to hide the snackbar
            mActivity.showNetworkError();

            cb.onError("Could not connect to internet, please try again");
            return;
        }

        // The request carries no user id, so the server decides whose delivery info is returned.
        // The stored row's userId comes from that data.
        mVeltelorApi.getDeliveryInfo().enqueue(new Callback<DeliveryInfoModel>() {
            @Override
            public void onResponse(Call<DeliveryInfoModel> call, Response<DeliveryInfoModel> response) {
                if (!response.isSuccessful()) {
                    cb.onError(response.message());
                    return;
                }

                if (!response.body().isSuccess()) {
                    cb.onError(response.body().getMessage());
                    return;
                }

                try {
                    // The response data is a map, and only the entry under the 'deliveryInfo' key
                    // is stored.
                    DeliveryInfo deliveryInfo = response.body().getData().get("deliveryInfo");
                    mDeliveryInfoDao.createOrUpdate(deliveryInfo);
                } catch (SQLException e) {
                    cb.onError(e.getMessage());
                    return;
                }

                cb.onSuccess();
            }

            @Override
            public void onFailure(Call<DeliveryInfoModel> call, Throwable t) {
                cb.onError(t.getMessage());
            }
        });
    }

    @Override
    public void uploadSubmission(long userId, ShareFragment.SharePayload sharePayload,
                                 Bitmap imageUri, String scope, String source,
                                 FetchingCompleteCallback callback) {
        // Don't go to network if not connected.
        if (!ConnectionState.isConnected()) {
            // Offline an upload cannot be queued, so the caller gets an error.
            Log.i("VELTELOR_LOG", "Not connected to internet, will only display cached content.");

            // ensuring to hide the snackbar
            mActivity.showNetworkError();

            callback.onError("Could not connect to internet, please try again");
            return;
        }

        try {
            // imageUri holds a Bitmap. It is encoded as JPEG at quality 100 into a byte array kept
            // entirely in memory.
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            imageUri.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            byte[] bitmapData = bos.toByteArray();

            // Creating part from the bytes and building form data for POST.
            RequestBody requestFile = RequestBody.create(MediaType.parse("multipart/form-data"), bitmapData);
            // The multipart form field and the filename of the photo part are both 'image'.
            MultipartBody.Part body = MultipartBody.Part.createFormData("image", "image", requestFile);

            // We fire off the request to make a submission.
            mVeltelorApi.submitPhoto(userId, sharePayload.getRewardId(),
                    source, createRequestBody(sharePayload), scope,
                    sharePayload.getGeoJson(), sharePayload.isPreSelectedImage(),
                    sharePayload.getSelectedImageId(), sharePayload.getStickers(),
                    body).enqueue(new Callback<SubmissionModel>() {
                @Override
                public void onResponse(Call<SubmissionModel> call, Response<SubmissionModel> response) {
                    if (!response.isSuccessful()) {
                        try {
                            String errorBody = response.errorBody().string();
                            JSONObject jObjError = new JSONObject(errorBody);
                            String message = jObjError.getString("message");
                            callback.onError(message);
                        } catch (JSONException | IOException | NullPointerException e) {
                            e.printStackTrace();
                            callback.onError(response.message());
                        }
                        return;
                    }

                    // For a rejected submission, the error message is the flagReason from the
                    // response data rather than getMessage.
                    if (!response.body().isSuccess()) {
                        callback.onError(response.body().getData().flagReason);
                        return;
                    }

                    // The new imageId is handed back. The submission is not added to the local
                    // image table here.
                    callback.onSuccess(response.body().getData().imageId);
                }

                @Override
                public void onFailure(Call<SubmissionModel> call, Throwable t) {
                    callback.onError(t.getMessage());
                }
            });

        } catch (Throwable ex) {
            // Throwable catches encoding and request-building errors, for example a null bitmap or
            // payload, so they reach onError instead of the caller.
            callback.onError(ex.getMessage());
        }
    }

    /**
     * Builds text parts for the optional caption, location and hashtag, adding a key only when its
     * value is non-null. Example: caption 'hi' with a null location and hashtag gives a map with
     * just 'caption'. An empty string is still sent.
     */
    private HashMap<String, RequestBody> createRequestBody(ShareFragment.SharePayload sharePayload) {
        HashMap<String, RequestBody> data = new HashMap<>();

        if (sharePayload.getCaption() != null)
            data.put("caption", RequestBody.create(MediaType.parse("multipart/form-data"), sharePayload.getCaption()));

        if (sharePayload.getLocation() != null) {
            data.put("location", RequestBody.create(MediaType.parse("multipart/form-data"), sharePayload.getLocation()));
        }

        if (sharePayload.getHashtag() != null) {
            data.put("hashtag", RequestBody.create(MediaType.parse("multipart/form-data"), sharePayload.getHashtag()));
        }

        return data;
    }

    /**
     * USER ENDPOINT CALLS
     */
    @Override
    public void getCurrentUser(final boolean refresh, long userId, FetchingCompleteCallback callback) {
        // Check if user already exists locally
        try {
            // If the user wishes to refresh the data or if the user does NOT exist locally, then we fetch data from server.
            if (refresh || !mUserDao.idExists(userId)) {
                // Fetches the signed-in user when refresh is true or userId is not cached. The
                // request carries no id, so userId serves only the cache lookup and the server
                // decides which user comes back. Otherwise the cached row is returned
                // synchronously through onSuccess.
                mVeltelorApi.getUser().enqueue(new Callback<UserModel>() {
                    @Override
                    public void onResponse(Call<UserModel> call, Response<UserModel> response) {
                        // The three failure cases go through onFailure, so each one is logged and
                        // reported in the same way with its message text.
                        if (!response.isSuccessful()) {
                            onFailure(call, new Throwable(response.message()));
                            return;
                        }

                        if (!response.body().isSuccess()) {
                            onFailure(call, new Throwable(response.body().getMessage()));
                            return;
                        }

                        if (response.body().getData() == null) {
                            onFailure(call, new Throwable("User object was null from server. Try cleaning cache."));
                            return;
                        }

                        try {
                            User user = response.body().getData();
                            mUserDao.createOrUpdate(user);

                            // Take user ID and store it in the device's local storage to keep track
                            // of the identification of the user that is using this device
                            SharedPreferences prefs = mActivity.getContext().getSharedPreferences("VeltelorKeyValStore", Context.MODE_PRIVATE);
                            // The returned user's id is written under USER_ID in the app's private
                            // preferences file. This id comes from the server's user object and is
                            // not necessarily the userId argument.
                            prefs.edit().putLong("USER_ID", user.userId).apply();

                            Log.i("VELTELOR_LOG", "Successfully loaded user object");
                            callback.onSuccess(user);
                        } catch (Throwable e) {
                            callback.onError(e.toString());
                        }
                    }

                    @Override
                    public void onFailure(Call<UserModel> call, Throwable t) {
                        callback.onError(t.getMessage());
                        Log.e("ERROR_LOG", "Error loading user");
                    }
                });
            } else {
                // User already exists locally and no refresh was requested, so simply return the stored user
                callback.onSuccess(getUser(userId));
            }
        } catch (Throwable e) {
            // Reports a database error from the cache check, or any exception raised while
            // starting the request.
            callback.onError(e.toString());
        }
    }

    @Override
    public void getOtherUser(final boolean refresh, long userId, LoadingCompleteCallback callback) {
        // Check if user already exists locally
        try {
            // If the user wishes to refresh the data or if the user does NOT exist locally, then we fetch data from server.
            if (refresh || !mUserDao.idExists(userId)) {
                // Caches another user's profile, fetching only when refresh is true or the id is
                // not stored. The id is narrowed to int for the API call, so it has to fit in an
                // int.
                mVeltelorApi.getUserById((int) userId).enqueue(new Callback<UserModel>() {
                    @Override
                    public void onResponse(Call<UserModel> call, Response<UserModel> response) {
                        if (!response.isSuccessful()) {
                            onFailure(call, new Throwable(response.message()));
                            return;
                        }

                        if (!response.body().isSuccess()) {
                            onFailure(call, new Throwable(response.body().getMessage()));
                            return;
                        }

                        Log.i("VELTELOR_LOG", "Successfully fetched user object");

                        User user = response.body().getData();

                        try {
                            mUserDao.createOrUpdate(user);
                            // Unlike getCurrentUser, the user is only cached and not passed to the
                            // callback. Callers read it with getUser.
                            callback.onSuccess();
                        } catch (SQLException e) {
                            callback.onError(e.toString());
                        }
                    }

                    @Override
                    public void onFailure(Call<UserModel> call, Throwable t) {
                        callback.onError(t.getMessage());
                        Log.e("ERROR_LOG", "Error loading user");
                    }
                });
            } else {
                // User already exists locally and no refresh was requested
                Log.i("VELTELOR_LOG", "Found user in database");
                callback.onSuccess();
            }
        } catch (Throwable e) {
            callback.onError(e.toString());
        }
    }

    @Override
    public void updateUserSettings(boolean notificationsEmail, boolean notificationsMobile, LoadingCompleteCallback callback) {
        UserSettings settings = new UserSettings(notificationsEmail, notificationsMobile);
        // Sends the two notification switches. The cached User row is not changed.
        mVeltelorApi.updateSettings(settings).enqueue(new Callback<SettingsModel>() {
            @Override
            public void onResponse(Call<SettingsModel> call, Response<SettingsModel> response) {
                if (!response.isSuccessful()) {
                    callback.onError(response.message());
                    return;
                }

                if (!response.body().isSuccess()) {
                    callback.onError(response.body().getMessage());
                    return;
                }

                callback.onSuccess();
            }

            @Override
            public void onFailure(Call<SettingsModel> call, Throwable t) {
                callback.onError(t.getMessage());
            }
        });
    }

    @Override
    public void updateAdditionalUserInfo(Object payload, LoadingCompleteCallback callback) {
        // payload is sent as given. The cached User row is not updated here; updateLocalUserInfo
        // does that separately.
        mVeltelorApi.updateUser(payload).enqueue(new Callback<UserModel>() {
            @Override
            public void onResponse(Call<UserModel> call, Response<UserModel> response) {
                if (!response.isSuccessful()) {
                    // Same error-body handling as fetchReceipt: the JSON 'message' field if
                    // readable, otherwise the HTTP reason phrase.
                    try {
                        String errorBody = response.errorBody().string();
                        JSONObject jObjError = new JSONObject(errorBody);
                        String message = jObjError.getString("message");
                        callback.onError(message);
                    } catch (JSONException | IOException | NullPointerException e) {
                        e.printStackTrace();
                        callback.onError(response.message());
                    }
                    return;
                }

                if (!response.body().isSuccess()) {
                    callback.onError(response.body().getMessage());
                    return;
                }

                callback.onSuccess();
            }

            @Override
            public void onFailure(Call<UserModel> call, Throwable t) {
                callback.onError(t.getMessage());
            }
        });
    }

    @Override
    public void connectFacebookAccount(String fbToken, LoadingCompleteCallback callback) {
        FbToken fbAuth = new FbToken(fbToken);
        // Sends the Facebook token to the server to link the account. Nothing is cached on
        // success.
        mVeltelorApi.updateFacebook(fbAuth).enqueue(new Callback<UserModel>() {
            @Override
            public void onResponse(Call<UserModel> call, Response<UserModel> response) {
                if (!response.isSuccessful()) {
                    callback.onError(response.message());
                    return;
                }

                if (!response.body().isSuccess()) {
                    callback.onError(response.body().getMessage());
                    return;
                }

                callback.onSuccess();
            }

            @Override
            public void onFailure(Call<UserModel> call, Throwable t) {
                callback.onError(t.toString());
            }
        });
    }

    @Override
    public void updateDeliveryInfo(final DeliveryInfoRequestModel deliveryInfoRequestModel, long userId, LoadingCompleteCallback callback) {
        // Saves delivery info on the server first and only then mirrors it into the cached row, so
        // a failed save leaves the cache unchanged.
        mVeltelorApi.saveDeliveryInfo(deliveryInfoRequestModel).enqueue(new Callback<DeliveryInfoModel>() {
            @Override
            public void onResponse(Call<DeliveryInfoModel> call, Response<DeliveryInfoModel> response) {
                if (!response.isSuccessful()) {
                    callback.onError(response.message());
                    return;
                }

                if (!response.body().isSuccess()) {
                    callback.onError(response.body().getMessage());
                    return;
                }

                try {
                    // A local delivery info row for userId, for example from fetchDeliveryInfo,
                    // is updated if present. Only address, city, postal number and phone are copied
                    // from the request.
                    DeliveryInfo deliveryInfo = getDeliveryInfoByUserId(userId);
                    if (deliveryInfo == null) {
                        callback.onSuccess();
                        return;
                    }
                    deliveryInfo.address = deliveryInfoRequestModel.getAddress();
                    deliveryInfo.city = deliveryInfoRequestModel.getCity();
                    deliveryInfo.postalNumber = deliveryInfoRequestModel.getPostalNumber();
                    deliveryInfo.phoneNumber = deliveryInfoRequestModel.getPhoneNumber();
                    mDeliveryInfoDao.createOrUpdate(deliveryInfo);
                } catch (SQLException e) {
                    Log.e("ERROR_LOG", e.toString());
                    callback.onError(e.toString());
                    return;
                }

                callback.onSuccess();
            }

            @Override
            public void onFailure(Call<DeliveryInfoModel> call, Throwable t) {
                callback.onError(t.getMessage());
            }
        });
    }

    @Override
    public void confirmDeliveryInfo(long userId, long rewardId, DeliveryInfoRequestModel deliveryInfoRequestModel, LoadingCompleteCallback callback) {
        // Confirms the delivery details for reward rewardId on the server, then copies the same
        // four address fields into the cached delivery info, if one exists.
        mVeltelorApi.confirmRewardDeliveryInfo(rewardId, deliveryInfoRequestModel).enqueue(new Callback<AuthModel>() {
            @Override
            public void onResponse(Call<AuthModel> call, Response<AuthModel> response) {
                if (!response.isSuccessful()) {
                    callback.onError(response.message());
                    return;
                }

                if (!response.body().isSuccess()) {
                    callback.onError(response.body().getMessage());
                    return;
                }

                try {
                    DeliveryInfo deliveryInfo = getDeliveryInfoByUserId(userId);
                    if (deliveryInfo != null) {
                        deliveryInfo.address = deliveryInfoRequestModel.getAddress();
                        deliveryInfo.city = deliveryInfoRequestModel.getCity();
                        deliveryInfo.postalNumber = deliveryInfoRequestModel.getPostalNumber();
                        deliveryInfo.phoneNumber = deliveryInfoRequestModel.getPhoneNumber();
                        mDeliveryInfoDao.createOrUpdate(deliveryInfo);
                    }

                    // This marks the reward locally so the confirmed state shows without a
                    // refetch. The reward is updated only when it is already cached.
                    Reward reward = getReward(rewardId);
                    if (reward != null) {
                        reward.confirmedDeliveryInfo = true;
                        mRewardDao.createOrUpdate(reward);
                    }
                } catch (SQLException e) {
                    Log.e("ERROR_LOG", e.toString());
                    // A database error at this point is reported as a failure even though the
                    // server call before it had already succeeded.
                    callback.onError(e.toString());
                    return;
                }

                callback.onSuccess();
            }

            @Override
            public void onFailure(Call<AuthModel> call, Throwable t) {
                callback.onError(t.getMessage());
            }
        });
    }

    public void getInstagramUserData(String target_username, InstagramDataProcessor.FetchingCompleteCallback<InstagramUserData> callback) {
        // Forwards the InstagramUserData for target_username, using the callback type of
        // InstagramDataProcessor. Nothing is cached.
        mVeltelorApi.getInstagramUserData(target_username).enqueue(new Callback<InstagramUserDataModel>() {
            @Override
            public void onResponse(Call<InstagramUserDataModel> call, Response<InstagramUserDataModel> response) {
                if (!response.isSuccessful()) {
                    callback.onError(response.message());
                    return;
                }

                if (!response.body().isSuccess()) {
                    callback.onError(response.body().getMessage());
                    return;
                }

                if (response.isSuccessful()) {
                    callback.onSuccess(response.body().getData());
                }
            }

            @Override
            public void onFailure(Call<InstagramUserDataModel> call, Throwable t) {
                Log.e("ERROR_LOG", "Failed to get the user followers and following basic info.");
                callback.onError(t.getMessage());
            }
        });
    }

    @Override
    public void checkInstagramUsername(String username, LoadingCompleteCallback callback) {
        mVeltelorApi.checkInstagramUser(username).enqueue(new Callback<InstagramCheckModel>() {
            @Override
            public void onResponse(Call<InstagramCheckModel> call, Response<InstagramCheckModel> response) {
                // Only the HTTP status decides the outcome. Any 2xx counts as an existing username
                // and the body's success flag is not read. Any other status is reported as a
                // missing username.
                if (response.isSuccessful()) {
                    callback.onSuccess();
                } else {
                    callback.onError("Instagram username does not exist");
                }
            }

            @Override
            public void onFailure(Call<InstagramCheckModel> call, Throwable t) {
                callback.onError("Could not complete call to check instagram username");
            }
        });
    }

    @Override
    public void changeBrandOpenedState(Long brandId, final LoadingCompleteCallback callback) {
        mVeltelorApi.registerBrandOpened(brandId).enqueue(new Callback<AuthModel>() {
            @Override
            public void onResponse(Call<AuthModel> call, Response<AuthModel> response) {
                // Any HTTP response, error statuses included, counts as success. Only a transport
                // failure reaches onError.
                callback.onSuccess();
            }

            @Override
            public void onFailure(Call<AuthModel> call, Throwable t) {
                callback.onError("Desio se error");
            }
        });
    }

    @Override
    public void joinBrandRequest(Long id, String firstName, String lastName, ArrayList<String> interests, LoadingCompleteCallback callback) {
        // Sends the join request with the user's name and interests for brand id.
        JoinRequest request = new JoinRequest(firstName, lastName, interests);
        mVeltelorApi.requestBrandJoin(id, request).enqueue(new Callback<JoinRequestModel>() {
            @Override
            public void onResponse(Call<JoinRequestModel> call, Response<JoinRequestModel> response) {
                if (!response.isSuccessful()) {
                    callback.onError(response.message());
                    return;
                }

                JoinRequestModel body = response.body();
                if (!body.isSuccess()) {
                    callback.onError(body.getMessage());
                    return;
                }

                Long rank = body.getData().getCode();
                // A positive code ends the call: the server message is logged and nothing is
                // cached. A zero or negative code is stored as the cached brand's rank, for
                // example code 0 sets rank 0.
                if (rank > 0) {
                    Log.i("VELTELOR_LOG", body.getMessage());
                    callback.onSuccess();
                    return;
                }

                // Otherwise the returned code is stored as the brand's rank
                try {
                    Brand b = mBrandDao.queryForId(id);
                    if (b == null) {
                        // The rank can only be stored on a brand that is already cached, so an
                        // unknown id is reported as an error after the server has accepted the
                        // request.
                        callback.onError("No such brand");
                        return;
                    }

                    b.rank = rank.intValue();

                    mBrandDao.createOrUpdate(b);
                } catch (SQLException e) {
                    Log.e("ERROR_LOG", e.toString());
                    callback.onError(e.toString());
                    return;
                }

                callback.onSuccess();
            }

            @Override
            public void onFailure(Call<JoinRequestModel> call, Throwable t) {
                callback.onError(t.getMessage());
            }
        });
    }

    @Override
    public void sendSurveyRewardAnswers(Long id, SurveyRewardAnswers sra, LoadingCompleteCallback callback) {
        mVeltelorApi.submitSurveyAnswers(sra).enqueue(new Callback<AuthModel>() {
            @Override
            public void onResponse(Call<AuthModel> call, Response<AuthModel> response) {
                if (!response.isSuccessful()) {
                    try {
                        // Same error-body handling as fetchReceipt: the JSON 'message' field if
                        // readable, otherwise the HTTP reason phrase.
                        String message = new JSONObject(response.errorBody().string()).getString("message");
                        callback.onError(message);
                    } catch (JSONException | IOException | NullPointerException e) {
                        e.printStackTrace();
                        callback.onError(response.message());
                    }
                    return;
                }

                AuthModel body = response.body();
                if (!body.isSuccess()) {
                    callback.onError(body.getMessage());
                    return;
                }

                callback.onSuccess();
            }

            @Override
            public void onFailure(Call<AuthModel> call, Throwable t) {
                callback.onError(t.getMessage());
            }
        });
    }

    @Override
    public void suggestBrand(String brand, LoadingCompleteCallback callback) {
        SuggestBrand sb = new SuggestBrand(brand);
        mVeltelorApi.suggestBrand(sb).enqueue(new Callback<AuthModel>() {
            @Override
            public void onResponse(Call<AuthModel> call, Response<AuthModel> response) {
                if (!response.isSuccessful()) {
                    // Failures are routed through onFailure, which reports t.toString(). The
                    // caller therefore sees 'java.lang.Throwable: ' followed by the server message
                    // or reason phrase.
                    onFailure(call, new Throwable(response.message()));
                    return;
                }

                if (!response.body().isSuccess()) {
                    onFailure(call, new Throwable(response.body().getMessage()));
                    return;
                }

                // The server's success message is only logged and not passed to the caller.
                Log.i("VELTELOR_LOG", response.body().getMessage());

                callback.onSuccess();
            }

            @Override
            public void onFailure(Call<AuthModel> call, Throwable t) {
                callback.onError(t.toString());
            }
        });
    }

    @Override
    public void redeemReward(String token, int brandId, int points, LoadingCompleteCallback callback) {
        RedeemReward rd = new RedeemReward(token, points);
        // Sends token and points for brandId. Unlike checkoutStoreItem, the cached brand's points
        // are not adjusted here. Errors reach the caller prefixed with 'java.lang.Throwable: ', as
        // in suggestBrand.
        mVeltelorApi.redeemReward(brandId, rd).enqueue(new Callback<RedeemRewardModel>() {
            @Override
            public void onResponse(Call<RedeemRewardModel> call, Response<RedeemRewardModel> response) {
                if (!response.isSuccessful()) {
                    onFailure(call, new Throwable(response.message()));
                    return;
                }

                if (!response.body().isSuccess()) {
                    onFailure(call, new Throwable(response.body().getMessage()));
                    return;
                }

                Log.i("VELTELOR_LOG", response.body().getMessage());

                callback.onSuccess();
            }

            @Override
            public void onFailure(Call<RedeemRewardModel> call, Throwable t) {
                callback.onError(t.toString());
            }
        });
    }

    @Override
    public void updateSharedTo(Long imageId, String sharedTo, LoadingCompleteCallback callback) {
        ImageSharedTo id = new ImageSharedTo(sharedTo);
        // Records where the image was shared on the server. No cached Image row is changed.
        mVeltelorApi.updateImageSharedTo(imageId, id).enqueue(new Callback<AuthModel>() {
            @Override
            public void onResponse(Call<AuthModel> call, Response<AuthModel> response) {
                if (!response.isSuccessful()) {
                    callback.onError(response.message());
                    return;
                }

                if (!response.body().isSuccess()) {
                    callback.onError(response.body().getMessage());
                    return;
                }

                Log.i("VELTELOR_LOG", "Successfully updated sharedTo of selected image");

                callback.onSuccess();
            }

            @Override
            public void onFailure(Call<AuthModel> call, Throwable t) {
                callback.onError(t.toString());
            }
        });
    }

    @Override
    public void fetchNotifications(boolean b, int offset, LoadingCompleteCallback cb) {
        // Check if it should show the user the error of not having internet connection.
        if (!ConnectionState.isConnected()) {
            Log.i("VELTELOR_LOG", "Not connected to internet, will only display cached content.");

            // ensuring to hide the snackbar
            mActivity.showNetworkError();

            cb.onError("Could not connect to internet, please try again");
            return;
        }

        mVeltelorApi.getNotifications(offset).enqueue(new Callback<NotificationsModel>() {
            @Override
            public void onResponse(Call<NotificationsModel> call, Response<NotificationsModel> response) {
                if (!response.isSuccessful()) {
                    cb.onError(response.message());
                    return;
                }

                if (!response.body().isSuccess()) {
                    cb.onError(response.body().getMessage());
                    return;
                }

                try {
                    List<Notification> notifications = response.body().getData();
                    if (b)
                        mNotificationDao.deleteBuilder().delete();

                    for (Notification notification : notifications)
                        mNotificationDao.createOrUpdate(notification);

                    cb.onSuccess();
                } catch (SQLException e) {
                    cb.onError(e.toString());
                }
            }

            @Override
            public void onFailure(Call<NotificationsModel> call, Throwable t) {
                cb.onError(t.toString());
            }
        });
    }

    @Override
    public void getInviteCodes(Long id, FetchingCompleteCallback<List<String>> callback) {
        // Don't go to network if not connected.
        if (!ConnectionState.isConnected()) {
            Log.i("VELTELOR_LOG", "Not connected to internet, will only display cached content.");

            // ensuring to hide the snackbar
            mActivity.showNetworkError();

            callback.onError("Could not connect to internet, please try again");
            return;
        }

        // Returns the brand's invite codes straight from the server. Offline it fails, because no
        // copy is kept locally.
        mVeltelorApi.getBrandInviteCodes(id).enqueue(new Callback<InviteCodesModel>() {
            @Override
            public void onResponse(Call<InviteCodesModel> call, Response<InviteCodesModel> response) {
                if (!response.isSuccessful()) {
                    callback.onError(response.message());
                    return;
                }

                if (!response.body().isSuccess()) {
                    callback.onError(response.body().getMessage());
                    return;
                }

                callback.onSuccess(response.body().getData());
            }

            @Override
            public void onFailure(Call<InviteCodesModel> call, Throwable t) {
                callback.onError(t.toString());
            }
        });
    }

    @Override
    public void unpostPhoto(Long imgId, LoadingCompleteCallback callback) {
        if (!ConnectionState.isConnected()) {
            Log.i("VELTELOR_LOG", "Not connected to internet, cannot delete image.");

            // ensuring to hide the snackbar
            mActivity.showNetworkError();

            callback.onError("Could not connect to internet to unpost image.");
            return;
        }

        // Asks the server to unpost the image. The cached Image row is not touched here.
        mVeltelorApi.unpostImage(imgId).enqueue(new Callback<PhotoModel>() {
            @Override
            public void onResponse(Call<PhotoModel> call, Response<PhotoModel> response) {
                if (!response.isSuccessful()) {
                    callback.onError(response.message());
                    return;
                }

                if (!Objects.requireNonNull(response.body()).isSuccess()) {
                    callback.onError(response.body().getMessage());
                    return;
                }
                callback.onSuccess();
            }

            @Override
            public void onFailure(Call<PhotoModel> call, Throwable t) {
                callback.onError(t.toString());
            }
        });
    }

    @Override
    public void deletePhoto(Long imgId, LoadingCompleteCallback callback) {
        if (!ConnectionState.isConnected()) {
            Log.i("VELTELOR_LOG", "Not connected to internet, cannot delete image.");

            // ensuring to hide the snackbar
            mActivity.showNetworkError();

            callback.onError("Could not connect to internet to delete image.");
            return;
        }

        // Deletes the image on the server only. The cached Image row remains until a replacing
        // image fetch clears it.
        mVeltelorApi.deleteImage(imgId).enqueue(new Callback<PhotoModel>() {
            @Override
            public void onResponse(Call<PhotoModel> call, Response<PhotoModel> response) {
                if (!response.isSuccessful()) {
                    callback.onError(response.message());
                    return;
                }

                if (!response.body().isSuccess()) {
                    callback.onError(response.body().getMessage());
                    return;
                }

                Log.i("VELTELOR_LOG", "Successfully deleted image from backend database");

                callback.onSuccess();
            }

            @Override
            public void onFailure(Call<PhotoModel> call, Throwable t) {
                callback.onError(t.toString());
            }
        });
    }

    @Override
    public void getUnreadNotificationsCount(FetchingCompleteCallback<Integer> callback) {
        // Returns the unread count from the server data without touching the cached notifications.
        mVeltelorApi.getUnreadNotifications().enqueue(new Callback<UnreadNotificationsModel>() {
            @Override
            public void onResponse(Call<UnreadNotificationsModel> call, Response<UnreadNotificationsModel> response) {
                if (!response.isSuccessful()) {
                    callback.onError(response.message());
                    return;
                }

                if (!response.body().isSuccess()) {
                    callback.onError(response.body().getMessage());
                    return;
                }

                Log.i("VELTELOR_LOG", "Successfully fetched number of unread notifications count from server");

                callback.onSuccess(response.body().getData().getUnreadCount());
            }

            @Override
            public void onFailure(Call<UnreadNotificationsModel> call, Throwable t) {
                callback.onError(t.toString());
            }
        });
    }

    @Override
    public void addSocialAccount(String provider, String accountId, LoadingCompleteCallback callback) {
        SocialAccount account = new SocialAccount(provider, accountId);
        // Links a social account, given by provider and account id, on the server. No local state
        // changes.
        mVeltelorApi.updateSocialAccount(account).enqueue(new Callback<AuthModel>() {
            @Override
            public void onResponse(Call<AuthModel> call, Response<AuthModel> response) {
                if (!response.isSuccessful()) {
                    callback.onError(response.message());
                    return;
                }

                if (!response.body().isSuccess()) {
                    callback.onError(response.body().getMessage());
                    return;
                }

                callback.onSuccess();
            }

            @Override
            public void onFailure(Call<AuthModel> call, Throwable t) {
                callback.onError(t.getMessage());
            }
        });
    }

    @Override
    public void getBrandStickers(Long brandId, int page, LoadingCompleteCallback cb) {
        // check if brand was loaded previously
        try {
            // Appends one page of stickers to the cached brand, which must already be stored
            // because both steps read it by id. Page 0 is served from the cache when the brand
            // already has stickers. A page above 0 always causes a request.
            Brand brand = mBrandDao.queryForId(brandId);

            if (page == 0 && brand.stickers != null) {
                cb.onSuccess();
                return;
            }
        } catch (SQLException e) {
            cb.onError(e.toString());
            return;
        }

        // The page number and a fixed 2 are sent with the brand id.
        mVeltelorApi.getBrandStickers(brandId, page, 2).enqueue(new Callback<StickersModel>() {
            @Override
            public void onResponse(Call<StickersModel> call, Response<StickersModel> response) {
                if (!response.isSuccessful()) {
                    cb.onError(response.message());
                    return;
                }

                if (!response.body().isSuccess()) {
                    cb.onError(response.body().getMessage());
                    return;
                }

                try {
                    Brand brand = mBrandDao.queryForId(brandId);
                    // The first page sets the list and later pages are appended. Example: 2 cached
                    // stickers plus a page of 2 gives 4. Requesting the same page twice adds its
                    // stickers twice, because nothing is de-duplicated.
                    if (brand.stickers == null) {
                        brand.stickers = response.body().getData();
                    } else {
                        brand.stickers.addAll(response.body().getData());
                    }
                    mBrandDao.createOrUpdate(brand);
                } catch (SQLException e) {
                    cb.onError(e.toString());
                    return;
                }

                Log.i("VELTELOR_LOG", "Successfully loaded stickers from backend");

                cb.onSuccess();
            }

            @Override
            public void onFailure(Call<StickersModel> call, Throwable t) {
                cb.onError(t.toString());
            }
        });
    }

    @Override
    public void fetchVoucherCode(long rewardId, FetchingCompleteCallback<String> callback) {
        // Asks the server for the reward's code and records the outcome on the cached reward. The
        // reward must already exist, because update changes only stored rows.
        mVeltelorApi.getRewardCode(rewardId).enqueue(new Callback<RewardCodeModel>() {
            @Override
            public void onResponse(Call<RewardCodeModel> call, Response<RewardCodeModel> response) {
                if (!response.isSuccessful()) {
                    callback.onError(response.message());
                    return;
                }

                if (!response.body().isSuccess()) {
                    callback.onError(response.body().getMessage());
                    return;
                }

                RewardCodeModel body = response.body();
                String code = body.getData().getRewardCode();

                try {
                    Reward r = mRewardDao.queryForId(rewardId);

                    // An eligible result stores the code on the reward. Otherwise numberOfRewards
                    // is set to 0 locally. In both cases the code from the response is passed to
                    // the callback.
                    if (body.getData().eligible)
                        r.rewardCode = code;
                    else
                        r.additionalData.numberOfRewards = 0;

                    mRewardDao.update(r);
                } catch (SQLException e) {
                    Log.e("ERROR_LOG", e.toString());
                    callback.onError(e.toString());
                    return;
                }

                callback.onSuccess(code);
            }

            @Override
            public void onFailure(Call<RewardCodeModel> call, Throwable t) {
                callback.onError(t.toString());
            }
        });
    }

    @Override
    public void fetchImagesForScoring(int count, FetchingCompleteCallback<List<Image>> callback) {
        // Requests count images for scoring and keeps only those with both a user picture and a
        // brand logo URL. Nothing is cached.
        mVeltelorApi.getScoringImages(count).enqueue(new Callback<ImagesModel>() {
            @Override
            public void onResponse(Call<ImagesModel> call, Response<ImagesModel> response) {

                if (!response.isSuccessful()) {
                    callback.onError(response.message());
                    return;
                }

                if (response.body() == null) {
                    callback.onError("Response body was null.");
                    return;
                }

                if (!response.body().isSuccess()) {
                    callback.onError(response.body().getMessage());
                    return;
                }

                List<Image> result = new ArrayList<>();
                List<Image> data = response.body().getData();
                for (Image img : data) {
                    // A null or blank URL drops the image. Example: 5 images where one has a
                    // profile URL of only spaces gives 4.
                    if (img.userProfilePicture == null || img.userProfilePicture.trim().isEmpty())
                        continue;

                    if (img.brandLogoUrl == null || img.brandLogoUrl.trim().isEmpty())
                        continue;

                    result.add(img);
                }

                callback.onSuccess(result);
            }

            @Override
            public void onFailure(Call<ImagesModel> call, Throwable t) {
                callback.onError(t.toString());
            }
        });
    }

    @Override
    public void scoreImage(int imgId, int score, LoadingCompleteCallback callback) {
        ImageScore iscore = new ImageScore(score);
        // Submits a score for the image. A 2xx response with a null body counts as success,
        // because the success flag is checked only on a non-null body.
        mVeltelorApi.submitImageScore(imgId, iscore).enqueue(new Callback<AuthModel>() {
            @Override
            public void onResponse(Call<AuthModel> call, Response<AuthModel> response) {
                if (!response.isSuccessful()) {
                    onFailure(call, new Throwable(response.message()));
                    return;
                }

                if (response.body() != null && !response.body().isSuccess()) {
                    onFailure(call, new Throwable(response.body().getMessage()));
                    return;
                }

                Log.i("VELTELOR_LOG", "Successfully scored image");

                callback.onSuccess();
            }

            @Override
            public void onFailure(Call<AuthModel> call, Throwable t) {
                // Both kinds of failure pass through here, so every scoring error is logged once
                // before it is reported.
                Log.e("ERROR_LOG", "Error scoring image: " + t.toString());
                callback.onError(t.toString());
            }
        });
    }

    @Override
    public void reportImage(long imgId, String reason, LoadingCompleteCallback callback) {
        // Reports the image with the given reason. No local row is changed.
        mVeltelorApi.reportImage(imgId, new ImageReportReason(reason)).enqueue(new Callback<AuthModel>() {
            @Override
            public void onResponse(Call<AuthModel> call, Response<AuthModel> response) {
                if (!response.isSuccessful()) {
                    callback.onError(response.message());
                    return;
                }

                if (!response.body().isSuccess()) {
                    callback.onError(response.body().getMessage());
                    return;
                }

                callback.onSuccess();
            }

            @Override
            public void onFailure(Call<AuthModel> call, Throwable t) {
                callback.onError(t.toString());
            }
        });
    }

    @Override
    public void fetchCities(FetchingCompleteCallback<List<City>> callback) {
        // The city list is not cached, so offline there is nothing to fall back on and an error is
        // reported.
        if (!ConnectionState.isConnected()) {
            Log.i("VELTELOR_LOG", "Not connected to internet, cannot fetch cities.");

            // ensuring to hide the snackbar
            mActivity.showNetworkError();

            callback.onError("Could not connect to internet to fetch  cities.");
            return;
        }

        mVeltelorApi.getCities().enqueue(new Callback<CityModel>() {
            @Override
            public void onResponse(Call<CityModel> call, Response<CityModel> response) {
                if (!response.isSuccessful()) {
                    callback.onError(response.message());
                    return;
                }

                if (!response.body().isSuccess()) {
                    callback.onError(response.body().getMessage());
                    return;
                }

                callback.onSuccess(response.body().getData());
            }

            @Override
            public void onFailure(Call<CityModel> call, Throwable t) {
                callback.onError(t.toString());
            }
        });
    }

    @Override
    public void registerStoreClick(long productId, final LoadingCompleteCallback cb) {
        // Registers a product click on the server. No local state changes.
        mVeltelorApi.registerProductClick(productId).enqueue(new Callback<AuthModel>() {
            @Override
            public void onResponse(Call<AuthModel> call, Response<AuthModel> response) {
                if (!response.isSuccessful()) {
                    cb.onError(response.message());
                    return;
                }

                if (!response.body().isSuccess()) {
                    cb.onError(response.body().getMessage());
                    return;
                }

                cb.onSuccess();
            }

            @Override
            public void onFailure(Call<AuthModel> call, Throwable t) {
                cb.onError(t.toString());
            }
        });
    }

    @Override
    public void registerStoreView(long productId, final LoadingCompleteCallback cb) {
        // Registers a product view, then sets viewedProduct on the cached item. A database error
        // is only printed, and success is still reported.
        mVeltelorApi.registerProductView(productId).enqueue(new Callback<AuthModel>() {
            @Override
            public void onResponse(Call<AuthModel> call, Response<AuthModel> response) {
                if (!response.isSuccessful()) {
                    cb.onError(response.message());
                    return;
                }

                if (!response.body().isSuccess()) {
                    cb.onError(response.body().getMessage());
                    return;
                }

                try {
                    StoreItem item = mStoreItemDao.queryForId(productId);
                    item.viewedProduct = true;
                    mStoreItemDao.createOrUpdate(item);
                } catch (SQLException e) {
                    e.printStackTrace();
                }

                cb.onSuccess();
            }

            @Override
            public void onFailure(Call<AuthModel> call, Throwable t) {
                cb.onError(t.toString());
            }
        });
    }

    @Override
    public void checkoutStoreItem(long userId, long brandId, DeliveryInfo deliveryInfo,
                                  FetchingCompleteCallback<Long> callback) {
        // Places the order, then stores the receipt, merges deliveryInfo into the cached delivery
        // row and subtracts the price from the cached brand's points. The order id is returned to
        // the caller.
        CheckoutRequestModel requestModel = new CheckoutRequestModel(userId, deliveryInfo);
        mVeltelorApi.checkoutStore(requestModel).enqueue(new Callback<ReceiptModel>() {
            @Override
            public void onResponse(Call<ReceiptModel> call, Response<ReceiptModel> response) {
                if (!response.isSuccessful()) {
                    try {
                        String message = new JSONObject(response.errorBody().string()).getString("message");
                        callback.onError(message);
                    } catch (JSONException | IOException | NullPointerException e) {
                        e.printStackTrace();
                        callback.onError(response.message());
                    }
                    return;
                }

                if (!response.body().isSuccess()) {
                    callback.onError(response.body().getMessage());
                    return;
                }

                Receipt data = response.body().getData();
                Brand b = getBrand(brandId);
                try {
                    // create only inserts, so if this orderId is already cached the insert raises
                    // SQLException and the caller gets 'Error storing receipt' although the server
                    // accepted the order.
                    mReceiptDao.create(data);
                    // The cached delivery row is found by deliveryInfo.userId, not by the userId
                    // argument.
                    updateLocalDeliveryInfo(deliveryInfo.userId, deliveryInfo);
                    // Example: brand points 500 and pricePaid.points 120 leave 380. The brand must
                    // be cached for getBrand to return it. Steps already written before a failure
                    // stay in the database.
                    b.points -= data.pricePaid.points;
                    mBrandDao.update(b);
                } catch (SQLException e) {
                    Log.e("ERROR_LOG", "Error storing receipt: " + e.toString());
                    callback.onError("Error storing receipt");
                    return;
                }

                callback.onSuccess(data.orderId);
            }

            @Override
            public void onFailure(Call<ReceiptModel> call, Throwable t) {
                callback.onError(t.toString());
            }
        });
    }

    @Override
    public boolean brandExistsInLocalStorage(Long brandId) {
        // A database error is logged and treated the same as a brand that is not cached.
        try {
            return mBrandDao.idExists(brandId);
        } catch (SQLException e) {
            Log.e("ERROR_LOG", e.getMessage());
        }
        return false;
    }

    @Override
    public Brand getBrand(Long brandId) {

        try {
            // Returns null when the brand is not cached or the query fails.
            return mBrandDao.queryForId(brandId);
        } catch (SQLException e) {
            Log.e("ERROR_LOG", e.getMessage());
        }
        return null;
    }

    @Override
    public List<Brand> getBrands(int offset) {
        try {
            QueryBuilder<Brand, Long> qb = mBrandDao.queryBuilder();
            // Returns 10 brands starting at row offset, so offset 20 gives rows 21 to 30. Without
            // ORDER BY the database decides the order. Past the end the list is empty, and on
            // error it is null.
            qb.offset((long) offset).limit(10L);
            return mBrandDao.query(qb.prepare());
        } catch (SQLException e) {
            Log.e("ERROR_LOG", e.getMessage());
        }
        return null;
    }

    @Override
    public HomeCell getHomeCell(Long id) {
        try {
            // Returns null when the cell is not cached or the query fails.
            return mHomeCellDao.queryForId(id);
        } catch (SQLException e) {
            Log.e("ERROR_LOG", e.getMessage());
        }
        return null;
    }

    @Override
    public HomeCell getHomeCellForBrand(Long brandId) {
        try {
            // Returns the first cached home cell whose brandId matches, or null when none matches
            // or the query fails.
            QueryBuilder<HomeCell, Long> hb = mHomeCellDao.queryBuilder();
            hb.where().eq("brandId", brandId);
            hb.limit(1L);
            List<HomeCell> result = mHomeCellDao.query(hb.prepare());
            if (result != null && result.size() > 0)
                return result.get(0);
        } catch (SQLException e) {
            Log.e("ERROR_LOG", e.getMessage());
        }
        return null;
    }

    @Override
    public List<HomeCell> getHomeCells(long bucketId, int offset) {
        try {
            // Returns ten home cells of one bucket from offset, matched on the parentBucketID
            // column.
            QueryBuilder<HomeCell, Long> qb = mHomeCellDao.queryBuilder();
            qb.where().eq("parentBucketID", bucketId);
            qb.offset((long) offset).limit(10L);
            return mHomeCellDao.query(qb.prepare());
        } catch (SQLException e) {
            Log.e("ERROR_LOG", e.getMessage());
        }
        return null;
    }

    @Override
    public List<HomeCell> getHomeCells(boolean campaignsOnly, int offset) {
        try {
            QueryBuilder<HomeCell, Long> qb = mHomeCellDao.queryBuilder();
            // Offset and limit are set before the filter, but SQL applies them after WHERE. With
            // campaignsOnly, paging therefore counts only rows with rank at least 0 and type 0.
            qb.offset((long) offset).limit(10L);

            if (campaignsOnly) {
                qb.where().ge("rank", 0).and().eq("type", 0);
            }

            return mHomeCellDao.query(qb.prepare());
        } catch (SQLException e) {
            Log.e("ERROR_LOG", e.getMessage());
        }
        return null;
    }

    @Override
    public void updateBrand(Brand b) {
        try {
            // Writes a brand the caller changed. Failures are only logged, so the caller cannot
            // tell whether the write happened.
            mBrandDao.createOrUpdate(b);
        } catch (SQLException e) {
            Log.e("ERROR_LOG", "Error updating brand: " + e.toString());
        }
    }

    @Override
    public List<Image> getAllBrandImages(Long brandId) {
        try {
            // Returns all cached imageType 2 rows of the brand, that is what fetchBrandImages
            // stored, without paging.
            QueryBuilder<Image, Long> qb = mDatabaseHelper.getImageDao().queryBuilder();
            qb.where().eq("brandId", brandId).and().eq("imageType", 2);
            return mDatabaseHelper.getImageDao().query(qb.prepare());
        } catch (SQLException e) {
            Log.e("ERROR_LOG", e.toString());
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public List<Image> getBrandImagesByOffset(Long brandId, int offset) {
        try {
            // Ten of the brand's imageType 2 rows from offset. These are the offsets
            // fetchBrandImages is called with, and its cache check decides whether the page is
            // already stored.
            QueryBuilder<Image, Long> qb = mImageDao.queryBuilder();
            qb.where().eq("brandId", brandId).and().eq("imageType", 2);
            qb.offset((long) offset).limit(10L);
            return mImageDao.query(qb.prepare());
        } catch (SQLException e) {
            Log.e("ERROR_LOG", e.getMessage());
        }
        return null;
    }

    @Override
    public List<Image> getSpotlightImages(int offset) {
        try {
            // Returns the cached imageType 1 rows written by fetchSpotlightImages.
            QueryBuilder<Image, Long> qb = mDatabaseHelper.getImageDao().queryBuilder();
            qb.where().eq("imageType", 1);
            // TODO: Implement offset and limit
            return mDatabaseHelper.getImageDao().query(qb.prepare());
        } catch (SQLException e) {
            Log.e("ERROR_LOG", e.toString());
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public List<Image> getAllUserImages(Long userId) {
        try {
            // Returns the cached imageType 3 rows for the user, without paging.
            QueryBuilder<Image, Long> qb = mDatabaseHelper.getImageDao().queryBuilder();
            qb.where().eq("userID", userId).and().eq("imageType", 3);
            return mDatabaseHelper.getImageDao().query(qb.prepare());
        } catch (SQLException e) {
            Log.e("ERROR_LOG", e.toString());
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public List<Image> getUserImagesByOffset(int offset, Long userId) {
        try {
            // Ten imageType 3 rows for the user from offset, the page read after fetchUserImages.
            QueryBuilder<Image, Long> qb = mDatabaseHelper.getImageDao().queryBuilder();
            qb.where().eq("userID", userId).and().eq("imageType", 3);
            qb.offset((long) offset).limit(10L);
            return mDatabaseHelper.getImageDao().query(qb.prepare());
        } catch (SQLException e) {
            Log.e("ERROR_LOG", e.toString());
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public User getUser(Long userId) {
        try {
            // Returns null when the user is not cached or the query fails.
            return mUserDao.queryForId(userId);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public List<Notification> getNotifications() {
        try {
            // Returns all cached notifications, or null on a database error.
            return mNotificationDao.queryForAll();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public List<Notification> getNotificationsByOffset(int offset) {
        try {
            // Ten notifications from offset, in database order.
            QueryBuilder<Notification, Long> qb = mNotificationDao.queryBuilder();
            qb.offset((long) offset).limit(10L);
            return mNotificationDao.query(qb.prepare());
        } catch (SQLException e) {
            Log.e("ERROR_LOG", e.getMessage());
        }
        return null;
    }

    @Override
    public Reward getReward(Long rewardId) {
        try {
            // Returns null when the reward is not cached or the query fails.
            return mRewardDao.queryForId(rewardId);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public List<Reward> getRewards(Long brandId) {
        // TODO: Implement offset and limit functionality
        try {
            // Returns only the brand's non-public rewards. Public ones are read through
            // getPublicRewards.
            QueryBuilder<Reward, Long> qb = mRewardDao.queryBuilder();
            qb.where().eq("brandId", brandId).and().eq("isPublic", false);
            return mRewardDao.query(qb.prepare());
        } catch (SQLException e) {
            Log.e("ERROR_LOG", e.toString());
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public List<Reward> getPublicRewards() {
        try {
            // Returns the cached rows with isPublic true, whatever brand they belong to.
            QueryBuilder<Reward, Long> qb = mRewardDao.queryBuilder();
            qb.where().eq("isPublic", true);
            return mRewardDao.query(qb.prepare());
        } catch (SQLException e) {
            Log.e("ERROR_LOG", e.toString());
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public List<StoreItem> getStoreItems(Long brandId) {
        try {
            // Returns all cached store items of the brand, or null on a database error.
            QueryBuilder<StoreItem, Long> qb = mStoreItemDao.queryBuilder();
            qb.where().eq("brandId", brandId);
            return mStoreItemDao.query(qb.prepare());
        } catch (SQLException e) {
            Log.e("ERROR_LOG", e.toString());
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public List<StoreItem> getStoreItemsByOffset(Long brandId, int offset) {
        try {
            // Ten of the brand's store items from offset, matching the offsets passed to
            // fetchStoreItems.
            QueryBuilder<StoreItem, Long> qb = mStoreItemDao.queryBuilder();
            qb.where().eq("brandId", brandId);
            qb.offset((long) offset).limit(10L);
            return mStoreItemDao.query(qb.prepare());
        } catch (SQLException e) {
            Log.e("ERROR_LOG", e.getMessage());
        }
        return null;
    }

    @Override
    public StoreItem getStoreItemById(Long id) {
        try {
            // Returns null when the item is not cached or the query fails.
            return mStoreItemDao.queryForId(id);
        } catch (SQLException e) {
            Log.e("ERROR_LOG", e.toString());
        }
        return null;
    }

    @Override
    public Receipt getReceiptByOrderId(Long orderId) {
        try {
            // Receipts are keyed by order id, the same value checkoutStoreItem passes to its
            // callback.
            return mReceiptDao.queryForId(orderId);
        } catch (SQLException e) {
            Log.e("ERROR_LOG", e.toString());
        }
        return null;
    }

    @Override
    public DeliveryInfo getDeliveryInfoById(Long id) {
        try {
            // Looks up by the row's own id, not by user. Returns null when the row is missing or
            // the query fails.
            return mDeliveryInfoDao.queryForId(id);
        } catch (SQLException e) {
            Log.e("ERROR_LOG", e.toString());
        }
        return null;
    }

    @Override
    public DeliveryInfo getDeliveryInfoByUserId(Long userId) {
        try {
            // Returns the first row with this userId. An empty result makes get(0) throw
            // IndexOutOfBoundsException, which is caught and turned into null, so a plain cache
            // miss also writes an error log line.
            QueryBuilder<DeliveryInfo, Long> qb = mDeliveryInfoDao.queryBuilder();
            qb.where().eq("userId", userId);
            List<DeliveryInfo> result = mDeliveryInfoDao.query(qb.prepare());
            return result.get(0);
        } catch (SQLException | IndexOutOfBoundsException e) {
            Log.e("ERROR_LOG", e.toString());
        }
        return null;
    }

    public List<ClaimedItem> getClaimedItems(int offset) {
        try {
            QueryBuilder<ClaimedItem, Long> qb = mClaimedItemsDao.queryBuilder();
            // Returns ten claimed items from offset, newest createdAt first, or null on a database
            // error.
            qb.orderBy("createdAt", false);
            qb.offset((long) offset).limit(10L);
            return mClaimedItemsDao.query(qb.prepare());
        } catch (SQLException e) {
            Log.e("ERROR_LOG", e.toString());
            return null;
        }
    }

    @Override
    public void updateLocalDeliveryInfo(Long userId, DeliveryInfo deliveryInfo) {
        // Only store/change fields that you have
        try {
            // Callers such as checkoutStoreItem rely on this being a no-op when the user has no
            // cached delivery row.
            DeliveryInfo storedDeliveryInfo = getDeliveryInfoByUserId(userId);
            if (storedDeliveryInfo == null)
                return;
            String firstName = deliveryInfo.firstName;
            String lastName = deliveryInfo.lastName;
            String birthday = deliveryInfo.birthday;
            String email = deliveryInfo.email;
            String address = deliveryInfo.address;
            String city = deliveryInfo.city;
            String postalNumber = deliveryInfo.postalNumber;
            String phoneNumber = deliveryInfo.phoneNumber;

            // Name, birthday and email are overwritten only when non-empty. Address, city, postal
            // number and phone are always copied, so a null value clears them. Example: an empty
            // firstName keeps the stored name, while a null city clears the stored city. Without a
            // stored row for userId nothing is changed.
            if (!(firstName == null || firstName.equals("")))
                storedDeliveryInfo.firstName = firstName;

            if (!(lastName == null || lastName.equals("")))
                storedDeliveryInfo.lastName = lastName;

            if (!(birthday == null || birthday.equals("")))
                storedDeliveryInfo.birthday = birthday;

            if (!(email == null || email.equals("")))
                storedDeliveryInfo.email = email;

            storedDeliveryInfo.address = address;
            storedDeliveryInfo.city = city;
            storedDeliveryInfo.postalNumber = postalNumber;
            storedDeliveryInfo.phoneNumber = phoneNumber;

            // update changes only the row found above and never inserts a new one.
            mDeliveryInfoDao.update(storedDeliveryInfo);
        } catch (SQLException e) {
            Log.e("ERROR_LOG", e.toString());
            e.printStackTrace();
        }
    }

    @Override
    public void updateLocalUserInfo(Long userId, AdditionalUserInfo additionalUserInfo) {
        try {
            // Merges edited profile fields into the cached user, which must already be stored.
            // Blank strings, a gender of -1 and a null city each leave the stored value as it was.
            User user = mUserDao.queryForId(userId);
            String firstName = additionalUserInfo.getFirstName();
            String lastName = additionalUserInfo.getLastName();
            String email = additionalUserInfo.getEmail();
            String birthday = additionalUserInfo.getDob();

            if (!(firstName == null || firstName.equals("")))
                user.firstName = firstName;

            if (!(lastName == null || lastName.equals("")))
                user.lastName = lastName;

            if (!(email == null || email.equals("")))
                user.email = email;

            if (!(birthday == null || birthday.equals("")))
                user.dob = birthday;

            if (additionalUserInfo.getGender() != -1)
                user.gender = additionalUserInfo.getGender();

            if (additionalUserInfo.getCity() != null)
                user.city = additionalUserInfo.getCity();

            mUserDao.update(user);
            Log.e("VELTELOR_LOG", "Successfully updated the user object");
        } catch (SQLException e) {
            Log.e("ERROR_LOG", e.toString());
            e.printStackTrace();
        }
    }

    @Override
    public void updateLocalInstagramInfo(Long userId, String username) {
        try {
            // Sets the Instagram username on the cached user, which must already be stored.
            // Nothing is sent to the server.
            User user = mUserDao.queryForId(userId);
            user.setInstagramUsername(username);

            mUserDao.update(user);
            Log.i("VELTELOR_LOG", "Successfully updated the user object");
        } catch (SQLException e) {
            Log.e("ERROR_LOG", e.toString());
            e.printStackTrace();
        }

    }

    @Override
    public void updateInstagramToken(String authToken, LoadingCompleteCallback cb) {
        // Links the Instagram auth token on the server, then keeps the token returned in the
        // response data through InstagramUtil.
        InstagramToken t = new InstagramToken(authToken);

        mVeltelorApi.connectInstagram(t).enqueue(new Callback<ObjectModel>() {
            @Override
            public void onResponse(Call<ObjectModel> call, Response<ObjectModel> response) {
                if (!response.isSuccessful()) {
                    cb.onError(response.message());
                    return;
                }

                if (!response.body().isSuccess()) {
                    cb.onError(response.body().getMessage());
                    return;
                }

                try {
                    // The data object is turned into JSON with Gson and its 'token' field is read.
                    // If that field is missing, the JSONException is only printed and onSuccess is
                    // still called without a token being set.
                    InstagramUtil.setAccessToken(new JSONObject(new Gson().toJson(response.body().getData())).getString("token"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                cb.onSuccess();
            }

            @Override
            public void onFailure(Call<ObjectModel> call, Throwable t) {
                cb.onError(t.toString());
            }
        });
    }

    @Override
    public void clearData(LoadingCompleteCallback cb) {
    }

    /**
     * Completion callback for calls that store data or only report an outcome. After onSuccess,
     * the caller reads the stored rows through the getters.
     */
    public interface LoadingCompleteCallback {
        void onSuccess();
        void onError(String message);
    }

    /**
     * Completion callback that hands the result of a call straight to the caller, usually without
     * caching it.
     */
    public interface FetchingCompleteCallback<T> {
        void onSuccess(T data);
        void onError(String message);
    }
}
