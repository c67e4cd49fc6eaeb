/*
 * Wraps Glide so a caller loads any source Glide accepts into an ImageView with one call. The
 * three methods differ only in scaling mode, whether image_p shows while loading, and whether the
 * decoded size is fixed. Each call starts a new Glide request bound to ctx's lifecycle.
 */
package app.image;

import android.content.Context;
import android.widget.ImageView;

import com.Zenvevia.GodoxPhoto.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

public class ImageLoader {
    public static void loadCenterCrop(Context ctx, Object data, ImageView view) {
        RequestOptions options = new RequestOptions()
                .centerCrop()
                .placeholder(R.drawable.image_p)
                .error(R.drawable.image_p);
        Glide.with(ctx)
                .load(data)
                .apply(options)
                .into(view);
    }

    public static void loadFitCenter(Context ctx, Object data, ImageView view) {
        RequestOptions options = new RequestOptions()
                .fitCenter()
                .error(R.drawable.image_p);
        Glide.with(ctx)
                .load(data)
                // 不设置placeholder，加载过程中显示空白
                .apply(options)
                .into(view);
    }

    public static void loadCenterCropResized(Context ctx, Object data, ImageView view, int width, int height) {
        RequestOptions options = new RequestOptions()
                .centerCrop()
                .override(width, height)
                .placeholder(R.drawable.image_p)
                .error(R.drawable.image_p);
        Glide.with(ctx)
                .load(data)
                .apply(options)
                .into(view);
    }
}
