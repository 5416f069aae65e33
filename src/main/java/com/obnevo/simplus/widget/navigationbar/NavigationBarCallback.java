/*
 * Receives the left and right tap events forwarded by NavigationBarView.
 */
package com.obnevo.simplus.widget.navigationbar;

public interface NavigationBarCallback {
    public void onLeftClick();
    public void onRightClick();
}
