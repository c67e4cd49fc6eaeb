/*
 * Fills a grid with image files, one square ImageView per cell sized to MainActivity.gridImageSize
 * and loaded through ImageLoader as a center-cropped, resized image. Tapping a cell starts
 * PicturePreviewAvtivity with the cell's index in the "position" extra and then plays a custom
 * transition. The context must be an Activity, because the click handler casts it for the
 * transition.
 */
package app.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.Zenvevia.GodoxPhoto.R;
import com.Zenvevia.GodoxPhoto.activitys.MainActivity;
import com.Zenvevia.GodoxPhoto.activitys.PicturePreviewAvtivity;

import app.image.ImageLoader;

import java.io.File;
import java.util.List;

/**
 * 多图加载的GridView适配器
 *
 */
public class ImageGridAdapter extends BaseAdapter {
  /**
   * 图片类表
   */
  private List<File> files;

  /**
   * context
   */
  private Context context;
  private LayoutInflater inflater;

  /**
   * construction
   *
   * @param context
   *            context
   */
  public ImageGridAdapter(Context context, List<File> files) {
    this.context = context;
    this.files = files;
    inflater = LayoutInflater.from(context);
  }

  @Override
  public int getCount() {
    return files.size();
  }

  @Override
  public Object getItem(int position) {
    return files.get(position);
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    ImageHolder holder = null;
    if (convertView == null) {
      holder = new ImageHolder();
      convertView = inflater.inflate(R.layout.imageloder_gridview_item, null);
      holder.imageView = (ImageView) convertView.findViewById(R.id.id_item_image);
      // Size is set only when the cell is inflated; reused cells keep it, so a later change to
      // gridImageSize affects only new cells.
      holder.imageView.getLayoutParams().height = MainActivity.gridImageSize;
      holder.imageView.getLayoutParams().width = MainActivity.gridImageSize;
      convertView.setTag(holder);
    } else {
      holder = (ImageHolder) convertView.getTag();
    }

    File file = files.get(position);
    // Runs on every bind, not only on inflation, because a reused cell may still show another
    // file.
    ImageLoader.loadCenterCropResized(context, file, holder.imageView, MainActivity.gridImageSize, MainActivity.gridImageSize);
    // A fresh listener is set on each bind so that the position it sends matches the file now
    // shown in this cell.
    holder.imageView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // The preview receives only the index, so it must read the same ordering of files for the
        // index to point to the same image.
        Intent intent = new Intent(context, PicturePreviewAvtivity.class);
        intent.putExtra("position", position);
        context.startActivity(intent);
        ((Activity) context).overridePendingTransition(R.anim.activity_left_open, R.anim.activity_disappear_open);
      }
    });
    return convertView;
  }

  /**
   * GridView 的item
   */
  class ImageHolder {
    /**
     * Image控件
     */
    private ImageView imageView;
  }
}
