/*
 * Scroll listener that, once scrolling stops with the list's last item visible, asks its callback
 * to load more. The public loading flag blocks repeat requests: it is set to true before each
 * callback, and nothing here sets it back, so the owner must reset it to false once the load is
 * done.
 */
package app.scroll;

import android.util.Log;
import android.view.View;
import android.widget.AbsListView;

public class ScrollEndListener implements AbsListView.OnScrollListener {
    private ScrollCallback callback;
    public boolean loading = false;
    private int lastVisiblePosition = 0;
    private int lastY = 0;
    public ScrollEndListener(ScrollCallback callback) {
        this.callback = callback;
    }
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == SCROLL_STATE_IDLE) {
            if(view.getLastVisiblePosition() == (view.getCount() - 1)) {
                //已经滑到最底部的逻辑
                int lastChildViewIndex = view.getChildCount() - 1;
                View child = view.getChildAt(lastChildViewIndex);
                int[] location = new int[2];
                child.getLocationOnScreen(location);
                int y = location[1]; //获取位置坐标

                int x = location[0];

                Log.e("x" + x,"y" + y);
                // Fires unless the last visible position is 0 or the last child's screen y is 0.
                // Example: 10 items, position 9, y 1200 gives 9 != 0 and 0 != 1200, so the
                // callback runs.
                if (view.getLastVisiblePosition() != lastVisiblePosition && lastY != y) {
                    if (loading) {
                        return;
                    }
                    loading = true;
                    callback.callback(null);
                }
            }
            lastVisiblePosition = 0;
            lastY = 0;
        }
    }
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {}
}
