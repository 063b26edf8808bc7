/*
 * Shows a scrolling feed of one brand's images, with pull-to-refresh, paging as the user nears the
 * end, and a report flow for each image. The fragment is the view half of a presenter: onCreate
 * reads the start position and brand id and builds the presenter, the item listener and the
 * adapter. onCreateView wires the views and then calls presenter.initialize, after which the
 * presenter drives the screen through setLoading, showBrand, showImages, showOffset,
 * showLoadingMore and the error and toast calls. The adapter asks for more rows through
 * ItemActionListener, which forwards to the presenter, while profile opening and error display go
 * to the host activity through ActivityListener.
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

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.afollestad.materialdialogs.MaterialDialog;
import com.facebook.shimmer.ShimmerFrameLayout;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import io.veltelor.veltelor.R;
import io.veltelor.veltelor.activities.AppActivity;
import io.veltelor.veltelor.contract.BrandImagesContract;
import io.veltelor.veltelor.data.DataProcessor;
import io.veltelor.veltelor.presenter.BrandImagesPresenterImpl;
import io.veltelor.veltelor.pojo.Brand;
import io.veltelor.veltelor.pojo.Image;
import io.veltelor.veltelor.url.ImageUrls;
import io.veltelor.veltelor.util.ConfirmationToast;
import io.veltelor.veltelor.util.DateUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The fragment registers itself as the click listener for the title and back views, as the refresh
 * listener, and as the presenter's view, so every callback below runs on this one instance.
 */
