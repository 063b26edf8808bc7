package io.veltelor.veltelor.custom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;

import androidx.appcompat.widget.AppCompatImageView;

import java.io.IOException;
import java.io.InputStream;

/**
 * Shows the picked image and crops it to its centre square. On the screenshot layout (reshare) an
 * image whose title names it a screenshot is shown and cropped whole instead.
 */
public class InstagramLikeCropperView extends AppCompatImageView {

    public interface BitmapCallback {
        void onBitmapReady(Bitmap bitmap);
    }

    private boolean isScreenshotLayout;
    private boolean showWhole;
    private Bitmap image;

    public InstagramLikeCropperView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.CENTER_CROP);
    }

    public void setIsScreenshotLayout(boolean isScreenshotLayout) {
        this.isScreenshotLayout = isScreenshotLayout;
    }

    public void setImageUri(Uri uri, String title) {
        showWhole = isScreenshotLayout && title != null && title.toLowerCase().contains("screenshot");
        try (InputStream in = getContext().getContentResolver().openInputStream(uri)) {
            image = BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            Log.e("ERROR_LOG", "Could not read the picked image: " + e);
            image = null;
        }
        setScaleType(showWhole ? ScaleType.FIT_CENTER : ScaleType.CENTER_CROP);
        setImageBitmap(image);
    }

    /**
     * Crops the shown image and scales the result to the given measure specs; an UNSPECIFIED
     * height keeps the crop's aspect ratio. The result goes to callback.
     */
    public void crop(int widthSpec, int heightSpec, BitmapCallback callback) {
        int imageWidth = image.getWidth();
        int imageHeight = image.getHeight();
        Rect source;
        if (showWhole) {
            source = new Rect(0, 0, imageWidth, imageHeight);
        } else {
            int side = Math.min(imageWidth, imageHeight);
            int left = (imageWidth - side) / 2;
            int top = (imageHeight - side) / 2;
            source = new Rect(left, top, left + side, top + side);
        }

        int width = resolveSize(source.width(), widthSpec);
        int height = MeasureSpec.getMode(heightSpec) == MeasureSpec.UNSPECIFIED
                ? source.height() * width / source.width()
                : resolveSize(source.height(), heightSpec);

        Bitmap cropped = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        new Canvas(cropped).drawBitmap(image, source, new Rect(0, 0, width, height),
                new Paint(Paint.FILTER_BITMAP_FLAG));
        callback.onBitmapReady(cropped);
    }
}
