/*
 * Shows a centered confirm dialog in one of two modes chosen by the constructor: a cancel and
 * confirm pair, or a single button. The constructors only store the texts and the callback;
 * onCreate inflates the layout, sizes the window and calls bindViews, which fills the views and
 * shows whichever button area matches the mode. A button click reports to ConfirmCallback and then
 * dismisses the dialog.
 */
package com.obnevo.simplus.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obnevo.simplus.R;
import com.obnevo.simplus.util.PhoneUtils;

public class ConfirmDialog extends Dialog implements View.OnClickListener
{
    private String title;

    private String content;

    private String cancelText;

    private String positiveText;

    /**
     * Non-null only through the single-button constructor; bindViews uses it to choose the mode.
     */
    private String singleText;

    /**
     * May be null; clicks then only dismiss.
     */
    private ConfirmCallback listener;

    private TextView titleView;

    private TextView contentView;

    private TextView cancelButton;

    private TextView positiveButton;

    private TextView singleButton;

    private LinearLayout defaultButtonArea;

    private LinearLayout singleButtonArea;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.view_notice_alert);

        // Screen size comes from the default display of the application-wide window service.
        WindowManager wm = (WindowManager) PhoneUtils.getAppContext()
                .getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        Window window = this.getWindow();
        if (window != null)
        {
            WindowManager.LayoutParams params = window.getAttributes();
            // The window takes 60% of the width and 50% of the height: on a 1080x1920 screen that
            // is 648x960 px, centered.
            params.width = (int) (size.x * 0.6d);
            params.height = (int) (size.y * 0.5d);
            params.gravity = Gravity.CENTER;
            window.setAttributes(params);
        }

        // Outside taps cannot close the dialog, so it normally ends through one of its buttons.
        setCanceledOnTouchOutside(false);

        bindViews();
    }

    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            // Cancel has no body and no break, so it runs the single-button case: both report
            // onCancel.
            case R.id.cancel_button:
            {
                // fall to single button
            }
            case R.id.single_button:
            {
                // The callback runs before dismiss, while the dialog is still showing.
                if (listener != null)
                {
                    listener.onCancel();
                }
                this.dismiss();
            }
            break;
            case R.id.positive_button:
            {
                if (listener != null)
                {
                    listener.onConfirm();
                }
                this.dismiss();
            }
            break;
        }
    }

    /**
     * 初始化对话框，左右两个按钮，点击确定时回调onConfirm
     *
     * @param context /
     * @param content  内容
     * @param cancelText  取消
     * @param positiveText  确定
     * @param listener      /
     */
    public ConfirmDialog(Context context, String title, String content, String cancelText,
                      String positiveText, ConfirmCallback listener)
    {
        // Only stores values; nothing is inflated until onCreate runs when the dialog is first
        // shown.
        super(context, R.style.AlertViewTheme);
        this.title = title;
        this.content = content;
        this.cancelText = cancelText;
        this.positiveText = positiveText;
        this.listener = listener;
    }

    /**
     * 初始化对话框，单个按钮，点击时回调onCancel
     *
     * @param context /
     * @param content  /
     * @param singleText  /
     * @param listener    /
     */
    public ConfirmDialog(Context context, String title, String content, String singleText,
                      ConfirmCallback listener)
    {
        super(context, R.style.AlertViewTheme);
        this.title = title;
        this.content = content;
        this.singleText = singleText;
        this.listener = listener;
    }

    /**
     * Runs from onCreate after setContentView, since the lookups need the inflated layout.
     */
    private void bindViews()
    {
        titleView = (TextView) findViewById(R.id.title_textview);
        contentView = (TextView) findViewById(R.id.content_textview);

        cancelButton = (TextView) findViewById(R.id.cancel_button);
        positiveButton = (TextView) findViewById(R.id.positive_button);
        singleButton = (TextView) findViewById(R.id.single_button);

        defaultButtonArea = (LinearLayout) findViewById(R.id.default_button_area);
        singleButtonArea = (LinearLayout) findViewById(R.id.single_button_area);

        // All three buttons get listeners, although only one area is visible at a time.
        cancelButton.setOnClickListener(this);
        positiveButton.setOnClickListener(this);
        singleButton.setOnClickListener(this);

        titleView.setText(title);
        contentView.setText(content);

        // Single mode wins whenever singleText is non-null; the two-button constructor leaves it
        // null, so the pair is shown.
        if (singleText != null)
        {
            singleButton.setText(singleText);
            defaultButtonArea.setVisibility(View.GONE);
            singleButtonArea.setVisibility(View.VISIBLE);
        }
        else
        {
            cancelButton.setText(cancelText);
            positiveButton.setText(positiveText);
            defaultButtonArea.setVisibility(View.VISIBLE);
            singleButtonArea.setVisibility(View.GONE);
        }
    }
}
