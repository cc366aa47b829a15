/*
 * Holds the launcher state read from settings. Only the type is ever set; the layout and
 * element-size types keep their defaults and appear only in toString.
 */
package com.vivo.cleanwidget.launcher;

public class LauncherStateInfo {

    private int mLauncherType = 0;
    private int mLauncherLayoutType = 1;
    private int mLauncherElementSizeType = 1;

    public void setLauncherType(int launcherType) {
        mLauncherType = launcherType;
    }

    /**
     * True only for type 1; the default 0 reads as false.
     */
    public boolean isBLauncher() {
       return mLauncherType == 1;
    }

    @Override
    public String toString() {
        return "LauncherStateInfo{" +
                "mLauncherType=" + mLauncherType +
                ", mLauncherLayoutType=" + mLauncherLayoutType +
                ", mLauncherElementSizeType=" + mLauncherElementSizeType +
                '}';
    }

}
