/*
 * Receives ConfirmDialog's outcome: negative for cancel or the single button, positive for
 * confirm.
 */
package com.obnevo.simplus.widget.dialog;

public interface ConfirmCallback {
    void onNegativeClick();

    void onPositiveClick();
}
