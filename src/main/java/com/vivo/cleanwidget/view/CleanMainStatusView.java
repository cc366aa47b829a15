/*
 * Drives the animated status area of a cleaning widget: a rocket, shield, lightning icon, a size
 * counter and the result texts. Callers push states through updateCleanStatus with a Bundle
 * holding a "status" int. Values 1 and 2 reset the view and may launch the rocket, 3 shows the
 * rocket while cleaning, 4 shows a file-size counter or a wait view, and 5 stops everything and
 * shows the results. The public startCleanMemoryAnim and startCleanCacheAnim play the moves
 * between those states. The status field is written only after each update, so handlers can
 * compare the new state with the old one. Views are inflated on each attach and torn down on
 * detach.
 */
package com.vivo.cleanwidget.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.view.animation.PathInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.vivo.cleanwidget.util.CleanUtils;
import com.vivo.cleanwidget.util.DisplayUtils;
import com.vivo.cleanwidget.util.LogUtils;
import com.vivo.widget.cleanspeed.R;

import java.util.ArrayList;

/**
 * 清理小部件的主状态视图：火箭、护盾、闪电等动画以及清理结果的显示。
 */

@RemoteViews.RemoteView
public class CleanMainStatusView extends RelativeLayout {
    /**
     * Log tag passed to LogUtils.debug in this class.
     */
    private static final String TAG = "CleanMainStatusView";
    /**
     * Status codes read from the "status" extra. The values 2 and 5 are also handled in
     * updateCleanStatus but have no constant here.
     */
    private static final int STATUS_INITIALIZE = 0;
    private static final int STATUS_PREPARE_CLEAN = 1;
    private static final int STATUS_CLEANING = 3;
    private static final int STATUS_CLEAN_CACHE = 4;
    /**
     * Holds the last status applied by updateCleanStatus. During that method's switch it still
     * holds the previous value. Animator listeners that fire later see the new one.
     */
    private int status = STATUS_INITIALIZE;
    /**
     * Set true by startCleanCacheAnim and false by cancelEnterAnim. Together with status 4, it
     * lets the lightning loop restart itself.
     */
    private boolean showEnterAnim = false;
    /**
     * Read by initViews at attach time, so it must be set before the view is attached to take
     * effect.
     */
    private boolean lightWidget = false;
    /**
     * Forwarded from the cancel button's own click handler. It may be null, in which case clicks
     * do nothing.
     */
    private View.OnClickListener cancelListener;

    /**
     * Static, so every instance shares them. currentSize is moved toward targetSize by the count
     * animation. Both are reset to 0 on status 1 or 2.
     */
    private static long currentSize = 0;
    private static long targetSize = 0;

    /**
     * Kept apart from countSet so status 5 can stop the counter directly.
     */
    private ValueAnimator countAnimator;
    /**
     * Each animator set below is cancelled and rebuilt by the method that starts it, so a restart
     * never runs two copies at once. cancelAllAnimators cancels them all on detach.
     */
    AnimatorSet countSet;

    AnimatorSet rocketSet;

    /**
     * Runs outside any set. It is stopped by stopWiggleAnim and paused or resumed by the wiggle
     * pause and resume methods.
     */
    private ValueAnimator wiggleAnimator;

    AnimatorSet cleanMemorySet;

    AnimatorSet resultFadeOutSet;
    AnimatorSet resultFadeInSet;

    AnimatorSet rocketFireSet;

    AnimatorSet cacheSet;

    /**
     * Points to the same object as lightningSet after each createLightningAnimator call. It is
     * used to cancel, pause and resume the current lightning cycle.
     */
    private Animator lightningAnim;
    AnimatorSet lightningSet;

    AnimatorSet waitFadeSet;

    /**
     * All view fields are filled by initViews on attach and stay null until then.
     */
    private View shieldView;
    private View rocketLayout;
    private ImageView rocketJet;
    private ImageView rocketFire;
    private CleanCloudView cloudView;
    private ImageView normalView;
    private ImageView lightningView;
    private ImageView lightningVirtualView;
    private LinearLayout cleanStatusLayout;
    private TextView initStatusText;
    private TextView memTitleText;
    private TextView memDesText;
    private CleanWaitView waitView;
    private TextView spaceTitleText;
    private TextView spaceDesText;
    private Button cancelButton;

    /**
     * Only calls super. Children are inflated later in onAttachedToWindow, not here.
     */
    public CleanMainStatusView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Builds resultFadeInSet from the sizes. Both mem texts always fade in over 200 ms. When both
     * sizes are zero or less, they also slide up 12dp into place over 250 ms. When both are
     * positive, the space texts fade in too. A single positive size only fades the two mem texts.
     */
    private void animateResultTexts(long memCleanSize, long fileCleanSize) {
        // Hides the rocket so only the results show in the status area.
        this.rocketLayout.setVisibility(GONE);
        // The earlier fade-in is cancelled first so two sets never animate the same alpha.
        DisplayUtils.cancelAnimator(resultFadeInSet, false);
        resultFadeInSet = new AnimatorSet();
        ArrayList<Animator> resultAnimators = new ArrayList<>();
        ObjectAnimator memAlphaAnimator = ObjectAnimator.ofFloat(memTitleText, ALPHA, new float[]{0.0f, 1.0f});
        memAlphaAnimator.setDuration(200);
        memAlphaAnimator.setInterpolator(new PathInterpolator(0.33f, 0f, 0.67f, 1));
        resultAnimators.add(memAlphaAnimator);
        ObjectAnimator memDesAlphaAnimator = ObjectAnimator.ofFloat(memDesText, ALPHA, new float[]{0.0f, 1.0f});
        memDesAlphaAnimator.setDuration(200);
        memDesAlphaAnimator.setInterpolator(new PathInterpolator(0.33f, 0f, 0.67f, 1));
        resultAnimators.add(memDesAlphaAnimator);
        if (memCleanSize <= 0 && fileCleanSize <= 0) {
            // The slide runs from the current translation plus 12dp back to the current
            // translation, so the text rises into its resting place.
            float memYOffset = memTitleText.getTranslationY() + DisplayUtils.dpToPx(getContext(), 12);
            ObjectAnimator memTitleTransAnimator = ObjectAnimator.ofFloat(memTitleText, TRANSLATION_Y, new float[]{memYOffset, memTitleText.getTranslationY()});
            memTitleTransAnimator.setDuration(250);
            memTitleTransAnimator.setInterpolator(new PathInterpolator(0.25f, 0.07f, 0.25f, 1));
            resultAnimators.add(memTitleTransAnimator);
            float memDesYOffset = memDesText.getTranslationY() + DisplayUtils.dpToPx(getContext(), 12);
            ObjectAnimator memDesTransAnimator = ObjectAnimator.ofFloat(memDesText, TRANSLATION_Y, new float[]{memDesYOffset, memDesText.getTranslationY()});
            memDesTransAnimator.setDuration(250);
            memDesTransAnimator.setInterpolator(new PathInterpolator(0.25f, 0.07f, 0.25f, 1));
            resultAnimators.add(memDesTransAnimator);
        }
        if (memCleanSize > 0 && fileCleanSize > 0) {
            ObjectAnimator spaceTitleAlphaAnimator = ObjectAnimator.ofFloat(spaceTitleText, ALPHA, new float[]{0.0f, 1.0f});
            spaceTitleAlphaAnimator.setDuration(200);
            spaceTitleAlphaAnimator.setInterpolator(new PathInterpolator(0.33f, 0f, 0.67f, 1));
            resultAnimators.add(spaceTitleAlphaAnimator);
            ObjectAnimator spaceDesAlphaAnimator = ObjectAnimator.ofFloat(spaceDesText, ALPHA, new float[]{0.0f, 1.0f});
            spaceDesAlphaAnimator.setDuration(200);
            spaceDesAlphaAnimator.setInterpolator(new PathInterpolator(0.33f, 0f, 0.67f, 1));
            resultAnimators.add(spaceDesAlphaAnimator);
        }
        resultFadeInSet.playTogether(resultAnimators);
        resultFadeInSet.start();
    }

