/*
 * Backs a ListView of one user's uploaded images, where each row shows the image, its brand, the
 * owner's name and avatar, a timestamp and share markers. Rows come from the local ORMLite image
 * table once DataProcessor.fetchUserImages completes. getView asks for the next page when the
 * second-to-last row is drawn, as long as hasMore is true. Each picture is first tried from
 * Picasso's offline cache and, only if that fails, loaded again from the network while a shimmer
 * runs. Loading, refresh, error and navigation state go back to the BrandScreenView, and
 * reportImage sends a report through the Retrofit API and shows a toast with the outcome.
 */
package io.veltelor.veltelor.presenter;

import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.j256.ormlite.dao.Dao;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import io.veltelor.veltelor.R;
import io.veltelor.veltelor.api.VeltelorApi;
import io.veltelor.veltelor.api.poko.req.ImageReportReason;
import io.veltelor.veltelor.api.poko.res.AuthModel;
import io.veltelor.veltelor.contract.BrandScreenView;
import io.veltelor.veltelor.data.DataProcessor;
import io.veltelor.veltelor.pojo.Brand;
import io.veltelor.veltelor.pojo.Image;
import io.veltelor.veltelor.pojo.User;
import io.veltelor.veltelor.url.ImageUrls;
import io.veltelor.veltelor.util.ConfirmationToast;
import io.veltelor.veltelor.util.DateUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

/**
 * Image ListView adapter
 */
public class UserImagesAdapter extends BaseAdapter {

    /**
     * Localized report reason labels, filled once in the constructor in a fixed order and handed
     * out by getReportReasons.
     */
    private ArrayList<String> reportReasons;
    /**
     * The rows being shown; each successful load replaces this list with the full query result
     * instead of appending to it.
     */
    private List<Image> images = new ArrayList<>();
    private Dao<Image, Long> mImageDao;
    /**
     * Only handed to showOffset in onCreate.
     */
    private int pageIndex;
    private BrandScreenView profileFragment;
    private DataProcessor dataProcessor;
    private User user;
    /**
     * Gates the automatic next-page load in getView; loadImages sets it to false when a
     * non-overwriting load adds no rows, and setHasMore can change it from outside.
     */
    private boolean hasMore;
    private VeltelorApi mVeltelorApi;

    public UserImagesAdapter(BrandScreenView fragment, DataProcessor mDataProcessor, int pageIndex, long userID, VeltelorApi veltelorApi) {
        this.profileFragment = fragment;
        this.dataProcessor = mDataProcessor;
        this.pageIndex = pageIndex;
        this.mImageDao = dataProcessor.getDatabaseHelper().getImageDao();
        this.hasMore = true;
        // The user row is read synchronously, and an SQLException is only logged; onCreate,
        // getView and loadImages read user's fields without a check, so the row for userID is
        // expected to exist.
        try {
            user = dataProcessor.getDatabaseHelper().getUserDao().queryForId(userID);
        } catch (SQLException e) {
            Log.e("ERROR_LOG", e.toString());
        }

        // The order of adds is the order callers get from getReportReasons; the strings are
        // resolved through the fragment's activity, so it must be attached when the adapter is
        // built.
        this.reportReasons = new ArrayList<>();
        this.reportReasons.add(profileFragment.getActivity().getString(R.string.report_quality_low));
        this.reportReasons.add(profileFragment.getActivity().getString(R.string.report_stolen));
        this.reportReasons.add(profileFragment.getActivity().getString(R.string.report_inappropriate));
        this.reportReasons.add(profileFragment.getActivity().getString(R.string.report_spam));
        this.reportReasons.add(profileFragment.getActivity().getString(R.string.report_not_relevant));
        this.reportReasons.add(profileFragment.getActivity().getString(R.string.report_duplicate));

        this.mVeltelorApi = veltelorApi;
    }

