/*
 * Fills a picker grid from a MediaStore image cursor. onCreate ends the host activity with an
 * error when the cursor is null or empty. Otherwise, after a delay, it attaches the grid and
 * selects row 0, and selectImage hands the row's file path and display name to the picker. Each
 * bound cell gets a grey AsyncDrawable placeholder that holds a weak link to a ThumbnailLoader
 * task. cancelPotentialWork reads that link to drop stale loads when a recycled cell is bound to
 * another image. A loaded thumbnail is rotated to match the EXIF orientation of the full image.
 */
package io.veltelor.veltelor.presenter;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.os.Handler;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;

import io.veltelor.veltelor.R;
import io.veltelor.veltelor.contract.LoginContract.LoginView;
import io.veltelor.veltelor.custom.SquareImageView;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Objects;

/**
 * Adapter for cursor
 */
public class GalleryAdapter extends CursorAdapter {

    /**
     * Kept beside CursorAdapter's own cursor so onCreate and selectImage can move and read it
     * directly.
     */
    private Cursor cursor;
    private LoginView picker;

    /**
     * Flags 0 means the CursorAdapter neither requeries automatically nor registers a content
     * observer.
     */
    public GalleryAdapter(final LoginView picker, final Cursor cursor) {
        super(picker.getHostActivity(), cursor, 0);
        this.cursor = cursor;
        this.picker = picker;
    }