public class BrandImageFeedFragment extends Fragment implements View.OnClickListener,
		SwipeRefreshLayout.OnRefreshListener, BrandImagesContract.BrandImagesView {
	private SwipeRefreshLayout refreshLayout;
	private ListView listView;
	private LinearLayout footerProgressBar;
	private TextView backContainer;
	private TextView titleView;
	private ImageAdapter adapter;
	private BrandImagesContract.BrandImagesPresenter presenter;
	private ActivityListener activityListener;
	private ItemActionListener itemListener;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// These defaults, position 0 and brand id -1, are used when the fragment was created
		// without arguments.
		int startingPosition = 0;
		Long brandId = -1L;

		if (getArguments() != null) {
			startingPosition = getArguments().getInt("requestedPosition");
			brandId = getArguments().getLong("brandID");
		}
		presenter = new BrandImagesPresenterImpl(this, startingPosition, brandId, new DataProcessor(getActivity()));
		// createItemListener must run before the adapter is built, because the adapter stores the
		// itemListener reference it receives here and would otherwise hold null.
		createItemListener();
		adapter = new ImageAdapter(itemListener, getContext());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View fragmentView = inflater.inflate(R.layout.fragment_brand_image_feed, container, false);
		refreshLayout = fragmentView.findViewById(R.id.brand_image_swipe_refresh);
		listView = fragmentView.findViewById(R.id.brand_image_feed_fragment_list);
		// The footer is inflated without a parent and starts hidden; showLoadingMore toggles it
		// while a further page is being fetched.
		footerProgressBar = (LinearLayout) inflater.inflate(R.layout.footer_progress_bar, null);
		backContainer = fragmentView.findViewById(R.id.brand_image_feed_back_container);
		titleView = fragmentView.findViewById(R.id.brand_image_feed_title);

		if (getActivity() != null) {
			// The host is cast to AppActivity, so this fragment needs that activity type; the top
			// padding keeps the refresh spinner and list below the status bar.
			refreshLayout.setPadding(0, ((AppActivity) getActivity()).getStatusBarHeight(), 0, 0);
		}
		titleView.setOnClickListener(this);
		backContainer.setOnClickListener(this);
		footerProgressBar.setVisibility(View.GONE);
		refreshLayout.setOnRefreshListener(this);
		listView.setAdapter(adapter);
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView absListView, int i) {

			}

			@Override
			public void onScroll(AbsListView absListView, int firstVisibleItem, int i1, int i2) {
				// Pull-to-refresh is only allowed when the list is scrolled to the very top
				int topRowVerticalPosition = (listView == null || listView.getChildCount() == 0) ? 0 : listView.getChildAt(0).getTop();
				// Example: if the first visible row is 0 but its top is at -12 because it is
				// partly scrolled off, refresh stays disabled so an upward drag scrolls the list
				// instead.
				refreshLayout.setEnabled(firstVisibleItem == 0 && topRowVerticalPosition >= 0);
			}
		});
		listView.addFooterView(footerProgressBar);
		// Called last because presenter callbacks such as showBrand, setLoading and showImages use
		// titleView, refreshLayout and the adapter, which are only ready after the lines above.
		presenter.initialize();
		return fragmentView;
	}

	@Override
	public void onAttach(final Context context) {
		super.onAttach(context);
		// Attaching to a host that does not implement ActivityListener fails at once, so later
		// calls to activityListener can assume a host that implements it.
		if (context instanceof ActivityListener) {
			activityListener = (ActivityListener) context;
		} else {
			throw new RuntimeException(context.toString() + " must implement OnFragmentInteractionListener");
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (refreshLayout != null) {
			// Clears any running refresh spinner so it is not still showing when the fragment
			// comes back.
			refreshLayout.setRefreshing(false);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		activityListener = null;
		itemListener = null;
	}

	/**
	 * The returned strings are shown in this order in the report dialog, and the chosen string
	 * itself, not its index, is what reaches the presenter.
	 */
	private ArrayList<String> getReportReasons() {
		ArrayList<String> reasons = new ArrayList<>();
		reasons.add(getActivity().getString(R.string.report_quality_low));
		reasons.add(getActivity().getString(R.string.report_stolen));
		reasons.add(getActivity().getString(R.string.report_inappropriate));
		reasons.add(getActivity().getString(R.string.report_spam));
		reasons.add(getActivity().getString(R.string.report_not_relevant));
		reasons.add(getActivity().getString(R.string.report_duplicate));

		return reasons;
	}

	private void createItemListener() {
		// Adapter rows reach the presenter and the host only through this listener, keeping the
		// static adapter free of any reference to the fragment.
		itemListener = new ItemActionListener() {
			@Override
			public void loadImages(int position, boolean fromTap) {
				presenter.loadImages(position, fromTap, false);
			}

			@Override
			public void openProfile(long userId, String profilePicture, String firstName,
									String lastName) {
				// The profile is opened into the full-screen frame through the host activity.
				activityListener.openPostDetail(userId, profilePicture,
						firstName, lastName, R.id.main_frame_fullscreen);
			}

			@Override
			public void showOptions(final long imageId) {
				ArrayList<String> options = new ArrayList<>();
				// There is only one option, so a tap anywhere on the sheet's content view starts
				// the report flow for this image.
				options.add("Report");

				final BottomSheetDialog dialog = new BottomSheetDialog(getContext());
				View dialogContent = getLayoutInflater().inflate(R.layout.options_view, null);
				TextView option1 = dialogContent.findViewById(R.id.options_view_label);
				option1.setText(options.get(0));

				dialogContent.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// The sheet is closed first so the report dialog does not open on top of
						// it.
						dialog.dismiss();
						showReportDialog(imageId);
					}
				});

				dialog.setContentView(dialogContent);
				dialog.show();
			}
		};
	}

	private void showReportDialog(final long imageId) {
		new MaterialDialog.Builder(getActivity())
				.title("Report Photo")
				.items(getReportReasons())
				.itemsCallback(new MaterialDialog.ListCallback() {
					@Override
					public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
						// The displayed text of the selected reason is sent with the image id.
						presenter.reportImage(imageId, text.toString());
					}
				})
				.negativeText("Cancel")
				.typeface("Poppins/Poppins-Bold.ttf", "Poppins/Poppins-Regular.ttf")
				.show();
	}

	@Override
	public void setLoading(boolean isLoading) {
		// refreshLayout is null until onCreateView has run, so early presenter calls are ignored
		// here.
		if (refreshLayout != null) {
			refreshLayout.setRefreshing(isLoading);
		}
	}

	@Override
	public void displayError(int messageId) {
		if (activityListener != null) {
			activityListener.displayError(messageId);
		}
	}

	@Override
	public void showOffset(int offset) {
		Log.d("DEBUG_LOG", "Setting list to position: " + offset);
		// setSelection jumps to the row without animation, unlike the smooth scroll used when the
		// title is tapped.
		listView.setSelection(offset);
	}

	@Override
	public void showDialog(int message) {
		ConfirmationToast confirmationToast = new ConfirmationToast();
		confirmationToast.createConfirmationToast(getActivity(), message).show();
	}

	@Override
	public void showLoadingMore(boolean isLoading) {
		if (isLoading) {
			footerProgressBar.setVisibility(View.VISIBLE);
		} else {
			footerProgressBar.setVisibility(View.GONE);
		}
	}

	@Override
	public void showBrand(Brand brand) {
		titleView.setText(brand.name);
	}

	@Override
	public void showImages(List<Image> images, boolean fromTop) {
		int count = images.size();
		// Pages are treated as ten items: an empty list or a size that is not a multiple of ten
		// ends paging. Example: 7 images turn hasMore off, 10 leave it as it was. Nothing here
		// turns it back on; only onRefresh does.
		if (count == 0 || count % 10 != 0) {
			adapter.setHasMore(false);
		}
		if (fromTop) {
			// A load from the top replaces the list, while any other load appends a page.
			adapter.setImages(images);
		} else {
			adapter.appendImages(images);
		}
	}

	@Override
	public void onRefresh() {
		// Paging is re-enabled before reloading, and the current item count is passed as the
		// position with true as the second argument.
		adapter.setHasMore(true);
		presenter.loadImages(adapter.getCount(), true, false);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.brand_image_feed_back_container:
				getActivity().onBackPressed();
				// falls through: the list is scrolled to the top as well
			case R.id.brand_image_feed_title:
				listView.smoothScrollToPosition(0);
				break;
		}
	}

	/**
	 * Holds the rows plus two paging guards: hasMore stops requests once a short page arrives, and
	 * requestedOffset stops the same request from firing twice.
	 */
	private static class ImageAdapter extends BaseAdapter {
		private Context mContext;
		private ItemActionListener itemListener;
		private List<Image> images;
		private boolean hasMore;
		/**
		 * Item count at which the last page request was made, or -1 when none is pending since the
		 * list was last replaced.
		 */
		private int requestedOffset = -1;

		private ImageAdapter(ItemActionListener itemListener, final Context context) {
			images = new ArrayList<>();
			this.itemListener = itemListener;
			this.mContext = context;
			this.hasMore = true;
		}

		private void appendImages(List<Image> images) {
			// Adds into the list held now, which after setImages is the caller's own list object.
			this.images.addAll(images);
			notifyDataSetChanged();
		}

		private void setImages(List<Image> images) {
			// Resetting the guard lets paging fire again for the new list, even if it has the same
			// size as before.
			requestedOffset = -1;
			// The caller's list reference is stored as is, not copied.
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
			// The row id is the image's own id.
			return images.get(position).imageId;
		}

		private void onItemClick(final Image image, final View view) {
			// Tapping a row's profile area passes the poster's id, picture and names on to open
			// that profile.
			itemListener.openProfile(image.userId, image.userProfilePicture, image.userFirstName,
					image.userLastName);
		}

		private void setHasMore(boolean hasMore) {
			this.hasMore = hasMore;
		}

		@Override
		public View getView(final int position, View convertView, final ViewGroup parent) {
			// Rows are inflated and their child views looked up only when no recycled view is
			// passed; recycled rows reuse the holder saved in the tag.
			if (convertView == null) {
				LayoutInflater inflater = (LayoutInflater) mContext
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.feed_item, null);
				final ViewHolder holder = new ViewHolder();
				holder.profileLayout = (RelativeLayout) convertView.findViewById(R.id.feed_item_profile_layout);
				holder.userImageShimmer = convertView.findViewById(R.id.feed_item_user_image_shimmer);
				holder.userImage = (ImageView) convertView.findViewById(R.id.feed_item_user_image);
				holder.usernameView = (TextView) convertView.findViewById(R.id.feed_item_username);
				holder.usernamePlaceholder = convertView.findViewById(R.id.feed_item_username_placeholder);
				holder.brandImage = (ImageView) convertView.findViewById(R.id.feed_item_brand_image);
				holder.brandNameView = (TextView) convertView.findViewById(R.id.feed_item_brandname);
				holder.brandNamePlaceholder = convertView.findViewById(R.id.feed_item_brandname_placeholder);
				holder.brandImageShimmer = convertView.findViewById(R.id.feed_item_brand_image_shimmer);
				holder.image = (ImageView) convertView.findViewById(R.id.feed_item_image);
				holder.imageShimmer = convertView.findViewById(R.id.feed_item_image_shimmer);
				holder.facebookShared = (ImageView) convertView.findViewById(R.id.feed_item_facebook_shared);
				holder.instagramShared = (ImageView) convertView.findViewById(R.id.feed_item_instagram_shared);
				holder.twitterShared = (ImageView) convertView.findViewById(R.id.feed_item_twitter_shared);
				holder.tumblrShared = (ImageView) convertView.findViewById(R.id.feed_item_tumblr_shared);
				holder.pinterestShared = (ImageView) convertView.findViewById(R.id.feed_item_pinterest_shared);
				holder.whatsAppShared = (ImageView) convertView.findViewById(R.id.feed_item_whats_app_shared);
				holder.profileItems = (LinearLayout) convertView.findViewById(R.id.feed_item_profile_items);
				holder.photoMenu = (TextView) convertView.findViewById(R.id.feed_item_photo_menu);
				holder.timestamp = (TextView) convertView.findViewById(R.id.feed_item_timestamp);

				convertView.setTag(holder);
			}
			final ViewHolder holder = (ViewHolder) convertView.getTag();
			final Image image = (Image) getItem(position);

			// Request the next page shortly before the end of the list is reached
			if (position == getCount() - 5 && hasMore && getCount() != requestedOffset) {
				// Example: with 30 rows, binding row 25 requests offset 30 and stores 30, so
				// binding row 25 again does nothing until the count changes. With fewer than five
				// rows, position never equals count minus 5, so no request is made here.
				requestedOffset = getCount();
				itemListener.loadImages(getCount(), false);
			}

			holder.brandNameView.setText(image.brandName);
			holder.usernameView.setText(image.userFirstName + " " + image.userLastName);
			// Rows may be recycled, so every field that varies per image is set on each bind.
			holder.profileItems.setVisibility(View.VISIBLE);

			// The logo is first loaded from cache only; on failure the shimmer starts and a second
			// load that may use the network runs. Either way the name replaces its placeholder and
			// the shimmer stops.
			Picasso.get()
					.load(ImageUrls.resolve(image.brandLogoUrl))
					.placeholder(R.color.very_light_grey)
					.networkPolicy(NetworkPolicy.OFFLINE)
					.fit()
					.noFade()
					.into(holder.brandImage, new Callback() {
						@Override
						public void onSuccess() {
							holder.brandNamePlaceholder.setVisibility(View.GONE);
							holder.brandNameView.setVisibility(View.VISIBLE);
						}

						@Override
						public void onError(Exception e) {
							holder.brandImageShimmer.startShimmer();
							Picasso.get()
									.load(ImageUrls.resolve(image.brandLogoUrl))
									.placeholder(R.color.very_light_grey)
									.fit()
									.noFade()
									.into(holder.brandImage, new Callback() {
										@Override
										public void onSuccess() {
											holder.brandNamePlaceholder.setVisibility(View.GONE);
											holder.brandNameView.setVisibility(View.VISIBLE);
											holder.brandImageShimmer.stopShimmer();
											holder.brandImageShimmer.hideShimmer();
										}

										@Override
										public void onError(Exception e) {
											holder.brandNamePlaceholder.setVisibility(View.GONE);
											holder.brandNameView.setVisibility(View.VISIBLE);
											holder.brandImageShimmer.stopShimmer();
											holder.brandImageShimmer.hideShimmer();
										}
									});
						}
					});
			// The main image follows the same cache-then-network retry, but without fit(), because
			// its height is set further down from the image's own size.
			Picasso.get()
					.load(ImageUrls.resolve(image.image.original))
					.placeholder(R.drawable.placeholder_lightgrey)
					.networkPolicy(NetworkPolicy.OFFLINE)
					.noFade()
					.into(holder.image, new Callback() {
						@Override
						public void onSuccess() {
						}

						@Override
						public void onError(Exception e) {
							holder.imageShimmer.startShimmer();
							Picasso.get()
									.load(ImageUrls.resolve(image.image.original))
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
						}
					});
			holder.profileLayout.setOnClickListener(view ->
					onItemClick(image, view));
			// The timestamp is formatted from the image's time with the adapter's context.
			holder.timestamp.setText(DateUtils.getNotificationTimestamp(image.timestamp, mContext));
			Picasso.get()
					.load(ImageUrls.resolve(image.userProfilePicture))
					.placeholder(R.color.very_light_grey)
					.networkPolicy(NetworkPolicy.OFFLINE)
					.noFade()
					.into(holder.userImage, new Callback() {
						@Override
						public void onSuccess() {
							holder.usernamePlaceholder.setVisibility(View.GONE);
							holder.usernameView.setVisibility(View.VISIBLE);
						}

						@Override
						public void onError(Exception e) {
							holder.userImageShimmer.startShimmer();
							Picasso.get()
									.load(ImageUrls.resolve(image.userProfilePicture))
									.placeholder(R.color.very_light_grey)
									.noFade()
									.into(holder.userImage, new Callback() {
										@Override
										public void onSuccess() {
											holder.usernamePlaceholder.setVisibility(View.GONE);
											holder.usernameView.setVisibility(View.VISIBLE);
											holder.userImageShimmer.stopShimmer();
											holder.userImageShimmer.hideShimmer();
										}

										@Override
										public void onError(Exception e) {
											holder.usernamePlaceholder.setVisibility(View.GONE);
											holder.usernameView.setVisibility(View.VISIBLE);
											holder.userImageShimmer.stopShimmer();
											holder.userImageShimmer.hideShimmer();
										}
									});
						}
					});

			// Height keeps the image's aspect ratio at the list's width, with integer math and the
			// multiply done first. Example: a 800 by 600 image in a 1080 wide list gets 600 times
			// 1080 divided by 800, which is 810. A zero imageWidth throws ArithmeticException.
			holder.image.getLayoutParams().height = ((image.imageHeight * parent.getWidth()) / image.imageWidth);
			byte[] bytesInternet = image.sharedTo.getBytes();

			// Each character of sharedTo flags ('1') whether the image was shared to one network
			for (int i = 0; i < bytesInternet.length; i++) {
				if (i == 0) {
					holder.facebookShared.setVisibility((bytesInternet[i] == '1') ? View.VISIBLE : View.GONE);
				} else if (i == 1) {
					holder.instagramShared.setVisibility((bytesInternet[i] == '1') ? View.VISIBLE : View.GONE);
				} else if (i == 2) {
					holder.twitterShared.setVisibility((bytesInternet[i] == '1') ? View.VISIBLE : View.GONE);
				} else if (i == 3) {
					holder.tumblrShared.setVisibility((bytesInternet[i] == '1') ? View.VISIBLE : View.GONE);
				} else if (i == 4) {
					holder.whatsAppShared.setVisibility((bytesInternet[i] == '1') ? View.VISIBLE : View.GONE);
				} else if (i == 5) {
					holder.pinterestShared.setVisibility((bytesInternet[i] == '1') ? View.VISIBLE : View.GONE);
				}
			}
			// The menu opens the options sheet for this row's image id through the item listener.
			holder.photoMenu.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					itemListener.showOptions(image.imageId);
				}
			});
			return convertView;
		}

		/**
		 * Caches each row's child views so rebinding a recycled row skips the findViewById
		 * lookups; the placeholder and shimmer views are toggled by the image load callbacks.
		 */
		private static class ViewHolder {
			RelativeLayout profileLayout;
			ImageView brandImage;
			ImageView userImage;
			ImageView image;
			TextView brandNameView;
			TextView usernameView;
			TextView timestamp;
			ImageView facebookShared;
			ImageView instagramShared;
			ImageView twitterShared;
			ImageView tumblrShared;
			ImageView pinterestShared;
			ImageView whatsAppShared;
			LinearLayout profileItems;
			TextView photoMenu;
			View brandNamePlaceholder;
			View usernamePlaceholder;
			ShimmerFrameLayout brandImageShimmer;
			ShimmerFrameLayout userImageShimmer;
			ShimmerFrameLayout imageShimmer;
		}
	}

	/**
	 * Must be implemented by the host activity, as onAttach enforces; container is the layout id
	 * that openPostDetail should use.
	 */
	public interface ActivityListener {
		void openPostDetail(final Long userID, final String profileImage,
							final String firstName, final String lastName, final int container);

		void displayError(int size);
	}

	/**
	 * Implemented in createItemListener and called by the adapter for paging, profile taps and the
	 * photo menu.
	 */
	public interface ItemActionListener {
		void loadImages(int position, boolean fromTop);

		void openProfile(long userId, String profilePicture, String firstName,
						 String lastName);

		void showOptions(long imageId);
	}
}
