/*
 * Provides the login and account-creation screen. The input fields are prefilled from
 * PreferenceStore, and an agreement checkbox, also persisted there, enables or disables both
 * buttons. Login checks the SIMPlusService token, account length and password, then broadcasts
 * ACTION_TRY_LOGIN inside the app package with the lowercased account, the MD5 of the password,
 * the token and authtype 1. The outcome comes back as ACTION_LOGIN_CHANGED to LoginStateReceiver,
 * which closes the screen once SettingsManager reports an account. Create asks for confirmation,
 * then sends API command 1 through ApiTask and reports the result with a toast.
 */
package com.obnevo.simplus.activity;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.obnevo.simplus.R;
import com.obnevo.simplus.api.ApiParams;
import com.obnevo.simplus.api.ApiTask;
import com.obnevo.simplus.application.BaseApplication;
import com.obnevo.simplus.config.AboutConfig;
import com.obnevo.simplus.data.SettingsManager;
import com.obnevo.simplus.data.prefs.PreferenceStore;
import com.obnevo.simplus.services.SIMPlusService;
import com.obnevo.simplus.util.ActivityUtils;
import com.obnevo.simplus.util.PhoneUtils;
import com.obnevo.simplus.widget.dialog.ConfirmCallback;
import com.obnevo.simplus.widget.navigationbar.NavigationBarCallback;
import com.obnevo.simplus.widget.navigationbar.NavigationBarView;

import org.json.JSONObject;

public class LoginActivity extends BaseActivity implements NavigationBarCallback {

    private Button loginButton;
    private Button createButton;
    
    /**
     * Created with the activity, registered in onCreate and unregistered in onDestroy, so each
     * instance registers exactly once.
     */
    private LoginStateReceiver receiver = new LoginStateReceiver();
    
    private boolean agreementChecked = false;
    
    /**
     * Set to this activity in onCreate so the anonymous listeners and the ApiTask callback can
     * show toasts.
     */
    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        BaseApplication.getInstance().addActivity(this);
        context = this;
        
        initViews();
        registerLoginReceiver();
        
        // Runs right after registration so an already logged-in user leaves at once, while the
        // receiver handles a login that finishes later.
        checkLoggedIn();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        
        BaseApplication.getInstance().removeActivity(this);

