package com.obnevo.simplus.vendors.pulllistview;

import com.obnevo.simplus.vendors.pulllistview.internal.LoadingLayout;

import java.util.HashSet;

/**
 * Groups the loading layouts that show a pull's progress, so they can be handled as one.
 */
public class LoadingLayoutProxy {

    private final HashSet<LoadingLayout> loadingLayouts = new HashSet<LoadingLayout>();

    public void addLayout(LoadingLayout layout) {
        if (layout != null) {
            loadingLayouts.add(layout);
        }
    }
}
