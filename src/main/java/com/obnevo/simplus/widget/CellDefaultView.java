package com.obnevo.simplus.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnevo.simplus.R;

/**
 * A settings row: a main title, an optional subtitle, and either a switch or an arrow. Titles and
 * what shows come from the cellMainTitle, cellSubTitle, cellShowSwitch and cellShowArrow
 * attributes; the arrow shows by default unless the switch does. A tap on the switch is passed to
 * the SwitchClickListener with this cell as the view.
 */
public class CellDefaultView extends FrameLayout {

    private TextView mainTitleView;
    private TextView subTitleView;
    private CompoundButton switchView;
    private ImageView arrowView;

    private SwitchClickListener switchListener;

    public CellDefaultView(Context context) {
        this(context, null);
    }

    public CellDefaultView(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.view_cell_default, this, true);
        mainTitleView = (TextView) findViewById(R.id.cell_main_title_textview);
        subTitleView = (TextView) findViewById(R.id.cell_sub_title_textview);
        switchView = (CompoundButton) findViewById(R.id.cell_switch);
        arrowView = (ImageView) findViewById(R.id.cell_arrow_imageview);

        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CellDefaultView);
        setMainTitle(typedArray.getString(R.styleable.CellDefaultView_cellMainTitle));
        setSubTitle(typedArray.getString(R.styleable.CellDefaultView_cellSubTitle));
        boolean showSwitch = typedArray.getBoolean(R.styleable.CellDefaultView_cellShowSwitch, false);
        boolean showArrow = typedArray.getBoolean(R.styleable.CellDefaultView_cellShowArrow, !showSwitch);
        typedArray.recycle();

        switchView.setVisibility(showSwitch ? View.VISIBLE : View.GONE);
        arrowView.setVisibility(showArrow ? View.VISIBLE : View.GONE);

        switchView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (switchListener != null) {
                    switchListener.onSwitchChanged(CellDefaultView.this, switchView.isChecked());
                }
            }
        });
    }

    public void setMainTitle(String title) {
        mainTitleView.setText(title);
    }

    /**
     * An empty or null subtitle hides the subtitle line.
     */
    public void setSubTitle(String subTitle) {
        subTitleView.setText(subTitle);
        subTitleView.setVisibility(subTitle != null && subTitle.length() > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Shows or hides the switch.
     */
    public void setSwitchEnable(boolean enable) {
        switchView.setVisibility(enable ? View.VISIBLE : View.GONE);
    }

    /**
     * Sets the switch's state without telling the listener.
     */
    public void setSwitchSelected(boolean selected) {
        switchView.setChecked(selected);
    }

    public void setSwitchOnClickListener(SwitchClickListener listener) {
        switchListener = listener;
    }
}
