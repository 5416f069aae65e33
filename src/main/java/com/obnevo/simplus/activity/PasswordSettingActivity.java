/*
 * Lets a signed-in user change the account password from three text fields. A button click checks
 * the fields and then opens a confirm dialog. Only the dialog's confirm button encodes both
 * passwords with BaseApplication.encodePassword and sends a type 2 request through ApiTask. The
 * asynchronous result shows a toast and, on success, hides the keyboard and closes the screen. The
 * activity registers with BaseApplication in onCreate and removes itself in onDestroy.
 */
package com.obnevo.simplus.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.obnevo.simplus.R;
import com.obnevo.simplus.api.ApiParams;
import com.obnevo.simplus.api.ApiTask;
import com.obnevo.simplus.application.BaseApplication;
import com.obnevo.simplus.data.SettingsManager;
import com.obnevo.simplus.widget.dialog.ConfirmCallback;
import com.obnevo.simplus.widget.navigationbar.NavigationBarCallback;
import com.obnevo.simplus.widget.navigationbar.NavigationBarView;

import org.json.JSONObject;

public class PasswordSettingActivity extends BaseActivity implements NavigationBarCallback {

    private Button changePasswordButton;
    /**
     * Holds this activity as the context for toasts raised from the click listener and the request
     * callback; it is set in onCreate before initViews attaches any listener.
     */
    private Context activityContext;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_passwordsetting);
        BaseApplication.getInstance().addActivity(this);
        activityContext = this;
        initViews();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        BaseApplication.getInstance().removeActivity(this);
    }

    @Override
    public void onLeftClick() {
        hideKeyboard();
        finish();
        // overridePendingTransition sets the animation pair for the transition started by the
        // finish call just before it.
        overridePendingTransition(
                R.anim.activity_push_left_in_anim,
                R.anim.activity_push_right_out_anim);
    }

    @Override
    public void onRightClick() {
    }

    private void showConfirmDialog(final String currentPassword, final String newPassword) {
        // The message is the confirmation text with the typed new password appended. Cancel does
        // nothing, so the fields keep their text.
        showConfirm(getString(R.string.str_notification_title), getString(R.string.str_comfirm_reg) + newPassword, getString(R.string.str_cancel_title),
                getString(R.string.str_ok_title),
                new ConfirmCallback() {
                    @Override
                    public void onConfirm() {
                        // Encoding happens only here, after confirmation; validation and the
                        // dialog use the raw typed strings.
                        changePassword(BaseApplication.encodePassword(currentPassword),
                                BaseApplication.encodePassword(newPassword));
                    }

                    @Override
                    public void onCancel() {
                    }
                });
    }

    private void changePassword(String currentPassword, String newPassword) {
        SettingsManager.AccountInfo accountInfo = SettingsManager.getInstance()
                .getAccount();
        // The request is sent only for a stored account whose type is 1; otherwise the method
        // returns with no request and no message to the user.
        if ((accountInfo != null) && (accountInfo.type == 1)) {
            JSONObject params = ApiParams.changePasswordParams(accountInfo.name, currentPassword,
                    newPassword);
            // Request type 2 is sent with the application context, and the callback acts only when
            // it sees the same type 2.
            ApiTask.sendRequest(this.getApplicationContext(), 2, params,
                    new ApiTask.ResultCallback() {
                        @Override
                        public void onResult(int requestType, int resultCode,
                                              int errorCode, Object result) {
                            if (requestType == 2) {
                                // Only result codes 0 and 1 show anything; any other code leaves
                                // the screen unchanged with no message.
                                if (resultCode == 0) {
                                    // Any exception from the toast or finish is caught and
                                    // printed, so the callback still returns normally.
                                    try {
                                        Toast.makeText(activityContext,
                                                PasswordSettingActivity.this
                                                        .getString(R.string.str_new_password_success),
                                                Toast.LENGTH_SHORT).show();
                                        hideKeyboard();
                                        finish();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                } else if (resultCode == 1) {
                                    // these error codes are reported as a network failure
                                    if (errorCode == 240 || errorCode == 242) {
                                        Toast.makeText(activityContext,
                                                PasswordSettingActivity.this
                                                        .getString(R.string.str_network_error_prompt),
                                                Toast.LENGTH_SHORT).show();
                                    } else {
                                        // For any other error code, the result is cast to String
                                        // and shown as the message text.
                                        Toast.makeText(activityContext,
                                                (String) result,
                                                Toast.LENGTH_SHORT).show();
                                    }
                                }
                            }
                        }
                    });
            return;
        }
    }

    private void hideKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) this
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            // Uses the decor view's window token, so the keyboard closes whichever field has
            // focus.
            inputMethodManager.hideSoftInputFromWindow(this.getWindow().getDecorView()
                    .getWindowToken(), 0);
        }
    }

    private void initViews() {
        ((NavigationBarView) this.findViewById(R.id.navigationbar_view))
                .setCallBack(this);
        changePasswordButton = (Button) this
                .findViewById(R.id.login_change_pwd_button);
        this.changePasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The fields are read again on each click, so the current text is always used.
                String currentPassword = ((EditText) PasswordSettingActivity.this
                        .findViewById(R.id.login_current_pwd_input_edittext))
                        .getText().toString();
                String newPassword = ((EditText) PasswordSettingActivity.this
                        .findViewById(R.id.login_new_pwd_input_edittext))
                        .getText().toString();
                String repeatPassword = ((EditText) PasswordSettingActivity.this
                        .findViewById(R.id.login_repeat_new_pwd_input_edittext))
                        .getText().toString();
                // Any empty field gives the blank-password toast. A field holding only spaces is
                // not empty and passes this check.
                if ((!currentPassword.isEmpty())
                        && (!newPassword.isEmpty())
                        && (!repeatPassword.isEmpty())) {
                    // Length is checked before the match. A 5-character new password is rejected
                    // as too short even if it is repeated correctly, while 6 characters goes on to
                    // the comparison.
                    if (newPassword.length() < 6) {
                        Toast.makeText(activityContext,
                                R.string.str_new_password_too_short,
                                Toast.LENGTH_SHORT).show();
                    } else if (!repeatPassword.equals(newPassword)) {
                        Toast.makeText(activityContext,
                                R.string.str_new_password_mismatch,
                                Toast.LENGTH_SHORT).show();
                    } else {
                        // The dialog opens only when every check passes; no request is sent from
                        // here.
                        showConfirmDialog(currentPassword, newPassword);
                        return;
                    }
                } else {
                    Toast.makeText(activityContext,
                            R.string.str_password_blank, Toast.LENGTH_SHORT)
                            .show();
                    return;
                }
            }
        });
    }
}
