/*
 * Lets the user pick a photo, previews it in a cropper view, and hands the resulting bitmap to the
 * hosting PhotoActivity. Once storage read permission is granted, device images are queried from
 * the media store, newest first, and wrapped in a GalleryAdapter. attachGridAdapter binds that
 * adapter to the grid. Tapping a grid cell or picking through the system content picker sets
 * imageUri and displayName. A grid tap also reads EXIF GPS coordinates into latitude and
 * longitude, while a content pick clears them. The Next button either sends a reshared screenshot
 * uncropped or crops the preview before sending.
 */
package io.veltelor.veltelor.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import io.veltelor.veltelor.R;
import io.veltelor.veltelor.activities.PhotoActivity;
import io.veltelor.veltelor.contract.LoginContract;
import io.veltelor.veltelor.custom.InstagramLikeCropperView;
import io.veltelor.veltelor.presenter.GalleryAdapter;
import io.veltelor.veltelor.session.ActivityPermissionGate;

import java.io.IOException;

/**
 * Acts as click listener for the toolbar buttons, item listener for the grid, and the LoginView
 * that GalleryAdapter is constructed with.
 */
public class PickerFragment extends Fragment implements
        View.OnClickListener,
        AdapterView.OnItemClickListener,
        LoginContract.LoginView {

    /**
     * Media-store result shared with galleryAdapter; closed and set to null in onDestroyView.
     */
    private Cursor cursor;
    private GridView gridView;
    private InstagramLikeCropperView cropperView;
    private GalleryAdapter galleryAdapter;
    private ActivityPermissionGate permissions;

    private String imageUri;
    private String displayName;

    /**
     * Read from the fragment arguments; switches the cropper to its screenshot layout and lets
     * screenshots skip cropping.
     */
    private boolean reshare = false;

    /**
     * Both stay null when the chosen image has no readable GPS data, or after a content-picker
     * selection.
     */
    private Float latitude = null;
    private Float longitude = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requireArguments throws when no bundle was passed; a bundle without the key yields
        // false.
        reshare = requireArguments().getBoolean("reshare");
        permissions = new ActivityPermissionGate(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_picker, container, false);
        // Pads the top by the status bar height; the cast requires the host activity to be a
        // PhotoActivity.
        view.setPadding(0, ((PhotoActivity) requireActivity()).getStatusBarHeight(), 0, 0);

        gridView = view.findViewById(R.id.photo_gallery_grid);
        cropperView = view.findViewById(R.id.picker_crop_image);
        cropperView.setIsScreenshotLayout(reshare);

        TextView cancelButton = view.findViewById(R.id.fragment_picker_back);
        TextView nextButton = view.findViewById(R.id.fragment_picker_next);
        TextView getGallery = view.findViewById(R.id.fragment_picker_toolbar_title);

        cancelButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        getGallery.setOnClickListener(this);

        // Request read permissions for images in the device's storage
        if (permissions.isPermissionMissing(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            // Request code 1 is the one checked in onRequestPermissionsResult.
            requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
        } else {
            loadImages();
        }

        return view;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // An empty grantResults array, as for a cancelled request, counts as a denial and closes
        // the activity.
        if (requestCode == 1 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            loadImages();
        } else {
            displayError(R.string.storage_no_permission);
            requireActivity().finish();
        }
    }

    public void loadImages() {

        String[] projection = new String[] {
                MediaStore.Images.Media._ID,
                MediaStore.Images.Media.DATA,
                MediaStore.Images.Media.DISPLAY_NAME
        };

        // The DATA column is included because onItemClick reads the file path from it.
        cursor = MediaStore.Images.Media.query(
                requireActivity().getContentResolver(),
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                projection,
                null,
                null,
                MediaStore.Images.Media.DATE_TAKEN + " DESC"
        );

        galleryAdapter = new GalleryAdapter(this, cursor);
        galleryAdapter.onCreate();

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The cursor is released with the view; a recreated view runs loadImages again and queries
        // a new one.
        if (cursor != null) {
            cursor.close();
            cursor = null;
        }
    }

    public void openGallery() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        // This 1 is an activity-result code, matched separately from the permission request code
        // in onActivityResult.
        startActivityForResult(intent, 1);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any non-OK result, including the user backing out, shows a toast and keeps the previous
        // selection.
        if (resultCode != Activity.RESULT_OK) {
            displayError(R.string.picker_error_loading_image);
            return;
        }

        if (requestCode == 1) {

            Uri uri = data.getData();
            if (uri != null && isAdded()) {
                // Queries the picked URI only for its display name; if no row comes back,
                // displayName keeps its previous value.
                Cursor cursor = requireContext().getContentResolver()
                        .query(uri, null, null, null, null);

                imageUri = uri.toString();
                // Coordinates are cleared because readGpsLocation is only run for grid picks.
                latitude = null;
                longitude = null;

                if (cursor != null && cursor.moveToFirst()) {
                    displayName = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                }
                if (cursor != null) {
                    cursor.close();
                }

                cropperView.setImageUri(uri, displayName);
            }
        }
    }

    @Override
    public Activity getHostActivity() {
        return getActivity();
    }

    @Override
    public void attachGridAdapter() {
        gridView.setAdapter(galleryAdapter);
        gridView.setOnItemClickListener(this);
    }

    @Override
    public void showSelectedImage(String imagePath, String title) {
        // The file scheme lets cropSelectedImage parse grid picks with Uri.parse, the same way it
        // handles content URIs.
        imageUri = "file://" + imagePath;
        displayName = title;
        cropperView.setImageUri(Uri.parse(imageUri), title);

        // Read GPS coordinates from image if available
        readGpsLocation(imagePath);
    }

    public void cropSelectedImage() {

        try {

            // The match is case-insensitive, so "Screenshot_1.png" qualifies. Before any image is
            // chosen, displayName is null, and the resulting NullPointerException lands in the
            // catch below as a generic error toast.
            if (reshare && displayName.toLowerCase().contains("screenshot")) {

                Bitmap cropBitmap = MediaStore.Images.Media.getBitmap(
                        requireContext().getContentResolver(), Uri.parse(imageUri));
                ((PhotoActivity) getActivity()).showCapturedImage(cropBitmap, null, reshare);

            } else {

                // The width spec caps the cropped output at 1024 pixels while leaving the height
                // unconstrained; the cropper passes the bitmap to sendBitmap.
                cropperView.crop(
                        View.MeasureSpec.makeMeasureSpec(1024, View.MeasureSpec.AT_MOST),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                        (Bitmap b) -> sendBitmap(b));

            }

        } catch (NullPointerException | IOException e) {
            Log.e("ERROR_LOG", e.toString());
            displayError(R.string.error_message_application);
        }
    }

    private void sendBitmap(Bitmap b) {
        ((PhotoActivity) getActivity()).showCapturedImage(b, null, reshare);
    }

    @Override
    public void displayError(int stringId) {
        Toast.makeText(getActivity(), stringId, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        String imagePath = null;
        String imageTitle = null;

        // Reads the row at the tapped position from the adapter's own cursor, taking the file path
        // from DATA and the title from DISPLAY_NAME.
        Cursor cursor = ((CursorAdapter) parent.getAdapter()).getCursor();
        int imagePathIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
        cursor.moveToPosition(position);
        imagePath = cursor.getString(imagePathIndex);
        imageTitle = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME));

        showSelectedImage(imagePath, imageTitle);
    }

    private void readGpsLocation(String imagePath) {

        ExifInterface exifInterface = null;

        try {
            // If the file cannot be read, exifInterface stays null, and the next block's
            // NullPointerException handler clears both coordinates.
            exifInterface = new ExifInterface(imagePath);
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            String latitudeRef = exifInterface.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF);
            String longitudeRef = exifInterface.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF);
            // Any reference other than "N" is treated as south and negated. A missing reference
            // tag is null, which ends in the handler that sets both values to null.
            if (latitudeRef.equals("N")){
                latitude = parseGpsCoordinate(exifInterface.getAttribute(ExifInterface.TAG_GPS_LATITUDE));
            } else {
                latitude = 0f - parseGpsCoordinate(exifInterface.getAttribute(ExifInterface.TAG_GPS_LATITUDE));
            }
            if (longitudeRef.equals("E")){
                longitude = parseGpsCoordinate(exifInterface.getAttribute(ExifInterface.TAG_GPS_LONGITUDE));
            } else {
                longitude = 0f - parseGpsCoordinate(exifInterface.getAttribute(ExifInterface.TAG_GPS_LONGITUDE));
            }
        } catch (NullPointerException ignored) {
            latitude = null;
            longitude = null;
        }

    }

    private float parseGpsCoordinate(String coordinate) {
        // EXIF stores degrees, minutes and seconds as three comma-separated rationals. For
        // example, "51/1,30/1,3600/100" gives 51 + 30/60 + 36/3600 = 51.51.
        String[] dmsCoordinates = coordinate.split(",", 3);
        String[] degrees = dmsCoordinates[0].split("/", 2);
        float degreesFloat = Float.parseFloat(degrees[0]) / Float.parseFloat(degrees[1]);
        String[] minutes = dmsCoordinates[1].split("/", 2);
        float minutesFloat = Float.parseFloat(minutes[0]) / Float.parseFloat(minutes[1]);
        String[] seconds = dmsCoordinates[2].split("/", 2);
        float secondsFloat = Float.parseFloat(seconds[0]) / Float.parseFloat(seconds[1]);
        float parsedString = degreesFloat + (minutesFloat / 60) + secondsFloat / 3600;
        return parsedString;
    }

    /**
     * Returns null when the current image has no usable GPS data.
     */
    public Float getLatitude() {
        return latitude;
    }

    public Float getLongitude() {
        return longitude;
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            // The isAdded check keeps a click after detachment from throwing in requireActivity.
            case R.id.fragment_picker_back: if (isAdded()) requireActivity().onBackPressed();
                break;
            case R.id.fragment_picker_next: cropSelectedImage();
                break;
            case R.id.fragment_picker_toolbar_title: openGallery();
                break;

        }
    }
}
