/*
 * Shows a user's photo feed in a pull-to-refresh list, starting at a position passed in the
 * arguments. UserImagesAdapter is both the ListView's adapter and the presenter. onCreate builds
 * it from the arguments, a DataProcessor and the API client, and onCreateView attaches it and
 * calls its onCreate. It then drives the screen back through the BrandScreenView methods here:
 * refresh state, scroll offset, footers, title, brand and photo options. A report goes from a
 * bottom sheet to a reason dialog and then to the presenter's reportImage.
 */
package io.veltelor.veltelor.fragments;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.afollestad.materialdialogs.MaterialDialog;

import io.veltelor.veltelor.R;
import io.veltelor.veltelor.activities.AppActivity;
import io.veltelor.veltelor.api.ApiClient;
import io.veltelor.veltelor.api.VeltelorApi;
import io.veltelor.veltelor.data.DataProcessor;
import io.veltelor.veltelor.presenter.UserImagesAdapter;
import io.veltelor.veltelor.pojo.Brand;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the profile feed of a user
 **/
public class ProfileFeedFragment2 extends Fragment implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener,
        io.veltelor.veltelor.contract.BrandScreenView {

    private ListView listView;
    private SwipeRefreshLayout swipeRefresh;
    private ProfileFeedListener listener;
    private UserImagesAdapter presenter;
    private LinearLayout footerProgress;
    private LinearLayout noMoreContent;
    private long userId;
    private TextView title, backContainer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Both values stay 0 when there are no arguments; Bundle getters also return 0 for a
        // missing key.
        int startingPosition = 0;

        // Retrieve ids
        Bundle bundle = getArguments();
        if (bundle != null) {
            startingPosition = bundle.getInt("requestedPosition");
            userId = bundle.getLong("UserID");
        }

        DataProcessor dataProcessor = new DataProcessor(getActivity());
        ApiClient client = new ApiClient(getActivity());
        VeltelorApi api = client.getApi(VeltelorApi.class);

        // The starting position and user id must be read before this call, since they are passed
        // in here.
        presenter = new UserImagesAdapter(this, dataProcessor,
                startingPosition, userId, api);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profile_feed, container, false);
        swipeRefresh = view.findViewById(R.id.profile_feed_fragment_swipe_refresh);
        listView = view.findViewById(R.id.profile_feed_fragment_list);

        // Set up swipe refresh
        swipeRefresh.setOnRefreshListener(this);

        // Pad the swipe refresh layout by the status bar height when the container doesn't fit system windows
        if (!container.getFitsSystemWindows() && (getActivity() != null)) {
            // The cast requires the host to be an AppActivity.
            int statusBarId = ((AppActivity) getActivity()).getStatusBarHeight();
            swipeRefresh.setPadding(0, statusBarId, 0, 0);
        }

        // Attach list view
        listView.setAdapter(presenter);

        // Both footers start hidden and are shown through setNoMoreVisible and showLoadingMore.
        noMoreContent = (LinearLayout) inflater.inflate(R.layout.no_more_content_to_load, null);
        footerProgress = (LinearLayout) inflater.inflate(R.layout.footer_progress_bar, null);

        backContainer = view.findViewById(R.id.profile_feed_back_container);
        title = view.findViewById(R.id.profile_feed_title);

        title.setOnClickListener(this);
        backContainer.setOnClickListener(this);

        // Hide the no more content message and progress bar
        noMoreContent.setVisibility(View.GONE);
        footerProgress.setVisibility(View.GONE);

        // Add listeners
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                int topRowVerticalPosition =
                        (listView == null || listView.getChildCount() == 0) ?
                                0 : listView.getChildAt(0).getTop();
                // Refresh is enabled only while the first row sits fully at the top, so a downward
                // drag mid-list scrolls instead of refreshing.
                swipeRefresh.setEnabled(firstVisibleItem == 0 && topRowVerticalPosition >= 0);
            }
        });

        // Added in this order, the no-more message sits above the progress bar.
        listView.addFooterView(noMoreContent);
        listView.addFooterView(footerProgress);

        // Called last, once the adapter and both footers are in place.
        presenter.onCreate();

        return view;
    }

    @Override
    public void onRefresh() {
        // Paging is turned back on before reloading, so a feed that had reached its end can load
        // more pages after a refresh.
        presenter.setHasMore(true);
        presenter.loadImages(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        ((AppActivity) requireActivity()).setStatusBarTransparent(false);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops any spinner; the next call restores the transparent status bar that onResume
        // turned off, so the two calls pair up.
        if (swipeRefresh != null) {
            swipeRefresh.setRefreshing(false);
        }
        ((AppActivity) requireActivity()).setStatusBarTransparent(true);
    }

    public interface ProfileFeedListener {
        void onBrandSelected(Brand brand);

        void displayError(int error);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof ProfileFeedListener) {
            listener = (ProfileFeedListener) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement interaction listener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void setRefreshing(boolean refreshing) {
        // Requires onCreateView to have run, since swipeRefresh is null before then.
        swipeRefresh.setRefreshing(refreshing);
    }

    /**
     * Shows the list at a specific position
     *
     * @param offset The position
     */
    @Override
    public void showOffset(int offset) {
        listView.setSelection(offset);
        Log.d("DEBUG_LOG", "Setting list to position: " + offset);
    }

    @Override
    public void showBrand(Brand brand) {
        // A null brand is turned into an error message through the listener, if one is attached.
        if (brand == null) {
            Log.e("ERROR_LOG", "Could not find brand");
            if (listener != null) {
                listener.displayError(R.string.brand_view_loading_error);
            }
        } else {
            listener.onBrandSelected(brand);
        }
    }

    @Override
    public void setNoMoreVisible(boolean visible) {
        if (visible) {
            noMoreContent.setVisibility(View.VISIBLE);
        } else {
            noMoreContent.setVisibility(View.GONE);
        }
    }

    @Override
    public void showLoadingMore(boolean visible) {
        if (visible) {
            footerProgress.setVisibility(View.VISIBLE);
        } else {
            footerProgress.setVisibility(View.GONE);
        }
    }

    /**
     * Sets the title of the screen
     *
     * @param text The text to show
     */
    @Override
    public void setTitle(String text) {
        title.setText(text);
    }

    /**
     * Errors are not displayed on this screen.
     */
    @Override
    public void displayError(int messageId) {
    }

    /**
     * Shows a bottom sheet with options for this photo (Report)
     *
     * @param photoId The id of the photo
     */
    @Override
    public void showPhotoOptions(long photoId) {

        final List<String> items = new ArrayList<>();
        // The sheet shows only the first entry, so Report is its one option.
        items.add("Report");

        final com.google.android.material.bottomsheet.BottomSheetDialog bottomSheet = new com.google.android.material.bottomsheet.BottomSheetDialog(getContext());

        View bottomSheetView = getLayoutInflater().inflate(R.layout.options_view, null);
        TextView optionText = bottomSheetView.findViewById(R.id.options_view_label);
        optionText.setText(items.get(0));
        // The whole sheet view is the click target; the sheet is dismissed before the report
        // dialog opens.
        bottomSheetView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                bottomSheet.dismiss();
                reportPhoto(photoId);
            }
        });

        bottomSheet.setContentView(bottomSheetView);
        bottomSheet.show();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.profile_feed_back_container:
                getActivity().onBackPressed();
                break;
            case R.id.profile_feed_title:
                // Tapping the title scrolls back to the top of the feed.
                listView.smoothScrollToPosition(0);
                break;
        }
    }

    /**
     * Shows a dialog for reporting this photo
     *
     * @param photoId The photo to report
     */
    private void reportPhoto(long photoId) {
        // Reasons come from the presenter; the chosen item's text, not its index, is sent with the
        // photo id, and Cancel closes without reporting.
        new MaterialDialog.Builder(getContext())
                .title("Report Photo")
                .items(presenter.getReportReasons())
                .itemsCallback(new MaterialDialog.ListCallback() {
                    @Override
                    public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                        presenter.reportImage(photoId, text.toString());
                    }
                })
                .negativeText("Cancel")
                .typeface("Poppins/Poppins-Bold.ttf", "Poppins/Poppins-Regular.ttf")
                .show();
    }
}
