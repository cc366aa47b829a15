/*
 * Animates four cloud images inside a frame that clips its children to a rounded rectangle,
 * rebuilt at each layout. showClouds runs a 617 ms entrance: the first three clouds slide in
 * sideways while the fourth scales and fades in. If hideClouds has not been called in the
 * meantime, a single 9000 ms drift then moves each cloud from where the entrance left it.
 * hideClouds stops both and plays a 333 ms reverse exit. onFinishInflate fills the cloud array, so
 * every public method that touches clouds needs the view inflated from a layout holding the four
 * cloud ids.
 */
package com.vivo.cleanwidget.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.PathInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.vivo.cleanwidget.util.CleanUtils;
import com.vivo.cleanwidget.util.DisplayUtils;
import com.vivo.widget.cleanspeed.R;

public class CleanCloudView extends FrameLayout {
    private AnimatorSet mEntranceAnimSet;
    private ImageView[] mCloudViews = new ImageView[4];
    private RandomBezierMotion[] mCloudMotions = new RandomBezierMotion[4];
    private ValueAnimator mLoopAnimator;
    /**
     * Set by showClouds and cleared by hideClouds. The entrance end listener reads it, so an
     * entrance cancelled by hideClouds does not start the drift.
     */
    private boolean mLooping = false; // 入场动画结束后是否开始循环动画

    private boolean mLightMode = false;
    private float mCornerRadius; // 保存圆角半径
    /**
     * Rebuilt in onLayout and applied in dispatchDraw.
     */
    private Path mClipPath = new Path(); // 圆角用于裁切 Canvas

    public CleanCloudView(Context context) {
        this(context, null);
    }

    public CleanCloudView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CleanCloudView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    // 根据桌面类型获取圆角半径
    private void updateCornerRadius() {
        Context context = getContext();
        // Two checks pick one of four radius dimensions: the default-desktop check chooses the a
        // or b family, then a second check picks the variant within it.
        int radiusId;
        if (!CleanUtils.isDefaultDesktop(context)) {
            radiusId = CleanUtils.isSmallIcon(context) ? R.dimen.desktop_b_small_bg_radius : R.dimen.desktop_b_bg_radius;
        } else {
            radiusId = CleanUtils.isDesktop57(context) ? R.dimen.desktop_a57_bg_radius : R.dimen.desktop_a_bg_radius;
        }
        mCornerRadius = context.getResources().getDimension(radiusId);
    }

