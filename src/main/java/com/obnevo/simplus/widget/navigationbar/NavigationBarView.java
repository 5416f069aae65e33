/*
 * Provides a title bar with a left and a right button. Each constructor inflates a fixed layout,
 * reads an optional title, button texts and icons from XML into fields, and then binds the
 * views. onMeasure copies those fields onto the views on every measure pass. The
 * public setters update both the field and the view, so the two never disagree. Taps on either
 * side's area or button go to the single NavigationBarCallback set through setCallBack.
 */
package com.obnevo.simplus.widget.navigationbar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obnevo.simplus.R;

public class NavigationBarView extends FrameLayout{
    private Context context;
    /**
     * The inflated layout; every child view is looked up inside it.
     */
    private View rootView;

    //View
    private TextView titleView;
    private RelativeLayout leftArea;
    private RelativeLayout rightArea;
    private Button leftButton;
    private Button rightButton;

    //Attrs
    private String leftButtonText;
    /**
     * Together with leftButtonText, these hold values from XML or from the setters; onMeasure
     * reapplies each one that is non-null to its view.
     */
    private String rightButtonText;
    private String titleText;
    private Drawable leftIcon;
    private Drawable rightIcon;

    /**
     * Receives left and right taps; while it is null, taps are ignored.
     */
    private NavigationBarCallback callBack;

    /**
     * Builds the same content as the constructor below, with no XML attributes.
     */
    public NavigationBarView(Context context) {
        this(context, null);
    }

    public NavigationBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        // Inflating with no parent drops the layout root's own layout parameters, so addView gives
        // it this frame's default layout parameters.
        rootView = LayoutInflater.from(context).inflate(R.layout.view_navigation_bar, null);
        addView(rootView);
        // Reading attributes only fills fields, so its order relative to initViews does not
        // matter; the values reach the views later, in onMeasure.
        readAttributes(context, attrs);
        initViews();
    }

    public NavigationBarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        rootView = LayoutInflater.from(context).inflate(R.layout.view_navigation_bar, null);
        addView(rootView);
        readAttributes(context, attrs);
        initViews();
    }

    /**
     * Binds the four views and sends both the area and the button on each side to the same
     * handler, so a tap on the button or on the area around it gives the same callback.
     */
    private void initViews() {
        titleView = (TextView) rootView.findViewById(R.id.title_textview);
        leftArea = (RelativeLayout) rootView.findViewById(R.id.left_area_layout);
        rightArea = (RelativeLayout) rootView.findViewById(R.id.right_area_layout);

        leftArea.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                onLeftAreaClick();
            }
        });
        rightArea.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                onRightAreaClick();
            }
        });


        leftButton = (Button) rootView.findViewById(R.id.left_button);
        rightButton = (Button) rootView.findViewById(R.id.right_button);

        leftButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                onLeftAreaClick();
            }
        });

        rightButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                onRightAreaClick();
            }
        });

    }

    /**
     * Only attributes present in the XML are visited, because getIndexCount counts just those;
     * absent ones leave their field null. android:background and any other index fall to the
     * default branch and are ignored.
     */
    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.NavigationBarView);

        if(typedArray != null) {
            int count = typedArray.getIndexCount();
            for(int i = 0;i < count; i++) {
                int attr = typedArray.getIndex(i);
                switch (attr) {
                    case R.styleable.NavigationBarView_leftIcon:
                        leftIcon = typedArray.getDrawable(attr);
                        break;
                    case R.styleable.NavigationBarView_leftText:
                        leftButtonText = typedArray.getString(attr);
                        break;
                    case R.styleable.NavigationBarView_rightIcon:
                        rightIcon = typedArray.getDrawable(attr);
                        break;
                    case R.styleable.NavigationBarView_rightText:
                        rightButtonText = typedArray.getString(attr);
                        break;
                    case R.styleable.NavigationBarView_titleText:
                        titleText = typedArray.getString(attr);
                        break;
                    default:
                        break;
                }
            }
            // Returns the TypedArray to its pool; it must not be read after this.
            typedArray.recycle();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Runs on every measure pass, so the stored values are pushed onto the views again at each
        // layout. The setters keep the fields current so that a later pass does not bring back the
        // old XML values.
        if(titleText != null) {
            titleView.setText(titleText);
        }
        if(leftButtonText != null) {
            leftButton.setText(leftButtonText);
        }
        if(leftIcon != null) {
            // The left icon goes in the left drawable slot and the right icon below goes in the
            // right slot, each sized to its intrinsic bounds.
            leftButton.setCompoundDrawablesWithIntrinsicBounds(leftIcon, null, null, null);
        }
        if(rightButtonText != null) {
            rightButton.setText(rightButtonText);
        }
        if(rightIcon != null) {
            rightButton.setCompoundDrawablesWithIntrinsicBounds(null, null, rightIcon, null);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private void onLeftAreaClick() {
        if(callBack != null) {
            callBack.onLeftClick();
        }
    }

    private void onRightAreaClick() {
        if(callBack != null) {
            callBack.onRightClick();
        }
    }

    /**
     * Replaces any earlier callback; passing null silences taps.
     */
    public void setCallBack(NavigationBarCallback callBack) {
        this.callBack = callBack;
    }

    /**
     * Updates the field as well as the view. For example, after setTitle("Inbox") a later
     * onMeasure writes "Inbox" again rather than the XML title.
     */
    public void setTitle(String title) {
        this.titleText = title;
        titleView.setText(title);
    }

    /**
     * A null drawable removes the left icon. A null title is stored as well, and onMeasure then
     * leaves the button text as it was last set.
     */
    public void setLeftButton(String title, Drawable drawable) {
        this.leftButtonText = title;
        this.leftIcon = drawable;
        leftButton.setText(title);
        leftButton.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
    }

    public void setRightButton(String title, Drawable drawable) {
        this.rightButtonText = title;
        this.rightIcon = drawable;
        rightButton.setText(title);
        rightButton.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
    }

    /**
     * Affects only the button; the left area around it keeps its click listener and still forwards
     * taps.
     */
    public void setLeftButtonEnable(boolean enable) {
        leftButton.setEnabled(enable);
    }

    public void setRightButtonEnable(boolean enable) {
        rightButton.setEnabled(enable);
    }

    /**
     * Returns the live button, so changes made through it bypass the stored fields; onMeasure
     * overwrites its text or icon whenever the matching field is non-null.
     */
    public Button getRightButton() {
        return rightButton;
    }

    /**
     * Returns the icon from XML or from the last setRightButton call, or null if neither set one.
     */
    public Drawable getRightDrawable() {
        return rightIcon;
    }

    /**
     * GONE removes the area and its button from layout, so it takes no space and receives no taps.
     */
    public void setLeftAreaHidden(boolean hiden) {
        leftArea.setVisibility(hiden? View.GONE : View.VISIBLE);
    }

    public void setRightAreaHidden(boolean hiden) {
        rightArea.setVisibility(hiden? View.GONE : View.VISIBLE);
    }

}