    public void onCreate() {
        // A count of zero or less is handled like a null cursor: an error message, then the host
        // activity is finished.
        if(this.cursor == null || this.cursor.getCount() <= 0) {
            Log.i("VELTELOR_LOG", "Did not find images");
            this.picker.displayError(R.string.picker_error_gallery_empty);
            this.picker.getHostActivity().finish();
        }else{
            // Runs on the current thread's looper after 300 ms, attaching the grid adapter and
            // preselecting the first row.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The picker closes the cursor when its view is destroyed.
                    if (cursor.isClosed()) return;
                    picker.attachGridAdapter();
                    selectImage(0);
                }
            }, 300);
        }
    }

    /**
     * position must lie within 0 to count-1, and the cursor's projection must include DATA and
     * DISPLAY_NAME, because the column indexes and the move are not checked.
     */
    public void selectImage(int position) {
        cursor.moveToPosition(position);

        final String imageLocation = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA));
        final String imageName = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DISPLAY_NAME));

        this.picker.showSelectedImage(imageLocation, imageName);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup viewGroup) {
        //Creating new image view
        SquareImageView imageView = new SquareImageView(context);
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        return imageView;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        // Every view comes from newView, so this cast holds.
        SquareImageView imageView = (SquareImageView) view;

        int idColumn = cursor.getColumnIndex(BaseColumns._ID);
        ContentResolver resolver = this.picker.getHostActivity().getContentResolver();
        Long imageId = cursor.getLong(idColumn);

        // A new load starts only when this view has no pending load for the same image id.
        if(cancelPotentialWork(imageId, imageView)) {
            final ThumbnailLoader task = new ThumbnailLoader(imageView, imageId, resolver);
            // The bitmap argument is ignored by AsyncDrawable; the cell shows light grey until the
            // thumbnail arrives.
            final AsyncDrawable asyncDrawable = new AsyncDrawable(picker.getHostActivity().getResources(), null, task);
            imageView.setImageDrawable(asyncDrawable);
            task.execute();
        }
    }

    /* Class for creation of drawable */
    private static class AsyncDrawable extends ColorDrawable {

        /**
         * A weak reference, so the placeholder does not keep a finished task alive; getLoader
         * returns null once the task is collected.
         */
        private final WeakReference<ThumbnailLoader> taskRef;

        public AsyncDrawable(Resources res, Bitmap bitmap, ThumbnailLoader task) {
            super(Color.LTGRAY);
            taskRef = new WeakReference<>(task);
        }

        public ThumbnailLoader getLoader() {
            return this.taskRef.get();
        }
    }

    /* Background task for loading thumbnails */
    private class ThumbnailLoader extends AsyncTask {

        /**
         * A weak reference, so a task that outlives its cell does not keep the view in memory.
         */
        private final WeakReference<SquareImageView> viewRef;
        private Long id;
        private ContentResolver resolver;

        public ThumbnailLoader(SquareImageView view, Long id, ContentResolver resolver) {
            viewRef = new WeakReference<>(view);
            this.id = id;
            this.resolver = resolver;
        }

        /**
         * Runs on a worker thread; because the AsyncTask is raw, the parameters and the result are
         * plain Objects.
         */
        @Override
        protected Object doInBackground(Object[] objects) {
            return loadThumbnail(objects);
        }

        /**
         * Runs on the main thread, and only when the task was not cancelled, so a load cancelled
         * by cancelPotentialWork never reaches applyThumbnail.
         */
        @Override
        protected void onPostExecute(Object o) {
            applyThumbnail((Bitmap) o);
        }

        protected Bitmap loadThumbnail(Object... params) {
            // Asks MediaStore for the MINI_KIND thumbnail of this image id; a null result is
            // skipped in applyThumbnail.
            return MediaStore.Images.Thumbnails.getThumbnail(resolver, this.id, MediaStore.Images.Thumbnails.MINI_KIND, null);
        }

        protected void applyThumbnail(Bitmap bitmap) {
            // Nothing is drawn when no thumbnail came back or the cell has already been collected.
            if(viewRef != null && bitmap != null) {
                final ImageView imageView = viewRef.get();
                if(imageView != null) {
                    // Get proper orientation from Exif
                    Cursor cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                            new String[] { MediaStore.Images.ImageColumns.DATA },
                            MediaStore.Images.Media._ID + "=?",
                            new String[] { "" + this.id},
                            null);

                    // Assumes the id still has a row; the DATA path found there is the file whose
                    // EXIF tag is read.
                    cursor.moveToFirst();
                    String path = cursor.getString(0);
                    cursor.close();
                    ExifInterface ei = null;
                    try {
                        ei = new ExifInterface(path);
                        int orientation = ei.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                                ExifInterface.ORIENTATION_NORMAL);

                        Matrix matrix = new Matrix();
                        // Only the three rotation tags turn the image, and every other value,
                        // flips included, leaves it as is; for example, a 400x300 thumbnail tagged
                        // ROTATE_90 is drawn as 300x400.
                        switch (orientation) {
                            case ExifInterface.ORIENTATION_ROTATE_90:
                                matrix.preRotate(90);
                                break;
                            case ExifInterface.ORIENTATION_ROTATE_180:
                                matrix.preRotate(180);
                                break;
                            case ExifInterface.ORIENTATION_ROTATE_270:
                                matrix.preRotate(270);
                                break;
                            default:
                                matrix.preRotate(0);
                        }
                        // The final true turns on filtering while the rotated copy is drawn.
                        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
                                bitmap.getHeight(), matrix, true);

                        imageView.setImageBitmap(rotated);

                    } catch (IOException e) {
                        e.printStackTrace();
                        // When the EXIF data can't be read, the thumbnail is shown without
                        // rotation.
                        imageView.setImageBitmap(bitmap);
                    }
                }
            }
        }

        public Long getId() {
            return id;
        }
    }

    /**
     * Returns true when the caller should start a load: either the view has no live task, or its
     * task is for another id and is cancelled here. Returns false when the same id is already
     * loading. For example, a recycled cell still loading id 7 and now bound to id 9 cancels 7 and
     * returns true. A cell that already shows its final bitmap no longer has an AsyncDrawable, so
     * it gets true and loads again.
     */
    public static boolean cancelPotentialWork(Long imageId, ImageView imageView) {
        final ThumbnailLoader loaderTask = getLoaderTask(imageView);

        if (loaderTask != null) {
            if (!Objects.equals(imageId, loaderTask.getId())) {
                loaderTask.cancel(true);
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns null for a null view, for a drawable that is not an AsyncDrawable, or when the
     * weakly held task has been collected.
     */
    private static ThumbnailLoader getLoaderTask(ImageView imageView) {
        if (imageView != null) {
            Drawable drawable = imageView.getDrawable();
            if (drawable instanceof AsyncDrawable) {
                final AsyncDrawable asyncDrawable = (AsyncDrawable) drawable;
                return asyncDrawable.getLoader();
            }
        }
        return null;
    }
}