    /**
     * Builds one lightning pulse on the virtual icon. It scales from 1 to 2.12 over 1000 ms,
     * becomes opaque in 67 ms and fades out over the next 933 ms, so both tracks end together at
     * 1000 ms. The delay applies to the whole set. The set replaces lightningSet and is returned
     * for the caller to store or embed.
     */
    private Animator createLightningAnimator(long startDelay) {
        DisplayUtils.cancelAnimator(lightningSet, false);
        lightningSet = new AnimatorSet();
        ValueAnimator lightningScaleAnimator = ValueAnimator.ofFloat(new float[]{1.0f, 2.12f});
        lightningScaleAnimator.setDuration(1000);
        lightningScaleAnimator.setInterpolator(new PathInterpolator(0.33f, 0f, 0.67f, 1));
        lightningScaleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // The cast holds because the animator was built with ofFloat.
                float scale = (float) animation.getAnimatedValue();
                lightningVirtualView.setScaleX(scale);
                lightningVirtualView.setScaleY(scale);
            }
        });
        ObjectAnimator lightningStartAnimator = ObjectAnimator.ofFloat(lightningVirtualView, ALPHA, new float[]{0.0f, 1.0f});
        lightningStartAnimator.setDuration(67);
        lightningStartAnimator.setInterpolator(new PathInterpolator(0.17f, 0f, 0.83f, 1));
        ObjectAnimator lightningEndAnimator = ObjectAnimator.ofFloat(lightningVirtualView, ALPHA, new float[]{1.0f, 0.0f});
        lightningEndAnimator.setStartDelay(67);
        lightningEndAnimator.setDuration(933);
        lightningEndAnimator.setInterpolator(new PathInterpolator(0.33f, 0f, 0.67f, 1));
        lightningSet.playTogether(new Animator[]{lightningScaleAnimator, lightningStartAnimator, lightningEndAnimator});
        lightningSet.setStartDelay(startDelay);
        lightningSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // 清理缓存期间循环播放闪电动画
                if (status == STATUS_CLEAN_CACHE && showEnterAnim) {
                    // Each restart uses a 250 ms delay, so a full cycle lasts 1250 ms. Reassigning
                    // lightningAnim keeps pause and cancel aimed at the running cycle.
                    lightningAnim = createLightningAnimator(250);
                    lightningAnim.start();
                }
            }
        });
        return lightningSet;
    }

    /**
     * Reads the "mem_clean" and "space_clean" longs, both 0 when absent, and chooses one of four
     * layouts. Example: mem 0 and space 300 shows one row with the files title and 300 formatted.
     * Both positive shows two rows. Both zero or less shows the best-status message.
     */
    private void updateResultTexts(Bundle extra) {
        long memCleanSize = extra.getLong("mem_clean", 0);
        long fileCleanSize = extra.getLong("space_clean", 0);
        memTitleText.setVisibility(VISIBLE);
        memDesText.setVisibility(VISIBLE);
        // The wait view is hidden because the mem description now shows the final value.
        waitView.setVisibility(GONE);
        if (lightWidget) {
            // Applied before the branches so a best-status colour left from an earlier result is
            // replaced.
            memDesText.setTextColor(getResources().getColor(R.color.clean_num_light));
        }
        // True when at least one size is zero or less. Only the single-row layouts pass, so the
        // space row is hidden.
        if (memCleanSize <= 0 || fileCleanSize <= 0) {
            spaceTitleText.setVisibility(GONE);
            spaceDesText.setVisibility(GONE);
            if (memCleanSize > 0 || fileCleanSize > 0) {
                if (memCleanSize <= 0) {
                    memTitleText.setText(R.string.clean_files);
                    memDesText.setText(CleanUtils.formatSize(getContext(), fileCleanSize));
                } else {
                    memTitleText.setText(R.string.clean_memory);
                    memDesText.setText(CleanUtils.formatSize(getContext(), memCleanSize));
                }
            } else {
                memTitleText.setText(R.string.clean_current);
                memDesText.setText(R.string.clean_best_status);
                // The light color is applied only to the best-status message; other results take
                // the color set in initViews, given again above.
                if (lightWidget) {
                    memDesText.setTextColor(getResources().getColor(R.color.best_status_light));
                }
            }
        } else {
            spaceTitleText.setVisibility(VISIBLE);
            spaceDesText.setVisibility(VISIBLE);
            memTitleText.setText(R.string.clean_memory);
            memDesText.setText(CleanUtils.formatSize(getContext(), memCleanSize));
            spaceDesText.setText(CleanUtils.formatSize(getContext(), fileCleanSize));
            spaceTitleText.setText(R.string.clean_files);
        }
        // Runs after the texts are set, so the fade-ins show the final values.
        animateResultTexts(memCleanSize, fileCleanSize);
    }

    /**
     * Called from updateCleanStatus before status is reassigned, so status here is the previous
     * state. Coming from 4, the visible texts and the cancel button fade out over 200 ms and the
     * results are written afterward. From any other state, the results are written at once.
     */
    private void hideStatusThenUpdate(Bundle extra) {
        DisplayUtils.cancelAnimator(resultFadeOutSet, false);
        resultFadeOutSet = new AnimatorSet();
        ArrayList<Animator> finishAnimators = new ArrayList<>();
        if (status == STATUS_CLEAN_CACHE) {
            ObjectAnimator fadeOutAnimator = ObjectAnimator.ofFloat(memTitleText, ALPHA, new float[]{1.0f, 0.0f});
            fadeOutAnimator.setDuration(200);
            fadeOutAnimator.setInterpolator(new PathInterpolator(0.33f, 0f, 0.67f, 1));
            finishAnimators.add(fadeOutAnimator);
            // In state 4 only one of memDesText and waitView is shown. Visibility decides which
            // one is faded.
            if (memDesText.getVisibility() == VISIBLE) {
                fadeOutAnimator = ObjectAnimator.ofFloat(memDesText, ALPHA, new float[]{1.0f, 0.0f});
                fadeOutAnimator.setDuration(200);
                fadeOutAnimator.setInterpolator(new PathInterpolator(0.33f, 0f, 0.67f, 1));
                finishAnimators.add(fadeOutAnimator);
            }
            if (waitView.getVisibility() == VISIBLE) {
                fadeOutAnimator = ObjectAnimator.ofFloat(waitView, ALPHA, new float[]{1.0f, 0.0f});
                fadeOutAnimator.setDuration(200);
                fadeOutAnimator.setInterpolator(new PathInterpolator(0.33f, 0f, 0.67f, 1));
                finishAnimators.add(fadeOutAnimator);
            }
            fadeOutAnimator = ObjectAnimator.ofFloat(cancelButton, ALPHA, new float[]{1.0f, 0.0f});
            fadeOutAnimator.setDuration(200);
            fadeOutAnimator.setInterpolator(new PathInterpolator(0.33f, 0f, 0.67f, 1));
            finishAnimators.add(fadeOutAnimator);
            resultFadeOutSet.playTogether(finishAnimators);
            resultFadeOutSet.start();
            // The 200 ms delay matches the fade-out length, so new texts appear only once the old
            // ones are transparent.
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    cancelButton.setVisibility(GONE);
                    updateResultTexts(extra);
                }
            }, 200);
        } else {
            cancelButton.setVisibility(GONE);
            updateResultTexts(extra);
        }
    }

    /**
     * Cancels the nine animator sets. Called from onDetachedFromWindow before the children are
     * removed.
     */
    private void cancelAllAnimators() {
        DisplayUtils.cancelAnimator(waitFadeSet, false);
        DisplayUtils.cancelAnimator(countSet, false);
        DisplayUtils.cancelAnimator(rocketSet, false);
        DisplayUtils.cancelAnimator(cleanMemorySet, false);
        DisplayUtils.cancelAnimator(resultFadeOutSet, false);
        DisplayUtils.cancelAnimator(resultFadeInSet, false);
        DisplayUtils.cancelAnimator(rocketFireSet, false);
        DisplayUtils.cancelAnimator(cacheSet, false);
        DisplayUtils.cancelAnimator(lightningSet, false);
    }

    /**
     * Chooses the layout with CleanUtils.isDesktop57, inflates it into this view and caches the
     * children. When lightWidget is set, it applies the light colours, bold numbers and light
     * drawables. It runs on every attach. Detach removes all children, so each attach starts from
     * a fresh inflation.
     */
    private void initViews() {
        LogUtils.debug(TAG, "initViews " + lightWidget);
        int contentViewId = R.layout.clean_widget_status_view;
        if (CleanUtils.isDesktop57(getContext())) {
            contentViewId = R.layout.clean_widget_status_view_57;
        }
        // With this view as root, inflate attaches the children here and returns this view. The
        // lookups below therefore search this layout.
        View contentView = LayoutInflater.from(getContext()).inflate(contentViewId, this);
        shieldView = contentView.findViewById(R.id.iv_shield);
        rocketLayout = contentView.findViewById(R.id.rl_rocket);
        rocketJet = contentView.findViewById(R.id.iv_rocket_jet);
        rocketFire = contentView.findViewById(R.id.iv_rocket_fire);
        cloudView = contentView.findViewById(R.id.clean_cloud_view);
        normalView = contentView.findViewById(R.id.iv_normal);
        lightningView = contentView.findViewById(R.id.iv_lightning);
        lightningVirtualView = contentView.findViewById(R.id.iv_lightning_virtual);
        cleanStatusLayout = contentView.findViewById(R.id.ll_clean_status);
        initStatusText = contentView.findViewById(R.id.tv_init_status);
        memTitleText = contentView.findViewById(R.id.tv_mem_title);
        memDesText = contentView.findViewById(R.id.tv_mem_des);
        waitView = contentView.findViewById(R.id.clean_wait_view);
        spaceTitleText = contentView.findViewById(R.id.tv_space_title);
        spaceDesText = contentView.findViewById(R.id.tv_space_des);
        cancelButton = contentView.findViewById(R.id.btn_clean_cancel);
        // The wrapper reads cancelListener at click time, so setCancelListener works before or
        // after inflation.
        cancelButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (cancelListener != null) {
                    cancelListener.onClick(v);
                }
            }
        });
        if (lightWidget) {
            cloudView.setLightWidget(true);
            initStatusText.setTextColor(getResources().getColor(R.color.clean_status_light));
            memTitleText.setTextColor(getResources().getColor(R.color.clean_title_light));
            memDesText.setTextColor(getResources().getColor(R.color.clean_num_light));
            memDesText.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            spaceTitleText.setTextColor(getResources().getColor(R.color.clean_title_light));
            spaceDesText.setTextColor(getResources().getColor(R.color.clean_num_light));
            spaceDesText.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
            cancelButton.setTextColor(getResources().getColor(R.color.dot_color_light));
            cancelButton.setBackgroundResource(R.drawable.clean_cancel_bg_light);
            waitView.applyLightStyle();
            // These three images are looked up only to restyle them and are not kept in fields.
            ImageView bigRocketFire = contentView.findViewById(R.id.iv_rocket_fire_big);
            bigRocketFire.setImageResource(R.drawable.clean_rocket_fire_big_light);
            rocketFire.setImageResource(R.drawable.clean_rocket_fire_small_light);
            ImageView rocket = contentView.findViewById(R.id.iv_rocket);
            rocket.setImageResource(R.drawable.clean_rocket_light);
            ImageView shield = contentView.findViewById(R.id.iv_clean_shield);
            shield.setImageResource(R.drawable.clean_shield_light);
        }
    }

    /**
     * Switches state 4 from the spinning wait view to the counter text. The wait view stops and
     * fades out over 250 ms. When that fade ends, the wait view is hidden and memDesText is shown.
     * memDesText starts at alpha 0 and fades in over the next 250 ms, so the swap takes 500 ms in
     * all.
     */
    private void showResultFromWait() {
        DisplayUtils.cancelAnimator(waitFadeSet, false);
        waitFadeSet = new AnimatorSet();
        ArrayList<Animator> resultAnimators = new ArrayList<>();
        waitView.stopAnimation();
        ObjectAnimator waitAnimator = ObjectAnimator.ofFloat(waitView, ALPHA, new float[]{1.0f, 0.0f});
        waitAnimator.setDuration(250);
        waitAnimator.setInterpolator(new PathInterpolator(0.33f, 0f, 0.67f, 1));
        waitAnimator.addListener(new AnimatorListenerAdapter() {
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                waitView.setVisibility(GONE);
                memDesText.setVisibility(VISIBLE);
            }
        });
        resultAnimators.add(waitAnimator);
        // Alpha is zeroed before the set starts so the text never flashes before its delayed
        // fade-in.
        memDesText.setAlpha(0f);
        ObjectAnimator memDesFadeAnimator = ObjectAnimator.ofFloat(memDesText, ALPHA, new float[]{0.0f, 1.0f});
        memDesFadeAnimator.setDuration(250);
        memDesFadeAnimator.setStartDelay(250);
        memDesFadeAnimator.setInterpolator(new PathInterpolator(0.33f, 0f, 0.67f, 1));
        resultAnimators.add(memDesFadeAnimator);
        waitFadeSet.playTogether(resultAnimators);
        waitFadeSet.start();
    }

    /**
     * The animated 0 to 360 value is never read. The animator only serves as a per-frame tick for
     * 14 runs of 2000 ms, about 28 s. Each tick adds (target - current) / 100 using long division.
     * Example: target 1000 from 0 gives 10, then 9 (990/100), then 9 again. Once the gap falls
     * below 100, the step becomes 0 and the shown size stops changing.
     */
    private void startCountAnim() {
        DisplayUtils.cancelAnimator(countSet, false);
        countSet = new AnimatorSet();
        ArrayList<Animator> animators = new ArrayList<>();
        countAnimator = ValueAnimator.ofInt(new int[]{0, 360});
        countAnimator.setDuration(2000);
        countAnimator.setRepeatCount(13);
        countAnimator.setRepeatMode(ValueAnimator.REVERSE);
        countAnimator.setInterpolator(new LinearInterpolator());

        countAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            public void onAnimationUpdate(ValueAnimator animation) {
                // 每帧向目标大小逼近 1/100
                currentSize += (targetSize - currentSize) / 100;
                memDesText.setText(CleanUtils.formatSize(getContext(), currentSize));
            }
        });
        animators.add(countAnimator);
        countSet.playTogether(animators);
        countSet.start();
    }

    /**
     * Rebuilds rocketSet. The rocket starts 80dp low at scale 1.1 and rises to -4dp in 333 ms. A
     * hover track from 333 to 1100 ms then brings it to 0dp and scale 1.0. The caption fades in
     * from 600 to 800 ms. Any result texts fade out over the first 250 ms.
     */
    private void startRocketLaunch() {
        DisplayUtils.cancelAnimator(rocketSet, false);
        rocketSet = new AnimatorSet();
        ArrayList<Animator> animators = new ArrayList<>();
        rocketLayout.setVisibility(VISIBLE);
        // The jet stays hidden during launch and is shown by startCleanMemoryAnim.
        rocketJet.setVisibility(GONE);
        Context context = getContext();
        // Start values are set before the set runs so the first frame is not drawn at the old
        // position.
        rocketLayout.setTranslationY(DisplayUtils.dpToPx(context, 80));
        rocketLayout.setScaleY(1.1f);
        rocketLayout.setScaleX(1.1f);
        ObjectAnimator rocketUpAnimator = ObjectAnimator.ofFloat(rocketLayout, TRANSLATION_Y, new float[]{DisplayUtils.dpToPx(context, 80), DisplayUtils.dpToPx(context, -4)});
        rocketUpAnimator.setDuration(333);
        rocketUpAnimator.setInterpolator(new PathInterpolator(0.25f, 0.1f, 0.25f, 1));
        rocketUpAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                cleanStatusLayout.setVisibility(GONE);
                rocketLayout.setVisibility(VISIBLE);
                // This runs after the 333 ms rise, when status already holds the new value. Only
                // states 1 and 2 reset the caption, which stays at alpha 0 until its fade starts.
                if (CleanUtils.isLightStyle(status)) {
                    initStatusText.setVisibility(VISIBLE);
                    initStatusText.setAlpha(0f);
                    initStatusText.setTranslationY(0f);
                    initStatusText.setText(R.string.clean_init_status);
                }
            }
        });
        animators.add(rocketUpAnimator);
        final float offset = DisplayUtils.dpToPx(context, -4);
        ValueAnimator rocketHoverAnimator = ValueAnimator.ofFloat(new float[]{0.0f, 1.0f});
        rocketHoverAnimator.setStartDelay(333);
        rocketHoverAnimator.setDuration(767);
        rocketHoverAnimator.setInterpolator(new PathInterpolator(0.47f, -0.0f, 0.28f, 1));
        rocketHoverAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float fraction = animation.getAnimatedFraction();
                // Example: at fraction 0.5, the translation is -2dp and the scale is 1.05. At
                // fraction 1, both reach the rest values of 0 and 1.0.
                float translationY = offset * (1.0f - fraction);
                rocketLayout.setTranslationY(translationY);
                float scale = 1.0f + (0.1f * (1.0f - animation.getAnimatedFraction()));
                rocketLayout.setScaleX(scale);
                rocketLayout.setScaleY(scale);
            }
        });
        animators.add(rocketHoverAnimator);
        ObjectAnimator initStatusAlphaAnimator = ObjectAnimator.ofFloat(initStatusText, ALPHA, new float[]{0.0f, 1.0f});
        initStatusAlphaAnimator.setDuration(200);
        initStatusAlphaAnimator.setStartDelay(600);
        initStatusAlphaAnimator.setInterpolator(new PathInterpolator(0.33f, 0f, 0.67f, 1));
        initStatusAlphaAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                // Clears the 8dp upward shift that startCleanCacheAnim may have left on the
                // caption.
                initStatusText.setTranslationY(0f);
            }
        });
        animators.add(initStatusAlphaAnimator);
        ObjectAnimator memTitleFadeAnimator = ObjectAnimator.ofFloat(memTitleText, ALPHA, new float[]{1.0f, 0.0f});
        memTitleFadeAnimator.setDuration(250);
        memTitleFadeAnimator.setInterpolator(new PathInterpolator(0.33f, 0f, 0.67f, 1));
        animators.add(memTitleFadeAnimator);
        ObjectAnimator memDesFadeAnimator = ObjectAnimator.ofFloat(memDesText, ALPHA, new float[]{1.0f, 0.0f});
        memDesFadeAnimator.setDuration(250);
        memDesFadeAnimator.setInterpolator(new PathInterpolator(0.33f, 0f, 0.67f, 1));
        animators.add(memDesFadeAnimator);
        ObjectAnimator spaceTitleFadeAnimator = ObjectAnimator.ofFloat(spaceTitleText, ALPHA, new float[]{1.0f, 0.0f});
        spaceTitleFadeAnimator.setDuration(250);
        spaceTitleFadeAnimator.setInterpolator(new PathInterpolator(0.33f, 0f, 0.67f, 1));
        animators.add(spaceTitleFadeAnimator);
        ObjectAnimator spaceDesFadeAnimator = ObjectAnimator.ofFloat(spaceDesText, ALPHA, new float[]{1.0f, 0.0f});
        spaceDesFadeAnimator.setDuration(250);
        spaceDesFadeAnimator.setInterpolator(new PathInterpolator(0.33f, 0f, 0.67f, 1));
        animators.add(spaceDesFadeAnimator);
        rocketSet.playTogether(animators);
        rocketSet.start();
    }

    /**
     * Builds one flame flicker: scaleY goes 1 to 1.4 to 0.7 to 1.6 and back to 1, in steps of 161,
     * 152, 134 and 143 ms, 590 ms in all. It replaces rocketFireSet and is returned so
     * startCleanMemoryAnim can embed it.
     */
    private Animator createRocketFireAnim() {
        DisplayUtils.cancelAnimator(rocketFireSet, false);
        rocketFireSet = new AnimatorSet();
        ObjectAnimator scaleStartAnimator = ObjectAnimator.ofFloat(rocketFire, SCALE_Y, new float[]{1.0f, 1.4f});
        scaleStartAnimator.setDuration(161);
        scaleStartAnimator.setInterpolator(new LinearInterpolator());
        ObjectAnimator scaleShrinkAnimator = ObjectAnimator.ofFloat(rocketFire, SCALE_Y, new float[]{1.4f, 0.7f});
        scaleShrinkAnimator.setDuration(152);
        scaleShrinkAnimator.setInterpolator(new LinearInterpolator());
        ObjectAnimator scaleGrowAnimator = ObjectAnimator.ofFloat(rocketFire, SCALE_Y, new float[]{0.7f, 1.6f});
        scaleGrowAnimator.setDuration(134);
        scaleGrowAnimator.setInterpolator(new LinearInterpolator());
        ObjectAnimator scaleEndAnimator = ObjectAnimator.ofFloat(rocketFire, SCALE_Y, new float[]{1.6f, 1.0f});
        scaleEndAnimator.setDuration(143);
        scaleEndAnimator.setInterpolator(new LinearInterpolator());
        rocketFireSet.playSequentially(new Animator[]{scaleStartAnimator, scaleShrinkAnimator, scaleGrowAnimator, scaleEndAnimator});
        rocketFireSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Loops by building a new set each time one ends. The loop stops at the first end
                // after status leaves 3.
                if (status == STATUS_CLEANING) {
                    createRocketFireAnim().start();
                }
            }
        });
        return rocketFireSet;
    }

    /**
     * Runs one 9-second wiggle on the rocket's vertical position. Each frame passes the elapsed
     * value to a RandomBezierMotion built with 0 and 15dp at speed 1.5, then adds the y value from
     * getPosition to the translation captured at start.
     */
    private void startRocketWiggle() {
        final RandomBezierMotion randomBezierMotion = new RandomBezierMotion(0, DisplayUtils.dpToPx(this.getContext(), 15));
        randomBezierMotion.setSpeed(1.5f);
        if (wiggleAnimator != null) {
            // Listeners are removed before cancel so the old wiggle stops writing translationY.
            wiggleAnimator.removeAllUpdateListeners();
            wiggleAnimator.cancel();
        }
        // The animated value counts 0 to 9000 over 9000 ms and is passed to setCurrentTime each
        // frame. The wiggle runs once and does not repeat.
        wiggleAnimator = ValueAnimator.ofInt(new int[]{0, 9000});
        wiggleAnimator.setDuration(9000);
        wiggleAnimator.setInterpolator(new LinearInterpolator());
        // Captured once. When called from the rise's end listener, this is the risen position of
        // -20dp.
        final float baseY = rocketLayout.getTranslationY();
        wiggleAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int nowTime = (Integer) animation.getAnimatedValue();
                randomBezierMotion.setCurrentTime(nowTime);
                float[] position = randomBezierMotion.getPosition();
                float posY = baseY + position[1];
                rocketLayout.setTranslationY(posY);
            }
        });
        LogUtils.debug(TAG, "startRocketWiggle...");
        wiggleAnimator.start();
    }

    /**
     * Plays the start of memory cleaning all at once. The shield shrinks from 1 to 0.7 and fades
     * out over 350 ms, the jet fades in over 250 ms, and the rocket rises from 0 to -20dp in 500
     * ms. The flame loop starts, the caption fades out, swaps its text and fades back in by 583
     * ms, and the clouds are shown.
     */
    public void startCleanMemoryAnim() {
        LogUtils.debug(TAG, "startCleanMemoryAnim...");
        DisplayUtils.cancelAnimator(cleanMemorySet, false);
        cleanMemorySet = new AnimatorSet();
        ValueAnimator scaleShieldAnimator = ValueAnimator.ofFloat(new float[]{1.0f, 0.7f});
        scaleShieldAnimator.setDuration(350);
        scaleShieldAnimator.setInterpolator(new PathInterpolator(0.25f, -0.07f, 0.25f, 1));
        scaleShieldAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float scale = (float) animation.getAnimatedValue();
                shieldView.setScaleX(scale);
                shieldView.setScaleY(scale);
            }
        });
        ObjectAnimator shieldAlphaAnimator = ObjectAnimator.ofFloat(shieldView, ALPHA, new float[]{1.0f, 0.0f});
        shieldAlphaAnimator.setDuration(350);
        shieldAlphaAnimator.setInterpolator(new PathInterpolator(0.28f, 0.56f, 0.2f, 1));
        // Alpha is zeroed before the jet is made visible so it cannot flash at full opacity.
        rocketJet.setAlpha(0f);
        rocketJet.setVisibility(VISIBLE);
        ObjectAnimator jetFadeInAnimator = ObjectAnimator.ofFloat(rocketJet, ALPHA, new float[]{0.0f, 1.0f});
        jetFadeInAnimator.setDuration(250);
        jetFadeInAnimator.setInterpolator(new LinearInterpolator());
        // The rise always starts from 0, not from the rocket's current translation.
        ObjectAnimator rocketRiseAnimator = ObjectAnimator.ofFloat(rocketLayout, TRANSLATION_Y, new float[]{0, DisplayUtils.dpToPx(getContext(), -20)});
        rocketRiseAnimator.setDuration(500);
        rocketRiseAnimator.setInterpolator(new PathInterpolator(0.25f, 0.1f, 0.25f, 1));
        rocketRiseAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Checked when the 500 ms rise ends, so the wiggle starts only if cleaning is
                // still the current state.
                if (status == STATUS_CLEANING) {
                    startRocketWiggle();
                }
            }
        });
        ObjectAnimator initStatusFadeOutAnimator = ObjectAnimator.ofFloat(initStatusText, ALPHA, new float[]{1.0f, 0.0f});
        initStatusFadeOutAnimator.setDuration(200);
        initStatusFadeOutAnimator.setInterpolator(new PathInterpolator(0.33f, 0f, 0.67f, 1));
        initStatusFadeOutAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // The caption text is swapped at the end of the 200 ms fade-out, exactly when
                // initStatusFadeInAnimator begins fading it back in after its 200 ms delay.
                initStatusText.setText(R.string.cleaning_memory);
            }
        });

        ObjectAnimator initStatusFadeInAnimator = ObjectAnimator.ofFloat(initStatusText, ALPHA, new float[]{0.0f, 1.0f});
        initStatusFadeInAnimator.setDuration(383);
        initStatusFadeInAnimator.setStartDelay(200);
        initStatusFadeInAnimator.setInterpolator(new PathInterpolator(0.33f, 0f, 0.67f, 1));
        cleanMemorySet.playTogether(new Animator[]{shieldAlphaAnimator, scaleShieldAnimator, jetFadeInAnimator, rocketRiseAnimator, createRocketFireAnim(), initStatusFadeOutAnimator, initStatusFadeInAnimator});
        cleanMemorySet.start();
        cloudView.showClouds();
    }

    /**
     * Applies a state change and records it. Each branch compares against the previous status,
     * which is still in the field until the end. Unmatched values change no views but are still
     * stored.
     */
    public void updateCleanStatus(Bundle extra) {
        int updateStatus = extra.getInt("status");
        LogUtils.debug(TAG, "updateCleanStatus " + updateStatus + ", last status:" + status);
        switch (updateStatus) {
            case STATUS_PREPARE_CLEAN:
            // States 1 and 2 share the reset and differ only in showing the normal or the
            // lightning icon.
            case 2:
                targetSize = 0;
                currentSize = 0;
                lightningVirtualView.setVisibility(GONE);
                if (updateStatus == STATUS_PREPARE_CLEAN) {
                    normalView.setVisibility(VISIBLE);
                    lightningView.setVisibility(GONE);
                } else {
                    normalView.setVisibility(GONE);
                    lightningView.setVisibility(VISIBLE);
                }
                // The rocket launches when "has_anim" is true or when coming from state 5. In the
                // state 5 case the result texts are on screen, and startRocketLaunch fades them
                // out.
                if (extra.getBoolean("has_anim", false) || status == 5) {
                    startRocketLaunch();
                    break;
                }
                // Without animation, the rocket and caption are put straight into their resting
                // positions.
                cleanStatusLayout.setVisibility(GONE);
                rocketLayout.setTranslationY(0f);
                rocketJet.setVisibility(GONE);
                initStatusText.setVisibility(VISIBLE);
                initStatusText.setTranslationY(0f);
                initStatusText.setText(R.string.clean_init_status);
                break;
            // State 3 only adjusts visibility. The motion comes from startCleanMemoryAnim.
            case STATUS_CLEANING:
                cleanStatusLayout.setVisibility(GONE);
                rocketLayout.setVisibility(VISIBLE);
                initStatusText.setVisibility(VISIBLE);
                break;
            case STATUS_CLEAN_CACHE:
                // Updated on every state-4 update, including repeats, so a running counter chases
                // the latest size.
                targetSize = extra.getLong("space_clean", 0);
                LogUtils.debug(TAG, " mTargetCacheSize " + targetSize + " status:" + status);
                // The first entry into 4 builds the layout. Later state-4 updates only matter when
                // the first positive size arrives.
                if (status != STATUS_CLEAN_CACHE) {
                    cleanStatusLayout.setVisibility(VISIBLE);
                    spaceTitleText.setVisibility(GONE);
                    spaceDesText.setVisibility(GONE);
                    normalView.setVisibility(GONE);
                    lightningView.setVisibility(VISIBLE);
                    lightningVirtualView.setVisibility(VISIBLE);
                    memTitleText.setVisibility(VISIBLE);
                    memTitleText.setText(R.string.clean_files);
                    cancelButton.setVisibility(VISIBLE);
                    // Example: space_clean 0 shows the spinning wait view. A later update with
                    // space_clean 500 finds memDesText GONE and goes to showResultFromWait at 603.
                    if (targetSize > 0) {
                        waitView.setVisibility(GONE);
                        memDesText.setVisibility(View.VISIBLE);
                        memDesText.setText(CleanUtils.formatSize(getContext(), 0));
                        startCountAnim();
                        break;
                    }
                    memDesText.setVisibility(View.GONE);
                    waitView.setVisibility(View.VISIBLE);
                    waitView.startAnimation();
                    break;
                } else if (targetSize > 0 && memDesText.getVisibility() == View.GONE) {
                    showResultFromWait();
                    startCountAnim();
                    break;
                }
                break;
            case 5:
                // Stops the counter so it no longer overwrites memDesText.
                if (countAnimator != null) {
                    countAnimator.cancel();
                }
                // Tested with the previous status, because status is reassigned only after the
                // switch.
                if (CleanUtils.isLightStyle(status)) {
                    rocketLayout.setVisibility(GONE);
                }
                initStatusText.setVisibility(GONE);
                lightningView.setVisibility(GONE);
                // Clears showEnterAnim so the lightning loop does not restart.
                cancelEnterAnim();
                lightningVirtualView.setVisibility(GONE);
                normalView.setVisibility(VISIBLE);
                waitView.stopAnimation();
                // If the normal icon's drawable is Animatable, it is started.
                Drawable drawable = normalView.getDrawable();
                if (drawable instanceof Animatable) {
                    ((Animatable) drawable).start();
                }
                cleanStatusLayout.setVisibility(VISIBLE);
                // The result area is made visible first so the fade-out and the new texts can
                // show.
                hideStatusThenUpdate(extra);
                break;
        }
        // Stored after the switch so each branch sees the old value. Listeners created earlier,
        // such as the flame loop or the wiggle trigger, read this new value when they fire.
        status = updateStatus;
    }

    /**
     * Plays the move into cache cleaning. With showEnterAnimate, the wiggle and clouds stop, the
     * shield returns to full size and opacity after 217 ms, and the rocket flies to -176dp by 250
     * ms. The caption fades and lifts 8dp, and after 250 ms both are hidden. Without it, they are
     * hidden at once. In either case, a lightning pulse is added with a 300 ms delay.
     */
    public void startCleanCacheAnim(final Bundle extra, boolean showEnterAnimate, int newStatus) {
        DisplayUtils.cancelAnimator(cacheSet, false);
        cacheSet = new AnimatorSet();
        ArrayList<Animator> animators = new ArrayList<>();
        LogUtils.debug(TAG, "startCleanCacheAnim, showEnterAnimate " + showEnterAnimate + " status:" + status);
        if (showEnterAnimate) {
            // The wiggle is stopped before the rocket's translation is read, so the flight starts
            // from its last wiggle position and no wiggle frame can fight the flight.
            stopWiggleAnim();
            ValueAnimator scaleShield = ValueAnimator.ofFloat(new float[]{0.7f, 1.0f});
            scaleShield.setDuration(350);
            scaleShield.setStartDelay(217);
            scaleShield.setInterpolator(new PathInterpolator(0.25f, 0.12f, 0.25f, 1));
            scaleShield.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float scale = (float) animation.getAnimatedValue();
                    shieldView.setScaleX(scale);
                    shieldView.setScaleY(scale);
                }
            });
            animators.add(scaleShield);
            ObjectAnimator shieldIn = ObjectAnimator.ofFloat(shieldView, ALPHA, new float[]{0.0f, 1.0f});
            shieldIn.setDuration(350);
            shieldIn.setStartDelay(217);
            shieldIn.setInterpolator(new PathInterpolator(0.25f, 0.1f, 0.25f, 1));
            animators.add(shieldIn);
            Context context = getContext();
            // A smaller translationY moves the view up, so this is a 4dp upward nudge over 50 ms
            // before the main flight.
            float shiftedY = rocketLayout.getTranslationY() - DisplayUtils.dpToPx(context, 4);
            ObjectAnimator rocketShiftUp = ObjectAnimator.ofFloat(rocketLayout, TRANSLATION_Y, new float[]{rocketLayout.getTranslationY(), shiftedY});
            rocketShiftUp.setDuration(50);
            rocketShiftUp.setInterpolator(new PathInterpolator(0.17f, 0f, 0.83f, 1));
            animators.add(rocketShiftUp);
            ObjectAnimator rocketFlyUp = ObjectAnimator.ofFloat(rocketLayout, TRANSLATION_Y, new float[]{shiftedY, DisplayUtils.dpToPx(context, -176)});
            rocketFlyUp.setStartDelay(50);
            rocketFlyUp.setDuration(200);
            rocketFlyUp.setInterpolator(new PathInterpolator(0.17f, 0f, 0.83f, 1));
            animators.add(rocketFlyUp);
            ObjectAnimator initFadeOut = ObjectAnimator.ofFloat(initStatusText, ALPHA, new float[]{1.0f, 0.0f});
            initFadeOut.setDuration(200);
            initFadeOut.setInterpolator(new PathInterpolator(0.33f, 0f, 0.67f, 1));
            animators.add(initFadeOut);
            // Reset first so the caption always ends at -8dp.
            initStatusText.setTranslationY(0f);
            float endY = initStatusText.getTranslationY() - DisplayUtils.dpToPx(context, 8);
            ObjectAnimator initMove = ObjectAnimator.ofFloat(initStatusText, TRANSLATION_Y, new float[]{initStatusText.getTranslationY(), endY});
            initMove.setDuration(350);
            initMove.setInterpolator(new PathInterpolator(0.25f, 0.1f, 0.25f, 1));
            animators.add(initMove);
            // 250 ms is when the 50 ms nudge and the 200 ms flight both end.
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    rocketLayout.setVisibility(GONE);
                    initStatusText.setVisibility(GONE);
                }
            }, 250);
        } else {
            rocketLayout.setVisibility(GONE);
            initStatusText.setVisibility(GONE);
        }
        // Only when newStatus is 4 do the texts and cancel button start transparent and come in.
        // Each fades in over 200 ms after a 150 ms delay and slides up 18dp over 350 ms.
        if (newStatus == STATUS_CLEAN_CACHE) {
            memTitleText.setAlpha(0f);
            waitView.setAlpha(0f);
            cancelButton.setAlpha(0f);
            memDesText.setAlpha(0f);
            ObjectAnimator memTitleFadeIn = ObjectAnimator.ofFloat(memTitleText, ALPHA, new float[]{0.0f, 1.0f});
            memTitleFadeIn.setDuration(200);
            memTitleFadeIn.setStartDelay(150);
            memTitleFadeIn.setInterpolator(new PathInterpolator(0.33f, 0f, 0.67f, 1));
            animators.add(memTitleFadeIn);
            float memTitleEndY = memTitleText.getTranslationY() + DisplayUtils.dpToPx(getContext(), 18);
            ObjectAnimator memTitleMoveIn = ObjectAnimator.ofFloat(memTitleText, TRANSLATION_Y, new float[]{memTitleEndY, memTitleText.getTranslationY()});
            memTitleMoveIn.setDuration(350);
            memTitleMoveIn.setInterpolator(new PathInterpolator(0.25f, 0.07f, 0.25f, 1));
            animators.add(memTitleMoveIn);
            View desTextView = memDesText;
            // The same choice as in updateCleanStatus: with no positive space_clean yet, the wait
            // view animates in and memDesText is hidden. Otherwise memDesText animates in and the
            // wait view is hidden.
            if (extra.getLong("space_clean", 0) <= 0) {
                desTextView = waitView;
                memDesText.setVisibility(GONE);
            } else {
                waitView.setVisibility(GONE);
            }
            ObjectAnimator desFadeIn = ObjectAnimator.ofFloat(desTextView, ALPHA, new float[]{0.0f, 1.0f});
            desFadeIn.setDuration(200);
            desFadeIn.setStartDelay(150);
            desFadeIn.setInterpolator(new PathInterpolator(0.33f, 0f, 0.67f, 1));
            animators.add(desFadeIn);
            float desEndY = desTextView.getTranslationY() + DisplayUtils.dpToPx(getContext(), 18);
            ObjectAnimator desMoveIn = ObjectAnimator.ofFloat(desTextView, TRANSLATION_Y, new float[]{desEndY, desTextView.getTranslationY()});
            desMoveIn.setDuration(350);
            desMoveIn.setInterpolator(new PathInterpolator(0.25f, 0.07f, 0.25f, 1));
            animators.add(desMoveIn);
            ObjectAnimator cancelFadeIn = ObjectAnimator.ofFloat(cancelButton, ALPHA, new float[]{0.0f, 1.0f});
            cancelFadeIn.setDuration(200);
            cancelFadeIn.setStartDelay(150);
            cancelFadeIn.setInterpolator(new PathInterpolator(0.33f, 0f, 0.67f, 1));
            animators.add(cancelFadeIn);
            float cancelEndY = cancelButton.getTranslationY() + DisplayUtils.dpToPx(getContext(), 18);
            ObjectAnimator cancelMoveIn = ObjectAnimator.ofFloat(cancelButton, TRANSLATION_Y, new float[]{cancelEndY, cancelButton.getTranslationY()});
            cancelMoveIn.setDuration(350);
            cancelMoveIn.setInterpolator(new PathInterpolator(0.25f, 0.07f, 0.25f, 1));
            animators.add(cancelMoveIn);
        }
        // Set before the pulse is built so its end listener can keep the loop going while status
        // is 4.
        showEnterAnim = true;
        // The returned set is also lightningSet. Adding it to cacheSet makes it play inside that
        // set with its own 300 ms delay.
        lightningAnim = createLightningAnimator(300);
        animators.add(lightningAnim);
        cacheSet.playTogether(animators);
        cacheSet.start();
    }

    /**
     * Listeners are removed before cancel so no further frame moves the rocket. Hiding the clouds
     * pairs with showClouds in startCleanMemoryAnim.
     */
    public void stopWiggleAnim() {
        LogUtils.debug(TAG, "stopWiggleAnim...");
        if (wiggleAnimator != null) {
            wiggleAnimator.removeAllUpdateListeners();
            wiggleAnimator.cancel();
        }
        cloudView.hideClouds();
    }

    /**
     * The flag is cleared before cancelling because cancel ends the set, and the end listener
     * would otherwise start a new pulse while status is 4.
     */
    public void cancelEnterAnim() {
        showEnterAnim = false;
        if (lightningAnim != null) {
            lightningAnim.cancel();
        }
    }

    /**
     * Pauses the wiggle and the cloud animation together. resumeWiggleAnim continues both.
     */
    public void pauseWiggleAnim() {
        if (wiggleAnimator != null) {
            wiggleAnimator.pause();
        }
        cloudView.pauseAnimation();
    }

    public void resumeWiggleAnim() {
        if (wiggleAnimator != null) {
            wiggleAnimator.resume();
        }
        cloudView.resumeAnimation();
    }

    /**
     * Acts only on the current pulse. A new pulse started by the loop is reached through the
     * updated lightningAnim.
     */
    public void pauseEnterAnim() {
        if (lightningAnim != null) {
            lightningAnim.pause();
        }
    }

    public void resumeEnterAnim() {
        if (lightningAnim != null) {
            lightningAnim.resume();
        }
    }

    /**
     * Inflation happens here rather than in the constructor or onFinishInflate, so it is repeated
     * on each attach. An exception from initViews is caught and only logged.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        try {
            initViews();
        } catch (Exception e) {
            LogUtils.debug(TAG, "onFinishInflate e " + e);
        }
    }

    /**
     * Removing the children lets the next attach inflate a fresh layout without duplicates. The
     * animators are cancelled first, while their target views are still present.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        cancelAllAnimators();
        removeAllViewsInLayout();
    }

    /**
     * Only logs. No views are looked up here.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        LogUtils.debug(TAG, "onFinishInflate.. ");
    }

    /**
     * May be called at any time, because the click wrapper reads the field on each click.
     */
    public void setCancelListener(View.OnClickListener listener) {
        this.cancelListener = listener;
    }

    /**
     * Takes effect only at the next attach, when initViews reads the flag.
     */
    public void setLightWidget(boolean lightWidget) {
        this.lightWidget = lightWidget;
    }
}
