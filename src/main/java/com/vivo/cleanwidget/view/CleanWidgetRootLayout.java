/*
 * Hosts a widget's clean-status view inside RemoteViews and keeps a Messenger binding to
 * CleanWidgetService for as long as the widget is shown. Attaching binds the service, lays out the
 * status view for the current desktop and registers a settings observer; detaching unbinds and
 * unregisters. The launcher's onActive and onInactive calls are sent to the service as what 1 or 2
 * with the widget id and motion, and they resume or pause the status view's animations. Going
 * inactive also schedules an unbind 30 s later. Status bundles arrive through updateCleanStatus,
 * which records the time, drives the status view's animations and binds again when needed.
 */
package com.vivo.cleanwidget.view;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.database.ContentObserver;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.RemotableViewMethod;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.vivo.cleanwidget.util.CleanUtils;
import com.vivo.cleanwidget.util.LogUtils;
import com.vivo.common.widget.BBKAnimWidgetBase;
import com.vivo.widget.cleanspeed.R;

@RemoteViews.RemoteView
public class CleanWidgetRootLayout extends RelativeLayout implements BBKAnimWidgetBase {
    private static final String TAG = "CleanWidgetRootLayout";
    /**
     * Static, so one value is shared by every instance in the process; updateNameColor on any
     * instance sets it, and a later initViews in another instance applies it.
     */
    private static boolean sBlackName = false;
    /**
     * Set from bindService's result and cleared only by stopKeepAliveService; it stops a second
     * bind, and every message send also requires it.
     */
    public boolean mBind = false;
    private boolean mActive = false;
    private boolean mIsLightWidget = false;
    private boolean mIsNeedShowCleanAnim;
    /**
     * The last motion from onActive or onInactive, kept so onServiceConnected can send it again
     * for an active view.
     */
    private int mMotion = 0;
    /**
     * Stays 0 until an updateCleanStatus bundle carries "widget_id"; after that it is kept. It
     * goes out as arg1 of each active message.
     */
    private int mWidgetId = 0;
    /**
     * Status code from the latest bundle, starting at 1; it becomes -1 when a bundle has no
     * "status".
     */
    private int mStatus = 1;
    /**
     * Set on each updateCleanStatus; onActive compares it with the clock to catch a status that
     * has not changed for over 40 s.
     */
    private long mLastUpdateTime;
    private CleanMainStatusView mCleanStatusView;
    private TextView mWidgetName;
    private static final int DELAY_TIME_UNBOUND_SERVICE = 30000;
    private static final int MSG_UNBOUND_SERVICE = 100;
    private Handler mHandler = new WidgetHandler(Looper.getMainLooper());
    private IBinder mService;
    private Messenger mServiceMessenger;
    /**
     * Only MSG_UNBOUND_SERVICE is acted on, and it unbinds only if the status is a light style
     * when the message fires, so a view in any other status stays bound.
     */
    class WidgetHandler extends Handler {
        public WidgetHandler(Looper mainLooper) {
            super(mainLooper);
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg == null) {
                return;
            }
            LogUtils.debug(TAG, "handleMessage msg.what=" + msg.what);
            switch (msg.what) {
                case MSG_UNBOUND_SERVICE:
                    if (CleanUtils.isLightStyle(mStatus)) {
                        stopKeepAliveService();
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * The same object must be given to bindService and unbindService for the unbind to match the
     * bind.
     */
    private ServiceConnection mWidgetConn = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mBind = true;
            mService = service;
            mServiceMessenger = new Messenger(mService);
            LogUtils.debug(TAG, "onServiceConnected, " + "active:" + mActive + ", " +
                    "status:" + mStatus + ", widgetId:" +
                    mWidgetId);
            // Sent with what 4 and motion -1 once per connection. Before this point triggerActive
            // does nothing, because mServiceMessenger is still null, so an active view sends its
            // active message again here.
            triggerActive(4, -1);
            if (mActive) {
                triggerActive(1, mMotion);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            LogUtils.debug(TAG, "onServiceDisconnected, " + "status" +
                    ":" + mStatus + ", widgetId:" + mWidgetId);
            // mBind stays true: the binding is still registered, and the system connects it again
            // when the service runs again.
            mService = null;
            mServiceMessenger = null;
            //被系统杀掉，并且在清理中间状态，回到初始状态
            if (CleanUtils.isDarkStyle(mStatus) || mStatus == 5) {
                enterCleanStatus(1);
            }
        }
    };

    /**
     * Callbacks run on mHandler, that is on the main thread; a change lays the view out again only
     * on a non-default desktop, and any exception is logged.
     */
    private ContentObserver mScaleObserver = new ContentObserver(mHandler) {
        @Override
        public void onChange(boolean selfChange) {
            LogUtils.debug(TAG, "onchange value:" + selfChange);
            try {
                if (!CleanUtils.isDefaultDesktop(getContext())) {
                    initViews();
                }
            }catch (Exception e){
                LogUtils.error(TAG,"scale onchange error:"+e.toString());
            }
        }
    };

    /**
     * Used for inflation from layout XML; all setup waits for onAttachedToWindow.
     */
    public CleanWidgetRootLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onAttachedToWindow() {
        LogUtils.debug(TAG, "onAttachedToWindow");
        // bindService returns at once; onServiceConnected arrives later on the main thread, after
        // initViews has finished.
        connectWidgetLauncherService();
        super.onAttachedToWindow();
        initViews();
        registerObserver();
    }
    /**
     * Chooses one of three size and background sets: non-default desktop (name hidden, small or
     * normal size, centred vertically), desktop 57 (its own size and title margin), or the
     * default. The light drawables are used when the root id is widget_root_layout_light. An
     * exception, such as a missing child view, is logged and skips the remaining steps.
     */
    private void initViews() {
           try {
                mCleanStatusView = findViewById(R.id.clean_status_view);
                mIsLightWidget = getId() == R.id.widget_root_layout_light;
                mCleanStatusView.setLightWidget(mIsLightWidget);
                LogUtils.debug(TAG, "initViews, isLight:" + mIsLightWidget);
                mWidgetName = findViewById(R.id.tv_widget_name);
                // A click sends what 3 only while the service is connected; otherwise it is
                // dropped.
                mCleanStatusView.setCancelListener(new OnClickListener() {
                    @Override public void onClick(View v) {
                        LogUtils.debug(TAG, "clean cancel clicked, mBind:" + mBind);
                        triggerCancel();
                    }
                });
                LayoutParams lp = (LayoutParams) mCleanStatusView.getLayoutParams();

                int background;
                if (!CleanUtils.isDefaultDesktop(getContext())) {
                    boolean isSmall = CleanUtils.isSmallIcon(getContext());
                    LogUtils.debug(TAG, "desktop b, is small " + isSmall);
                    background = mIsLightWidget ? R.drawable.clean_widget_view_bg_b_light :
                            R.drawable.clean_widget_view_bg_b;
                    // Because the name is hidden here, updateWidgetNameColor leaves it uncoloured.
                    mWidgetName.setVisibility(GONE);
                    lp.width = getResources().getDimensionPixelSize(
                            isSmall ? R.dimen.widget_width_b_small : R.dimen.widget_width_b);
                    lp.height = getResources().getDimensionPixelSize(
                            isSmall ? R.dimen.widget_height_b_small : R.dimen.widget_height_b);
                    lp.addRule(CENTER_VERTICAL);
                } else if (CleanUtils.isDesktop57(getContext())) {
                    LogUtils.debug(TAG, "desktop 57");
                    background = mIsLightWidget ? R.drawable.clean_widget_view_bg_a57_light :
                            R.drawable.clean_widget_view_bg_a57;
                    lp.width = getResources().getDimensionPixelSize(R.dimen.widget_width_a57);
                    lp.height = getResources().getDimensionPixelSize(R.dimen.widget_height_a57);
                    LayoutParams titleLp = (LayoutParams) mWidgetName.getLayoutParams();
                    titleLp.topMargin =
                            getResources().getDimensionPixelSize(R.dimen.name_margin_top_57);
                    mWidgetName.setLayoutParams(titleLp);
                } else {
                    background = mIsLightWidget ? R.drawable.clean_widget_view_bg_a_light :
                            R.drawable.clean_widget_view_bg_a;
                    lp.width = getResources().getDimensionPixelSize(R.dimen.widget_width_a);
                    lp.height = getResources().getDimensionPixelSize(R.dimen.widget_height_a);
                }
                mCleanStatusView.setBackgroundResource(background);
                mCleanStatusView.setLayoutParams(lp);
                updateWidgetNameColor();
            } catch (Exception e) {
                LogUtils.debug(TAG, "onFinishInflate e " + e);
           }
    }
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        LogUtils.debug(TAG, "onFinishInflate");
    }

