package com.obnevo.simplus.widget.tabbar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.obnevo.simplus.R;

/**
 * The main screen's bottom bar with four tabs: Messages, Contacts, Keypad and More. A tapped tab
 * becomes the selected one and is reported through TabbarCallback.onTabSelected; the Messages tab
 * carries the unread badge.
 */
public class TabbarView extends FrameLayout implements View.OnClickListener {

    private View[] tabs;
    private TextView messageBadgeView;

    private TabbarCallback callback;

    public TabbarView(Context context) {
        this(context, null);
    }

    public TabbarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.view_tabbar, this, true);
        tabs = new View[] {
                findViewById(R.id.tabbar_messages_layout),
                findViewById(R.id.tabbar_contacts_layout),
                findViewById(R.id.tabbar_keyboard_layout),
                findViewById(R.id.tabbar_more_layout),
        };
        for (View tab : tabs) {
            tab.setOnClickListener(this);
        }
        messageBadgeView = (TextView) findViewById(R.id.tabbar_messages_badge_textview);
        setMessageBadgeCount(0);
    }

    public void setTabbarViewOnClickListener(TabbarCallback callback) {
        this.callback = callback;
    }

    /**
     * Marks the tab selected (its icon and title follow the selected state) and reports it.
     */
    public void setSelectedIndex(int index) {
        for (int i = 0; i < tabs.length; i++) {
            tabs[i].setSelected(i == index);
        }
        if (callback != null) {
            callback.onTabSelected(index);
        }
    }

    /**
     * A count of 0 or less hides the badge.
     */
    public void setMessageBadgeCount(int count) {
        messageBadgeView.setText(String.valueOf(count));
        messageBadgeView.setVisibility(count > 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onClick(View v) {
        for (int i = 0; i < tabs.length; i++) {
            if (tabs[i] == v) {
                setSelectedIndex(i);
            }
        }
    }
}
