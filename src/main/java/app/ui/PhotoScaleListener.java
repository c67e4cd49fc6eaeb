/*
 * Listens for zoom on one pager page and, on the first zoom after the page is bound, loads the
 * same file again through Glide at the adapter's target size, fit-centered, with a placeholder and
 * an error drawable. Every scale change stores the focus point and current scale in the shared
 * PageHolder; when the larger image arrives it replaces the drawable, and the stored state, read
 * at that time, reflects the latest zoom.
 */
package app.ui;

import android.graphics.drawable.Drawable;

import uk.co.senab.photoview.PhotoViewAttacher;

import com.Zenvevia.GodoxPhoto.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;

import java.io.File;

// 缩放监听类
class PhotoScaleListener implements PhotoViewAttacher.OnScaleChangeListener {
    final PhotoPagerAdapter adapter;

    final PhotoPagerAdapter.PageHolder holder;

    final File file;

    PhotoScaleListener(PhotoPagerAdapter adapter, PhotoPagerAdapter.PageHolder holder, File file) {
        this.adapter = adapter;
        this.holder = holder;
        this.file = file;
    }

    @Override
    public void onScaleChange(float scaleFactor, float focusX, float focusY) {
        holder.pivotX = focusX;
        holder.pivotY = focusY;
        holder.lastScale = holder.photoView.getScale();
        // Only one load per bind; PhotoPagerAdapter.createPage clears this flag.
        if (holder.loadRequested) {
            return;
        }
        holder.loadRequested = true;

        RequestOptions options = new RequestOptions().fitCenter()
                .placeholder(R.drawable.image_p) // 加载成功之前占位图
                .override(adapter.targetWidth, adapter.targetHeight) // 指定图片的尺寸
                .error(R.drawable.image_p); // 加载失败图片

        // The callback does not check whether the holder was bound to another file meanwhile; it
        // writes into whatever PhotoView the holder has.
        Glide.with(adapter.context).load(file).apply(options).into(new SimpleTarget<Drawable>() {
            @Override
            public void onResourceReady(Drawable drawable, Transition<? super Drawable> transition) {
                holder.photoView.setImageDrawable(drawable);
                // 恢复替换图片前的缩放状态
                holder.photoView.setScale(holder.lastScale, holder.pivotX, holder.pivotY, false);
            }
        });
    }
}
