/*
 * Shows a brand's photos in a paged grid. onCreate builds the presenter from the "brandId"
 * argument and an adapter that calls back when the user nears the end of the list. The presenter
 * delivers pages through showImages, which replaces or appends the adapter's photos and switches
 * between the grid and an empty layout with an add-photo action. Pull-to-refresh re-enables paging
 * and reloads with clear set. Photo taps and the add-photo button go to the host's PhotosListener.
 */
package io.veltelor.veltelor.fragments;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatButton;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.material.card.MaterialCardView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import in.srain.cube.views.GridViewWithHeaderAndFooter;

import io.veltelor.veltelor.R;
import io.veltelor.veltelor.contract.BrandRewardContract;
import io.veltelor.veltelor.custom.SquareImageView;
import io.veltelor.veltelor.data.DataProcessor;
import io.veltelor.veltelor.url.ImageUrls;
import io.veltelor.veltelor.extensions.ViewUtils;
import io.veltelor.veltelor.pojo.Image;
import io.veltelor.veltelor.presenter.BrandSpotlightPresenter;

import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public class BrandPhotosFragment extends Fragment implements
        AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener,
        BrandRewardContract.BrandRewardView {

    /**
     * Replaced in onCreate by the "brandId" argument; requireArguments throws if the fragment has
     * no arguments.
     */
    private Long brandId = 0L;
    private BrandPhotosFragment.PhotosListener listener;
    /**
     * Built by createEndListener and passed to the adapter, which keeps that reference.
     */
    private BrandPhotosFragment.EndReachedListener endListener;
    private BrandRewardContract.BrandRewardPresenter presenter;

    // View variables
    private ConstraintLayout noContentLayout;
    private MaterialCardView noContentCard;
    private GridViewWithHeaderAndFooter gridView;
    private BrandPhotosFragment.PhotoAdapter adapter;

    // Misc variables
    private LinearLayout footerProgress;
    private SwipeRefreshLayout swipeRefresh;

    @Override
    public void onCreate(android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        DataProcessor processor = new DataProcessor(getActivity());
        brandId = requireArguments().getLong("brandId");
        presenter = new BrandSpotlightPresenter(this, brandId, processor);

        // Must run before the adapter is built; otherwise the adapter would receive a null
        // listener and its prefetch call would fail.
        createEndListener();

        adapter = new BrandPhotosFragment.PhotoAdapter(endListener, getContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_brand_photos, container, false);

        gridView = view.findViewById(R.id.fragment_brand_photos_image_grid);
        noContentLayout = view.findViewById(R.id.fragment_brand_photos_no_posts);
        noContentCard = view.findViewById(R.id.brand_no_content_extra_action);

        swipeRefresh = view.findViewById(R.id.fragment_brand_photos_swipe_refresh);
        swipeRefresh.setOnRefreshListener(this);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            gridView.setNestedScrollingEnabled(true);
        }

        // Create progress bar at bottom
        footerProgress = (LinearLayout) inflater.inflate(R.layout.footer_progress_bar, null);
        footerProgress.setVisibility(View.GONE);
        gridView.addFooterView(footerProgress);

        // The adapter is created in onCreate and outlives the view, so a recreated view that
        // already holds photos does not request the first page again.
        if (adapter.getCount() == 0 && noContentLayout.getVisibility() == View.GONE) {
            presenter.initialize();
        }

        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(this);

        return view;
    }

    @Override
    public void showImages(List<Image> images, boolean isClear) {
        int receivedSize = images.size();
        // Pages are expected in multiples of 10: 10 or 20 items leave paging on, while 0 or 7 turn
        // it off. Nothing here turns it back on; only onRefresh does.
        if (receivedSize == 0 || receivedSize % 10 != 0) {
            adapter.setHasMore(false);
        }
        // Counts the new items plus the adapter's current ones before they are applied. With
        // isClear the old items are replaced, so only the new items count.
        setEmptyVisible(receivedSize + (isClear ? 0 : adapter.getCount()) == 0);
        if (isClear) {
            adapter.setPhotos(images);
        } else {
            adapter.appendPhotos(images);
        }
    }

    @Override
    public void setEmptyVisible(boolean isVisible) {
        // Presenter callbacks can arrive after detach; the guard stops getString and view updates
        // on a fragment that is not added.
        if (isAdded()) {
            if (isVisible) {
                gridView.setVisibility(View.GONE);
                // Display empty error layout
                showNoContentError();
                showAddPhotoAction();
            } else {
                noContentLayout.setVisibility(View.GONE);
                noContentCard.setVisibility(View.GONE);
                gridView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // listener is null after onDetach, so late clicks are ignored.
        if (listener != null) {
            listener.onPhotoClicked(position, presenter.getBrandId());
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
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof BrandPhotosFragment.PhotosListener) {
            listener = (BrandPhotosFragment.PhotosListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement InteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onRefresh() {
        // Paging is re-enabled first, then a load is requested with clear set and the current
        // count as offset.
        adapter.setHasMore(true);
        presenter.loadImages(adapter.getCount(), true);
    }

    @Override
    public void onPause() {
        super.onPause();
        if (swipeRefresh != null) {
            swipeRefresh.setRefreshing(false);
        }
    }

    /////// INTERFACE METHODS

    public interface PhotosListener {
        void startBrandingActivity(Long brandID, Long photoID, String category);
        void onPhotoClicked(int position, Long brandId);
        void displayError(int messageId);
    }

    public interface EndReachedListener {
        void onEndReached(boolean clear);
    }

    @Override
    public void displayError(int messageId) {
        if (listener != null) {
            listener.displayError(messageId);
        }
    }

    @Override
    public void setRefreshing(boolean refreshing) {
        swipeRefresh.setRefreshing(refreshing);
    }

    public void scrollToTop() {
        if (gridView != null) {
            gridView.smoothScrollToPosition(0);
        }
    }

    private void showAddPhotoAction() {
        noContentCard.setVisibility(View.VISIBLE);
        TextView noContentHeading = noContentCard.findViewById(R.id.brand_no_content_extra_heading);
        AppCompatButton addPhotoButton = noContentCard.findViewById(R.id.layout_no_content_extra_action_button);
        noContentHeading.setText(getString(R.string.brand_view_brand_earn_coin_increase_rank));
        addPhotoButton.setText(getString(R.string.brand_view_add_new_photo));

        // Opens the branding flow for this brand with no photo id and an empty category.
        ViewUtils.setOnClickAction(addPhotoButton, new Function0<Unit>() {
            @Override
            public Unit invoke() {
                listener.startBrandingActivity(brandId, null, "");
                return Unit.INSTANCE;
            }
        });
    }


    private void showNoContentError() {
        noContentLayout.setVisibility(View.VISIBLE);
        TextView errorHeading = noContentLayout.findViewById(R.id.layout_no_content_error_heading);
        TextView errorText = noContentLayout.findViewById(R.id.layout_no_content_error_message);
        ImageView icon = noContentLayout.findViewById(R.id.layout_no_content_icon);
        AppCompatButton button = noContentLayout.findViewById(R.id.layout_no_content_button);

        button.setVisibility(View.GONE);

        errorHeading.setText(getString(R.string.profile_no_photos_share));
        errorText.setText(getString(R.string.brand_view_check_back_shortly));
        icon.setBackgroundResource(R.drawable.ic_camera);
    }

    private void createEndListener() {
        // The clear argument is ignored: every end-reached call loads the next page after the
        // current count and appends it.
        this.endListener = new EndReachedListener() {
            @Override
            public void onEndReached(boolean clear) {
                presenter.loadImages(adapter.getCount(), false);
            }
        };
    }

    ////////// ADAPTER

    private static class PhotoAdapter extends BaseAdapter {
        private Context mContext;
        private List<Image> photos;
        private EndReachedListener listener;
        private boolean hasMore;
        /**
         * Item count at the last prefetch request; -1 means none yet. It prevents repeat requests
         * for the same count.
         */
        private int requestedOffset = -1;

        private PhotoAdapter(EndReachedListener listener, Context context) {
            photos = new ArrayList<>();
            this.listener = listener;
            this.mContext = context;
            hasMore = true;
        }

        private void appendPhotos(List<Image> moreImages) {
            // requestedOffset is left unchanged, so the new, larger count can trigger the next
            // prefetch.
            photos.addAll(moreImages);
            notifyDataSetChanged();
        }

        private void setPhotos(List<Image> images) {
            requestedOffset = -1;
            // The caller's list becomes the adapter's own list, so later appends add to that same
            // list object.
            this.photos = images;
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return photos.size();
        }

        @Override
        public Object getItem(int position) {
            return photos.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The image id serves as the stable row id.
            return photos.get(position).imageId;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A holder is created only for fresh views; recycled views already carry theirs in the
            // tag.
            if (convertView == null) {

                LayoutInflater inflater = (LayoutInflater)
                        mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(R.layout.brand_photo_card, parent, false);

                PhotoViewHolder newHolder = new PhotoViewHolder();
                newHolder.image = convertView.findViewById(R.id.brand_photo_card_image);
                newHolder.shimmerLayout = convertView.findViewById(R.id.brand_photo_card_shimmer_layout);

                convertView.setTag(newHolder);
            }

            final PhotoViewHolder viewHolder = (PhotoViewHolder) convertView.getTag();
            Image temp = photos.get(position);

            // Prefetches when the item 5 from the end is bound, e.g. position 15 of 20. With fewer
            // than 5 items the target is negative, so it never fires. It fires once per count
            // until the photos are replaced, and only while hasMore is true.
            if (position == (getCount() - 5) && hasMore && getCount() != requestedOffset) {
                // Recorded before the callback so that rebinding this cell while the page is still
                // loading does not request it again.
                requestedOffset = getCount();
                listener.onEndReached(false);
            }

            // Loads the thumbnail over a light-grey placeholder; success hides the shimmer and
            // shows the image, while an error only stops the shimmer, which stays visible.
            Picasso.get().load(ImageUrls.resolve(temp.image.thumbnail))
                    .placeholder(R.drawable.placeholder_lightgrey)
                    .noFade()
                    .into(viewHolder.image, new Callback() {
                        @Override
                        public void onSuccess() {
                            viewHolder.image.setVisibility(View.VISIBLE);
                            viewHolder.shimmerLayout.setVisibility(View.GONE);
                            viewHolder.shimmerLayout.stopShimmer();
                        }

                        @Override
                        public void onError(Exception e) {
                            viewHolder.shimmerLayout.stopShimmer();
                        }
                    });
            return convertView;
        }

        /**
         * Called with false when a page has fewer than 10 items or a count that is not a multiple
         * of 10, and with true on refresh.
         */
        private void setHasMore(boolean hasMore) {
            this.hasMore = hasMore;
        }

        private static class PhotoViewHolder {
            ShimmerFrameLayout shimmerLayout;
            SquareImageView image;
        }
    }
}
