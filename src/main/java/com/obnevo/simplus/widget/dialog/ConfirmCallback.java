/*
 * Receives ConfirmDialog's outcome: onCancel for cancel or the single button, onConfirm for
 * confirm.
 */
package com.obnevo.simplus.widget.dialog;

public interface ConfirmCallback {
    void onCancel();

    void onConfirm();
}