        // Matches registerLoginReceiver in onCreate. Unregistering a receiver that was never
        // registered throws IllegalArgumentException, so registration must stay unconditional.
        unregisterReceiver(receiver);
    }

    @Override
    public void onLeftClick() {
        ActivityUtils.finishActivity(this);
    }

    /**
     * The right area of the navigation bar triggers nothing on this screen.
     */
    @Override
    public void onRightClick() {

    }
    
    /**
     * The confirmation text shows the plain password appended to the prompt. The password is
     * hashed with BaseApplication.md5 only when the user confirms, right before register is
     * called.
     */
    private void showConfirmDialog(final String account, final String password) {
        showConfirm(getString(R.string.str_notification_title),
                getString(R.string.str_comfirm_reg) + password, getString(R.string.str_cancel_title),
                getString(R.string.str_ok_title), new ConfirmCallback() {
                    @Override
                    public void onConfirm() {
                        register(account, BaseApplication.md5(password));
                    }

                    @Override
                    public void onCancel() {
                        // do nothing
                    }
                });
    }
    
    /**
     * Here the password argument is already hashed. The callback acts only on cmd 1. State 0 casts
     * the result to a String and toasts it, and a failed cast is caught. State 1 shows the generic
     * network error for error codes 240 and 242, and shows the result as the message for any other
     * code. Other states are ignored.
     */
    private void register(final String account, final String password) {
        JSONObject params = ApiParams.emailParams(account, password);
        ApiTask.sendRequest(getApplicationContext(), 1, params, new ApiTask.ResultCallback() {
            @Override
            public void onResult(int cmd, int state, int errCode, Object result) {
                // 注册
                if (cmd == 1) {
                    if (state == 0) {
                        try {
                            String errMsg = (String) result;
                            Toast.makeText(context, errMsg, Toast.LENGTH_SHORT).show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else if (state == 1) { // error
                        if (errCode == 240 || errCode == 242) {
                            Toast.makeText(context, getString(R.string.str_network_error_prompt), Toast.LENGTH_SHORT)
                                    .show();
                        } else {
                            Toast.makeText(context, (String) result, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            }
        });
    }

    /**
     * The login is not done here; it is handed off by broadcast. setPackage limits delivery to
     * receivers in this app's own package. The result arrives later as ACTION_LOGIN_CHANGED.
     */
    private void doLogin(String account, String password, String token, int authtype) {
        Intent intent = new Intent("ACTION_TRY_LOGIN");
        intent.setPackage(getPackageName());
        intent.putExtra("account", account);
        intent.putExtra("pwd", password);
        intent.putExtra("token", token);
        intent.putExtra("authtype", authtype);
        sendBroadcast(intent);
    }

    /**
     * Opens a dialog with a centered custom title and a WebView that loads AboutConfig.apiUrl plus
     * a resource path. Both shouldOverrideUrlLoading overloads load the link in the same WebView
     * and return true, so links stay inside the dialog. The WebResourceRequest overload is the one
     * used from API 24, and the String overload on older versions.
     */
    private void showAgreement() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        TextView title = new TextView(this);
        title.setGravity(Gravity.CENTER);
        title.setTextSize(26);
        title.setText(this.getString(R.string.str_login_agreement_text_title));
        builder.setCustomTitle(title);
        WebView webView = new WebView(this);
        webView.loadUrl(AboutConfig.apiUrl + this.getString(R.string.str_login_agreement_text_content_url));
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }

            @TargetApi(Build.VERSION_CODES.N)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                view.loadUrl(request.getUrl().toString());
                return true;
            }
        });
        builder.setView(webView);
        builder.setNegativeButton(this.getString(R.string.str_close), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    private void initViews() {

        NavigationBarView navigationBar = (NavigationBarView) findViewById(R.id.navigationbar_view);
        navigationBar.setCallBack(this);

        EditText accountInput = (EditText) findViewById(R.id.login_account_input_edittext);
        String username = PreferenceStore.getInstance().getRawUid();
        // Each field is prefilled only when the store holds a non-null value.
        if (username != null) {
            accountInput.setText(username);
        }

        EditText passwordInput = (EditText) findViewById(R.id.login_password_input_edittext);
        String password = PreferenceStore.getInstance().getRawPwd();
        if (password != null) {
            passwordInput.setText(password);
        }

        TextView agreementText = (TextView) findViewById(R.id.login_agreement_text);
        CharSequence markup = PhoneUtils.toSpanned(getString(R.string.str_login_agreement_text));
        agreementText.setText(markup);
        agreementText.setClickable(true);
        agreementText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showAgreement();
            }
        });

        loginButton = (Button) findViewById(R.id.login_start_login_button);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The token is read at click time, so a token that arrives after the screen opens
                // is still used.
                String token = SIMPlusService.getToken();

                String inputAccount = ((EditText) findViewById(R.id.login_account_input_edittext)).getText().toString();
                String inputPassword = ((EditText) findViewById(R.id.login_password_input_edittext)).getText()
                        .toString();

                // The account is stored before validation, so it is remembered even when the
                // attempt is rejected. The stored password is cleared on every attempt.
                PreferenceStore.getInstance().setRawUid(inputAccount);
                PreferenceStore.getInstance().setRawPwd(null);

                // The checks run in order: a missing token or one shorter than 10 characters, then
                // an account shorter than 6 characters, then an empty password. For example, a
                // 5-character account with a valid token stops at the second check.
                if ((token == null) || token.length() < 10) {
                    Toast.makeText(context, R.string.str_network_error_prompt, Toast.LENGTH_SHORT).show();
                    return;
                }
                if (inputAccount.length() < 6) {
                    Toast.makeText(context, R.string.str_login_account_input_hint, Toast.LENGTH_SHORT).show();
                    return;
                }

                else if (inputPassword.isEmpty()) {
                    String part0 = context.getString(R.string.str_login_password);
                    String part1 = context.getString(R.string.str_apn_required_input_hint);
                    Toast.makeText(context, part0 + " " + part1, Toast.LENGTH_SHORT).show();
                    return;
                }

                // The account is lowercased only when sent, while the stored uid keeps the typed
                // case. The password leaves this screen only as its MD5 hash.
                doLogin(inputAccount.toLowerCase(), BaseApplication.md5(inputPassword), token, 1);
            }
        });

        createButton = (Button) findViewById(R.id.login_create_button);
        createButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Unlike login, create checks no token and writes nothing to PreferenceStore, but
                // it applies the same length and empty-password checks.
                String inputAccount = ((EditText) findViewById(R.id.login_account_input_edittext)).getText().toString();
                String inputPassword = ((EditText) findViewById(R.id.login_password_input_edittext)).getText()
                        .toString();

                if (inputAccount.length() < 6) {
                    Toast.makeText(context, R.string.str_login_account_input_hint, Toast.LENGTH_SHORT).show();
                    return;
                }

                else if (inputPassword.isEmpty()) {
                    String part0 = context.getString(R.string.str_login_password);
                    String part1 = context.getString(R.string.str_apn_required_input_hint);
                    Toast.makeText(context, part0 + " " + part1, Toast.LENGTH_SHORT).show();
                    return;
                }

                // The plain password is passed on, and hashing happens in the dialog's confirm
                // callback.
                showConfirmDialog(inputAccount.toLowerCase(), inputPassword);
            }
        });

        CheckBox agreementCheck = (CheckBox) findViewById(R.id.login_agreement_check);
        // setChecked runs before the listener is attached, so loading the initial state does not
        // write it back to the store. For the same reason, the buttons' starting state is set
        // separately below.
        agreementChecked = PreferenceStore.getInstance().isUserAgreementChecked();
        agreementCheck.setChecked(agreementChecked);
        agreementCheck.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    loginButton.setEnabled(true);
                    createButton.setEnabled(true);
                } else {
                    loginButton.setEnabled(false);
                    createButton.setEnabled(false);
                }

                PreferenceStore.getInstance().setUserAgreementChecked(isChecked);
            }
        });

        if (agreementChecked) {
            loginButton.setEnabled(true);
            createButton.setEnabled(true);
        } else {
            loginButton.setEnabled(false);
            createButton.setEnabled(false);
        }
    }

    /**
     * Reacts only to ACTION_LOGIN_CHANGED with isLogin true. A false or missing extra leaves the
     * screen open.
     */
    private class LoginStateReceiver extends BroadcastReceiver {

        public IntentFilter createIntentFilter() {
            IntentFilter filter = new IntentFilter();
            filter.addAction("ACTION_LOGIN_CHANGED");
            return filter;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (action == null) {
                return;
            } else if (action.equals("ACTION_LOGIN_CHANGED")) {
                boolean isLogin = intent.getBooleanExtra("isLogin", false);
                if (isLogin) {
                    checkLoggedIn();
                }
            }
        }
    }

    /**
     * From API 33 (TIRAMISU) the receiver is registered as not exported. Older versions instead
     * require senders to hold BaseApplication.RECEIVER_PERMISSION. The null scheduler runs
     * onReceive on the main thread.
     */
    private void registerLoginReceiver() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            registerReceiver(receiver, receiver.createIntentFilter(), Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(receiver, receiver.createIntentFilter(), BaseApplication.RECEIVER_PERMISSION, null);
        }
    }

    /**
     * Uses the decor view's window token, so the keyboard is hidden whichever field has focus.
     */
    private void hideKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
        }
    }
    /**
     * Leaves whenever SettingsManager returns a non-null account, hiding the keyboard first so it
     * does not stay up after finish.
     */
    private void checkLoggedIn() {
        if (SettingsManager.getInstance().getAccount() != null) {
            hideKeyboard();
            finish();
        }
    }
}
