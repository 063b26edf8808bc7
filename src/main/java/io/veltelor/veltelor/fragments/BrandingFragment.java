package io.veltelor.veltelor.fragments;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;

import io.veltelor.veltelor.Guide;
import io.veltelor.veltelor.GuidePopup;
import io.veltelor.veltelor.R;
import io.veltelor.veltelor.activities.PhotoActivity;
import io.veltelor.veltelor.api.ConnectionState;
import io.veltelor.veltelor.contract.RewardContract;
import io.veltelor.veltelor.data.DataProcessor;
import io.veltelor.veltelor.pojo.Brand;
import io.veltelor.veltelor.pojo.Reward;
import io.veltelor.veltelor.poko.Sticker;
import io.veltelor.veltelor.presenter.RewardLookupPresenter;
import io.veltelor.veltelor.url.ImageUrls;
import io.veltelor.veltelor.util.ImageZoomState;
import io.veltelor.veltelor.util.activity.MessageDisplay;
import io.veltelor.veltelor.util.activity.SnackbarMessenger;
import io.veltelor.veltelor.util.gesture.MoveGestureDetector;
import io.veltelor.veltelor.util.gesture.RotateGestureDetector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;

/**
 * This fragment displays a photo together with the stickers placed on it,
 * taken from the {@link io.veltelor.veltelor.pojo.Reward} or the brand. Stickers
 * can be added or removed from the photo as well as scaled, rotated and moved
 * around.
 */
