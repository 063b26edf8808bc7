/*
 * Shows a pull-to-refresh, paged list of notifications and passes item taps and errors to the host
 * activity. A NotificationsPresenter, built in onCreate, loads pages and sends them back through
 * updateNotifications, replaceNotifications, setLoading, setFooterVisible, setEmptyVisible and
 * displayError. The private NotificationAdapter draws the rows. When the row five from the end is
 * drawn, it asks for the next page through the NotificationCallbacks made in initCallbacks, which
 * call the presenter with the current item count as the offset. The host listener is kept in a
 * static field set in onAttach and cleared in onDetach, so every instance of the fragment shares
 * it.
 */
package io.veltelor.veltelor.fragments;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.makeramen.roundedimageview.RoundedImageView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import io.veltelor.veltelor.R;
import io.veltelor.veltelor.activities.AppActivity;
import io.veltelor.veltelor.url.ImageUrls;
import io.veltelor.veltelor.data.DataProcessor;
import io.veltelor.veltelor.presenter.NotificationsPresenter;
import io.veltelor.veltelor.pojo.Notification;
import io.veltelor.veltelor.util.DateUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the user's notifications
 */
public class NotificationsFragment extends Fragment implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener {

    /**
     * Built by initCallbacks before the adapter is created; it sends adapter events to the
     * presenter and to the static listener.
     */
    private NotificationCallbacks callbacks;
    private NotificationAdapter adapter;
    private TextView noNotifsText, backContainer;
    private ListView listView;
    private SwipeRefreshLayout swipeRefresh;
    private SearchView searchView;
    private LinearLayout footerProgress;
    private NotificationsPresenter presenter;

