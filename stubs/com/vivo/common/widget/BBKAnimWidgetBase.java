/*
 * Stand-in for the launcher's widget interface: the launcher calls onActive when the widget's
 * page shows and onInactive when it goes.
 */
package com.vivo.common.widget;

public interface BBKAnimWidgetBase {
    void onActive(int motion, int direction);

    void onInactive(int motion);
}
