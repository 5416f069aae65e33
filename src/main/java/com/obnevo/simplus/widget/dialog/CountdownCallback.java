/*
 * Notified once by LoadingDialog when its countdown ends before dismissal.
 */
package com.obnevo.simplus.widget.dialog;

public interface CountdownCallback
{
    void onTimeout();
}
