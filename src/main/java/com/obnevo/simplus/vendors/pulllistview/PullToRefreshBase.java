package com.obnevo.simplus.vendors.pulllistview;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.LinearLayout;

import com.obnevo.simplus.R;
import com.obnevo.simplus.vendors.pulllistview.internal.LoadingLayout;

/**
 * A vertical frame around a scrollable view (the refreshable view) with a loading layout hidden
 * above it and one below it. When the view is at its start and is dragged further down, or at its
 * end and dragged further up, the frame scrolls to reveal that layout; released past the layout's
 * height it refreshes, calling the listener's onPullDownToRefresh() for the start or
 * onPullUpToRefresh() for the end, and stays refreshing until onRefreshComplete() is called. The
 * ptrMode attribute says which ends can be pulled.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

    private static final float FRICTION = 2.0f;

    public enum Mode {
        DISABLED, PULL_FROM_START, PULL_FROM_END, BOTH, MANUAL_REFRESH_ONLY;

        public boolean showHeaderLoadingLayout() {
            return this == PULL_FROM_START || this == BOTH;
        }

        public boolean showFooterLoadingLayout() {
            return this == PULL_FROM_END || this == BOTH || this == MANUAL_REFRESH_ONLY;
        }

        boolean permitsPullToRefresh() {
            return !(this == DISABLED || this == MANUAL_REFRESH_ONLY);
        }
    }

    public enum State {
        RESET, PULL_TO_REFRESH, RELEASE_TO_REFRESH, REFRESHING, MANUAL_REFRESHING
    }

    public enum Orientation {
        VERTICAL, HORIZONTAL
    }

    /**
     * The refresh listener: onPullDownToRefresh() when pulled from the start, onPullUpToRefresh()
     * when pulled from the end.
     */
    public interface OnRefreshListener2<V extends View> {
        void onPullDownToRefresh(PullToRefreshBase<V> refreshView);

        void onPullUpToRefresh(PullToRefreshBase<V> refreshView);
    }

    protected T refreshableView;

    private Mode mode;
    private Mode currentMode;
    private State state = State.RESET;

    private LoadingLayout headerLayout;
    private LoadingLayout footerLayout;

    private boolean showViewWhileRefreshing = true;
    private boolean scrollingWhileRefreshingEnabled = false;
    private boolean layoutVisibilityChangesEnabled = true;

    private int touchSlop;
    private float lastMotionX, lastMotionY;
    private float initialMotionY;
    private boolean isBeingDragged = false;

    private OnRefreshListener2<T> refreshListener;

    public PullToRefreshBase(Context context) {
        super(context);
        init(context, null);
    }

    public PullToRefreshBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        setOrientation(LinearLayout.VERTICAL);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.PullToRefresh);
        // ptrMode's values are the Mode ordinals; pulling from the start is the default.
        mode = Mode.values()[typedArray.getInteger(R.styleable.PullToRefresh_ptrMode, Mode.PULL_FROM_START.ordinal())];

        refreshableView = createRefreshableView(context, attrs);
        addView(refreshableView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, 0, 1.0f));

        headerLayout = createLoadingLayout(context, Mode.PULL_FROM_START, typedArray);
        footerLayout = createLoadingLayout(context, Mode.PULL_FROM_END, typedArray);

        handleStyledAttributes(typedArray);
        typedArray.recycle();

        updateUIForMode();
    }

    public final T getRefreshableView() {
        return refreshableView;
    }

    public void setOnRefreshListener(OnRefreshListener2<T> listener) {
        refreshListener = listener;
    }

    /**
     * Ends a refresh: the loading layouts reset and the frame scrolls back.
     */
    public final void onRefreshComplete() {
        if (isRefreshing()) {
            setState(State.RESET);
        }
    }

    public final boolean isRefreshing() {
        return state == State.REFRESHING || state == State.MANUAL_REFRESHING;
    }

    public final Mode getMode() {
        return mode;
    }

    public final Mode getCurrentMode() {
        return currentMode;
    }

    public final State getState() {
        return state;
    }

    public final boolean getShowViewWhileRefreshing() {
        return showViewWhileRefreshing;
    }

    public final void setScrollingWhileRefreshingEnabled(boolean allowScrollingWhileRefreshing) {
        scrollingWhileRefreshingEnabled = allowScrollingWhileRefreshing;
    }

    public abstract Orientation getPullToRefreshScrollDirection();

    protected abstract T createRefreshableView(Context context, AttributeSet attrs);

    /**
     * True when the refreshable view shows its first item from the top.
     */
    protected abstract boolean isReadyForPullStart();

    /**
     * True when the refreshable view shows its last item to the bottom.
     */
    protected abstract boolean isReadyForPullEnd();

    protected void handleStyledAttributes(TypedArray typedArray) {
    }

    protected LoadingLayout createLoadingLayout(Context context, Mode mode, TypedArray attrs) {
        LoadingLayout layout = new LoadingLayout(context);
        layout.setVisibility(View.INVISIBLE);
        return layout;
    }

    protected LoadingLayoutProxy createLoadingLayoutProxy(final boolean includeStart, final boolean includeEnd) {
        LoadingLayoutProxy proxy = new LoadingLayoutProxy();
        if (includeStart && mode.showHeaderLoadingLayout()) {
            proxy.addLayout(headerLayout);
        }
        if (includeEnd && mode.showFooterLoadingLayout()) {
            proxy.addLayout(footerLayout);
        }
        return proxy;
    }

    protected final LoadingLayout getHeaderLayout() {
        return headerLayout;
    }

    protected final LoadingLayout getFooterLayout() {
        return footerLayout;
    }

    protected final int getHeaderSize() {
        return headerLayout.getContentSize();
    }

    protected final int getFooterSize() {
        return footerLayout.getContentSize();
    }

    protected final void disableLoadingLayoutVisibilityChanges() {
        layoutVisibilityChangesEnabled = false;
    }

    /**
     * Scrolls the frame: a negative value reveals the header, a positive one the footer.
     */
    protected final void setHeaderScroll(int value) {
        if (layoutVisibilityChangesEnabled) {
            headerLayout.setVisibility(value < 0 ? View.VISIBLE : View.INVISIBLE);
            footerLayout.setVisibility(value > 0 ? View.VISIBLE : View.INVISIBLE);
        }
        scrollTo(0, value);
    }

    protected final void smoothScrollTo(int scrollValue) {
        setHeaderScroll(scrollValue);
    }

    protected void onRefreshing(final boolean doScroll) {
        if (mode.showHeaderLoadingLayout()) {
            headerLayout.refreshing();
        }
        if (mode.showFooterLoadingLayout()) {
            footerLayout.refreshing();
        }

        if (doScroll && showViewWhileRefreshing) {
            switch (currentMode) {
                case MANUAL_REFRESH_ONLY:
                case PULL_FROM_END:
                    smoothScrollTo(getFooterSize());
                    break;
                case PULL_FROM_START:
                default:
                    smoothScrollTo(-getHeaderSize());
                    break;
            }
        }
        callRefreshListener();
    }

    protected void onReset() {
        isBeingDragged = false;
        layoutVisibilityChangesEnabled = true;

        headerLayout.reset();
        footerLayout.reset();

        smoothScrollTo(0);
    }

    @Override
    public final boolean onInterceptTouchEvent(MotionEvent event) {
        if (!mode.permitsPullToRefresh()) {
            return false;
        }

        final int action = event.getAction();
        if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
            isBeingDragged = false;
            return false;
        }
        if (action != MotionEvent.ACTION_DOWN && isBeingDragged) {
            return true;
        }

        switch (action) {
            case MotionEvent.ACTION_MOVE: {
                if (!scrollingWhileRefreshingEnabled && isRefreshing()) {
                    return true;
                }
                final float y = event.getY();
                final float diff = y - lastMotionY;
                final float oppositeDiff = event.getX() - lastMotionX;
                if (Math.abs(diff) > touchSlop && Math.abs(diff) > Math.abs(oppositeDiff)) {
                    if (mode.showHeaderLoadingLayout() && diff >= 1f && isReadyForPullStart()) {
                        lastMotionY = y;
                        isBeingDragged = true;
                        currentMode = Mode.PULL_FROM_START;
                    } else if (mode.showFooterLoadingLayout() && diff <= -1f && isReadyForPullEnd()) {
                        lastMotionY = y;
                        isBeingDragged = true;
                        currentMode = Mode.PULL_FROM_END;
                    }
                }
                break;
            }
            case MotionEvent.ACTION_DOWN: {
                lastMotionY = initialMotionY = event.getY();
                lastMotionX = event.getX();
                isBeingDragged = false;
                break;
            }
        }

        return isBeingDragged;
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        if (!mode.permitsPullToRefresh()) {
            return false;
        }
        if (!scrollingWhileRefreshingEnabled && isRefreshing()) {
            return true;
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE: {
                if (isBeingDragged) {
                    lastMotionY = event.getY();
                    pullEvent();
                    return true;
                }
                break;
            }
            case MotionEvent.ACTION_DOWN: {
                if (isReadyForPullStart() || isReadyForPullEnd()) {
                    lastMotionY = initialMotionY = event.getY();
                    lastMotionX = event.getX();
                    return true;
                }
                break;
            }
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP: {
                if (isBeingDragged) {
                    isBeingDragged = false;
                    if (state == State.RELEASE_TO_REFRESH && refreshListener != null) {
                        setState(State.REFRESHING, true);
                    } else if (!isRefreshing()) {
                        setState(State.RESET);
                    }
                    return true;
                }
                break;
            }
        }
        return false;
    }

    final void setState(State newState, final boolean... params) {
        state = newState;
        switch (state) {
            case RESET:
                onReset();
                break;
            case REFRESHING:
            case MANUAL_REFRESHING:
                onRefreshing(params[0]);
                break;
            default:
                break;
        }
    }

    private void pullEvent() {
        final int newScrollValue;
        final int itemDimension;
        if (currentMode == Mode.PULL_FROM_END) {
            newScrollValue = Math.round(Math.max(initialMotionY - lastMotionY, 0) / FRICTION);
            itemDimension = getFooterSize();
        } else {
            newScrollValue = Math.round(Math.min(initialMotionY - lastMotionY, 0) / FRICTION);
            itemDimension = getHeaderSize();
        }

        setHeaderScroll(newScrollValue);

        if (newScrollValue != 0 && !isRefreshing()) {
            if (itemDimension >= Math.abs(newScrollValue)) {
                state = State.PULL_TO_REFRESH;
            } else {
                state = State.RELEASE_TO_REFRESH;
            }
        }
    }

    /**
     * Posted, so that a listener which ends the refresh at once (onRefreshComplete()) does so after
     * the refreshing state is fully shown.
     */
    private void callRefreshListener() {
        final Mode pulledMode = currentMode;
        post(new Runnable() {
            @Override
            public void run() {
                if (refreshListener != null) {
                    if (pulledMode == Mode.PULL_FROM_START) {
                        refreshListener.onPullDownToRefresh(PullToRefreshBase.this);
                    } else if (pulledMode == Mode.PULL_FROM_END) {
                        refreshListener.onPullUpToRefresh(PullToRefreshBase.this);
                    }
                }
            }
        });
    }

    /**
     * Puts the loading layouts the mode uses above and below the refreshable view, held just out of
     * sight by negative padding.
     */
    private void updateUIForMode() {
        if (mode.showHeaderLoadingLayout()) {
            addView(headerLayout, 0, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, getHeaderSize()));
        }
        if (mode.showFooterLoadingLayout()) {
            addView(footerLayout, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, getFooterSize()));
        }
        setPadding(0, mode.showHeaderLoadingLayout() ? -getHeaderSize() : 0,
                0, mode.showFooterLoadingLayout() ? -getFooterSize() : 0);
        currentMode = (mode != Mode.BOTH) ? mode : Mode.PULL_FROM_START;
    }
}
