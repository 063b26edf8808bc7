/*
 * Shows one user's uploaded photos as a scrolling, pageable feed with pull-to-refresh and
 * per-photo deletion, acting as the view half of a presenter pair. onCreate builds the
 * UserImagesPresenter2 from the fragment arguments, and onCreateView triggers the first load. The
 * presenter then pushes results back through showImages, showLoadingMore, setRefreshing and
 * showPhotoDeleted. The nested FeedAdapter renders rows and asks for the next page through the
 * FeedCallbacks object the fragment builds. User actions such as brand taps and errors go up to
 * the host activity through ProfileFeedListener.
 */
package io.veltelor.veltelor.fragments;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import io.veltelor.veltelor.R;
import io.veltelor.veltelor.activities.AppActivity;
import io.veltelor.veltelor.contract.ImageListContract2;
import io.veltelor.veltelor.data.DataProcessor;
import io.veltelor.veltelor.pojo.Image;
import io.veltelor.veltelor.presenter.UserImagesPresenter2;
import io.veltelor.veltelor.url.ImageUrls;
import io.veltelor.veltelor.util.ConfirmationToast;
import io.veltelor.veltelor.util.DateUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The host activity must implement ProfileFeedListener, or onAttach throws. The presenter calls
 * back into this class through the ImageListContract2.ImageListView methods.
 */
