/*
 * Sends a request to join a brand, then refetches that brand and moves the view according to its
 * rank. A failed request is treated as a wrong code. initialize only checks that a user id was
 * supplied, and resetBrandRank sets the stored brand's rank locally before asking for the current
 * user.
 */
package io.veltelor.veltelor.presenter;

import android.util.Log;

import io.veltelor.veltelor.R;
import io.veltelor.veltelor.contract.RequestContract.RequestView;
import io.veltelor.veltelor.data.DataProcessor;
import io.veltelor.veltelor.pojo.Brand;
import io.veltelor.veltelor.pojo.User;

import java.util.ArrayList;

public class JoinBrandPresenter {

    private RequestView view;

    private DataProcessor dataProcessor;

    private Long userId;

    public JoinBrandPresenter(RequestView view, DataProcessor dataProcessor, Long userId) {
        this.view = view;
        this.dataProcessor = dataProcessor;
        this.userId = userId;
    }

    public void initialize() {
        // A null user id shows an application error but does not block later calls; joinBrand does
        // not use userId.
        if (userId == null) {
            Log.e("ERROR_LOG", "mUserId is null");
            view.displayError(R.string.error_message_application);
        }
    }

    public void joinBrand(final Long brandId, String message, String email, ArrayList<String> questionsAndAnswers) {
        dataProcessor.joinBrandRequest(brandId, message, email, questionsAndAnswers, new DataProcessor.LoadingCompleteCallback() {
            @Override
            public void onSuccess() {
                Log.i("VELTELOR_LOG", "onSuccess after joining");
                // The join reply itself is not read; the state comes from fetching the brand
                // again.
                fetchJoinedBrand(brandId);
            }

            @Override
            public void onError(String message) {
                Log.e("ERROR_LOG", "onError after joining " + message);
                // The presenter shows no message itself; the view reports the wrong code.
                view.showWrongCode();
            }
        });
    }


    private void fetchJoinedBrand(final Long brandId) {
        dataProcessor.fetchBrand(true, brandId, new DataProcessor.LoadingCompleteCallback() {
            @Override
            public void onSuccess() {
                // Any other rank leaves the view unchanged, and any throwable here, such as a
                // NullPointerException from a null brand, is only logged.
                try {
                    Brand brand = dataProcessor.getBrand(brandId);
                    // rank -1: request pending, rank 0: not a member yet
                    if (brand.rank == -1) {
                        view.requestSent();
                    } else if (brand.rank == 0) {
                        view.returnToBrand();
                    }
                } catch (Throwable e) {
                    Log.e("ERROR_LOG", e.getMessage());
                }
            }

            @Override
            public void onError(String message) {
                view.displayError(R.string.error_message_general);
            }
        });
    }

    public void resetBrandRank(Long brandId){
        Brand brand = dataProcessor.getBrand(brandId);
        // Rank 0 is set and saved before the user fetch, so the local change stays even if that
        // fetch fails.
        brand.rank = 0;
        dataProcessor.updateBrand(brand);
        dataProcessor.getCurrentUser(true, -1L, new DataProcessor.FetchingCompleteCallback() {
            @Override
            public void onSuccess(Object object) {
                User user = (User) object;
                handleUser(user);
            }

            @Override
            public void onError(String message) {
            }

            public void handleUser(User user){
            }
        });
    }

}
