/*
 * Shows an about page in a WebView, loaded from a URL built from AboutConfig.apiUrl, the first
 * locale's country and device values from CallState. onCreate sets up the views and then calls
 * loadAboutPage. That method starts the navigation bar's animated right drawable as a spinner, and
 * the WebChromeClient stops it and hides that area when progress reaches 100. Without a network,
 * only a toast is shown and nothing is loaded. onDestroy stops the spinner and destroys the
 * WebView.
 */
package com.obnevo.simplus.activity;

import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.LocaleList;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.obnevo.simplus.R;
import com.obnevo.simplus.application.BaseApplication;
import com.obnevo.simplus.config.AboutConfig;
import com.obnevo.simplus.services.CallState;
import com.obnevo.simplus.widget.navigationbar.NavigationBarCallback;
import com.obnevo.simplus.widget.navigationbar.NavigationBarView;

/**
 * 关于—加载webview内容
 */

public class AboutActivity extends BaseActivity implements NavigationBarCallback {

    private WebView webView;
    private NavigationBarView navigationBar;
    /**
     * The navigation bar's right drawable, cast to AnimationDrawable in initViews, so the layout
     * must supply an animation drawable or the cast throws ClassCastException.
     */
    private AnimationDrawable loadingAnimation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        BaseApplication.getInstance().addActivity(this);
        initViews();
        loadAboutPage();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        BaseApplication.getInstance().removeActivity(this);
        // The spinner is still running if the page never reached 100 percent, so it is stopped
        // before the activity goes away.
        if (loadingAnimation.isRunning()) {
            loadingAnimation.stop();
        }
        if (webView != null) {
            webView.destroy();
        }
    }

    private void initViews() {
        navigationBar = (NavigationBarView) findViewById(R.id.navigationbar_view);
        navigationBar.setCallBack(this);
        loadingAnimation = (AnimationDrawable) navigationBar.getRightDrawable();
        webView = (WebView) findViewById(R.id.webview);
    }

    /**
     * A network that is still connecting counts as available; no active network returns false.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager connectivity = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivity.getActiveNetworkInfo();
        return info != null && info.isConnectedOrConnecting();
    }

    private void loadAboutPage() {
        if (isNetworkAvailable()) {
            loadingAnimation.start();
            Resources resources = getResources();
            Configuration configuration = resources.getConfiguration();
            resources.getDisplayMetrics();
            LocaleList localeList = configuration.getLocales();
            // Set to the first locale's country, or left as "en" when the locale list is empty.
            String language = "en";
            if(!localeList.isEmpty()){
                language = localeList.get(0).getCountry();
            }
            // The format string R.string.str_about_url must take six arguments in this order: base
            // URL, country, app name, IMEI 1, IMEI 2, version code.
            String url = this.getString(R.string.str_about_url, AboutConfig.apiUrl, language,
                    "SIMPlus",
                    CallState.getInstance().getImei(1),
                    CallState.getInstance().getImei(2),
                    CallState.getInstance().getVersionCode());
            webView.loadUrl(url);
            WebSettings settings = webView.getSettings();
            //不支持JavaScript
            settings.setJavaScriptEnabled(false);
            settings.setBuiltInZoomControls(false);//不显示放大缩小按钮
            // Uses a cached copy whenever one exists, even if expired, and goes to the network
            // only when none is cached.
            settings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
            //设置WebViewClient
            webView.setWebViewClient(new WebViewClient() {
                //在当前WebView中打开链接
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    view.loadUrl(url);
                    return true;//自己处理
                }
            });
            //设置WebChromeClient
            webView.setWebChromeClient(new WebChromeClient() {
                @Override
                public void onProgressChanged(WebView view, int progress) {
                    // Progress is reported several times per load; only the final 100 stops the
                    // spinner and hides its area, and later navigations inside the view reach this
                    // again.
                    if (progress == 100) {
                        loadingAnimation.stop();
                        navigationBar.setRightAreaHidden(true);
                    }
                }
            });

        } else {
            Toast.makeText(this, R.string.str_network_error_prompt, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onLeftClick() {
        finish();
        // Called right after finish, so this slide animation replaces the default exit transition.
        overridePendingTransition(R.anim.activity_push_left_in_anim, R.anim.activity_push_right_out_anim);
    }

    @Override
    public void onRightClick() {

    }
}