    /**
     * Static, so it is shared across instances; it is set in onAttach, cleared in onDetach, and
     * null while no instance is attached.
     */
    private static OnNotificationActionListener sListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DataProcessor processor = new DataProcessor(getActivity());
        presenter = new NotificationsPresenter(this, processor);
        // Must run before the adapter is constructed, because the adapter keeps the callbacks
        // reference it is given; swapping these two lines would leave the adapter holding null.
        initCallbacks();
        adapter = new NotificationAdapter(callbacks, getContext());
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_notifications, container, false);

        swipeRefresh = rootView.findViewById(R.id.notification_fragment_swipe_refresh);

        // On API 28 and higher, pad the swipe refresh layout by the status bar height
        if (isAdded() && Build.VERSION.SDK_INT >= 28) {
            // The cast requires the hosting activity to be an AppActivity, or a ClassCastException
            // is thrown.
            int statusBarHeight = ((AppActivity) requireActivity()).getStatusBarHeight();
            swipeRefresh.setPadding(0, statusBarHeight, 0, 0);
        }
        backContainer = rootView.findViewById(R.id.fragment_notifications_back_container);
        searchView = rootView.findViewById(R.id.fragment_notifications_search_view);
        noNotifsText = rootView.findViewById(R.id.fragment_notifications_no_notifs);
        listView = rootView.findViewById(R.id.fragment_notifications_list_view);

        // Set up swipe refresh
        swipeRefresh.setOnRefreshListener(this);
        // The spinner scales in while it moves from 20 to 100 pixels below the top of the layout.
        swipeRefresh.setProgressViewOffset(true, 20, 100);

        backContainer.setOnClickListener(this);

        listView.setAdapter(adapter);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {}

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // Top edge of the first laid-out row; 0 when no rows exist, so an empty list still
                // allows a refresh.
                int topRowVerticalPosition =
                        (listView == null || listView.getChildCount() == 0) ?
                                0 : listView.getChildAt(0).getTop();
                // Refresh is enabled only when the first adapter item is showing and is not
                // scrolled partly off the top. For example, firstVisibleItem 0 with a top of -12
                // disables it, so a downward drag scrolls the list back instead of refreshing.
                swipeRefresh.setEnabled(firstVisibleItem == 0 && topRowVerticalPosition >= 0);
            }
        });

        // Create the footer
        footerProgress = (LinearLayout) inflater.inflate(R.layout.footer_progress_bar, null);
        // Stays hidden until setFooterVisible(true) is called.
        footerProgress.setVisibility(View.GONE);

        // The footer counts toward the ListView's own item count but not the adapter's getCount,
        // so offsets sent to the presenter exclude it.
        listView.addFooterView(footerProgress);

        hideSearchBackground();

        // Runs last so that the views the fragment's setters touch (footer, empty text, swipe
        // refresh) already exist if the presenter calls them straight away.
        presenter.initialize();

        return rootView;

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof  OnNotificationActionListener) {
            sListener = (OnNotificationActionListener) context;
        } else {
            // A host activity that does not implement the listener is rejected at attach time, not
            // later when a notification is tapped.
            throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        sListener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Null before onCreateView has run; stopping the spinner here keeps it from still showing
        // as refreshing when the fragment comes back.
        if (swipeRefresh != null) {
            swipeRefresh.setRefreshing(false);
        }
    }

    /**
     * Shows the progress bar at the bottom of the listview while more notifications are being
     * loaded in
     */
    public void setFooterVisible(boolean isVisible) {
        if (isVisible) {
            footerProgress.setVisibility(View.VISIBLE);
        } else {
            footerProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the message for an empty notification list
     */
    public void setEmptyVisible(boolean isVisible) {
        if (isVisible) {
            noNotifsText.setVisibility(View.VISIBLE);
        } else {
            noNotifsText.setVisibility(View.GONE);
        }
    }

    /**
     * Passes an error message to the listener
     */
    public void displayError(int resourceId) {
        // Errors are dropped without notice while no instance is attached.
        if (sListener != null) {
            sListener.displayError(resourceId);
        }
    }

    public interface OnNotificationActionListener {
        void onNotificationAction(Notification notification, int actionId);
        void displayError(int errorResource);
    }

    /**
     * Updates the list of items.
     * @param newItems The list of newly-loaded notifications
     * @param prepend True if these notifications should replace all previous ones
     */
    public void updateNotifications(List<Notification> newItems, boolean prepend) {

        // Determine if it should be possible to load more items
        if (newItems.size() == 0 || newItems.size() % 10 != 0) {
            // Paging stops on an empty page or on one whose size is not a multiple of 10: 10 or 20
            // items leave it on, while 7 or 0 turn it off. This method never turns paging back on;
            // onRefresh does.
            adapter.setCanLoadMore(false);
        }

        // This is computed before the adapter changes, so the current count is included unless
        // prepend replaces the list.
        boolean noItemsInAdapter = newItems.size() + (prepend ? 0 : adapter.getCount()) == 0;
        // Example: appending 0 items to an adapter holding 12 gives 12, so the empty message stays
        // hidden; replacing with 0 items gives 0 and shows it.
        setEmptyVisible(noItemsInAdapter);
        if (prepend) {
            // setItems also resets the adapter's load-more guard, so the next page request can
            // fire again at the same count.
            adapter.setItems(newItems);
        } else {
            adapter.appendItems(newItems);
        }

    }

    /**
     * Replaces all notifications with the supplied list.
     * @param newItems The list of notifications
     */
    public void replaceNotifications(List<Notification> newItems) {
        // Unlike updateNotifications, this leaves the empty message and the paging flag unchanged.
        adapter.setItems(newItems);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.fragment_notifications_back_container:
                // The back arrow acts like the system back button.
                getActivity().onBackPressed();
                break;
        }
    }

    /**
     * Holds a list of all notifications and adjusts the view based on the notification data
     */
    private static class NotificationAdapter extends BaseAdapter {

        /**
         * Replaced by reference in setItems, so after that call appendItems adds into the list the
         * caller supplied.
         */
        private List<Notification> items;
        private NotificationCallbacks callbacks;
        private boolean canLoadMore;
        /**
         * Item count at which the last page was requested; -1 means none since the last setItems.
         * It stops getView from asking twice for the same page when rows are redrawn.
         */
        private int requestedOffset = -1;
        private Context mContext;

        private NotificationAdapter(NotificationCallbacks callbacks, Context context) {
            this.items = new ArrayList<>();
            this.callbacks = callbacks;
            this.mContext = context;
            canLoadMore = true;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(final int i) {
            // Ids come from the notification's own id field, not from its position.
            return items.get(i).id;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            ViewHolder holder;
            // Only new rows are inflated; recycled rows reuse the ViewHolder kept in their tag, so
            // every field below must be set again for each position.
            if (convertView == null) {
                // A new view will be made for this object
                LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.notification_item, parent, false);

                holder = new ViewHolder();
                holder.mainLayout = convertView.findViewById(R.id.notification_item_main_layout);
                holder.roundedImage = convertView.findViewById(R.id.notification_item_rounded_image_view);
                holder.roundedShimmer = convertView.findViewById(R.id.notification_item_rounded_image_view_shimmer);
                holder.image = convertView.findViewById(R.id.notification_item_image_view);
                holder.imageShimmer = convertView.findViewById(R.id.notification_item_image_view_shimmer);
                holder.brandNameText = convertView.findViewById(R.id.notification_item_brand_name);
                holder.infoText = convertView.findViewById(R.id.notification_item_info_text_view);
                holder.timestampText = convertView.findViewById(R.id.notification_item_timestamp_text_view);

                convertView.setTag(holder);

            } else {
                // There is an existing view holder
                holder = (ViewHolder) convertView.getTag();

            }

            final Notification note = (Notification) getItem(position);

            // Request more items when nearing the end of the list
            if ((position == getCount() - 5) && canLoadMore && getCount() != requestedOffset) {
                // Example: with 20 items, drawing position 15 records 20 and requests the next
                // page, and redrawing position 15 does nothing until the count changes. With fewer
                // than 5 items the target position is negative, so no request fires.
                requestedOffset = getCount();
                callbacks.onLoadMore(false);
            }

            // If there is a brandname, load that
            // In some cases, the brandname is null - use a default name and the app icon instead
            if (note.payload.brandName != null) {
                holder.brandNameText.setText(note.payload.brandName);
                // The shimmer runs over the logo until Picasso reports success or failure; both
                // paths stop and hide it, so a failed load does not leave it running.
                holder.roundedShimmer.startShimmer();
                Picasso.get().load(ImageUrls.resolve(note.payload.brandLogoUrl))
                        .placeholder(R.color.very_light_grey)
                        .noFade()
                        .into(holder.roundedImage, new Callback() {
                            @Override
                            public void onSuccess() {
                                holder.roundedShimmer.stopShimmer();
                                holder.roundedShimmer.hideShimmer();
                            }

                            @Override
                            public void onError(Exception e) {
                                holder.roundedShimmer.stopShimmer();
                                holder.roundedShimmer.hideShimmer();
                            }
                        });
            } else {
                holder.brandNameText.setText("Northwind");
                // Without a brand name, the launcher icon is shown as the logo.
                Picasso.get().load(R.mipmap.ic_launcher)
                        .placeholder(R.color.very_light_grey)
                        .noFade()
                        .into(holder.roundedImage);
            }

            holder.infoText.setText(note.text);
            // Set back to visible on each bind, because a recycled row may have had the image
            // hidden by the previous notification's type.
            holder.image.setVisibility(View.VISIBLE);

            switch (note.type) {
                case "REWARD_WON":
                case "BRAND_RANK_DOWN_NOTICE":
                case "BRAND_ACCEPTED_JOIN_REQUEST":
                case "BRAND_RANKED_UP":
                case "NEW_REWARD_ADDED":
                case "TIME_TO_SHARE_NEW_PHOTO":
                    // INVISIBLE rather than GONE keeps the image's space in the row layout.
                    holder.image.setVisibility(View.INVISIBLE);
                    break;
                case "PHOTO_REVIEWED":
                case "PHOTO_NOT_APPROVED":
                case "PHOTO_REMOVED":
                case "PHOTO_SPOTLIGHTED":
                    // Photo notifications load the photo from payload.imageUrl, with the same
                    // shimmer handling as the logo.
                    holder.imageShimmer.startShimmer();
                    Picasso.get().load(ImageUrls.resolve(note.payload.imageUrl))
                            .placeholder(R.color.very_light_grey)
                            .noFade()
                            .into(holder.image, new Callback() {
                                @Override
                                public void onSuccess() {
                                    holder.imageShimmer.stopShimmer();
                                    holder.imageShimmer.hideShimmer();
                                }

                                @Override
                                public void onError(Exception e) {
                                    holder.imageShimmer.stopShimmer();
                                    holder.imageShimmer.hideShimmer();
                                }
                            });
                    break;
            }
            holder.timestampText.setText(DateUtils.getNotificationTimestamp(note.timestamp, mContext));

            // A new listener is set on each bind, so a recycled row reports the notification it
            // now shows.
            holder.mainLayout.setOnClickListener(view -> onItemClick(note, view));

            return convertView;

        }

        /**
         * The view argument is ignored; only the notification is passed on.
         */
        private void onItemClick(Notification item, View View) {

            callbacks.onNotificationClicked(item);

        }

        private void appendItems(List<Notification> newItems) {
            items.addAll(newItems);
            notifyDataSetChanged();
        }

        private void setItems(List<Notification> newItems) {
            // Resetting lets the first page request for the new list fire even if the new count
            // matches the old requested offset.
            requestedOffset = -1;
            items = newItems;
            notifyDataSetChanged();
        }

        private void setCanLoadMore(boolean can) {
            canLoadMore = can;
        }

    }

    public interface NotificationCallbacks {
        void onNotificationClicked(Notification note);
        void onLoadMore(boolean throughFab);
    }

    /**
     * One per row view, stored in its tag by getView.
     */
    public static class ViewHolder {
        RelativeLayout mainLayout;
        RoundedImageView roundedImage;
        ImageView image;
        TextView brandNameText;
        TextView infoText;
        TextView timestampText;
        ShimmerFrameLayout roundedShimmer, imageShimmer;
    }

    private void hideSearchBackground() {
        // Looks up the platform SearchView's search plate by its resource name and makes its
        // background fully transparent. searchView must already be assigned, so this is only
        // called from onCreateView.
        int searchPlateId = getContext().getResources().getIdentifier("android:id/search_plate", null, null);
        View searchPlateView = searchView.findViewById(searchPlateId);
        ViewGroup searchPlate = (ViewGroup) searchPlateView;
        int searchBackground = Color.parseColor("#00000000");
        searchPlate.setBackgroundColor(searchBackground);
    }

    private void initCallbacks() {
        callbacks = new NotificationCallbacks() {
            @Override
            public void onLoadMore(boolean b) {
                // The offset is the number of items already shown, so the next page starts after
                // them; the boolean argument is not used.
                presenter.loadNotifications(adapter.getCount(), false);
            }

            @Override
            public void onNotificationClicked(Notification note) {
                // Opens the notification in the full-screen frame through the host; sListener must
                // be set, which holds between onAttach and onDetach.
                sListener.onNotificationAction(note, R.id.main_frame_fullscreen);
            }
        };
    }

    @Override
    public void onRefresh() {
        // Turns paging back on, since updateNotifications may have turned it off, then asks the
        // presenter to refresh with the current count.
        adapter.setCanLoadMore(true);
        presenter.loadNotifications(adapter.getCount(), true);

    }

    public void setLoading(boolean shouldLoad) {
        if (swipeRefresh != null) {
            // Null-checked, so calls made before onCreateView are ignored.
            swipeRefresh.setRefreshing(shouldLoad);
        }
    }

}