public class ProfileFeedFragment extends Fragment implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener,
        ImageListContract2.ImageListView {
    private LinearLayout titleContainer;
    private TextView titleView, backContainer;
    private ListView feedList;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Created in onCreate rather than onCreateView, so the loaded images survive a view rebuild
     * while the fragment instance lives.
     */
    private FeedAdapter adapter;
    /**
     * Built by initCallbacks and handed to the adapter. It is the only route from the static
     * adapter back to this fragment.
     */
    private FeedCallbacks adapterCallbacks;
    /**
     * Non-null only between onAttach and onDetach.
     */
    private ProfileFeedListener listener;
    private UserImagesPresenter2 presenter;
    /**
     * The footer is a progress row added to the end of the list. It starts hidden and is toggled
     * by showLoadingMore while a further page loads.
     */
    private LinearLayout footerView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // These defaults of 0 and -1 are kept when no arguments bundle was supplied. If a bundle
        // exists but lacks a key, Bundle returns 0 for that key instead.
        int requestedPosition = 0;
        long userId = -1;
        Bundle args = getArguments();
        if(args != null) {
            requestedPosition = args.getInt("requestedPosition");
            userId = args.getLong("userID");
        }
        DataProcessor dataProcessor = new DataProcessor(getActivity());
        presenter = new UserImagesPresenter2(this, dataProcessor, requestedPosition, userId);
        // Must run before the adapter is constructed, because FeedAdapter stores the callbacks in
        // a final field and would otherwise keep null.
        initCallbacks();
        adapter = new FeedAdapter(adapterCallbacks, getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fragment_profile_feed, container, false);
        swipeRefresh = (SwipeRefreshLayout) fragmentView.findViewById(R.id.profile_feed_fragment_swipe_refresh);
        if (isAdded()) {
            // Add statusBarHeight to progress bar
            swipeRefresh.setPadding(0, ((AppActivity) requireActivity()).getStatusBarHeight(), 0, 0);
        }
        feedList = (ListView) fragmentView.findViewById(R.id.profile_feed_fragment_list);
        backContainer = (TextView)fragmentView.findViewById(R.id.profile_feed_back_container);
        titleContainer = (LinearLayout) fragmentView.findViewById(R.id.fragment_profile_feed_title_container);
        titleView = (TextView)fragmentView.findViewById(R.id.profile_feed_title);
        // Reads the name from the presenter's user, so the presenter must already hold a user
        // object by the time the view is built.
        titleView.setText(presenter.getUser().firstName + " " + presenter.getUser().lastName);
        titleContainer.setOnClickListener(this);
        backContainer.setOnClickListener(this);

        swipeRefresh.setOnRefreshListener(this);
        feedList.setAdapter(adapter);
        setRefreshColors(R.color.green,R.color.green);

        footerView = (LinearLayout) inflater.inflate(R.layout.footer_progress_bar,null);
        footerView.setVisibility(View.GONE);
        // Swipe-to-refresh is allowed only when the list is scrolled fully to the top. Otherwise
        // an upward drag in mid-list would start a refresh instead of scrolling.
        feedList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
                //Empty body
            }

            @Override
            public void onScroll(AbsListView absListView, int i, int i1, int i2) {
                // The top of the first child is negative once the first row is partly scrolled
                // off. An empty list counts as being at the top.
                int topRowVerticalPosition =
                        (feedList == null || feedList.getChildCount() == 0) ?
                                0 : feedList.getChildAt(0).getTop();
                // Here i is the first visible position. For example, with position 0 visible and
                // its top at -12px the gesture stays disabled until the row is fully shown.
                swipeRefresh.setEnabled(i == 0 && topRowVerticalPosition >= 0);
            }
        });
        feedList.addFooterView(footerView);

        setRefreshColors(R.color.green, R.color.green);
        // A missing user id skips loading entirely. showErrorMessage is then called, but its body
        // is empty, so nothing is shown.
        if (presenter.getUserId() == -1) {
            Log.e("ERROR_LOG", "UserID not found");
            showErrorMessage(R.string.error_message_application);
        } else {
            // Passes the current adapter size as the offset. This is 0 on first creation, but
            // larger if the adapter kept images from an earlier view.
            presenter.loadImages(adapter.getCount(), false, true);
            selectPosition(presenter.getPageSize());
        }
        return fragmentView;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops any running refresh indicator so it does not keep spinning after the fragment
        // resumes.
        if (swipeRefresh != null) {
            swipeRefresh.setRefreshing(false);
            swipeRefresh.destroyDrawingCache();
            swipeRefresh.clearAnimation();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails fast with a RuntimeException when the host does not implement the listener
        // interface.
        if (context instanceof ProfileFeedListener) {
            listener = (ProfileFeedListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement interaction listener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    private void initCallbacks() {
        adapterCallbacks = new FeedCallbacks() {
            @Override
            public void loadMore(boolean swipeRefreshed) {
                presenter.loadImages(adapter.getCount(), swipeRefreshed, false);
            }

            @Override
            public void onBrandClick(Long brandId) {
                listener.onBrandClick(brandId);
            }

            @Override
            public void displayError(int stringId) {
                // Errors reported while the fragment is detached are silently dropped.
                if (listener != null) listener.displayError(stringId);
            }

            // Shows a bottom sheet with a single option. A tap anywhere on that option closes the
            // sheet and opens the delete confirmation for the same imageId.
            @Override
            public void showDeleteOption(final long imageId) {
                List<String> userData = new ArrayList<>();
                userData.add("Delete");

                final BottomSheetDialog dialog = new BottomSheetDialog(getContext());
                final View optionsView = getLayoutInflater().inflate(R.layout.options_view, null);

                TextView titleView = (TextView) optionsView.findViewById(R.id.options_view_label);
                titleView.setText(userData.get(0));
                optionsView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        confirmDelete(imageId);
                    }
                });

                dialog.setContentView(optionsView);
                dialog.show();
            }
        };
    }

    /**
     * Runs only while attached, since the dialog needs the activity. Only the positive button
     * acts, calling presenter.removeImage. Cancel runs an empty handler.
     */
    public void confirmDelete(final long imageId) {
        if(isAdded()) {
            new MaterialDialog.Builder(requireActivity())
                    .title("Delete photo")
                    .titleGravity(GravityEnum.CENTER)
                    .content("Do you want to delete this photo from Veltelor app?")
                    .positiveText("Yes")
                    .negativeText("Cancel")
                    .typeface("Poppins/Poppins-Bold.ttf", "Poppins/Poppins-Regular.ttf")
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog dialog, DialogAction which) {
                            presenter.removeImage(imageId);
                        }
                    }).onNegative(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(MaterialDialog dialog, DialogAction which) {

                }
            })
                    .show();
        }
    }
    /**
     * Called by the presenter around page loads; true shows the footer spinner and false hides it.
     */
    @Override
    public void showLoadingMore(boolean status) {
        if(status)
            footerView.setVisibility(View.VISIBLE);
        else
            footerView.setVisibility(View.GONE);
    }

    /**
     * Decides whether more pages exist from the size of this batch. A batch of exactly 10 or 20
     * keeps paging on. A batch of 0 or 23 stops it, because 23 % 10 is 3. Only onRefresh turns
     * paging back on.
     */
    @Override
    public void showImages(List<Image> images, boolean forceReset) {
        int count = images.size();
        if (count == 0 || count % 10 != 0) {
            adapter.setHasMore(false);
        }
        // forceReset replaces the whole list, for example after a refresh. Otherwise the batch is
        // appended to the rows already shown.
        if(forceReset) {
            adapter.setImages(images);
        } else {
            adapter.addImages(images);
        }
    }

    @Override
    public void showPhotoDeleted() {
        if(isAdded()) {
            new ConfirmationToast().createConfirmationToast(requireActivity(), R.string.photo_deleted).show();
            presenter.loadImages(adapter.getCount(), true, false);
        }
    }

    @Override
    public void setRefreshing(boolean isRefreshing) {
        swipeRefresh.setRefreshing(isRefreshing);
    }

    @Override
    public void onRefresh() {
        adapter.setHasMore(true);
        presenter.loadImages(adapter.getCount(), true, false);
    }

    /**
     * Skipped when not attached, because the colour lookup needs the activity context.
     */
    public void setRefreshColors(int colorId1, int colorId2) {
        if (isAdded()) {
            int col1 = ContextCompat.getColor(requireActivity(), colorId1);
            int col2 = ContextCompat.getColor(requireActivity(), colorId2);
            swipeRefresh.setColorSchemeColors(col1, col2);
        }
    }

    public void showErrorMessage(int stringId) {

    }

    /**
     * Safe to call before onCreateView only because of the null check; it scrolls instantly to the
     * given row.
     */
    public void selectPosition(int position) {
        if(feedList != null)
            feedList.setSelection(position);
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.fragment_profile_feed_title_container:
                if(feedList != null)
                    feedList.smoothScrollToPosition(0);
                break;
            case R.id.profile_feed_back_container:
                if(isAdded()) requireActivity().onBackPressed();
                break;
        }
    }

    /**
     * Implemented by the host activity to handle brand navigation and error display for this feed.
     */
    public interface ProfileFeedListener {
        void onBrandClick(Long brandId);
        void displayError(int stringId);
    }

    /**
     * Static, so it holds no implicit fragment reference and reaches the fragment only through
     * callbacks. Its hasMore and requestedOffset fields together gate paging requests.
     */
    private static class FeedAdapter extends BaseAdapter {
        private List<Image> images;
        private final FeedCallbacks callbacks;
        private Context mContext;
        private boolean hasMore;
        /**
         * Holds the item count at which the last loadMore fired, so each count triggers at most
         * one request. -1 means no request has been recorded for the current list.
         */
        private int requestedOffset = -1;

        private FeedAdapter(FeedCallbacks callbacks, Context context) {
            images = new ArrayList<>();
            this.callbacks = callbacks;
            mContext = context;
            hasMore = true;
        }

        /**
         * Appends to the current list in place, mutating whatever list object setImages last
         * stored.
         */
        private void addImages(List<Image> images) {
            this.images.addAll(images);
            notifyDataSetChanged();
        }

        /**
         * Stores the caller's list object itself and clears requestedOffset, so paging can fire
         * again for the new contents.
         */
        private void setImages(List<Image> images) {
            requestedOffset = -1;
            this.images = images;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return images.size();
        }

        @Override
        public Object getItem(int i) {
            return images.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Uses the position as the id, so ids are not stable across inserts or removals.
            return i;
        }

        @Override
        public View getView(int i, View convertView, final ViewGroup viewGroup) {
            View rowView = convertView;
            final ViewHolder viewHolder;
            // The ViewHolder pattern: view lookups happen only when a row is first inflated, and
            // recycled rows reuse the holder stored in the tag.
            if(rowView == null) {
                LayoutInflater layoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = layoutInflater.inflate(R.layout.feed_item, null);
                viewHolder = new ViewHolder();
                viewHolder.userImage = (ImageView) rowView.findViewById(R.id.feed_item_user_image);
                viewHolder.username = (TextView) rowView.findViewById(R.id.feed_item_username);
                viewHolder.usernamePlaceholder = (View) rowView.findViewById(R.id.feed_item_username_placeholder);
                viewHolder.brandName = (TextView) rowView.findViewById(R.id.feed_item_brandname);
                viewHolder.brandNamePlaceholder = (View) rowView.findViewById(R.id.feed_item_brandname_placeholder);
                viewHolder.brandImage = (ImageView) rowView.findViewById(R.id.feed_item_brand_image);
                viewHolder.brandImageShimmer = (ShimmerFrameLayout) rowView.findViewById(R.id.feed_item_brand_image_shimmer);
                viewHolder.image = (ImageView) rowView.findViewById(R.id.feed_item_image);
                viewHolder.imageShimmer = (ShimmerFrameLayout) rowView.findViewById(R.id.feed_item_image_shimmer);
                viewHolder.brandLayout = (RelativeLayout) rowView.findViewById(R.id.brand_layout);
                viewHolder.profileItems = (LinearLayout)rowView.findViewById(R.id.feed_item_profile_items);
                viewHolder.userImageShimmer = (ShimmerFrameLayout) rowView.findViewById(R.id.feed_item_user_image_shimmer);
                viewHolder.facebookShared = (ImageView)rowView.findViewById(R.id.feed_item_facebook_shared);
                viewHolder.instagramShared = (ImageView)rowView.findViewById(R.id.feed_item_instagram_shared);
                viewHolder.twitterShared = (ImageView)rowView.findViewById(R.id.feed_item_twitter_shared);
                viewHolder.tumblrShared = (ImageView)rowView.findViewById(R.id.feed_item_tumblr_shared);
                viewHolder.pinterestShared = (ImageView)rowView.findViewById(R.id.feed_item_pinterest_shared);
                viewHolder.whatsAppShared = (ImageView)rowView.findViewById(R.id.feed_item_whats_app_shared);
                viewHolder.photoMenu = (TextView) rowView.findViewById(R.id.feed_item_photo_menu);
                viewHolder.timestamp = (TextView) rowView.findViewById(R.id.feed_item_timestamp);
                rowView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) rowView.getTag();
            }

            final Image curImage = images.get(i);

            // Paging starts when the fifth row from the end is built, so with 10 images that is
            // position 5. Lists shorter than 5 never match. It fires once per count until the
            // images are replaced, and only while hasMore holds.
            if(i == getCount() - 5) {
                // requestedOffset keeps repeated rebinding of the same row from asking for the
                // same page twice.
                if(hasMore && getCount() != requestedOffset) {
                    requestedOffset = getCount();
                    callbacks.loadMore(false);
                }
            }

            viewHolder.timestamp.setText(DateUtils.getNotificationTimestamp(curImage.timestamp, mContext));
            // The lambda captures this row's image, so a tap reports the brand bound at the time
            // of the last getView.
            viewHolder.brandLayout.setOnClickListener(view -> onBrandTapped(curImage, view));
            viewHolder.brandName.setText(curImage.brandName);

            // Each of the three image loads first tries Picasso's cache only
            // (NetworkPolicy.OFFLINE). On a cache miss it starts the shimmer and retries over the
            // network. If that also fails it stops the shimmer, reveals the text anyway, and
            // reports R.string.error_message_content through the callbacks.
            Picasso.get().load(ImageUrls.resolve(curImage.brandLogoUrl)).placeholder(R.color.very_light_grey).networkPolicy(NetworkPolicy.OFFLINE).noFade().into(viewHolder.brandImage, new Callback() {
                @Override
                public void onSuccess() {
                    // The brand name is revealed only once the logo load finishes, successfully or
                    // not. Until then the placeholder view stands in for it.
                    viewHolder.brandNamePlaceholder.setVisibility(View.GONE);
                    viewHolder.brandName.setVisibility(View.VISIBLE);
                }

                @Override
                public void onError(Exception e) {
                    viewHolder.brandImageShimmer.startShimmer();
                    Picasso.get().load(ImageUrls.resolve(curImage.brandLogoUrl)).placeholder(R.color.very_light_grey).noFade().into(viewHolder.brandImage, new Callback() {
                        @Override
                        public void onSuccess() {
                            viewHolder.brandNamePlaceholder.setVisibility(View.GONE);
                            viewHolder.brandName.setVisibility(View.VISIBLE);
                            viewHolder.brandImageShimmer.stopShimmer();
                            viewHolder.brandImageShimmer.hideShimmer();
                        }

                        @Override
                        public void onError(Exception e) {
                            viewHolder.brandNamePlaceholder.setVisibility(View.GONE);
                            viewHolder.brandName.setVisibility(View.VISIBLE);
                            viewHolder.brandImageShimmer.stopShimmer();
                            viewHolder.brandImageShimmer.hideShimmer();
                            callbacks.displayError(R.string.error_message_content);
                        }
                    });
                }
            });

            Picasso.get().load(ImageUrls.resolve(curImage.image.original)).placeholder(R.drawable.placeholder_lightgrey).networkPolicy(NetworkPolicy.OFFLINE).noFade().into(viewHolder.image, new Callback() {
                // The photo needs no placeholder swap, so a cache hit has nothing further to do.
                @Override
                public void onSuccess() { }

                @Override
                public void onError(Exception e) {
                    viewHolder.imageShimmer.startShimmer();
                    Picasso.get().load(ImageUrls.resolve(curImage.image.original)).placeholder(R.drawable.placeholder_lightgrey).noFade().into(viewHolder.image, new Callback() {
                        @Override
                        public void onSuccess() {
                            viewHolder.imageShimmer.stopShimmer();
                            viewHolder.imageShimmer.hideShimmer();
                        }

                        @Override
                        public void onError(Exception e) {
                            viewHolder.imageShimmer.stopShimmer();
                            viewHolder.imageShimmer.hideShimmer();
                            callbacks.displayError(R.string.error_message_content);
                        }
                    });
                }
            });

            // Same two-step load for the profile picture. Here the username placeholder is hidden
            // once the load ends.
            Picasso.get().load(ImageUrls.resolve(curImage.userProfilePicture)).placeholder(R.color.very_light_grey).networkPolicy(NetworkPolicy.OFFLINE).noFade().into(viewHolder.userImage, new Callback() {
                @Override
                public void onSuccess() {
                    viewHolder.usernamePlaceholder.setVisibility(View.GONE);
                    viewHolder.username.setVisibility(View.VISIBLE);
                }

                @Override
                public void onError(Exception e) {
                    viewHolder.userImageShimmer.startShimmer();
                    Picasso.get().load(ImageUrls.resolve(curImage.userProfilePicture)).placeholder(R.color.very_light_grey).noFade().into(viewHolder.userImage, new Callback() {
                        @Override
                        public void onSuccess() {
                            viewHolder.usernamePlaceholder.setVisibility(View.GONE);
                            viewHolder.username.setVisibility(View.VISIBLE);
                            viewHolder.userImageShimmer.stopShimmer();
                            viewHolder.userImageShimmer.hideShimmer();
                        }

                        @Override
                        public void onError(Exception e) {
                            viewHolder.usernamePlaceholder.setVisibility(View.GONE);
                            viewHolder.username.setVisibility(View.VISIBLE);
                            viewHolder.userImageShimmer.stopShimmer();
                            viewHolder.userImageShimmer.hideShimmer();
                            callbacks.displayError(R.string.error_message_content);
                        }
                    });
                }
            });

            viewHolder.username.setText(curImage.userFirstName + " " + curImage.userLastName);

            //Resize image
            int imageWidth = curImage.imageWidth;
            // Scales the photo height to the list width while keeping the aspect ratio. For
            // example, a 1080x1350 photo in a 720px-wide list gets (1350*720)/1080 = 900px. The
            // result is integer division, so it is truncated.
            int imageHeight = curImage.imageHeight;
            int width = viewGroup.getWidth();
            viewHolder.image.getLayoutParams().height = (imageHeight * width) / imageWidth;
            viewHolder.profileItems.setVisibility(View.VISIBLE);

            // Reads sharedTo byte by byte, with each index tied to one icon: 0 facebook, 1
            // instagram, 2 twitter, 3 tumblr, 4 whatsApp, 5 pinterest. A byte equal to 49 shows
            // that icon and any other value hides it, so 49 at index 2 shows twitterShared. Bytes
            // past index 5 are ignored, and icons beyond the string's length are not touched.
            byte[] shareOptions = curImage.sharedTo.getBytes();
            for(int j=0;j<shareOptions.length;j++) {
                if(j == 0) {
                    viewHolder.facebookShared.setVisibility(shareOptions[j] == 49 ? View.VISIBLE : View.GONE);
                } else if(j == 1) {
                    viewHolder.instagramShared.setVisibility(shareOptions[j] == 49 ? View.VISIBLE : View.GONE);
                } else if(j == 2) {
                    viewHolder.twitterShared.setVisibility(shareOptions[j] == 49 ? View.VISIBLE : View.GONE);
                } else if(j == 3) {
                    viewHolder.tumblrShared.setVisibility(shareOptions[j] == 49 ? View.VISIBLE : View.GONE);
                } else if(j == 4) {
                    viewHolder.whatsAppShared.setVisibility(shareOptions[j] == 49 ? View.VISIBLE : View.GONE);
                } else if(j == 5) {
                    viewHolder.pinterestShared.setVisibility(shareOptions[j] == 49 ? View.VISIBLE : View.GONE);
                }
            }

            // Opens the delete sheet through the fragment, passing this row's imageId.
            viewHolder.photoMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    callbacks.showDeleteOption(curImage.imageId);
                }
            });

            return rowView;
        }

        /**
         * The view argument is unused; only the image's brandId is passed on.
         */
        private void onBrandTapped(Image curImage, View view) {
            callbacks.onBrandClick(curImage.brandId);
        }

        /**
         * Caches the row's child views so rebinding avoids repeated findViewById calls.
         */
        private static class ViewHolder {
            ImageView userImage;
            TextView username;
            View usernamePlaceholder;
            ImageView brandImage;
            TextView brandName;
            ShimmerFrameLayout brandImageShimmer;
            View brandNamePlaceholder;
            ImageView image;
            ShimmerFrameLayout imageShimmer;
            RelativeLayout brandLayout;
            LinearLayout profileItems;
            ShimmerFrameLayout userImageShimmer;
            ImageView facebookShared;
            ImageView instagramShared;
            ImageView twitterShared;
            ImageView tumblrShared;
            ImageView pinterestShared;
            ImageView whatsAppShared;
            TextView photoMenu;
            TextView timestamp;
        }

        /**
         * Set false by showImages after a short batch and true by onRefresh. It is checked in
         * getView before calling loadMore.
         */
        private void setHasMore(boolean moreImagesExist) {
            hasMore = moreImagesExist;
        }
    }

    /**
     * Lets the static adapter ask the fragment to load more, navigate to a brand, show an error or
     * offer deletion.
     */
    public interface FeedCallbacks {
        void loadMore(boolean swipeRefreshed);
        void onBrandClick(Long brandId);
        void displayError(int stringId);
        void showDeleteOption(long imageId);
    }
}
