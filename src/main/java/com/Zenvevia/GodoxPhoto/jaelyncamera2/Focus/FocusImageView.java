/*
 * Shows a focus frame centred on a tapped point, animates it in, and hides it after a delay.
 * showAt posts a 5-second hide; showSucceed swaps in the success image and posts a 1.5-second
 * hide. The focusing flag decides whether that timed hide calls the OnHideListener. The view must
 * sit inside a RelativeLayout, because its position is set through RelativeLayout margins.
 */
package com.Zenvevia.GodoxPhoto.jaelyncamera2.Focus;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Handler;
import android.support.v7.widget.AppCompatImageView;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.RelativeLayout;

import com.Zenvevia.GodoxPhoto.R;

/**
 * 对焦框
 *
 */
public class FocusImageView extends AppCompatImageView {

    private Handler handler;

    private Runnable hideRunnable;

    private int focusImg = -1;
    private int focusSucceedImg = -1;
    private int focusFailedImg = -1;

    private OnHideListener focusListener;

    /**
     * Stays true from showAt until focus succeeds or the view is hidden. Only while it is true
     * does the timed hide notify the listener.
     */
    private boolean focusing = true;

    public FocusImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        handler = new Handler();
        hideRunnable = new Runnable() {
            @Override
            public void run() {
                //统一在这里清除动画
                clearAnimation();
                setVisibility(GONE);
                // After showSucceed has cleared the flag, the delayed hide only removes the view
                // and stays silent. The listener is told only when the timeout runs out without a
                // success.
                if (focusing) {
                    focusing = false;
                    if (focusListener != null)
                        focusListener.onHide();
                }
            }
        };
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.FocusImageView);
        focusImg = typedArray.getResourceId(R.styleable.FocusImageView_focusImg, -1);
        focusSucceedImg = typedArray.getResourceId(R.styleable.FocusImageView_focusSucceedImg, -1);
        focusFailedImg = typedArray.getResourceId(R.styleable.FocusImageView_focusFailedImg, -1);
        typedArray.recycle();
        // All three images must be given as XML attributes, or creating the view fails.
        if (focusImg == -1 || focusSucceedImg == -1 || focusFailedImg == -1) {
            throw new RuntimeException("Animation is null");
        }
    }

    private void playAnimation() {
        clearAnimation();
        //透明度从0.1到1
        AlphaAnimation alphaAnimation = new AlphaAnimation(0.1f, 1f);
        //缩放从1.5f-1.0f
        ScaleAnimation scaleAnimation = new ScaleAnimation(1.5f, 1f, 1.5f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

        // With false, each child animation keeps its own interpolator. The set's 300 ms duration
        // applies to both the fade and the shrink.
        AnimationSet animationSet = new AnimationSet(false);
        animationSet.setDuration(300);
        animationSet.addAnimation(alphaAnimation);
        animationSet.addAnimation(scaleAnimation);
        // Keeps the end state, fully opaque at scale 1, once the animation finishes.
        animationSet.setFillAfter(true);
        startAnimation(animationSet);
    }

    public void showSucceed() {
        focusing = false;
        setImageResource(focusSucceedImg);
        // focusing is cleared first, so this hide will not call the listener.
        handler.postDelayed(hideRunnable, 1500);
    }

    //显示出来
    public void showAt(float x, float y, OnHideListener listener) {
        this.focusListener = listener;
        // The setters can put an image back to -1, and showing is then skipped. The listener is
        // still stored.
        if (focusImg == -1 || focusSucceedImg == -1 || focusFailedImg == -1) {
            return;
        }
        if (hideRunnable != null) {
            // Cancels a pending hide from an earlier tap, so that hide cannot close this new frame
            // early.
            handler.removeCallbacks(hideRunnable);
        }
        focusing = true;
        // Centres the frame on the tap. For a frame 80 px wide and a tap at x=200, leftMargin is
        // 160. Before the first layout, the width is 0 and the top-left corner lands on the tap
        // instead.
        int left = (int) (x - getWidth() / 2);
        int top = (int) (y - getHeight() / 2);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) getLayoutParams();
        layoutParams.leftMargin = left;
        layoutParams.topMargin = top;
        setLayoutParams(layoutParams);
        setVisibility(View.VISIBLE);
        setImageResource(focusImg);
        playAnimation();
        // If showSucceed is not called within 5 seconds, the frame hides itself and calls onHide.
        handler.postDelayed(hideRunnable, 5000);
    }

    /**
     * Unlike the timed hide, this notifies the listener every time and does not cancel a hide that
     * is already pending.
     */
    public void hide() {
        focusing = false;
        //统一在这里清除动画
        clearAnimation();
        setVisibility(GONE);
        if (focusListener != null) {
            focusListener.onHide();
        }
    }

    /**
     * The new image takes effect only on the next show call, not on a frame that is already
     * visible.
     */
    public void setFocusFailedImg(int focusFailedImg) {
        this.focusFailedImg = focusFailedImg;
    }

    public void setFocusImg(int focusImg) {
        this.focusImg = focusImg;
    }

    public void setFocusSucceedImg(int focusSucceedImg) {
        this.focusSucceedImg = focusSucceedImg;
    }

    public interface OnHideListener {
        void onHide();
    }
}
