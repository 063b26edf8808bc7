/*
 * Shows spotlighted images in a paginated ListView with pull-to-refresh, an empty state and two
 * footers (no more content, loading more). The fragment passes itself as the
 * GalleryContract.GalleryView to SpotlightPresenter, so loading state, new items and footer or
 * empty-state toggles come back through the GalleryView override methods. The adapter asks for the
 * next page through ItemListener as the list nears its end. ItemInteractionListener forwards those
 * requests to the presenter and navigation to the host activity, which must implement
 * SpotlightListener. Calls follow this order: onAttach stores the host, onCreate builds the
 * presenter and adapter, onCreateView wires the views, and onResume starts the first load.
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

import androidx.appcompat.widget.AppCompatButton;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import io.veltelor.veltelor.R;
import io.veltelor.veltelor.url.ImageUrls;
import io.veltelor.veltelor.extensions.ViewUtils;
import io.veltelor.veltelor.contract.GalleryContract;
import io.veltelor.veltelor.data.DataProcessor;
import io.veltelor.veltelor.pojo.Image;
import io.veltelor.veltelor.presenter.SpotlightPresenter;
import io.veltelor.veltelor.util.DateUtils;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

public class SpotlightFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener, GalleryContract.GalleryView {

    private SwipeRefreshLayout swipeRefresh;
    private SpotlightAdapter adapter;
    /**
     * Host activity, set in onAttach and cleared in onDetach; every navigation and error relay
     * goes through it.
     */
    private SpotlightListener spotlightListener;
    private ListView listView;
    private SpotlightPresenter presenter;
    private LinearLayout noMoreView;
    private LinearLayout footerProgress;
    private ConstraintLayout noItemsView;
    private ItemListener itemListener;
    /**
     * Set in every onCreateView and cleared by the first onResume after it, so a recreated view
     * loads once while a plain pause and resume does not reload.
     */
    private boolean needsLoad;

    public SpotlightFragment() {

    }


    /**
     * Presenter and adapter are built once per fragment instance, not per view, so the adapter
     * keeps its images when the view is destroyed and recreated.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DataProcessor dataProcessor = new DataProcessor(getActivity());
        presenter = new SpotlightPresenter(this, dataProcessor);
        // Must run before the adapter is built, because the adapter stores the listener reference
        // it receives and would otherwise hold null.
        createItemListener();
        adapter = new SpotlightAdapter(itemListener, getContext());
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_spotlight, container, false);

        swipeRefresh = root.findViewById(R.id.spotlight_fragment_swipe_refresh);
        listView = root.findViewById(R.id.spotlight_fragment_list);
        noItemsView = root.findViewById(R.id.spotlight_no_items);
        // Footers are inflated without a parent, so their root layout attributes from XML are not
        // applied until the ListView gives them its own params.
        noMoreView = (LinearLayout) inflater.inflate(R.layout.no_more_content_to_load, null);
        footerProgress = (LinearLayout) inflater.inflate(R.layout.footer_progress_bar, null);
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Pull-to-refresh is enabled only at the very top of the list. For example, row 0
                // visible but scrolled so its top is -40 disables it, so the gesture scrolls the
                // list instead. An empty list counts as top 0 and stays enabled.
                int topRowVerticalPosition =
                    (listView == null || listView.getChildCount() == 0) ? 0 : listView.getChildAt(0).getTop();
                swipeRefresh.setEnabled(firstVisibleItem == 0 && topRowVerticalPosition >= 0);
            }
        });

        // Both footers start hidden and are shown by setNoMoreVisible and showLoadingMore. They
        // are added before setAdapter, as older ListView versions require, and "no more" sits
        // above the progress bar.
        noMoreView.setVisibility(View.GONE);
        footerProgress.setVisibility(View.GONE);
        listView.addFooterView(noMoreView);
        listView.addFooterView(footerProgress);
        listView.setAdapter(adapter);
        needsLoad = true;

        return root;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof SpotlightListener) {
            spotlightListener = (SpotlightListener) context;
        } else {
            throw new RuntimeException(context.toString()
                + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (needsLoad) {
            // Passes the current item count as the position: 0 for a new fragment, or the retained
            // count when only the view was recreated.
            presenter.loadSpotlight(adapter.getCount(), true);
            needsLoad = false;
        }
        // Attached on every resume; setRefreshListenerEnabled(false) from outside holds only until
        // the next onResume.
        setRefreshListenerEnabled(true);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        spotlightListener = null;
    }

    /**
     * The empty-state views use generic layout_no_content ids, so their heading, message, icon and
     * button text are filled in here each time the state is shown.
     */
    private void showNoItemsState() {
        noItemsView.setVisibility(View.VISIBLE);
        listView.setVisibility(View.GONE);
        TextView errorHeading = noItemsView.findViewById(R.id.layout_no_content_error_heading);
        TextView errorMessage = noItemsView.findViewById(R.id.layout_no_content_error_message);
        ImageView errorImage = noItemsView.findViewById(R.id.layout_no_content_icon);
        AppCompatButton browseButton = noItemsView.findViewById(R.id.layout_no_content_button);
        errorHeading.setText(getString(R.string.spotlight_no_photos));
        errorMessage.setText(getString(R.string.brand_view_check_back_shortly));
        browseButton.setText(getString(R.string.default_view_campaigns));
        errorImage.setBackgroundResource(R.drawable.ic_badge);
        ViewUtils.setOnClickAction(browseButton, this::onNoItemsButtonClick);
    }

    /**
     * Returns Unit so it can be passed as a Kotlin function reference to ViewUtils.setOnClickAction.
     */
    private Unit onNoItemsButtonClick() {
        spotlightListener.onNoItemsAction();
        return Unit.INSTANCE;
    }

    private void createItemListener() {
        itemListener = new ItemInteractionListener();
    }

    /**
     * Needs onCreateView to have run first, since swipeRefresh is assigned there.
     */
    public void setRefreshListenerEnabled(boolean enabled) {
        if (enabled) {
            swipeRefresh.setOnRefreshListener(this);
        } else {
            swipeRefresh.setOnRefreshListener(null);
        }
    }

    @Override
    public void setLoading(boolean loading) {
        swipeRefresh.setRefreshing(loading);
    }

    @Override
    public void displayError(int messageId) {
        // Failures from the host, including a null listener after onDetach, are logged and
        // swallowed instead of propagating to the presenter.
        try {
            spotlightListener.displayError(messageId);
        } catch (Throwable t) {
            Log.e("ERROR_LOG", t.toString());
        }
    }

    @Override
    public void setEmptyVisible(boolean visible) {
        if (visible) {
            showNoItemsState();
        } else {
            noItemsView.setVisibility(View.GONE);
            listView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void setNoMoreVisible(boolean visible) {
        if (visible) {
            noMoreView.setVisibility(View.VISIBLE);
        } else {
            noMoreView.setVisibility(View.GONE);
        }
    }

    @Override
    public void showLoadingMore(boolean show) {
        if (show) {
            footerProgress.setVisibility(View.VISIBLE);
        } else {
            footerProgress.setVisibility(View.GONE);
        }
    }

    @Override
    public void onRefresh() {
        // Clears the presenter's no-more state first, so a refresh can load again after the end of
        // the list was reached. It then loads with the same position rule as onResume.
        presenter.setHasMore(true);
        presenter.loadSpotlight(adapter.getCount(), true);
    }

    @Override
    public void showGallery(List<Image> items) {
        // The adapter replaces its whole list with this one, so the presenter must pass every item
        // to show, not only the new page.
        adapter.setImages(items);
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface SpotlightListener {
        /**
         * Receives R.id.main_frame_fullscreen from openUserProfile as the last argument.
         */
        void openPostDetail(
            Long userId,
            String userProfilePicture,
            String userFirstName,
            String userLastName,
            int mainFrameFullscreen
        );
        void onNoItemsAction();
        /**
         * Called with string resource ids from displayError, despite the parameter name.
         */
        void displayError(int limit);
        void onBrandClick(Long brandId);
    }

    public interface ItemListener {
        void loadMore(int position, boolean newCall);

        void openUserProfile(long px, String profilePictureUrl, String firstName, String lastName);

        void displayError(int messageId);

        void openBrandPage(Long brandId);
    }

    /**
     * Inner, non-static class, so it reaches the fragment's presenter and spotlightListener. It is
     * the adapter's only route back to the fragment.
     */
    public class ItemInteractionListener implements ItemListener {

        @Override
        public void loadMore(int position, boolean newCall) {
            presenter.loadSpotlight(position, newCall);
        }

        @Override
        public void openUserProfile(long id, String profilePictureUrl, String userFirstName, String userLastName) {
            spotlightListener.openPostDetail(id, profilePictureUrl, userFirstName, userLastName, R.id.main_frame_fullscreen);
        }

        @Override
        public void displayError(int messageId) {
            if (spotlightListener != null) {
                spotlightListener.displayError(messageId);
            }
        }

        /**
         * Passes the brand id through unchanged, including null if the image has none.
         */
        @Override
        public void openBrandPage(Long brandId) {
            spotlightListener.onBrandClick(brandId);
        }
    }

    /**
     * Static, so it holds no reference to the fragment and reaches it only through the
     * ItemListener it was given. It also keeps the Context from onCreate for inflation and date
     * formatting.
     */
    private static class SpotlightAdapter extends BaseAdapter {
        private List<Image> images = new ArrayList<>();
        private ItemListener itemListener;
        private Context mContext;

        private SpotlightAdapter(ItemListener itemListener, Context mContext) {
            this.itemListener = itemListener;
            this.mContext = mContext;
        }

        private void setImages(List<Image> images) {
            // Keeps the caller's list instance rather than a copy, then tells the ListView to
            // rebind all rows.
            this.images = images;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return images.size();
        }

        @Override
        public Object getItem(int position) {
            return images.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is just the position, so ids are not stable across setImages.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // If we don't have an existing view to modify, create a new one:
            if (convertView == null) {
                // Use the XML layout file and load into ListView Item Container
                LayoutInflater inflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.feed_item, null);
                holder = new ViewHolder();

                // Populate the holder:
                holder.userImageShimmer = convertView.findViewById(R.id.feed_item_user_image_shimmer);
                holder.profileLayout = convertView.findViewById(R.id.feed_item_profile_layout);
                holder.brandLayout = convertView.findViewById(R.id.brand_layout);
                holder.brandImageShimmer = convertView.findViewById(R.id.feed_item_brand_image_shimmer);
                holder.likeLayout = convertView.findViewById(R.id.like_layout);
                holder.userImage = convertView.findViewById(R.id.feed_item_user_image);
                holder.username = convertView.findViewById(R.id.feed_item_username);
                holder.usernamePlaceholder = convertView.findViewById(R.id.feed_item_username_placeholder);
                holder.brandImage = convertView.findViewById(R.id.feed_item_brand_image);
                holder.brandName = convertView.findViewById(R.id.feed_item_brandname);
                holder.brandNamePlaceholder = convertView.findViewById(R.id.feed_item_brandname_placeholder);
                holder.image = convertView.findViewById(R.id.feed_item_image);
                holder.imageShimmer = convertView.findViewById(R.id.feed_item_image_shimmer);
                holder.bigHeart = convertView.findViewById(R.id.feed_item_big_heart);
                holder.heartCircle = convertView.findViewById(R.id.feed_item_circle);
                holder.normalHeart = convertView.findViewById(R.id.normal_heart);
                holder.redHeart = convertView.findViewById(R.id.red_heart);
                holder.profileItems = convertView.findViewById(R.id.feed_item_profile_items);
                holder.timestamp = convertView.findViewById(R.id.feed_item_timestamp);
                // The ViewHolder defined below.
                // Associate the holder with the view for later lookup.
                convertView.setTag(holder);
            } else {
                // View is being recycled, retrieve the viewHolder object from tag
                holder = (ViewHolder) convertView.getTag();
            }
            // Shimmers restart on every bind because a recycled row may have had them stopped by a
            // previous image's load callback.
            holder.imageShimmer.startShimmer();
            holder.userImageShimmer.startShimmer();
            holder.brandImageShimmer.startShimmer();

            try {
                Image image = images.get(position);

                // Pagination starts only once at least 10 items are loaded. It is triggered by the
                // second-to-last row. For example, with 20 items, binding position 18 calls
                // loadMore(20, false), asking for items from offset 20.
                if (getCount() >= 10) {
                    if (position == getCount() - 2) {
                        itemListener.loadMore(getCount(), false);
                    }
                }


                holder.brandName.setText(image.brandName);
                String url = ImageUrls.resolve(image.brandLogoUrl);
                // The success and error callbacks do the same thing, so a failed logo still
                // reveals the brand name and stops the shimmer instead of leaving the placeholder
                // up.
                Picasso.get()
                    .load(url)
                    .placeholder(R.color.very_light_grey)
                    .into(holder.brandImage, new Callback() {
                        @Override
                        public void onSuccess() {
                            holder.brandNamePlaceholder.setVisibility(View.GONE);
                            holder.brandName.setVisibility(View.VISIBLE);
                            holder.brandImageShimmer.stopShimmer();
                            holder.brandImageShimmer.hideShimmer();
                        }

                        @Override
                        public void onError(Exception e) {
                            holder.brandNamePlaceholder.setVisibility(View.GONE);
                            holder.brandName.setVisibility(View.VISIBLE);
                            holder.brandImageShimmer.stopShimmer();
                            holder.brandImageShimmer.hideShimmer();
                        }
                    });

                // The lambda captures this position's image; rebinding a recycled row replaces the
                // listener, so taps always match the shown item.
                holder.brandLayout.setOnClickListener((v) -> onBrandClick(image, v));

                // Java string concatenation renders a null name part as the text "null".
                holder.username.setText(image.userFirstName + " " + image.userLastName);
                holder.profileLayout.setOnClickListener(v -> onUserClick(image, v));

                // Prefers the spotlight time and falls back to the post time when the image was
                // never spotlighted.
                if (image.spotlightedTimestamp == null) {
                    holder.timestamp.setText(DateUtils.getNotificationTimestamp(image.timestamp, mContext));
                } else {
                    holder.timestamp.setText(DateUtils.getNotificationTimestamp(image.spotlightedTimestamp, mContext));
                }

                // Profile items are hidden on every spotlight row regardless of the image data.
                holder.profileItems.setVisibility(View.GONE);

                url = ImageUrls.resolve(image.userProfilePicture);
                Picasso.get()
                    .load(url)
                    .placeholder(R.color.very_light_grey)
                    .into(holder.userImage, new Callback() {
                        @Override
                        public void onSuccess() {
                            holder.usernamePlaceholder.setVisibility(View.GONE);
                            holder.username.setVisibility(View.VISIBLE);
                            holder.userImageShimmer.stopShimmer();
                            holder.userImageShimmer.hideShimmer();
                        }

                        @Override
                        public void onError(Exception e) {
                            holder.usernamePlaceholder.setVisibility(View.GONE);
                            holder.username.setVisibility(View.VISIBLE);
                            holder.userImageShimmer.stopShimmer();
                            holder.userImageShimmer.hideShimmer();
                        }
                    });

                // Scales the row height to the list width while keeping the image's aspect ratio.
                // For example, width 1080 and an 800x1200 image give 1080*1200/800 = 1620. An
                // imageWidth of 0 throws ArithmeticException, which is caught below, and a parent
                // not yet laid out gives a height of 0.
                int height = (parent.getWidth() * image.imageHeight) / image.imageWidth;
                // Changes the existing layout params in place; the new height takes effect on the
                // next layout pass.
                holder.image.getLayoutParams().height = height;
                String imageUrl = ImageUrls.resolve(image.image.original);
                Picasso.get()
                    .load(imageUrl)
                    .placeholder(R.drawable.placeholder_lightgrey)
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
            } catch (Throwable t) {
                Log.e("ERROR_LOG", t.toString());
                if (itemListener != null) {
                    itemListener.displayError(R.string.error_message_content);
                }
            }

            return convertView;
        }

        private void onBrandClick(Image image, View v) {
            Log.i("VELTELOR_LOG", "Going to brand page");
            // The brand id goes to ItemInteractionListener.openBrandPage and then to the host's
            // onBrandClick.
            itemListener.openBrandPage(image.brandId);
        }

        private void onUserClick(Image image, View view) {
            itemListener.openUserProfile(
                image.userId,
                image.userProfilePicture,
                image.userFirstName,
                image.userLastName
            );
        }


        /**
         * Caches each row's child views, looked up once at inflation and stored in the view's tag,
         * so recycled rows skip findViewById.
         */
        private static class ViewHolder {
            ShimmerFrameLayout userImageShimmer;
            RelativeLayout profileLayout;
            ShimmerFrameLayout brandImageShimmer;
            LinearLayout likeLayout;
            ImageView userImage;
            TextView username;
            View usernamePlaceholder;
            ImageView brandImage;
            TextView brandName;
            RelativeLayout brandLayout;
            View brandNamePlaceholder;
            ImageView image;
            ShimmerFrameLayout imageShimmer;
            ImageView bigHeart;
            View heartCircle;
            ImageView normalHeart;
            ImageView redHeart;
            LinearLayout profileItems;
            TextView timestamp;
        }
    }

    /**
     * Animated scroll; needs the view to exist, since listView is assigned in onCreateView.
     */
    public void scrollToTop() {
        listView.smoothScrollToPosition(0);
    }
}
