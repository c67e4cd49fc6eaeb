/*
 * Serves pager pages, each a LinearLayout holding one PhotoView that shows a file fit-centered,
 * with zoom capped at maxScale. createPage attaches a PhotoScaleListener that reads the holder's
 * pivot and scale fields and the package-visible context and target size, so that a larger copy is
 * fetched on zoom. destroyItem puts weak references to removed pages into recycledPages;
 * instantiateItem drops the first entry there but still builds every page anew with
 * createPage(null, position).
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import uk.co.senab.photoview.PhotoView;

import app.image.ImageLoader;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * 图片预览Adapter
 *
 */
public class PhotoPagerAdapter extends PagerAdapter {
    /**
     * 已移除页面的弱引用集合
     */
    private List<WeakReference<LinearLayout>> recycledPages;
    private List<File> files;

    private ViewPager pager;
    private float maxScale = 3f;
    /**
     * Pixel size passed by PhotoScaleListener to Glide's override for the zoomed image.
     */
    int targetWidth = 3000;
    int targetHeight = 4000;
    Context context;

    /**
     * 图片地址数组
     *
     * @param context
     *            context
     * @param files
     *            files
     */
    public PhotoPagerAdapter(Context context, List<File> files) {
        this.context = context;
        this.files = files;
        this.recycledPages = new ArrayList<WeakReference<LinearLayout>>();
    }

    /**
     * 实例化和更新一个项目
     *
     * @param page
     *            page
     * @param position
     *            position
     * @return view
     */
    private LinearLayout createPage(LinearLayout page, int position) {
        PageHolder holder = null;
        // A null page means a new layout and holder are built; otherwise the holder is read back
        // from the page's tag.
        if (page == null) {
            page = new LinearLayout(context);

            holder = new PageHolder();
            holder.photoView = new PhotoView(context);
            holder.photoView.setMaximumScale(maxScale);
            page.addView(holder.photoView);
            page.setTag(holder);
        } else {
            holder = (PageHolder) page.getTag();
        }
        final File path = files.get(position);

        Activity activity = (Activity) context;
        // The display rotation constant runs from 0 to 3 and becomes degrees; for example
        // ROTATION_90, whose value is 1, gives 90.
        int rotation = activity.getWindowManager().getDefaultDisplay().getRotation();
        holder.photoView.setRotationTo(rotation * 90);

        ImageLoader.loadFitCenter(context, path, holder.photoView);
        // Clearing the flag lets the first zoom after this bind start one larger load.
        holder.loadRequested = false;

        holder.photoView.setOnScaleChangeListener(new PhotoScaleListener(this, holder, path));
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        LinearLayout page = (LinearLayout) object;
        container.removeView(page);
        recycledPages.add(new WeakReference<LinearLayout>(page));
    }

    @Override
    public int getCount() {
        return files.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The pager is taken from the first container this adapter is given and used for every
        // later addView.
        if (pager == null)
            pager = (ViewPager) container;
        if (recycledPages.size() > 0 && recycledPages.get(0) != null) {
            recycledPages.remove(0);
        }
        LinearLayout page = createPage(null, position);
        pager.addView(page, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        return page;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // Pages are their own keys, because instantiateItem returns the LinearLayout it added.
        return view == object;
    }

    class PageHolder {
        PhotoView photoView;
        /**
         * Written by PhotoScaleListener on each zoom so the zoom can be reapplied after the larger
         * image replaces the current one.
         */
        float pivotX, pivotY, lastScale;
        boolean loadRequested = false;

        private PageHolder() {}
    }
}
