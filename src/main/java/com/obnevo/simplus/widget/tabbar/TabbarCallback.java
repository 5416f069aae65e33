package com.obnevo.simplus.widget.tabbar;

public interface TabbarCallback {
    void onTabSelected(int index);
}