public class BrandingFragment extends androidx.fragment.app.Fragment implements View.OnClickListener,
        View.OnTouchListener, RewardContract.RewardView {
    private boolean locked;
    private SharedPreferences preferences;
    private MessageDisplay errorDisplayer;

    private Long rewardId;
    private Long brandId;
    private Float cropX;
    private Float cropY;
    private Integer extraId;
    /** The original photo, without any filter applied */
    private Bitmap baseBitmap;

    private RewardContract.RewardPresenter presenter;
    private ArrayList<ImageZoomState> stickers;
    private ArrayList<Integer> stickerIds;
    private ImageZoomState activeSticker;
    private LayoutInflater inflater;
    private boolean trashVisible = false;
    private boolean stickerOverTrash = false;
    private GestureDetector gestureDetector;
    private String hashtag;
    private int filterIndex;
    private com.zomato.photofilters.imageprocessors.Filter[] filters;
    private InteractionListener listener;

    private TextView backButton;
    private TextView nextButton;
    private ToggleButton locationToggle;
    private ToggleButton hashtagToggle;
    private EditText captionField;
    private ImageView trashCan;
    private ImageView templateView;
    private ImageView blurView;
    private ImageView photoView;
    private ImageView plusButton;
    private ConstraintLayout finalImageLayout;
    private ConstraintLayout guideLayout;
    private FrameLayout frameLayout;

    public interface InteractionListener {
        void onShare(Bitmap bitmap,
                     Long brand_id,
                     Long reward_id,
                     int share_flags,
                     String title,
                     Float crop_x,
                     Float crop_y,
                     Integer extra_id,
                     ArrayList<Integer> sticker_ids);
        void onAddSticker(Long brand_id, Long reward_id, int container_id);
        void showWarning(String warning);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // getLong yields 0 for a missing key, and the result is boxed, so rewardId and brandId are
        // never null here.
        rewardId = requireArguments().getLong("rewardID");
        brandId = requireArguments().getLong("brandID");
        presenter = new RewardLookupPresenter(this,
                new DataProcessor(getActivity()));
        preferences = requireActivity()
                .getSharedPreferences("VeltelorKeyValStore",
                        Context.MODE_PRIVATE);
        stickers = new ArrayList<>();
        setLocked(false);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                @Nullable ViewGroup container,
                @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_branding, container,
                false);

        // Interface elements
        this.inflater = inflater;
        backButton = view.findViewById(R.id.fragment_branding_back);
        nextButton = view.findViewById(R.id.fragment_branding_next);
        photoView = view.findViewById(R.id.branding_image);
        blurView = view.findViewById(R.id.fragment_branding_blur_image);
        captionField = view.findViewById(R.id.caption_text);
        guideLayout = view.findViewById(R.id.branding_guide);
        frameLayout = view.findViewById(R.id.frameLayout);

        finalImageLayout = view.findViewById(R.id.fragment_branding_final_image);
        trashCan = view.findViewById(R.id.branding_trash_can);
        plusButton = view.findViewById(R.id.branding_plus);
        templateView = view.findViewById(R.id.branding_sticker_template);
        captionField.setImeOptions(EditorInfo.IME_ACTION_DONE);
        captionField.setRawInputType(InputType.TYPE_CLASS_TEXT);


        // Scale trash to be invisible at the beginning
        animateScale(trashCan, 0, 0);

        // Toggles for sharing the location and the hashtag
        locationToggle = view.findViewById(R.id.branding_location_toggle);
        hashtagToggle = view.findViewById(R.id.branding_hashtag_toggle);

        Brand brand = presenter.getBrand(brandId);

        if (brand == null || brand.addresses == null
                || brand.addresses.isEmpty()) {
            locationToggle.setVisibility(View.INVISIBLE);
        }
        else {
            // The same first address is used for all three texts, so the label does not change
            // when the toggle flips.
            locationToggle.setText(brand.addresses.get(0));
            locationToggle.setTextOn(brand.addresses.get(0));
            locationToggle.setTextOff(brand.addresses.get(0));
        }


        // Determine which hashtag can be inserted into the caption
        Reward reward = null;
        if (rewardId != null)
            reward = presenter.getReward(rewardId);

        // A reward hashtag takes precedence over the brand's. If neither is set, hashtag stays
        // null.
        if (reward != null && reward.hashtag != null
                && !reward.hashtag.isEmpty())
            hashtag = reward.hashtag;
        else if (brand != null && brand.hashtag != null
                && !brand.hashtag.isEmpty())
            hashtag = brand.hashtag;

        hashtagToggle.setText(hashtag);
        hashtagToggle.setTextOn(hashtag);
        hashtagToggle.setTextOff(hashtag);
        hashtagToggle.setOnCheckedChangeListener(
                (compoundButton, b) -> onHashtagToggled(compoundButton, b));
        // This syncs the caption with the toggle's initial state once, after the change listener
        // is attached.
        insertHashtag();

        // baseBitmap must be set through setBaseBitmap before the view is created. errorDisplayer
        // is assigned only in onViewCreated, so a null bitmap here shows no message.
        displayImage(baseBitmap);
        // This runs after displayImage so the blur uses the possibly downscaled baseBitmap.
        showGuideIfNeeded();
        bindPhotoTouch();
        bindClickListeners();
        initFilters();
        initTapDetector();
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        // The host activity must be a PhotoActivity, otherwise this cast throws.
        view.setPadding(0, ((PhotoActivity) requireActivity()).getStatusBarHeight(), 0, 0);
        errorDisplayer = new SnackbarMessenger(getActivity(), view);
        // stickerIds must exist before loadSticker, because addSticker writes to it when the
        // bitmap arrives.
        stickerIds = new ArrayList<>();
        Reward reward = presenter.getReward(rewardId);

        if (reward != null && reward.additionalData.watermarkData != null)
            loadSticker(new Sticker(reward.additionalData.watermarkData.url,
                    reward.additionalData.watermarkData.id));
        else {
            Brand brand = presenter.getBrand(brandId);
            if (brand != null)
                loadSticker(brand.defaultSticker);
        }
    }

    @Override
    public void onAttach(@NonNull final Context context) {
        super.onAttach(context);

        // The host must implement InteractionListener. Attaching to any other context throws.
        if (context instanceof InteractionListener) {
            listener = (InteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " Must implement Interaction listener");
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The plus button stops responding while paused. onResume binds it again along with the
        // other buttons.
        unbindPlusClick();
    }

    @Override
    public void onResume() {
        super.onResume();
        bindClickListeners();
    }

    /**
     * Add a new sticker to the image
     * @param bitmap    The image to be added
     * @param sticker   The sticker object associated with the image
     */
    public void addSticker(Bitmap bitmap, Sticker sticker) {
        ImageView imageView = inflater.inflate(R.layout.sticker_object,
                finalImageLayout, false)
                .findViewById(R.id.sticker_object_image_view);

        if (imageView != null) {
            imageView = sizeStickerView(bitmap, imageView);
        }

        if (imageView != null) {
            // Add the computed sticker image to the view
            imageView.setImageBitmap(bitmap);

            ImageZoomState zoomSticker = new ImageZoomState(sticker.getUrl(),
                    (int) sticker.getId(), imageView);

            attachScaleGesture(zoomSticker);
            attachRotateGesture(zoomSticker);
            attachPanGesture(zoomSticker);

            addStickerToCanvas(imageView);
            stickers.add(zoomSticker);
            // stickers and stickerIds are appended together, so their last entries refer to the
            // same sticker. stickerIds is what onShare receives.
            stickerIds.add((int) sticker.getId());
        }
    }

    /**
     * Called when we want to replace the last sticker with a new one.
     * Used to reduce memory thrashing
     * @param bitmap    The new sticker drawable
     * @param sticker   The sticker object associated with the image
     */
    public void replaceSticker(Bitmap bitmap, Sticker sticker) {
        ImageView imageView = inflater.inflate(R.layout.sticker_object,
                finalImageLayout, false).findViewById(
                R.id.sticker_object_image_view);

        if (imageView != null) {
            imageView = sizeStickerView(bitmap, imageView);
        }

        if (imageView != null) {
            imageView.setImageBitmap(bitmap);
            ImageZoomState zoomSticker = new ImageZoomState(sticker.getUrl(),
                    (int) sticker.getId(), imageView);
            attachScaleGesture(zoomSticker);
            attachRotateGesture(zoomSticker);
            attachPanGesture(zoomSticker);
            addStickerToCanvas(imageView);
            // The old last sticker's view is removed only after the new one is in place. This
            // requires stickers to be non-empty, which the caller checks before choosing replace.
            finalImageLayout.removeView(
                    stickers.get(stickers.size() - 1).getImageView());
            stickers.set(stickers.size() - 1, zoomSticker);
            if (!stickerIds.isEmpty())
                stickerIds.set(stickerIds.size() - 1, (int) sticker.getId());
        }
    }

    /**
     * Set the base bitmap to apply filters to.
     * @param bitmap    The base bitmap to set
     */
    public void setBaseBitmap(Bitmap bitmap) {
        baseBitmap = bitmap;
    }

    /**
     * Set the enabled state of the caption field and the hashtag toggle
     * @param enabled   True to enable both components, false to disable
     */
    private void setInputsEnabled(boolean enabled) {
        captionField.setEnabled(enabled);
        hashtagToggle.setEnabled(enabled);
    }

    private void bindPhotoTouch() {
        photoView.setOnTouchListener(this);
    }

    private void bindClickListeners() {
        backButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        plusButton.setOnClickListener(this);
    }

    private void unbindPlusClick() {
        plusButton.setOnClickListener(null);
    }

    public void setLocked(boolean enabled) {
        locked = enabled;
    }

    /**
     * If the user hasn't seen the guide on this screen, display it
     */
    private void showGuideIfNeeded() {
        HashSet<String> guideSet = (HashSet<String>) preferences.getStringSet(
                "STARTUP_GUIDE_PREFERENCES", new HashSet<>());

        // The guide keeps appearing until showStartupGuide stores SHARE_PHOTO_VIEWED, which
        // happens on the first touch that dismisses it.
        if (!guideSet.contains("SHARE_PHOTO_VIEWED")) {
            // Display the branding guide
            setInputsEnabled(false);
            guideLayout.setVisibility(View.VISIBLE);
            plusButton.setVisibility(View.INVISIBLE);

            // Blur the original photo
            if (baseBitmap != null) {
                jp.wasabeef.blurry.Blurry.with(requireContext())
                        .radius(25)
                        .sampling(1)
                        .color(Color.argb(80, 60, 60, 60))
                        .async()
                        .from(baseBitmap)
                        .into(blurView);
            }
        }
        else {
            guideLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Display popups chronicling the various elements on the screen and
     * how to use them.
     */
    private void showStartupGuide() {
        // getString needs an attached fragment, so nothing is shown or stored when detached.
        if (isAdded()) {
            final String captionText = getString(R.string.popup_hashtag_text);
            final String stickersText = getString(R.string.popup_stickers_text);

            Guide[] guides = {
                    new Guide(hashtagToggle.getRootView(), hashtagToggle,
                            3, captionText),
                    new Guide(plusButton.getRootView(), plusButton,
                            4, stickersText)
            };

            new GuidePopup(getContext(), guides);

            // Mark that we've seen the sticker menu popup
            HashSet<String> guideSet = (HashSet<String>) preferences.getStringSet(
                    "STARTUP_GUIDE_PREFERENCES", new HashSet<>());
            // The set returned by getStringSet must not be modified, so a copy is written back
            // with the new entry.
            HashSet<String> copy = new HashSet<>(guideSet);
            copy.add("SHARE_PHOTO_VIEWED");
            preferences.edit()
                    .putStringSet("STARTUP_GUIDE_PREFERENCES", copy)
                    .apply();
        }

    }

    /**
     * Triggered when the hashtag toggle is pressed. Adds a hashtag
     * to the caption, or removes it if it already exists
     *
     * @param buttonView    The button that was triggered
     * @param isChecked     True if the button is toggled on, false otherwise
     */
    private void onHashtagToggled(CompoundButton buttonView, boolean isChecked) {
        insertHashtag();
    }

    /**
     * Inserts the hashtag into the caption text, or removes it when the
     * toggle is off
     */
    private void insertHashtag() {
        if (hashtagToggle.isChecked()) {
            // The hashtag is appended as is, with no separating space.
            if (hashtag != null)
                captionField.append(hashtag);
        }
        else {
            captionField.setText(
                org.apache.commons.lang3.StringUtils.remove(
                            captionField.getText() + "", hashtag));
        }
    }

    /**
     * Instantiate the Photofilter library into an array of filters to be
     * cycled through
     */
    private void initFilters() {
        filters = new com.zomato.photofilters.imageprocessors.Filter[6];
        filters[0] = null; // Original image
        filters[1] = com.zomato.photofilters.SampleFilters.getAweStruckVibeFilter();
        filters[2] = com.zomato.photofilters.SampleFilters.getBlueMessFilter();
        filters[3] = com.zomato.photofilters.SampleFilters.getLimeStutterFilter();
        filters[4] = com.zomato.photofilters.SampleFilters.getNightWhisperFilter();
        filters[5] = com.zomato.photofilters.SampleFilters.getStarLitFilter();

        filterIndex = 0;
    }

    /**
     * Wraps the filter index around and shows the photo with the selected
     * filter applied
     */
    private void applyFilter(Bitmap bitmap) {
        // The filter receives this mutable ARGB_8888 copy, so baseBitmap itself stays unfiltered.
        Bitmap photo = bitmap.copy(Bitmap.Config.ARGB_8888, true);

        // Wrap the index around at both ends
        if (filterIndex == 6)
            filterIndex = 0;
        else if (filterIndex == -1)
            filterIndex = 5;

        // filters[0] is null, so index 0 must never reach the filter call.
        if (filterIndex == 0)
            photoView.setImageBitmap(baseBitmap);
        else
            photoView.setImageBitmap(
                    filters[filterIndex].processFilter(photo));
    }

    /**
     * Calculate the size and margins of the given sticker view on the target image.
     * This also determines the size of the sticker that will appear in the final
     * captured and shared image
     *
     * @param bitmap    The sticker image
     * @param imageView The view that will show the sticker
     * @return The sized view, or null if it could not be sized
     */
    private ImageView sizeStickerView(Bitmap bitmap, ImageView imageView) {
        try {
            WindowManager wm = (WindowManager) requireActivity().getSystemService(Context.WINDOW_SERVICE);
            Display display = wm.getDefaultDisplay();

            Point size = new Point();
            display.getSize(size);
            // 20,000 px^2 sticker area and 24 px margin on a 1080 px wide display,
            // scaled to the width of this display
            double maxAreaFraction = size.x * 20000 / 1080;
            // The same margin is used on all four sides. For example, 24 px on a 1080 px display
            // and 16 px on a 720 px display.
            int verticalMargin = (24 * size.x) / 1080;

            // Set the sticker Image view to the correct size to appear on the
            // final image. Determine the sticker view dimensions from the max area and
            // the ratio of the sticker image
            double ratio = ((double) bitmap.getWidth()) / bitmap.getHeight();
            // The width and height are chosen so that width × height stays close to
            // maxAreaFraction while keeping the bitmap's aspect ratio. For a 400×200 bitmap on a
            // 1080 px display, ratio = 2, width = sqrt(20000 × 2) = 200 and height = 100.
            int width = (int) Math.round(Math.sqrt(maxAreaFraction * ratio));
            int height = (int) Math.round(width / ratio);

            RelativeLayout.LayoutParams layoutParams =
                    new RelativeLayout.LayoutParams(width, height);

            layoutParams.width = width;
            layoutParams.height = height;
            layoutParams.setMargins(verticalMargin, verticalMargin, verticalMargin, verticalMargin);
            // -1 is RelativeLayout.TRUE. addStickerToCanvas later reads only the width, height and
            // margins of these params.
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_END, -1);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, -1);

            imageView.setLayoutParams(layoutParams);
            return imageView;
        }
        catch (Throwable e) {
            Log.e("ERROR_LOG", e.toString());
            return null;
        }
    }

    /**
     * Process the image after it has been selected or captured. Adjust the
     * layout to its orientation and downscale it if needed
     *
     * @param bitmap
     *            The bitmap image to be processed
     */
    public void displayImage(Bitmap bitmap) {
        if (bitmap != null) {
            if (bitmap.getWidth() > bitmap.getHeight()) {
                photoView.getLayoutParams().width = ConstraintLayout.LayoutParams.MATCH_PARENT;
                photoView.getLayoutParams().height = ConstraintLayout.LayoutParams.WRAP_CONTENT;
            }
            else {
                photoView.getLayoutParams().width = ConstraintLayout.LayoutParams.WRAP_CONTENT;
                photoView.getLayoutParams().height = ConstraintLayout.LayoutParams.MATCH_PARENT;
                finalImageLayout.getLayoutParams().width = ConstraintLayout.LayoutParams.MATCH_PARENT;
                finalImageLayout.getLayoutParams().width = ConstraintLayout.LayoutParams.MATCH_PARENT;
                finalImageLayout.getLayoutParams().width = ConstraintLayout.LayoutParams.WRAP_CONTENT;
                frameLayout.getLayoutParams().height = 0;
            }

            // Downscale the image if necessary
            if (bitmap.getWidth() > 4000 || bitmap.getHeight() > 4000) {
                // The longer side becomes 2000 only when either side exceeds 4000. A 6000×4000
                // image, ratio 1.5, becomes 2000×1333; a 3000×5000 image, ratio 0.6, becomes
                // 1200×2000.
                int maxSize = 2000;
                float ratio = ((float) bitmap.getWidth()) / bitmap.getHeight();
                int width;
                int height;

                if (1.0 > ratio) {
                    width = (int) ((maxSize) * ratio);
                    height = (maxSize);
                } else {
                    width = (maxSize);
                    height = (int) ((maxSize) / ratio);
                }
                baseBitmap = Bitmap.createScaledBitmap(this.baseBitmap, width, height, true);
            }
            else {
                baseBitmap = bitmap;
            }

            photoView.setImageBitmap(baseBitmap);
        }
        else {
            displayError(R.string.error_loading_image);
        }
    }

    public Integer getExtraId() { return extraId; }

    public void setExtraId(Integer id) { extraId = id; }

    public ArrayList<Integer> getStickerIds() { return stickerIds; }

    public String getCaption() { return captionField.getText().toString(); }

    /**
     * Generate an int that encodes multiple boolean flags that communicate
     * various share options
     * @return  An integer with the set bits mapping onto the user's choices
     * regarding location and hashtag
     */
    public int getShareFlags() {
        // Location sets value 1 and hashtag sets value 2, so both toggles on give 3.
        int flags = 0;
        flags |= locationToggle.isChecked() ? 1 : 0;    // LSB = location
        flags |= (hashtagToggle.isChecked() ? 2 : 0);   // Bit 2 = hashtag
        return flags;
    }

    /**
     * Load a given sticker with Picasso to be placed on the main photo. The
     * loaded image replaces the last sticker if that one hasn't been touched
     * yet, otherwise it is added
     *
     * @param sticker  The pertinent sticker data
     */
    public void loadSticker(final Sticker sticker) {
        if (!ConnectionState.isConnected()) {
            showError("No internet access on device");
        }
        else if (sticker != null) {
                try {
                    Target target = new Target() {
                        @Override
                        public void onBitmapLoaded(Bitmap bitmap,
                                        Picasso.LoadedFrom from) {
                            if (bitmap != null) {
                                // A sticker that has not yet been scaled, rotated or moved is
                                // swapped out by the next one loaded. Once any gesture marks it
                                // completed, new stickers are added on top instead.
                                if (!stickers.isEmpty() &&
                                        !stickers.get(stickers.size() - 1).isCompleted())
                                    replaceSticker(bitmap, sticker);
                                else
                                    addSticker(bitmap, sticker);
                            }
                        }

                        @Override
                        public void onBitmapFailed(Exception e,
                                        Drawable errorDrawable) {
                            Log.e("ERROR_LOG", "Bitmap failed to load");
                        }

                        @Override
                        public void onPrepareLoad(Drawable placeHolderDrawable) {
                            Log.i("VELTELOR_LOG", "Preparing to load bitmap");
                        }};

                    // Picasso holds a Target only weakly, so the tag keeps this one reachable
                    // until a callback arrives. Each new load overwrites the tag, so only the most
                    // recent target is held this way.
                    finalImageLayout.setTag(target);
                    Picasso.get()
                            .load(ImageUrls.resolve(sticker.getUrl()))
                            .placeholder(R.drawable.placeholder_transparent)
                            .into(target);

            }
            catch (Exception e) {
                showError(e.toString());
            }
        }
    }

    public void setCropX(Float cropX) {
        this.cropX = cropX;
    }

    public void setCropY(Float cropY) {
        this.cropY = cropY;
    }

    public Float getCropY() {
        return cropY;
    }

    public Float getCropX() {
        return cropX;
    }

    /**
     * Sets the logic for what should happen when a zoom gesture is detected
     * @param zoomSticker The ZoomSticker to attach the gesture to
     */
    private void attachScaleGesture(final ImageZoomState zoomSticker) {
        zoomSticker.setZoomDetector(new ScaleGestureDetector(getActivity(),
            new ScaleGestureDetector.OnScaleGestureListener() {
                @Override
                public boolean onScale(ScaleGestureDetector detector) {
                    if (!zoomSticker.isCompleted())
                        zoomSticker.markCompleted();

                    float scale = detector.getScaleFactor();
                    ViewGroup.LayoutParams layoutParams = zoomSticker.
                            getImageView().getLayoutParams();
                    float width = scale * layoutParams.width;
                    float height = scale * layoutParams.height;

                    // Don't allow the view to be resized to be too large or small
                    if (width < photoView.getWidth() * 0.4
                            && width > photoView.getWidth() * 0.1) {
                        // Get rid of the decimal on the dimensions then set the new size
                        layoutParams.width = Math.round(width);
                        layoutParams.height = Math.round(height);
                    }
                    zoomSticker.getImageView().setLayoutParams(layoutParams);
                    return true;
                }

                @Override
                public boolean onScaleBegin(ScaleGestureDetector detector) {
                    return true;
                }

                @Override
                public void onScaleEnd(ScaleGestureDetector detector) {
                }
            }));
    }

    /**
     * Sets the logic for what should happen when a rotate gesture is detected
     * @param zoomSticker The ZoomSticker to attach the gesture to
     */
    private void attachRotateGesture(final ImageZoomState zoomSticker) {
        zoomSticker.setScaleListener(new RotateGestureDetector(getActivity(),
            new RotateGestureDetector.OnRotateGestureListener() {
                @Override
                public boolean onRotate(RotateGestureDetector detector) {
                    if (!zoomSticker.isCompleted())
                        zoomSticker.markCompleted();

                    float degreesDelta = detector.getRotationDegreesDelta();
                    zoomSticker.getImageView().setRotation(zoomSticker.getImageView()
                            .getRotation() - degreesDelta);
                    return true;
                }

                @Override
                public boolean onRotateBegin(RotateGestureDetector detector) {
                    return true;
                }

                @Override
                public void onRotateEnd(RotateGestureDetector detector) {
                }
            }));
    }

    /**
     * Sets the logic for what should happen when a pan gesture is detected
     * @param zoomSticker The ZoomSticker to attach the gesture to
     */
    private void attachPanGesture(final ImageZoomState zoomSticker) {
        zoomSticker.setTouchListener(new MoveGestureDetector(getActivity(),
            new MoveGestureDetector.OnMoveGestureListener() {
                @Override
                public boolean onMove(MoveGestureDetector detector) {
                    if (!zoomSticker.isCompleted())
                        zoomSticker.markCompleted();

                    ImageView view = zoomSticker.getImageView();
                    PointF focusDelta = detector.getFocusDelta();
                    final float newX = view.getX() + focusDelta.x;
                    final float newY = view.getY() + focusDelta.y;

                    // Don't allow moving stickers offscreen
                    if (newX > 0 && newX < photoView.getRight() - view.getWidth()) {
                        view.setX(view.getX() + focusDelta.x);
                    }

                    if (newY > 0 && newY < photoView.getBottom() - view.getHeight()) {
                        view.setY(view.getY() + focusDelta.y);
                    }

                    zoomSticker.setImageView(view);
                    return true;
                }

                @Override
                public boolean onMoveBegin(MoveGestureDetector detector) {
                    animateScale(trashCan, 1, 150);
                    animateScale(plusButton, 0, 155);
                    trashVisible = true;
                    // Mark the current sticker so it can be set to null later
                    activeSticker = zoomSticker;
                    return true;
                }

                @Override
                public void onMoveEnd(MoveGestureDetector detector) {
                    // This only shrinks the sticker. Removing it from the lists happens in onTouch
                    // on ACTION_UP.
                    if (stickerOverTrash)
                        animateScale(zoomSticker.getImageView(), 0, 155);

                    animateScale(trashCan, 0, 155);
                    animateScale(plusButton, 1, 150);
                    trashVisible = false;
                }
        }));
    }

    /**
     * Callback class that listens for a single tap on the screen
     * to trigger photo filter behavior
     */
    private class SingleTapListener extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onSingleTapConfirmed(MotionEvent event) {
            // Taps that land on a sticker leave the filter unchanged.
            if (findStickerAt(event.getX(), event.getY()) == null) {
                int photoWidth = photoView.getWidth();
                float x = event.getX();

                // Cycle backwards or forwards based on event source
                if (x > photoWidth / 2)
                    filterIndex++;
                else
                    filterIndex--;
                applyFilter(baseBitmap);
                return true;
            }
            return true;
        }
    }

    /**
     * Initializes a GestureDetector and all specific listener logic related
     * to single-tapping a photo
     */
    private void initTapDetector() {
        gestureDetector = new GestureDetector(getActivity(),
                new SingleTapListener());
    }

    public Bitmap captureImage() {
        // The guide and plus button are hidden first so they are not part of the cached drawing.
        // The plus button stays hidden afterwards.
        setGuideVisible(false);
        plusButton.setVisibility(View.GONE);
        unbindPlusClick();
        finalImageLayout.setDrawingCacheEnabled(true);
        return finalImageLayout.getDrawingCache();
    }

    /**
     * Scales a given ImageView object to a given targetScale over a given
     * animationTime
     *
     * @param imageView     The view to scale
     * @param targetScale   The scale to bring the view to, where 1 is the
     *                      default size
     * @param animationTime The time the animation is to take, in ms
     */
    private void animateScale(ImageView imageView, float targetScale, long animationTime) {
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(imageView, "scaleX", targetScale);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(imageView, "scaleY", targetScale);

        scaleX.setDuration(animationTime);
        scaleY.setDuration(animationTime);

        // Start both animations together
        AnimatorSet scaleSet = new AnimatorSet();
        scaleSet.play(scaleX).with(scaleY);

        scaleSet.start();
    }

    public void displayError(int errorId) {
        // Before onViewCreated there is no displayer, so errors raised earlier are dropped.
        if (errorDisplayer != null) {
            errorDisplayer.displayError(errorId);
        }
    }

    private void showError(String error) {
        Log.e("ERROR_LOG", error);
        displayError(R.string.error_message_overlay);
    }

    // Component responses
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fragment_branding_back:
                if (isAdded())
                    requireActivity().onBackPressed();
                break;
            case R.id.fragment_branding_next:
                share();
                break;
            case R.id.branding_plus:
                listener.onAddSticker(brandId, rewardId, R.id.fragment_sticker_container);
                break;
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // Tapping the guide screen causes it to be dismissed
        if (guideLayout.getVisibility() == View.VISIBLE) {
            setGuideVisible(false);
            plusButton.setVisibility(View.VISIBLE);
            showStartupGuide();
            setInputsEnabled(true);
            return false;
        }

        // Every touch reaches the tap detector first, so a single tap outside all stickers can
        // still cycle filters.
        gestureDetector.onTouchEvent(event);

        if (activeSticker != null);                 // Active sticker found; precedes further code
        else if (event.getPointerCount() == 2) { // Attempt to find participating stickers
                activeSticker = findStickerBetween(event.getX(0), event.getY(0),
                        event.getX(1), event.getY(1));
        }
        else {
            activeSticker = findStickerAt(event.getX(), event.getY());
        }

        if (activeSticker == null)
            return true;

        // Only on ACTION_DOWN with more than one sticker is the touched one raised. Moving it to
        // the end of stickers keeps the list order equal to the drawing order that findStickerAt
        // relies on. The stickers after its old index each shift down by one.
        if (event.getAction() == MotionEvent.ACTION_DOWN && stickers.size() > 1) {
            // Bring the touched sticker to the top of the stack
            activeSticker.getImageView().bringToFront();
            plusButton.bringToFront();
            int index = stickers.indexOf(activeSticker);

            if (index != stickers.size() - 1) {
                stickers.remove(index);
                stickers.add(activeSticker);
            }
        }

        if (!trashVisible) {
            animateScale(trashCan, 1, 150);
            trashVisible = true;
        }

        activeSticker.getZoomDetector().onTouchEvent(event);       // Scale
        activeSticker.getScaleListener().onTouchEvent(event);      // Rotate
        activeSticker.getTouchListener().onTouchEvent(event);      // Translate

        if (event.getAction() == MotionEvent.ACTION_UP) {
            // The trashed sticker leaves stickers and stickerIds, but its view is only scaled to 0
            // and stays in finalImageLayout.
            if (stickerOverTrash) {
                if (activeSticker != null)
                    animateScale(activeSticker.getImageView(), 0, 155);

                stickerOverTrash = false;
                stickers.remove(activeSticker);
                stickerIds.remove(activeSticker.getImageId());
            }

            // Clearing activeSticker here makes the next ACTION_DOWN search for a sticker again.
            activeSticker = null;
            animateScale(trashCan, 0, 155);
            trashVisible = false;
            return false;
        }

        // Add the appearance of a transformation if appropriate
        if (!stickerOverTrash && isOverTrash(trashCan, event.getX(), event.getY())) {
            animateScale(trashCan, 1.4f, 150);
            animateScale(activeSticker.getImageView(), 0.3f, 150);
            stickerOverTrash = true;
        }
        else if (stickerOverTrash && !isOverTrash(trashCan, event.getX(), event.getY())) {
            // Size up to normal dimensions, slower
            animateScale(trashCan, 1, 250);
            animateScale(activeSticker.getImageView(), 1, 250);
            stickerOverTrash = false;
        }

        // Determine if a tap on the entire screen should un-focus the caption
        if (view.getId() != R.id.branding_image)
            return false;

        if (event.getAction() != MotionEvent.ACTION_DOWN)
            return false;

        // When locked, a tap on the photo leaves the caption focused and the keyboard open.
        if (locked)
            return true;

        if (!captionField.isFocused())
            return true;

        captionField.clearFocus();
        hideKeyboard(view);
        return true;
    }

    public void hideKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
            Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Called when the user attempts to share a photo. Display a warning
     * to the user if they haven't entered a caption or hashtag
     */
    private void share() {
        // A caption of only whitespace counts as empty. A caption containing just the hashtag
        // added by the toggle passes.
        if (this.captionField.getText().toString().trim().isEmpty())
            listener.showWarning(getString(R.string.share_insufficient_info_warning));
        else {
            listener.onShare(captureImage(),
                    brandId,
                    rewardId,
                    getShareFlags(),
                    getCaption(),
                    getCropX(),
                    getCropY(),
                    getExtraId(),
                    getStickerIds());
        }
    }
    /**
     * Compute and assign the necessary properties to the ImageView object
     * @param imageView Image view to assign the sticker image to
     */
    private void addStickerToCanvas(ImageView imageView) {
        // Remove the view from its container if it already exists
        if (imageView.getParent() != null) {
            ((ViewGroup) imageView.getParent()).removeView(imageView);
        }
        final ConstraintLayout.LayoutParams screenParams =
                (ConstraintLayout.LayoutParams) templateView.getLayoutParams();
        final RelativeLayout.LayoutParams stickerParams =
                (RelativeLayout.LayoutParams) imageView.getLayoutParams();
        final ConstraintLayout.LayoutParams fieldParams =
                new ConstraintLayout.LayoutParams(
                        stickerParams.width, stickerParams.height);

        // Copy the constraints of the sticker template
        fieldParams.leftToLeft = screenParams.leftToLeft;
        fieldParams.topToTop = screenParams.topToTop;

        // Keep the margins computed for the sticker
        fieldParams.topMargin = stickerParams.topMargin;
        fieldParams.bottomMargin = stickerParams.bottomMargin;
        fieldParams.leftMargin = stickerParams.leftMargin;
        fieldParams.rightMargin = stickerParams.rightMargin;

        // Add the sticker view to the final image layout
        finalImageLayout.addView(imageView, ConstraintLayout.LayoutParams.MATCH_PARENT, fieldParams);
    }

    /**
     * Determines whether the given point is contained within a given View
     *
     * @param view  The view the touch will be checked against
     * @param x     The x-coord of the touch
     * @param y     The y-coord of the touch
     * @return      True if the given touch is within the given view's
     *              rectangle, False otherwise
     */
    private boolean isOverTrash(View view, float x, float y) {
        Rect hitRect = new Rect();
        view.getHitRect(hitRect);

        // Shift the hit rectangle by the horizontal offset between the final
        // image layout and the photo
        hitRect.offset(-(finalImageLayout.getWidth() - photoView.getWidth()) / 2, 0);
        return hitRect.contains((int) x, (int) y);
    }
    /**
     * Find which sticker occupies a given point on the ImageView
     * @param x The x-coordinate relative to the base layout
     * @param y The y-coordinate relative to the base layout
     * @return  The sticker under the given coordinates, or null if it was not found
     */
    private ImageZoomState findStickerAt(float x, float y) {
        Rect hitRect = new Rect();
        ArrayList<ImageZoomState> matchedStickers = new ArrayList<>();

        for (ImageZoomState zoomSticker : stickers) {
            zoomSticker.getImageView().getHitRect(hitRect);
            // Shift the hit rectangle by the horizontal offset between the
            // final image layout and the photo
            hitRect.offset(-(finalImageLayout.getWidth() - photoView.getWidth()) / 2, 0);

            if (hitRect.contains((int) x, (int) y))
                matchedStickers.add(zoomSticker);
        }

        if (matchedStickers.isEmpty())
            return null;
        else if (matchedStickers.size() == 1)
            return matchedStickers.get(0);
        else {
            // Pick the matched sticker that is last in the list, i.e. on top
            int smallestIndex = -1;
            try {
                for (ImageZoomState zoomSticker : matchedStickers) {
                    int index = stickers.indexOf(zoomSticker);

                    if (index > smallestIndex)
                        smallestIndex = index;
                }
                return stickers.get(smallestIndex);
            }
            catch (IndexOutOfBoundsException e) {
                Log.e("ERROR_LOG", "Error finding sticker: " + e.toString());
                return null;
            }
        }
    }

    /**
     * Given two sets of coordinates, find the sticker that rests between those
     * two points
     * @return  A sticker that best fits between the points, or null if not found
     */
    private ImageZoomState findStickerBetween(float x1, float y1, float x2, float y2) {
        // For example, touches at (100, 200) and (300, 400) are looked up at (200, 300).
        float midX = (x1 + x2) / 2;
        float midY = (y1 + y2) / 2;
        return findStickerAt(midX, midY);
    }

    private void setGuideVisible(boolean visible) {
        if (visible)
            guideLayout.setVisibility(View.VISIBLE);
        else
            guideLayout.setVisibility(View.GONE);
    }
}
