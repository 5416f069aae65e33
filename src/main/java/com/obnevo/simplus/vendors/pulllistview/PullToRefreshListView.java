/*
 * Adds a vertical list to the pull-to-refresh base, built as a SwipeMenuListView, that can show
 * its own loading header and footer as list rows. handleStyledAttributes creates those two rows
 * hidden. onRefreshing swaps the base's loading layout for the matching list row so the indicator
 * scrolls with the content, and onReset swaps back and restores the scroll position.
 * createLoadingLayoutProxy also adds the list rows to the proxy. All of this happens only when
 * showLoadingViews is true; otherwise each override defers to the base class.
 */
package com.obnevo.simplus.vendors.pulllistview;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.obnevo.simplus.R;
import com.obnevo.simplus.vendors.pulllistview.internal.LoadingLayout;
import com.obnevo.simplus.vendors.swipemenu.SwipeMenuListView;

public class PullToRefreshListView extends PullToRefreshAdapterViewBase {

    /**
     * Loading layouts that live as list rows; they are null unless showLoadingViews was true when
     * the attributes were handled.
     */
    private LoadingLayout headerLayout;
    private LoadingLayout footerLayout;

    private FrameLayout footerContainer;

    /**
     * Read from the styled attributes and true when the attribute is unset; it gates every
     * override below.
     */
    private boolean showLoadingViews;




    @Override
    protected View createRefreshableView(Context context, AttributeSet attrs) {
        return createListViewWithId(context, attrs);
    }

    public PullToRefreshListView(Context context) {
        super(context);
    }

    public PullToRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public final PullToRefreshBase.Orientation getPullToRefreshScrollDirection() {
        return PullToRefreshBase.Orientation.VERTICAL;
    }

    @Override
    protected void onRefreshing(final boolean doScroll) {
        // refreshableView is cast to ListView throughout because createRefreshableView always
        // builds one.
        final ListAdapter adapter = ((ListView) refreshableView).getAdapter();

        if (!showLoadingViews || !getShowViewWhileRefreshing() || null == adapter || adapter.isEmpty()) {
            super.onRefreshing(doScroll);
            return;
        }

		/*
		 * If we're not showing the Refreshing view, or the list is empty, then
		 * the header/footer views won't show so we use the normal method.
		 */

        super.onRefreshing(false);

        final LoadingLayout originalLoadingLayout, listViewLoadingLayout;
        final LoadingLayout oppositeListViewLoadingLayout;
        final int selection, scrollToY;

        // Manual-refresh mode is handled like pull-from-end and uses the footer; every other mode
        // uses the header.
        switch (getCurrentMode()) {
            case MANUAL_REFRESH_ONLY:
            case PULL_FROM_END:
                originalLoadingLayout = getFooterLayout();
                listViewLoadingLayout = footerLayout;
                oppositeListViewLoadingLayout = headerLayout;
                // getCount includes the header and footer rows added in handleStyledAttributes, so
                // count - 1 is the footer row.
                selection = ((ListView) refreshableView).getCount() - 1;
                scrollToY = getScrollY() - getFooterSize();
                break;
            case PULL_FROM_START:
            default:
                originalLoadingLayout = getHeaderLayout();
                listViewLoadingLayout = headerLayout;
                oppositeListViewLoadingLayout = footerLayout;
                selection = 0;
                // For example, a getScrollY() of -120 and a header size of 100 give a scrollToY of
                // -20; the footer case subtracts its size instead.
                scrollToY = getScrollY() + getHeaderSize();
                break;
        }

        // Hide our original Loading View
        originalLoadingLayout.hideAllViews();
        // The base layout is hidden and reset so that only the list row shows the refreshing
        // state; the opposite row is hidden too in case it was left visible.
        originalLoadingLayout.reset();

        // Show the ListView Loading View and set it to refresh.
        oppositeListViewLoadingLayout.setVisibility(View.GONE);
        listViewLoadingLayout.setVisibility(View.VISIBLE);
        listViewLoadingLayout.refreshing();

        // super.onRefreshing was passed false, so any scroll happens only here. Setting the header
        // scroll before setSelection keeps the row where the base layout was before it animates
        // back to 0.
        if (doScroll) {
            // We need to disable the automatic visibility changes for now
            disableLoadingLayoutVisibilityChanges();

            // We scroll slightly so that the ListView's header/footer is at the
            // same Y position as our normal header/footer
            setHeaderScroll(scrollToY);

            // Make sure the ListView is scrolled to show the loading header
            ((ListView) refreshableView).setSelection(selection);

            // Smooth scroll as normal
            smoothScrollTo(0);
        }
    }

