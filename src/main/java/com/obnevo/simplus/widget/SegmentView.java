package com.obnevo.simplus.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.obnevo.simplus.R;

/**
 * Two segments, SMS (0) and call log (1), each with an unread dot. Selecting a segment, by tap or
 * by setSelectedIndex, is reported to the OnSegmentChangedListener.
 */
public class SegmentView extends FrameLayout implements View.OnClickListener {

    public interface OnSegmentChangedListener {
        void onSegmentChanged(int index);
    }

    private View[] segments;
    private View[] unreadFlags;
    private int selectedIndex;

    private OnSegmentChangedListener listener;

    public SegmentView(Context context) {
        this(context, null);
    }

    public SegmentView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.view_segment, this, true);
        segments = new View[] {
                findViewById(R.id.segment_first_textview),
                findViewById(R.id.segment_second_textview),
        };
        unreadFlags = new View[] {
                findViewById(R.id.segment_first_unread_imageview),
                findViewById(R.id.segment_second_unread_imageview),
        };
        for (View segment : segments) {
            segment.setOnClickListener(this);
        }
        segments[0].setSelected(true);
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public void setSelectedIndex(int index) {
        selectedIndex = index;
        for (int i = 0; i < segments.length; i++) {
            segments[i].setSelected(i == index);
        }
        if (listener != null) {
            listener.onSegmentChanged(index);
        }
    }

    public void setUnreadFlag(int index, boolean unread) {
        unreadFlags[index].setVisibility(unread ? View.VISIBLE : View.GONE);
    }

    public void setOnSegmentChangedListener(OnSegmentChangedListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        for (int i = 0; i < segments.length; i++) {
            if (segments[i] == v && i != selectedIndex) {
                setSelectedIndex(i);
            }
        }
    }
}