    /**
     * On a fresh adapter getCount() is 0, so this first non-overwriting load starts at offset 0.
     */
    public void onCreate() {
        loadImages(false);
        profileFragment.showOffset(pageIndex);
        profileFragment.setTitle(user.firstName + " " + user.lastName);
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
        // The id is just the position, so it does not follow an image across reloads.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // ViewHolder pattern: child views are looked up once per inflated row and cached in its
        // tag, so recycled rows go straight to binding and keep any value from their previous
        // image that is not overwritten below.
        if (convertView == null) {
            convertView = profileFragment.getActivity().getLayoutInflater().inflate(R.layout.feed_item, null);

            ViewHolder holder = new ViewHolder();
            holder.userImage = ((ImageView) convertView.findViewById(R.id.feed_item_user_image));
            holder.usernamePlaceholder = convertView.findViewById(R.id.feed_item_username_placeholder);
            holder.username = ((TextView) convertView.findViewById(R.id.feed_item_username));
            holder.brandImageShimmer = ((ShimmerFrameLayout) convertView.findViewById(R.id.feed_item_brand_image_shimmer));
            holder.brandName = ((TextView) convertView.findViewById(R.id.feed_item_brandname));
            holder.brandNamePlaceholder = convertView.findViewById(R.id.feed_item_brandname_placeholder);
            holder.brandImage = ((ImageView) convertView.findViewById(R.id.feed_item_brand_image));
            holder.image = ((ImageView) convertView.findViewById(R.id.feed_item_image));
            holder.imageShimmer = (ShimmerFrameLayout) convertView.findViewById(R.id.feed_item_image_shimmer);
            holder.brandLayout = ((RelativeLayout) convertView.findViewById(R.id.brand_layout));
            holder.profileItems = ((LinearLayout) convertView.findViewById(R.id.feed_item_profile_items));
            holder.userImageShimmer = (ShimmerFrameLayout) convertView.findViewById(R.id.feed_item_user_image_shimmer);
            holder.facebookShared = (ImageView) convertView.findViewById(R.id.feed_item_facebook_shared);
            holder.instagramShared = (ImageView) convertView.findViewById(R.id.feed_item_instagram_shared);
            holder.twitterShared = (ImageView) convertView.findViewById(R.id.feed_item_twitter_shared);
            holder.tumblrShared = (ImageView) convertView.findViewById(R.id.feed_item_tumblr_shared);
            holder.pinterestShared = (ImageView) convertView.findViewById(R.id.feed_item_pinterest_shared);
            holder.photoMenu = (TextView) convertView.findViewById(R.id.feed_item_photo_menu);
            holder.timestamp = (TextView) convertView.findViewById(R.id.feed_item_timestamp);
            convertView.setTag(holder);
        }


        final ViewHolder holder = (ViewHolder) convertView.getTag();
        final Image image = (Image) getItem(position);

        // Paging from scrolling only starts once at least 10 rows are held; with 20 rows, drawing
        // position 18 loads from offset 20, and a first page shorter than 10 never triggers a load
        // here.
        if (getCount() >= 10) {
            if ((position == getCount() - 2) && hasMore) {
                loadImages(false);
            }
        }

        // Brand is fetched first and then read back from the brand DAO by image.brandId. A failure
        // is reported through displayError with the loading-error string.
        dataProcessor.fetchBrand(false, image.brandId, new DataProcessor.LoadingCompleteCallback() {
            @Override
            public void onSuccess() {

                try {
                    // The brand is read back from the local table, so fetchBrand must have stored
                    // it before calling onSuccess.
                    final Brand brand = dataProcessor.getDatabaseHelper().getBrandDao().queryForId(image.brandId);

                    holder.brandName.setText(brand.name);
                    // NetworkPolicy.OFFLINE makes Picasso serve the logo only from its cache; on a
                    // hit the brand name replaces its placeholder.
                    Picasso.get().load(ImageUrls.resolve(brand.logoUrl)).placeholder(R.color.very_light_grey).networkPolicy(NetworkPolicy.OFFLINE).noFade().into(holder.brandImage, new Callback() {
                        @Override
                        public void onSuccess() {
                            holder.brandNamePlaceholder.setVisibility(View.GONE);
                            holder.brandName.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onError(Exception e) {
                            // Cache miss: the shimmer runs while the logo is fetched again without
                            // the offline policy, and both outcomes reveal the name and stop the
                            // shimmer so the row never stays in a loading state.
                            holder.brandImageShimmer.startShimmer();
                            Picasso.get().load(ImageUrls.resolve(brand.logoUrl)).placeholder(R.color.very_light_grey).noFade().into(holder.brandImage, new Callback() {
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
                        }
                    });
                    // The listener captures this row's brand; setting it on every bind replaces
                    // the one left from a recycled row.
                    holder.brandLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Log.i("VELTELOR_LOG", "Going to brand page");
                            profileFragment.showBrand(brand);
                        }
                    });

                } catch (SQLException e) {
                    // A database failure takes the same path as a failed fetch, so the user sees
                    // the same loading error.
                    onError(e.toString());
                }
            }

            @Override
            public void onError(String errorMessage) {
                Log.e("ERROR_LOG", "Failed loading brand: " + errorMessage);
                profileFragment.displayError(R.string.brand_view_loading_error);
            }
        });

        // The main image uses the same cache-then-network order; a cache hit needs no extra work,
        // and on a miss the shimmer stops on either network outcome.
        Picasso.get().load(ImageUrls.resolve(image.image.original)).placeholder(R.drawable.placeholder_lightgrey).networkPolicy(NetworkPolicy.OFFLINE).noFade().into(holder.image, new Callback() {
            @Override
            public void onSuccess() {

            }

            @Override
            public void onError(Exception e) {
                holder.imageShimmer.startShimmer();
                Picasso.get().load(ImageUrls.resolve(image.image.original)).placeholder(R.drawable.placeholder_lightgrey).noFade().into(holder.image, new Callback() {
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

        // The avatar is first tried from the cache at the Graph API picture address for
        // user.facebookId, and image.userProfilePicture is fetched from the network only when that
        // misses.
        String imageUrl = "https://graph.facebook.com/" + user.facebookId + "/picture?type=normal";

        // Every row shows the same owner name because the adapter holds a single user.
        holder.username.setText(user.firstName + " " + user.lastName);

        Picasso.get().load(Uri.parse(imageUrl)).placeholder(R.color.very_light_grey).networkPolicy(NetworkPolicy.OFFLINE).noFade().into(holder.userImage, new Callback() {
            @Override
            public void onSuccess() {
                holder.usernamePlaceholder.setVisibility(View.GONE);
                holder.username.setVisibility(View.VISIBLE);
            }

            @Override
            public void onError(Exception e) {
                holder.userImageShimmer.startShimmer();
                // An empty userProfilePicture leaves no fallback, so only the shimmer is stopped
                // and the name placeholder stays visible instead of the name.
                if (!image.userProfilePicture.isEmpty()) {
                    Picasso.get().load(ImageUrls.resolve(image.userProfilePicture)).placeholder(R.color.very_light_grey).noFade().into(holder.userImage, new Callback() {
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
                } else {
                    holder.userImageShimmer.stopShimmer();
                    holder.userImageShimmer.hideShimmer();
                }
            }
        });
        holder.profileItems.setVisibility(View.VISIBLE);

        // The time text is built by DateUtils from the image timestamp with the activity as
        // context.
        holder.timestamp.setText(DateUtils.getNotificationTimestamp(image.timestamp, profileFragment.getActivity()));

        // The image height keeps its aspect ratio at the list's width: a 1080x1350 image in a
        // 720-pixel list gets 1350*720/1080 = 900. Multiplying before the integer division keeps
        // precision.
        int originalWidth = parent.getWidth();
        holder.image.getLayoutParams().height = (image.imageHeight * originalWidth) / image.imageWidth;

        // sharedTo is read as a string of '0'/'1' characters. Index 0 drives facebookShared, 1
        // instagramShared, 2 twitterShared, 3 tumblrShared and 5 pinterestShared, and other
        // indexes are ignored. For example "110000" shows the first two markers and hides the
        // rest. Markers whose index is past the string's end keep the visibility they already had.
        byte[] sharedToBytes = image.sharedTo.getBytes();
        for (int i = 0; i < sharedToBytes.length; i++) {
            if (i == 0) {
                holder.facebookShared.setVisibility(sharedToBytes[i] == '1' ? View.VISIBLE : View.GONE);
            } else if (i == 1) {
                holder.instagramShared.setVisibility(sharedToBytes[i] == '1' ? View.VISIBLE : View.GONE);
            } else if (i == 2) {
                holder.twitterShared.setVisibility(sharedToBytes[i] == '1' ? View.VISIBLE : View.GONE);
            } else if (i == 3) {
                holder.tumblrShared.setVisibility(sharedToBytes[i] == '1' ? View.VISIBLE : View.GONE);
            } else if (i == 5) {
                holder.pinterestShared.setVisibility(sharedToBytes[i] == '1' ? View.VISIBLE : View.GONE);
            }
        }
        holder.photoMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Only the image id is passed on; what the options offer is up to the fragment.
                profileFragment.showPhotoOptions(image.imageId);
            }
        });
        return convertView;
    }

    /**
     * Load images from the current offset, or from the start when overwriting
     * @param overwrite whether to reload from the first image
     */
    public void loadImages(boolean overwrite) {
        // Without overwrite the request continues after the rows already held, so 20 rows gives
        // offset 20. Overwrite restarts at 0 and shows the refresh indicator instead of the
        // load-more one.
        int offset = getCount();

        if (overwrite) {
            profileFragment.setRefreshing(true);
            profileFragment.setNoMoreVisible(false);
            offset = 0;
        } else {
            profileFragment.showLoadingMore(true);
        }

        dataProcessor.fetchUserImages(overwrite, offset, user.userId, new DataProcessor.LoadingCompleteCallback() {
            @Override
            public void onSuccess() {
                try {
                QueryBuilder<Image, Long> queryBuilder = mImageDao.queryBuilder();
                // All stored images for this user are queried, not just the new page, so the local
                // table alone defines the list after every load.
                queryBuilder.where().eq("userID", user.userId);
                PreparedQuery<Image> preparedQuery = queryBuilder.prepare();

                List<Image> list = mImageDao.query(preparedQuery);
                // This runs before images is replaced, so getCount() still gives the old size. If
                // a paging load leaves it unchanged, for example 20 before and 20 after, nothing
                // new arrived, so paging stops and the no-more marker shows.
                if(!overwrite && list.size() == getCount()) {
                    UserImagesAdapter.this.hasMore = false;
                    profileFragment.setNoMoreVisible(true);
                }

                UserImagesAdapter.this.images = list;
                // Tells the ListView to rebind, which goes back through getView and can start the
                // next page.
                notifyDataSetChanged();
                } catch (SQLException e) {
                    Log.e("ERROR_LOG", e.getMessage());
                }

                // Both indicators are cleared after success or a database failure, and onError
                // clears them too, so neither stays on after a load ends.
                profileFragment.setRefreshing(false);
                profileFragment.showLoadingMore(false);
            }

            @Override
            public void onError(String errorMessage) {
                Log.e("ERROR_LOG", errorMessage);
                profileFragment.setRefreshing(false);
                profileFragment.showLoadingMore(false);
            }
        });
    }

    public void reportImage(long imageId, String reason) {

        // The reason text is wrapped in ImageReportReason and sent with the image id; the call
        // runs asynchronously through enqueue.
        mVeltelorApi.reportImage(imageId, new ImageReportReason(reason)).enqueue(new retrofit2.Callback<AuthModel>() {
            @Override
            public void onResponse(Call<AuthModel> call, Response<AuthModel> response) {

                // Both an HTTP error status and a body whose isSuccess() is false are routed into
                // onFailure, so either one shows the same failure toast; only a successful body
                // with isSuccess() true reports success.
                if (!response.isSuccessful()) {
                    onFailure(call, new Throwable(response.message()));
                    return;
                }

                if (!response.body().isSuccess()) {
                    onFailure(call, new Throwable(response.body().getMessage()));
                    return;
                }
                showDialog(R.string.report_success);
            }

            @Override
            public void onFailure(Call<AuthModel> call, Throwable t) {
                showDialog(R.string.report_failure);
            }
        });
    }

    private void showDialog(int message) {
        // The toast is built for the fragment's activity from the given string resource id and
        // shown at once.
        ConfirmationToast confirmationToast = new ConfirmationToast();
        confirmationToast.createConfirmationToast(profileFragment.getActivity(), message).show();
    }

    public void setHasMore(boolean hasMore) {
        // loadImages itself only ever sets this to false, so turning paging back on depends on
        // this setter.
        this.hasMore = hasMore;
    }

    public ArrayList<String> getReportReasons() {
        return reportReasons;
    }

    /**
     * List Items
     */
    private static class ViewHolder {
        ImageView userImage;
        ImageView brandImage;
        TextView brandName;
        /**
         * Placeholders cover the name until the matching avatar or logo load ends, when the
         * adapter hides them and shows the text.
         */
        View brandNamePlaceholder;
        /**
         * Each shimmer runs only while the network retry for its image is in flight.
         */
        ShimmerFrameLayout brandImageShimmer;
        ImageView image;
        ShimmerFrameLayout imageShimmer;
        TextView username;
        View usernamePlaceholder;
        ShimmerFrameLayout userImageShimmer;
        RelativeLayout brandLayout;
        LinearLayout profileItems;
        TextView timestamp;
        ImageView facebookShared;
        ImageView instagramShared;
        ImageView twitterShared;
        ImageView tumblrShared;
        ImageView pinterestShared;
        TextView photoMenu;

    }
}
