/*
 * Builds a bottom-anchored action sheet dialog: a translucent mask over the screen, with a
 * vertical column of item buttons and a final cancel button on top of it. Styling comes from theme
 * attributes, with built-in fallbacks. The constructor hides the soft keyboard, resolves the style
 * and builds the empty view tree; setItems then fills the column, so the cancel text from
 * setCancelTitle must be set before setItems to appear. show attaches the tree to the window,
 * and clicks go through onClick, which turns each button id back into an item index for the
 * callback. Views are told apart by fixed ids: 10 for the mask, 100 for cancel, 101 upward for
 * items.
 */
package com.obnevo.simplus.widget.actionsheet;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.obnevo.simplus.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ActionSheetBuilder extends Dialog implements View.OnClickListener {

    /**
     * Receives the zero-based item index; may be null, in which case item clicks only dismiss the
     * sheet.
     */
    private ActionSheetCallback listener;

    private View maskView;
    private LinearLayout buttonContainer;
    private View contentView;
    /**
     * Item labels in display order; a label's position in this list is the index passed to the
     * listener.
     */
    private List<String> items;
    /**
     * Text of the cancel button, read only when buildButtons runs.
     */
    private String cancelTitle = "";
    private Context context;
    private SheetStyle style;
    /**
     * dismissed starts true so the first show call goes through, and it guards show and
     * dismissSheet against repeated calls; onStop sets it again however the sheet closes, the
     * back key included. cancelable starts false, so mask taps are ignored until
     * setMaskCancelable(true).
     */
    private boolean dismissed = true, dismissOnClick = true, cancelable;

    public ActionSheetBuilder(Context context) {
        super(context, R.style.ActionsheetBaseTheme);
        this.context = context;
        // prepareShow must run here because it creates maskView and buttonContainer, which every
        // later method uses.
        prepareShow();
        // Pins the window to the bottom so the sheet sits against the lower screen edge.
        getWindow().setGravity(Gravity.BOTTOM);
        // A fully transparent window background leaves only the mask's own tint visible behind the
        // buttons.
        ColorDrawable dw = new ColorDrawable();
        dw.setAlpha(0);
        getWindow().setBackgroundDrawable(dw);
    }

    @Override
    public void onClick(View v) {

        // Mask taps (id 10) do nothing, not even dismiss, unless setMaskCancelable(true) was
        // called.
        if (v.getId() == 10 && !cancelable)
            return;

        // Any accepted click dismisses before the callback runs, so the listener is called with
        // the sheet already closing.
        dismissSheet();

        if (v.getId() == 100 || v.getId() == 10)
            // Click Cancel button or clicking on background.
            return;

        if (listener != null) {
            // Items are numbered from 101, so subtracting 101 gives the list index: the third item
            // has id 103 and reports index 2.
            listener.onItemClick(v.getId() - 100 - 1);
        }
        dismissOnClick = false;
    }

    /**
     * 弹出actionSheet前准备
     */
    public void prepareShow() {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(
                Activity.INPUT_METHOD_SERVICE);
        // The cast below requires the context to be an Activity whenever the input method is
        // active; the keyboard is hidden from whichever view currently holds focus.
        if (imm.isActive()) {
            View v = ((Activity) context).getCurrentFocus();
            if (v != null)
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
        }
        // The style must exist before any buttons are built, since buildButtons reads every size,
        // color and drawable from it.
        style = createSheetStyle();
        contentView = createContentView();

        // 开始动画
        maskView.startAnimation(createFadeInAnimation());
        buttonContainer.startAnimation(createSlideUpAnimation());
    }

    /**
     * 创建从下往上显示动画（300ms）
     *
     * @return /
     */
    private Animation createSlideUpAnimation() {
        // Moves from one full own height below its resting place (Y delta 1) to zero, so the
        // button column slides up into view over 300 ms.
        TranslateAnimation a = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0);
        a.setDuration(300);
        return a;
    }

    /**
     * 创建透明度改变动画（300ms）
     *
     * @return /
     */
    private Animation createFadeInAnimation() {
        // Alpha 0 to 1 over the same 300 ms as the slide, so the mask fade and the column slide
        // finish together.
        AlphaAnimation a = new AlphaAnimation(0, 1f);
        a.setDuration(300);
        return a;
    }

    /**
     * 创建从上往下移动动画
     *
     * @return /
     */
    private Animation createSlideDownAnimation() {
        // The reverse of the slide-up, from the resting place to one own height below; fill-after
        // keeps the column off-screen when it ends instead of snapping back.
        TranslateAnimation a = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1);
        a.setDuration(300);
        a.setFillAfter(true);
        return a;
    }

    /**
     * 创建透明度改变动画
     *
     * @return /
     */
    private Animation createFadeOutAnimation() {
        // Fill-after holds the mask at alpha 0 after the fade instead of restoring it.
        AlphaAnimation a = new AlphaAnimation(1, 0);
        a.setDuration(300);
        a.setFillAfter(true);
        return a;
    }

    /**
     * 创建优化界面
     *
     * @return /
     */
    private View createContentView() {

        // The root fills the window; the mask is added first so the button column, added second,
        // draws on top of it.
        FrameLayout root = new FrameLayout(context);
        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT);
        flp.gravity = Gravity.BOTTOM;
        root.setLayoutParams(flp);

        maskView = new View(context);
        maskView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // Black at alpha 0x88, about half opacity, dims whatever lies behind the sheet.
        maskView.setBackgroundColor(Color.argb(0x88, 0x00, 0x00, 0x00));
        // Id 10 is how onClick tells a mask tap from a button press.
        maskView.setId(10);
        maskView.setOnClickListener(this);

        buttonContainer = new LinearLayout(context);
        buttonContainer.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // The container's gravity is set through its params so it hugs the bottom of the root
        // while wrapping its content height.
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) buttonContainer.getLayoutParams();
        lp.gravity = Gravity.BOTTOM;
        buttonContainer.setLayoutParams(lp);
        buttonContainer.setOrientation(LinearLayout.VERTICAL);

        root.addView(maskView);
        root.addView(buttonContainer);

        return root;
    }

    /** 创建按钮 */
    private void buildButtons() {
        // A later setItems call builds the column again from the start.
        buttonContainer.removeAllViews();
        // Nothing is built for an empty or unset list, but the cancel button below is still added.
        if (items != null && items.size() > 0) {
            for (int i = 0; i < items.size(); i++) {
                Button bt = new Button(context);
                // Item ids start at 101 so they never clash with the cancel id 100 or the mask id
                // 10: item 0 gets 101, item 1 gets 102.
                bt.setId(i + 100 + 1);
                bt.setOnClickListener(this);
                // The background depends on how many items there are and where this one sits; the
                // whole list is copied to a new array on every pass for this call.
                bt.setBackgroundDrawable(createButtonBackground(items.toArray(new String[items.size()]), i));
                bt.setText(items.get(i));
                bt.setTextColor(style.itemTextColor);
                // The size is in pixels because style.textSize was already converted from dp.
                bt.setTextSize(TypedValue.COMPLEX_UNIT_PX, style.textSize);
                // Only items after the first get itemMargin above them, so the first sits directly
                // inside the container padding.
                if (i > 0) {
                    LinearLayout.LayoutParams lpp = createButtonLayoutParams();
                    lpp.topMargin = style.itemMargin;
                    lpp.height = style.buttonHeight;
                    buttonContainer.addView(bt, lpp);
                } else {
                    LinearLayout.LayoutParams lpp = createButtonLayoutParams();
                    lpp.height = style.buttonHeight;
                    buttonContainer.addView(bt, lpp);
                }
            }
        }

        // The cancel button always comes last, separated from the items by cancelMargin, with bold
        // text taken from cancelTitle at this moment.
        Button bt = new Button(context);
        bt.setId(100);
        TextPaint tp = bt.getPaint();
        tp.setFakeBoldText(true);
        bt.setTextSize(TypedValue.COMPLEX_UNIT_PX, style.textSize);
        bt.setBackgroundDrawable(style.cancelButtonBackground);
        bt.setText(cancelTitle);
        bt.setTextColor(style.cancelTextColor);
        bt.setOnClickListener(this);
        LinearLayout.LayoutParams lp = createButtonLayoutParams();
        lp.topMargin = style.cancelMargin;
        lp.height = style.buttonHeight;
        buttonContainer.addView(bt, lp);
        // Background and padding apply to the whole column, framing both the items and the cancel
        // button.
        buttonContainer.setBackgroundDrawable(style.background);
        buttonContainer.setPadding(style.padding, style.padding, style.padding, style.padding);
    }

    /**
     * Creates new match-parent / wrap-content layout params for a button.
     *
     * @return /
     */
    public LinearLayout.LayoutParams createButtonLayoutParams() {
        return new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
    }

    /**
     * 创建按钮背景
     *
     * @param items /
     * @param index /
     * @return /
     */
    private Drawable createButtonBackground(String[] items, int index) {
        // Picks the shape by group size: one item uses the single background; for two, the first
        // is top and the second bottom; for more, first is top, last is bottom and the rest are
        // middle, so with three items indices 0, 1, 2 get top, middle, bottom.
        if (items.length == 1) {
            return style.singleButtonBackground;
        } else if (items.length == 2) {
            switch (index) {
                case 0:
                    return style.topButtonBackground;
                case 1:
                    return style.bottomButtonBackground;
            }
        } else if (items.length > 2) {
            if (index == 0)
                return style.topButtonBackground;
            else if (index == items.length - 1)
                return style.bottomButtonBackground;
            else
                return style.middleButtonBackground;
        }

        // Reached only for an empty array, which buildButtons never passes.
        return null;
    }

    /**
     * Display this actionSheet.
     */
    @Override
    public void show() {
        if (!dismissed)
            // Already shown.
            return;
        // The dialog is shown first and its content set afterwards, replacing any theme content
        // with the built view tree.
        super.show();
        getWindow().setContentView(contentView);
        // Replaces the fill-after exit animations of an earlier dismissSheet.
        maskView.startAnimation(createFadeInAnimation());
        buttonContainer.startAnimation(createSlideUpAnimation());
        dismissed = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        dismissed = true;
    }

    /**
     * Dismiss this actionSheet.
     */
    public void dismissSheet() {
        // Repeat calls, and calls made before show, are ignored because dismissed is still
        // true.
        if (dismissed)
            return;
        this.dismiss();
        animateOut();
        dismissed = true;
    }

    private void animateOut() {
        buttonContainer.startAnimation(createSlideDownAnimation());
        maskView.startAnimation(createFadeOutAnimation());
    }

    /**
     * Set the text of the cancel button.
     */
    public ActionSheetBuilder setCancelTitle(String title) {
        // Only stored here; the text reaches the cancel button the next time buildButtons runs, so
        // call this before setItems.
        this.cancelTitle = title;
        return this;
    }

    /**
     * Set the text of the cancel button from a string resource.
     */
    public ActionSheetBuilder setCancelTitle(int titleResId) {
        // Resolves the string resource with the context passed to the constructor.
        return setCancelTitle(context.getString(titleResId));
    }

    /**
     * cancelable when click mask
     *
     * @param cancelable /
     * @return /
     */
    public ActionSheetBuilder setMaskCancelable(boolean cancelable) {
        // Read on every mask tap, so it may be changed at any time.
        this.cancelable = cancelable;
        return this;
    }

    /**
     * Set actionSheet Items.
     */
    public ActionSheetBuilder setItems(List<String> items) {
        // A null or empty list leaves the items and buttons untouched.
        if (items == null || items.size() == 0)
            return this;

        if (this.items == null)
            this.items = new ArrayList<String>();

        // Labels are appended to any previous list, and buildButtons then rebuilds the column with
        // a button for every entry and one cancel button.
        this.items.addAll(items);
        // Build buttons.
        buildButtons();
        return this;
    }

    /**
     * Set actionSheet Items.
     */
    public ActionSheetBuilder setItems(String... items) {
        if (items == null || items.length == 0)
            return this;
        // Replaces any previous list with a list view of the given array, then builds buttons.
        this.items = Arrays.asList(items);
        // Build buttons.
        buildButtons();
        return this;
    }

    /**
     * Set actionSheet item click listener.
     */
    public ActionSheetBuilder setCallback(ActionSheetCallback listener) {
        // Read at click time, so it may be set before or after the items.
        this.listener = listener;
        return this;
    }

    /** 创建默认按钮风格 */
    private SheetStyle createSheetStyle() {

        SheetStyle style = new SheetStyle(context);

        // Reads values from the current theme, taking defaults from the style referenced by the
        // as_style attribute, with no explicit attribute set.
        TypedArray a = context
                .getTheme()
                .obtainStyledAttributes(null, R.styleable.ActionSheet, R.attr.as_style, 0);
        Drawable buttonBackground;

        buttonBackground = a.getDrawable(R.styleable.ActionSheet_actionSheetBackground);
        // Each drawable replaces the built-in default only when the theme supplies one; absent
        // entries keep SheetStyle's defaults.
        if (buttonBackground != null)
            style.background = buttonBackground;
        buttonBackground = a.getDrawable(R.styleable.ActionSheet_cancelButtonBackground);
        if (buttonBackground != null)
            style.cancelButtonBackground = buttonBackground;
        buttonBackground = a.getDrawable(R.styleable.ActionSheet_otherButtonTopBackground);
        if (buttonBackground != null)
            style.topButtonBackground = buttonBackground;
        buttonBackground = a.getDrawable(R.styleable.ActionSheet_otherButtonMiddleBackground);
        if (buttonBackground != null)
            style.middleButtonBackground = buttonBackground;
        buttonBackground = a.getDrawable(R.styleable.ActionSheet_otherButtonBottomBackground);
        if (buttonBackground != null)
            style.bottomButtonBackground = buttonBackground;
        buttonBackground = a.getDrawable(R.styleable.ActionSheet_otherButtonSingleBackground);
        if (buttonBackground != null)
            style.singleButtonBackground = buttonBackground;
        // Colors and dimensions fall back to the current defaults when the theme has no value.
        style.cancelTextColor = a.getColor(R.styleable.ActionSheet_cancelButtonTextColor,
                style.cancelTextColor);
        style.itemTextColor = a.getColor(R.styleable.ActionSheet_otherButtonTextColor,
                style.itemTextColor);
        // getDimension returns pixels as a float and the cast truncates, so 20.5 px becomes 20.
        style.padding = (int) a.getDimension(R.styleable.ActionSheet_actionSheetPadding, style.padding);
        style.itemMargin = (int) a.getDimension(R.styleable.ActionSheet_otherButtonSpacing,
                style.itemMargin);
        style.cancelMargin = (int) a.getDimension(R.styleable.ActionSheet_cancelButtonMarginTop,
                style.cancelMargin);
        // The default passes through int, and the result comes back as a whole number of pixels
        // stored in a float.
        style.textSize = a.getDimensionPixelSize(R.styleable.ActionSheet_actionSheetTextSize,
                (int) style.textSize);
        // The TypedArray is recycled only after every value has been copied into style.
        a.recycle();
        return style;

    }

    /**
     * Receives the zero-based index of the tapped item; never called for cancel or mask taps.
     */
    public interface ActionSheetCallback {
        void onItemClick(int index);
    }

    /**
     * Holds all visual settings as pixels and resolved drawables; the constructor fills defaults
     * that createSheetStyle may then override.
     */
    private class SheetStyle {
        private Context context;

        private Drawable background;

        private Drawable cancelButtonBackground;

        private Drawable topButtonBackground;

        private Drawable middleButtonBackground;

        private Drawable bottomButtonBackground;

        private Drawable singleButtonBackground;

        private int padding;

        private int itemMargin;

        private int cancelMargin;

        private int itemTextColor;

        private int cancelTextColor;

        private float textSize;

        private int buttonHeight;

        public SheetStyle(Context context) {
            super();
            this.context = context;
            // Fully transparent, so the column has no backdrop unless the theme sets one.
            background = new ColorDrawable(Color.TRANSPARENT);
            // 44 dp at density 2.0 gives 88 px for every button; no theme attribute changes this
            // height.
            buttonHeight = dpToPx(44);
            cancelButtonBackground = context.getResources().getDrawable(
                    R.drawable.actionsheet_cancel_button_selector);
            topButtonBackground = context.getResources().getDrawable(
                    R.drawable.actionsheet_top_button_selector);
            middleButtonBackground = context.getResources().getDrawable(
                    R.drawable.actionsheet_middle_button_selector);
            bottomButtonBackground = context.getResources().getDrawable(
                    R.drawable.actionsheet_bottom_button_selector);
            singleButtonBackground = context.getResources().getDrawable(
                    R.drawable.actionsheet_single_button_selector);
            cancelTextColor = context.getResources().getColor(
                    R.color.main_color_style);
            itemTextColor = context.getResources().getColor(
                    R.color.main_color_style);
            padding = dpToPx(20);
            itemMargin = dpToPx(0);
            cancelMargin = dpToPx(10);
            // Text size is given in dp and passed on as pixels, so it does not follow the user's
            // font scale.
            textSize = dpToPx(16);
        }

        private int dpToPx(int dp) {
            // applyDimension multiplies by the display density and the cast truncates: 16 dp at
            // density 2.625 gives 42 px.
            return (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context
                    .getResources().getDisplayMetrics()));
        }

    }

}
