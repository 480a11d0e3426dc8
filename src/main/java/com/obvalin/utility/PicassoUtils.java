package com.obvalin.utility;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.text.TextUtils;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;
import com.squareup.picasso.Transformation;

import java.io.File;

public final class PicassoUtils {

    private PicassoUtils() {
    }

    /**
     * Loads a web address or a local file path into the view, cut to a circle; the placeholder
     * shows while loading, on failure and when there is no image.
     */
    public static void loadCircularImage(String image, ImageView imageView, int placeholderResource) {
        if (TextUtils.isEmpty(image)) {
            imageView.setImageResource(placeholderResource);
            return;
        }
        RequestCreator request = image.startsWith("/") ? Picasso.get().load(new File(image)) : Picasso.get().load(image);
        request.placeholder(placeholderResource)
                .error(placeholderResource)
                .transform(new CircleTransformation())
                .into(imageView);
    }

    /**
     * The centre square of the picture, drawn as a circle on a transparent ground.
     */
    private static class CircleTransformation implements Transformation {

        @Override
        public Bitmap transform(Bitmap source) {
            int size = Math.min(source.getWidth(), source.getHeight());
            Bitmap square = Bitmap.createBitmap(source, (source.getWidth() - size) / 2, (source.getHeight() - size) / 2, size, size);
            if (square != source) source.recycle();
            Bitmap circle = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setShader(new BitmapShader(square, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
            new Canvas(circle).drawCircle(size / 2f, size / 2f, size / 2f, paint);
            square.recycle();
            return circle;
        }

        @Override
        public String key() {
            return "circle";
        }
    }
}
