package com.obnevo.simplus.vendors.pulllistview.internal;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * The strip revealed when the list is pulled past its start or end: a fixed-height area with a
 * spinner that turns while refreshing.
 */
public class LoadingLayout extends FrameLayout {

    private final ProgressBar progressBar;
    private final int contentSize;

    public LoadingLayout(Context context) {
        super(context);
        contentSize = Math.round(60 * context.getResources().getDisplayMetrics().density);
        setMinimumHeight(contentSize);
        progressBar = new ProgressBar(context);
        progressBar.setIndeterminate(true);
        progressBar.setVisibility(View.INVISIBLE);
        addView(progressBar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    public final int getContentSize() {
        return contentSize;
    }

    public void refreshing() {
        progressBar.setVisibility(View.VISIBLE);
    }

    public void reset() {
        progressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * Hides the content while another layout shows the refresh in its place.
     */
    public void hideAllViews() {
        progressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * Brings back content that hideAllViews hid.
     */
    public void showInvisibleViews() {
        if (progressBar.getVisibility() == View.INVISIBLE) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }
}
