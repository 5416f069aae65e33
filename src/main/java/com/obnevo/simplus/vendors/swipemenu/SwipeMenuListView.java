package com.obnevo.simplus.vendors.swipemenu;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * The list inside PullToRefreshListView. No swipe menu is configured anywhere, so it behaves as a
 * plain ListView.
 */
public class SwipeMenuListView extends ListView {

    public SwipeMenuListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
