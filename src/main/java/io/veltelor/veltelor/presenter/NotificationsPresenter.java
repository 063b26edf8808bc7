/*
 * Shows notifications: cached ones from the data processor first, then after a short delay a fresh
 * fetch whose stored results replace the list. Paging loads call the same fetch with a nonzero
 * offset and append. Every load clears both the loading indicator and the footer on success and on
 * error.
 */
package io.veltelor.veltelor.presenter;

import android.os.Handler;
import android.util.Log;

import io.veltelor.veltelor.R;
import io.veltelor.veltelor.data.DataProcessor;
import io.veltelor.veltelor.fragments.NotificationsFragment;
import io.veltelor.veltelor.pojo.Notification;

import java.util.ArrayList;
import java.util.List;

public class NotificationsPresenter {
    private NotificationsFragment view;

    private DataProcessor dataProcessor;

    private List<Notification> notifications;

    public NotificationsPresenter(NotificationsFragment view, DataProcessor dataProcessor){
        this.view = view;
        this.dataProcessor = dataProcessor;
        this.notifications = new ArrayList<>();
    }

    public void initialize(){
        List<Notification> notifications = dataProcessor.getNotifications();
        // The delayed full reload is scheduled before the cached list is shown but runs 500 ms
        // later on the calling thread's Looper, so replaceNotifications happens first.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                loadNotifications(0, true);
            }
        }, 500);
        view.replaceNotifications(notifications);
    }

    public void loadNotifications(int offset, boolean replace){
        if(replace){
            view.setLoading(true);
            offset = 0;
        } else {
            view.setFooterVisible(true);
        }

        // Final copy for the callback; with replace the read starts at 0.
        final int startOffset = offset;

        dataProcessor.fetchNotifications(replace, offset, new DataProcessor.LoadingCompleteCallback() {
            @Override
            public void onSuccess() {
                // Reads back from the store after the fetch instead of using a fetch result.
                List<Notification> notifications = dataProcessor.getNotificationsByOffset(startOffset);
                view.updateNotifications(notifications, replace);
                view.setLoading(false);
                view.setFooterVisible(false);

            }

            @Override
            public void onError(String message) {
                Log.e("ERROR_LOG", message);
                view.displayError(R.string.notifications_loading_error);
                view.setLoading(false);
                view.setFooterVisible(false);
            }
        });
    }

}
