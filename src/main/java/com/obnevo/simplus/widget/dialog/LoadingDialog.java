/*
 * Shows a progress dialog that can end itself after a countdown. The countdown starts in the
 * constructor, not on show: a Timer thread posts a message to a Handler on the constructing
 * thread, which calls onTimeout and then dismisses. Any dismiss first cancels the timer and drops
 * the callback, so the timeout fires at most once and never after a manual dismiss.
 */
package com.obnevo.simplus.widget.dialog;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.obnevo.simplus.R;

import java.util.Timer;
import java.util.TimerTask;

public class LoadingDialog extends ProgressDialog
{
    private Timer dismissTimer;

    private int delaySeconds;

    private String title;

    private String message;

    private CountdownCallback callback;

    private TextView titleView, messageView;

    /**
     * Bound to the constructing thread's Looper, so the dialog must be built on a thread that has
     * one; this moves the timeout work off the Timer thread.
     */
    private Handler handler = new Handler(new Handler.Callback()
    {
        @Override
        public boolean handleMessage(Message msg)
        {
            // A null callback means the dialog was already dismissed or none was given; with no
            // callback the timeout neither notifies nor dismisses.
            if (null != callback)
            {
                callback.onTimeout();
                dismiss();
            }
            return false;
        }
    });

    /**
     * 显示进度条圆形菊花
     *
     * @param context      /
     * @param delaySeconds 延迟自动取消秒数
     */
    public LoadingDialog(Context context, int delaySeconds, CountdownCallback callback)
    {
        super(context, R.style.AlertViewTheme);
        this.callback = callback;
        this.delaySeconds = delaySeconds;
        // Counting begins now, so time spent before show() counts toward the delay.
        startTimer();
    }

    /**
     * 显示进度条圆形菊花
     *
     * @param context      /
     * @param title        消息标题
     * @param message      消息正文
     * @param delaySeconds 延迟自动取消秒数
     */
    public LoadingDialog(Context context, String title, String message, int delaySeconds,
                         CountdownCallback callback)
    {
        super(context, R.style.AlertViewTheme);
        this.title = title;
        this.message = message;
        this.callback = callback;
        this.delaySeconds = delaySeconds;
        startTimer();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.view_progress_alert);
        setCanceledOnTouchOutside(false);
        bindViews();
    }

    private void bindViews()
    {
        titleView = (TextView) findViewById(R.id.title_textview);
        messageView = (TextView) findViewById(R.id.content_textview);

        // An empty or null title or message hides its view instead of leaving blank space.
        if (title != null && title.length() > 0)
        {
            titleView.setText(title);
            titleView.setVisibility(View.VISIBLE);
        }
        else
        {
            titleView.setVisibility(View.GONE);
        }

        if (message != null && message.length() > 0)
        {
            messageView.setText(message);
            messageView.setVisibility(View.VISIBLE);
        }
        else
        {
            messageView.setVisibility(View.GONE);
        }
    }

    private void cancelTimeout()
    {
        // Cancelling the timer stops a pending timeout, and clearing the callback makes any
        // message already queued do nothing.
        cancelTimer();
        callback = null;
    }

    @Override
    public void dismiss()
    {
        // Timer and callback are cleared before the window closes, also when the timeout itself
        // triggers the dismiss.
        cancelTimeout();
        super.dismiss();
    }

    private void startTimer()
    {
        // A delay of zero or less schedules nothing, so the dialog stays until dismissed.
        if (delaySeconds > 0)
        {
            dismissTimer = new Timer();
            TimerTask dismissTask = new TimerTask()
            {
                @Override
                public void run()
                {
                    handler.sendMessage(handler.obtainMessage());
                }
            };
            // Seconds become milliseconds, so 30 gives 30000 ms; the task runs once and does not
            // repeat.
            dismissTimer.schedule(dismissTask, delaySeconds * 1000);
        }
    }

    private void cancelTimer()
    {
        if (dismissTimer != null)
        {
            dismissTimer.cancel();
            dismissTimer = null;
        }
    }
}