    @Override
    protected void onDetachedFromWindow() {
        LogUtils.debug(TAG, "onDetachedFromWindow, " + "bind:" + mBind);
        // Unbinding before detach clears the messenger, so later triggerActive or triggerCancel
        // calls send nothing.
        stopKeepAliveService();
        super.onDetachedFromWindow();
        // This also removes the pending delayed unbind, which has no work left once the view is
        // unbound.
        unregisterObserver();
    }

    /**
     * Uses an explicit intent by class and package, and BIND_AUTO_CREATE starts the service if it
     * is not running. An exception leaves mBind false, so the next call from attach, onActive or
     * updateCleanStatus tries again; while bound, the method does nothing.
     */
    private void connectWidgetLauncherService() {
        if (!mBind) {
            Intent intent = new Intent();
            intent.setClassName("com.vivo.widget.cleanspeed",
                    "com.vivo.cleanwidget.CleanWidgetService");
            intent.setPackage("com.vivo.widget.cleanspeed");
            try {
                mBind = getContext().bindService(intent, mWidgetConn, Context.BIND_AUTO_CREATE);
            } catch (Exception e) {
                LogUtils.debug(TAG, "bind clean speed service e " + e);
            }
            LogUtils.debug(TAG, "connectWidgetLauncherService, " + "isBind = " + mBind);
        }
    }
    /**
     * The flag and the messenger are cleared before unbinding so sends stop at once; unbindService
     * does not call onServiceDisconnected.
     */
    private void stopKeepAliveService() {
        if (mBind) {
            mBind = false;
            mService = null;
            mServiceMessenger = null;
            try {
                getContext().unbindService(mWidgetConn);
            } catch (Exception e) {
                LogUtils.debug(TAG, "unbind service e " + e);
            }
            LogUtils.debug(TAG, "stopKeepAliveService");
        }
    }
    @Override
    public void onActive(int motion, int direction) {
        LogUtils.debug(TAG, "onActive, motion:" + motion + ", direction:" + direction);
        try {
            mActive = true;
            mMotion = motion;
            connectWidgetLauncherService();
            // If the service is not connected yet this send is dropped, and onServiceConnected
            // sends it again using mActive and mMotion.
            triggerActive(1, motion);
            if(mCleanStatusView!=null) {
                if (mStatus == 3) {
                    mCleanStatusView.resumeWiggleAnim();
                } else if (mStatus == 4) {
                    mCleanStatusView.resumeEnterAnim();
                }
            }
            // Example: the last update was at t and now is t+41000 ms with a status that is not a
            // light style, so the view is reset to status 1 with has_anim.
            if (System.currentTimeMillis() - mLastUpdateTime > 40000L
                    && !CleanUtils.isLightStyle(mStatus)) {
                LogUtils.debug(TAG, "status error, enter init status, " + mStatus);
                enterCleanStatus(1);
            }
            // Cancels an unbind scheduled by an earlier onInactive, so the binding is kept while
            // the widget is shown.
            mHandler.removeMessages(MSG_UNBOUND_SERVICE);
        } catch (Exception e) {
            LogUtils.debug(TAG, "onActive e " + e);
        }
    }
    @Override
    public void onInactive(int motion) {
        LogUtils.debug(TAG, "onInactive, motion:" + motion + ", mActive:" + mActive);
        // A repeated inactive call only records the motion; it sends nothing and does not schedule
        // the unbind again.
        if (!mActive) {
            mMotion = motion;
            return;
        }
        try {
            mActive = false;
            mMotion = motion;
            triggerActive(2, motion);
            if(mCleanStatusView!=null) {
                if (mStatus == 3) {
                    mCleanStatusView.pauseWiggleAnim();
                } else if (mStatus == 4) {
                    mCleanStatusView.pauseEnterAnim();
                }
            }
            mHandler.removeMessages(MSG_UNBOUND_SERVICE);
            // After 30000 ms WidgetHandler unbinds, but only if the status is then a light style.
            mHandler.sendEmptyMessageDelayed(MSG_UNBOUND_SERVICE, DELAY_TIME_UNBOUND_SERVICE);
        } catch (Exception e) {
            LogUtils.debug(TAG, "onInactive e " + e);
        }
    }
    /**
     * Builds the same kind of bundle a remote caller sends, adding has_anim only for status 1, and
     * runs it through updateCleanStatus so the timestamp and animation logic apply too.
     */
    private void enterCleanStatus(int status) {
        LogUtils.debug(TAG, "enterCleanStatus mStatus:" + mStatus + " status:" + status);
        Bundle bundle = new Bundle();
        bundle.putInt("status", status);
        if (status == 1) {
            bundle.putBoolean("has_anim", true);
        }
        updateCleanStatus(bundle);
    }
    /**
     * Callable through RemoteViews. The status is stored even when the status view is null (before
     * initViews), but nothing is drawn then. Example 1→3→4: at 3 the memory animation starts and
     * the flag is set; at 4 startCleanCacheAnim(extras, true, 4) runs before the bundle reaches
     * the status view, and the flag is cleared.
     */
    @RemotableViewMethod
    public void updateCleanStatus(Bundle extras) {
        try {
            mLastUpdateTime = System.currentTimeMillis();
            int lastStatus = mStatus;
            mStatus = extras.getInt("status", -1);
            if (mWidgetId==0) {
                mWidgetId = extras.getInt("widget_id");
            }
            LogUtils.debug(TAG, "updateCleanStatus " + mStatus + " widgetId:" + mWidgetId
                                + " lastStatus:" + lastStatus);
            if (mCleanStatusView == null) {
                LogUtils.debug(TAG, "updateCleanStatus is null");
                return;
            }
            if (mStatus == 3) {
                mCleanStatusView.updateCleanStatus(extras);
                mCleanStatusView.startCleanMemoryAnim();
                mIsNeedShowCleanAnim = true;
            } else {
                // A move from a light style straight to 4 plays the cache animation without the
                // rocket's exit, which plays only after a status 3.
                boolean isStraightToCache = CleanUtils.isLightStyle(lastStatus) &&
                        mStatus == 4;
                if (mIsNeedShowCleanAnim || isStraightToCache) {
                    boolean showEnterAnimate = !isStraightToCache;
                    mCleanStatusView.startCleanCacheAnim(extras, showEnterAnimate, mStatus);
                    mIsNeedShowCleanAnim = false;
                }
                mCleanStatusView.updateCleanStatus(extras);
            }
            // Binds again if the view was unbound, for example after 30 s inactive.
            connectWidgetLauncherService();
        } catch (Exception e) {
            LogUtils.debug(TAG, "updateCleanStatus e " + e);
        }
    }
    /**
     * A "color_whole" of "black" gives black text with a white shadow; any other value, or no
     * value, gives white text with a black shadow.
     */
    @RemotableViewMethod
    public void updateNameColor(Bundle extras) {
        try {
            sBlackName = TextUtils.equals("black", extras.getString("color_whole"));
            LogUtils.debug(TAG, "updateNameColor isBlack:" + sBlackName + ", id:" + mWidgetId);
            updateWidgetNameColor();
        } catch (Exception e) {
            LogUtils.debug(TAG, "updateNameColor e " + e);
        }
    }
    private void updateWidgetNameColor() {
        if (mWidgetName != null && mWidgetName.getVisibility() == VISIBLE) {
            int textColor = sBlackName ? R.color.color_black : R.color.color_white;
            int shadowColor = sBlackName ? R.color.shadow_color_white : R.color.shadow_color_black;
            mWidgetName.setTextColor(getResources().getColor(textColor));
            mWidgetName.setShadowLayer(0.5f, 0, 0.5f, getResources().getColor(shadowColor));
        }
    }
    /**
     * Sends what, with the widget id in arg1 and the motion in arg2. It is dropped silently when
     * there is no connection, and a failed send is only logged.
     */
    private void triggerActive(int what, int motion) {
        if (mServiceMessenger == null || !mBind) {
            return;
        }
        Message msg = Message.obtain();
        msg.what = what;
        msg.arg1 = mWidgetId;
        msg.arg2 = motion;
        try {
            mServiceMessenger.send(msg);
        } catch (Exception e) {
            LogUtils.error(TAG, "triggerActive e:" + e);
        }
    }
    /**
     * Sends what 3 with no arguments, under the same connection check as triggerActive.
     */
    private void triggerCancel() {
        if (mServiceMessenger == null || !mBind) {
            return;
        }
        Message msg = Message.obtain();
        msg.what = 3;
        try {
            mServiceMessenger.send(msg);
        } catch (Exception e) {
            LogUtils.error(TAG, "triggerCancel e:" + e);
        }
    }
    /**
     * Registered for the URI and its descendants on every attach; onDetachedFromWindow unregisters
     * it, keeping the two calls paired.
     */
    private void registerObserver() {
        try {
            getContext().getContentResolver().registerContentObserver(
                Settings.System.getUriFor("deform_icons_size_explore"), true,
                mScaleObserver);
        } catch (Exception e) {
            LogUtils.debug(TAG, "registerObserver e " + e);
        }
    }
    private void unregisterObserver() {
        try {
            getContext().getContentResolver().unregisterContentObserver(mScaleObserver);
            mHandler.removeCallbacksAndMessages(null);
        } catch (Exception e) {
            LogUtils.debug(TAG, "unregisterObserver e " + e);
        }
    }
}
