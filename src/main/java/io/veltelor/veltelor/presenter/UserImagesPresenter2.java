/*
 * Loads one user's images page by page through the DataProcessor and hands them to the
 * ImageListView. Deleting an image skips the processor and calls the backend API directly with
 * Retrofit.
 */
package io.veltelor.veltelor.presenter;

import android.util.Log;

import io.veltelor.veltelor.api.ApiClient;
import io.veltelor.veltelor.api.VeltelorApi;
import io.veltelor.veltelor.api.poko.res.PhotoModel;
import io.veltelor.veltelor.contract.ImageListContract2.ImageListView;
import io.veltelor.veltelor.data.DataProcessor;
import io.veltelor.veltelor.data.DataProcessor.LoadingCompleteCallback;
import io.veltelor.veltelor.pojo.Image;
import io.veltelor.veltelor.pojo.User;

import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UserImagesPresenter2 {

    private DataProcessor processor;
    private ImageListView view;
    /**
     * Kept only for callers through getPageSize; loadImages never reads it.
     */
    private int pageSize;
    private Long userId;

    public UserImagesPresenter2(ImageListView view, DataProcessor processor, int pageSize, Long userId) {
        this.view = view;
        this.processor = processor;
        this.pageSize = pageSize;
        this.userId = userId;
    }

    /**
     * A replace load shows the refresh indicator and resets the offset to 0; otherwise the
     * load-more indicator is shown. With all set, the view gets every cached image of the user,
     * not just the page; for example, offset 20 with all false reads getUserImagesByOffset(20,
     * userId).
     */
    public void loadImages(int offset, boolean replace, final boolean all) {

        //Differentiating between loading next page and refreshing
        if(replace) {
            this.view.setRefreshing(true);
            offset = 0;
        }else {
            this.view.showLoadingMore(true);
        }

        final int finalOffset = offset;

        // The replace flag is passed on to the processor, as well as used here for the view.
        this.processor.fetchUserImages(replace, offset, this.userId, new LoadingCompleteCallback() {
            @Override
            public void onSuccess() {
                List<Image> images;
                if(all) {
                    images = processor.getAllUserImages(userId);
                } else {
                    images = processor.getUserImagesByOffset(finalOffset, userId);
                }
                // The view is told whether to replace its list or append to it.
                view.showImages(images, replace);
                view.setRefreshing(false);
                view.showLoadingMore(false);
            }

            @Override
            public void onError(String error) {
                // Errors only clear the indicators; the user sees no message.
                Log.e("ERROR_LOG", error);
                view.setRefreshing(false);
                view.showLoadingMore(false);
            }
        });
    }

    public int getPageSize() {
        return this.pageSize;
    }

    public Long getUserId() {
        return this.userId;
    }

    /**
     * Returns the user the processor already holds for this id.
     */
    public User getUser() {
        return this.processor.getUser(this.userId);
    }

    /**
     * Deletes on the backend only. On success the view reports the deletion and reloads, and on
     * failure nothing happens.
     */
    public void removeImage(long imageId) {
        // A new ApiClient is built from the view's context on every call, and the request runs
        // asynchronously.
        new ApiClient(view.getContext()).getApi(VeltelorApi.class)
                .deleteImage(imageId)
                .enqueue(new Callback<PhotoModel>() {
                    @Override
                    public void onResponse(Call<PhotoModel> call, Response<PhotoModel> response) {
                        // A non-2xx response is ignored, just like a transport failure.
                        if (response.isSuccessful()) {
                            view.showPhotoDeleted();
                        }
                    }

                    @Override
                    public void onFailure(Call<PhotoModel> call, Throwable t) {

                    }
                });
    }
}