    private void startLoopAnimation() {
        // Origins are captured once, when the loop starts after the entrance has settled, so the
        // drift is added to those offsets rather than to zero.
        float[] originX = new float[mCloudViews.length];
        float[] originY = new float[mCloudViews.length];
        // Each cloud gets a fresh motion object every time the loop starts, built with 0 and 7.5
        // dp converted to pixels.
        for (int i = 0; i < mCloudViews.length; i ++) {
            // 云的随机移动动画
            mCloudMotions[i] = new RandomBezierMotion(0, DisplayUtils.dpToPx(getContext(), 7.5f));
            // 记录初始位置
            originX[i] = mCloudViews[i].getTranslationX();
            originY[i] = mCloudViews[i].getTranslationY();
        }

        // Animating an int from 0 to 9000 over 9000 ms with a linear interpolator makes each value
        // equal the elapsed milliseconds, for example 4500 at the midpoint, and that value is fed
        // to every motion as its time. The animator runs once, with no repeat.
        mLoopAnimator = ValueAnimator.ofInt(0, 9000);
        mLoopAnimator.setDuration(9000);
        mLoopAnimator.setInterpolator(new LinearInterpolator());
        mLoopAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = (int) animation.getAnimatedValue();
                for (int i = 0; i < mCloudViews.length; i ++) {
                    mCloudMotions[i].setCurrentTime(value);
                    float[] point = mCloudMotions[i].getPosition();
                    if (i < 2) {
                        mCloudViews[i].setTranslationX(originX[i] + point[0]);
                    } else {
                        // 后两张与前两张相反方向移动
                        mCloudViews[i].setTranslationX(originX[i] - point[0]);
                    }
                    // Subtracting the Y offset moves a cloud up on screen when the motion reports
                    // a positive value.
                    mCloudViews[i].setTranslationY(originY[i] - point[1]);
                }
            }
        });

        mLoopAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Runs on natural end and also on cancel, because cancel notifies end listeners.
                // It clears the vertical drift on all clouds but the horizontal drift only on the
                // fourth.
                for (ImageView cloud : mCloudViews) {
                    cloud.setTranslationY(0);
                }
                mCloudViews[3].setTranslationX(0);
            }
        });
        mLoopAnimator.start();
    }

    private void cancelLoopAnimation() {
        if (mLoopAnimator != null) {
            // Cancelling fires the end listener above, which resets the cloud translations.
            mLoopAnimator.cancel();
        }
    }

    public void showClouds() {
        // Set before the set starts so that its end listener goes on to start the drift.
        mLooping = true;
        Context context = getContext();
        mEntranceAnimSet = new AnimatorSet();

        // Slides from 70 dp to 0: at the start clouds 0 and 1 sit 70 dp to the right and cloud 2
        // sits 70 dp to the left, and all three reach rest together.
        ValueAnimator moveInAnim = ValueAnimator.ofFloat(DisplayUtils.dpToPx(context, 70), 0);
        moveInAnim.setDuration(617);
        moveInAnim.setInterpolator(new PathInterpolator(0.17f, 0f, 0.25f, 1f));
        moveInAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                float p = (float) animator.getAnimatedValue();
                // 前两张与第三张 X 的偏移方向相反
                mCloudViews[0].setTranslationX(p);
                mCloudViews[1].setTranslationX(p);
                mCloudViews[2].setTranslationX(-p);
            }
        });

        // The fourth cloud gets its start scale before the set starts, so the first frame does not
        // show it at full size.
        mCloudViews[3].setScaleX(0.84f);
        mCloudViews[3].setScaleY(0.84f);
        ValueAnimator scaleAndFadeInAnim = ValueAnimator.ofFloat(0, 1);
        scaleAndFadeInAnim.setDuration(617);
        scaleAndFadeInAnim.setInterpolator(new PathInterpolator(0.17f, 0f, 0.25f, 1f));
        scaleAndFadeInAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                // The fraction is the interpolated one, so scale follows the same curve as alpha:
                // at 0.5 the scale is 0.84 + 0.08 = 0.92 and alpha is 0.5.
                float scale = 0.84f + 0.16f * animator.getAnimatedFraction();
                mCloudViews[3].setScaleX(scale);
                mCloudViews[3].setScaleY(scale);

                float progress = (float) animator.getAnimatedValue();
                mCloudViews[3].setAlpha(progress);
            }
        });

        mEntranceAnimSet.playTogether(moveInAnim, scaleAndFadeInAnim);
        mEntranceAnimSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // AnimatorSet cancel also calls onAnimationEnd, so this flag, not the callback
                // itself, decides whether the drift follows.
                if (mLooping) {
                    startLoopAnimation();
                }
            }
        });
        mEntranceAnimSet.start();
    }

    public void hideClouds() {
        // Cleared before the entrance is cancelled, because that cancel runs the entrance end
        // listener, which would otherwise start the drift.
        mLooping = false;
        if (mEntranceAnimSet != null && mEntranceAnimSet.isRunning()) {
            mEntranceAnimSet.cancel();
        }
        cancelLoopAnimation();

        // The exit is kept in no field, so nothing here cancels it later, and it starts from 0
        // whatever offsets the entrance or drift left.
        ValueAnimator moveAnim = ValueAnimator.ofFloat(0, DisplayUtils.dpToPx(getContext(), 70));
        moveAnim.setDuration(333);
        moveAnim.setInterpolator(new PathInterpolator(0.25f, 0.1f, 0.25f, 1f));
        moveAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                float p = (float) animator.getAnimatedValue();
                mCloudViews[0].setTranslationX(p);
                mCloudViews[1].setTranslationX(p);
                mCloudViews[2].setTranslationX(-p);
            }
        });
        moveAnim.start();

        ValueAnimator scaleAndFadeAnim = ValueAnimator.ofFloat(1, 0);
        scaleAndFadeAnim.setDuration(333);
        scaleAndFadeAnim.setInterpolator(new PathInterpolator(0.25f, 0.1f, 0.25f, 1f));
        scaleAndFadeAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // Mirrors the entrance: at fraction 0.5 the scale is 0.92 and alpha is 0.5, ending
                // at 0.84 and fully transparent.
                float scale = 1 - animation.getAnimatedFraction() * 0.16f;
                mCloudViews[3].setScaleX(scale);
                mCloudViews[3].setScaleY(scale);

                float progress = (float) animation.getAnimatedValue();
                mCloudViews[3].setAlpha(progress);
            }
        });
        scaleAndFadeAnim.start();
    }

    /**
     * Only the drift loop is paused; the entrance and exit animations keep running.
     */
    public void pauseAnimation() {
        if (mLoopAnimator != null) {
            mLoopAnimator.pause();
        }
    }

    public void resumeAnimation() {
        if (mLoopAnimator != null) {
            mLoopAnimator.resume();
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        // Clipping before super confines every child, including clouds translated past the edges,
        // to the rounded rectangle built in onLayout.
        canvas.clipPath(mClipPath); // 描述可绘制区域
        super.dispatchDraw(canvas);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // These lookups run once after inflation; the other methods index these slots directly.
        mCloudViews[0] = findViewById(R.id.clean_cloud1);
        mCloudViews[1] = findViewById(R.id.clean_cloud2);
        mCloudViews[2] = findViewById(R.id.clean_cloud3);
        mCloudViews[3] = findViewById(R.id.clean_cloud4);
    }

    // 重新计算控件大小时重设圆角信息
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The radius must be read before the path is rebuilt, since the path uses it.
        updateCornerRadius();
        mClipPath.reset();
        // The canvas in dispatchDraw is in this view's own coordinates, which start at 0, 0.
        mClipPath.addRoundRect(0, 0, right - left, bottom - top, mCornerRadius, mCornerRadius, Path.Direction.CCW);
    }

    /**
     * The flag is only stored; each cloud swaps at once between its light and normal drawable.
     */
    public void setLightWidget(boolean lightWidget) {
        this.mLightMode = lightWidget;
        mCloudViews[0].setImageResource(lightWidget ? R.drawable.clean_cloud1_light : R.drawable.clean_cloud1);
        mCloudViews[1].setImageResource(lightWidget ? R.drawable.clean_cloud2_light : R.drawable.clean_cloud2);
        mCloudViews[2].setImageResource(lightWidget ? R.drawable.clean_cloud3_light : R.drawable.clean_cloud3);
        mCloudViews[3].setImageResource(lightWidget ? R.drawable.clean_cloud4_light : R.drawable.clean_cloud4);
    }
}