    @Override
    protected void onReset() {
        // Without list rows there is nothing to swap back, so the base handles the reset alone.
        if (!showLoadingViews) {
            super.onReset();
            return;
        }

        /*
		 * Try and catch show the scrolling header/footers
		 */
        final LoadingLayout originalLoadingLayout, listViewLoadingLayout;
        final int scrollToHeight, selection;
        final boolean scrollLvToEdge;

        switch (getCurrentMode()) {
            case MANUAL_REFRESH_ONLY:
            case PULL_FROM_END:
                originalLoadingLayout = getFooterLayout();
                listViewLoadingLayout = footerLayout;
                selection = ((ListView) refreshableView).getCount() - 1;
                scrollToHeight = getFooterSize();
                // The list counts as being at the edge when its last visible position is within
                // one of the footer row. For example, a count of 50 gives selection 49, and a last
                // visible position of 48 passes.
                scrollLvToEdge = Math.abs(((ListView) refreshableView).getLastVisiblePosition() - selection) <= 1;
                break;
            case PULL_FROM_START:
            default:
                originalLoadingLayout = getHeaderLayout();
                listViewLoadingLayout = headerLayout;
                // The header case targets minus the header size and the footer case targets plus
                // the footer size.
                scrollToHeight = -getHeaderSize();
                selection = 0;
                scrollLvToEdge = Math.abs(((ListView) refreshableView).getFirstVisiblePosition() - selection) <= 1;
                break;
        }

        // If the ListView header loading layout is showing, then we need to
        // flip so that the original one is showing instead
        if (listViewLoadingLayout.getVisibility() == View.VISIBLE) {

            // Set our Original View to Visible
            originalLoadingLayout.showInvisibleViews();

            // Hide the ListView Header/Footer
            listViewLoadingLayout.setVisibility(View.GONE);

			/*
			 * Scroll the ListView to everything is showing, and ready for next
			 * refresh.
			 */
            if (scrollLvToEdge && getState() != PullToRefreshBase.State.MANUAL_REFRESHING ) {
                ((ListView) refreshableView).setSelection(selection);
                // Repositioning is skipped while the state is MANUAL_REFRESHING or when the list
                // has moved more than one row from the edge, so a user who scrolled away keeps
                // their position.
                setHeaderScroll(scrollToHeight);
            }
        }

        // Finally, call up to super
        super.onReset();
    }

    @Override
    protected LoadingLayoutProxy createLoadingLayoutProxy(final boolean includeStart, final boolean includeEnd) {
        // The base proxy is built first. A list row is added only if the rows exist and the
        // current mode shows that side, so a mode that uses one side leaves the other row out.
        LoadingLayoutProxy proxy = super.createLoadingLayoutProxy(includeStart, includeEnd);

        if (showLoadingViews) {
            PullToRefreshBase.Mode mode = getMode();

            if (includeStart && mode.showHeaderLoadingLayout()) {
                proxy.addLayout(headerLayout);
            }
            if (includeEnd && mode.showFooterLoadingLayout()) {
                proxy.addLayout(footerLayout);
            }
        }

        return proxy;
    }

    /**
     * Factory for the list; a subclass can override it to supply another SwipeMenuListView.
     */
    protected SwipeMenuListView createListView(Context context, AttributeSet attrs) {
        return new SwipeMenuListView(context, attrs);
    }

    protected ListView createListViewWithId(Context context, AttributeSet attrs) {
        ListView lv = createListView(context, attrs);
        // Gives the list the platform list id so that lookups by android.R.id.list find it.
        lv.setId(android.R.id.list);
        return lv;
    }

    @Override
    protected void handleStyledAttributes(TypedArray typedArray) {
		/*
		 * Set up the Header and Footer Views
		 */
        super.handleStyledAttributes(typedArray);
        // Defaults to true when the attribute is absent; it is read after the base class has
        // handled its own attributes.
        showLoadingViews = typedArray.getBoolean(R.styleable.PullToRefresh_ptrListViewExtrasEnabled, true);

        if (showLoadingViews) {

            // One layout-params instance serves both rows: full width, content height, centred
            // horizontally.
            final FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL);

            // The header is wrapped in a frame and added as a non-selectable row; on older
            // platform versions ListView accepts header and footer rows only before an adapter is
            // set.
            FrameLayout frame = new FrameLayout(getContext());

            headerLayout = createLoadingLayout(getContext(), PullToRefreshBase.Mode.PULL_FROM_START, typedArray);
            // Starts hidden; onRefreshing shows it and onReset hides it again.
            headerLayout.setVisibility(View.GONE);
            frame.addView(headerLayout, lp);
            ((ListView) refreshableView).addHeaderView(frame, null, false);

            footerContainer = new FrameLayout(getContext());

            footerLayout = createLoadingLayout(getContext(), PullToRefreshBase.Mode.PULL_FROM_END, typedArray);
            footerLayout.setVisibility(View.GONE);
            footerContainer.addView(footerLayout, lp);
            ((ListView) refreshableView).addFooterView(footerContainer, null, false);

			/*
			 * If the value for Scrolling While Refreshing hasn't been
			 * explicitly set via XML, enable Scrolling While Refreshing.
			 */
            if (!typedArray.hasValue(R.styleable.PullToRefresh_ptrScrollingWhileRefreshingEnabled)) {
                setScrollingWhileRefreshingEnabled(true);
            }

        }
    }

}
