/*
 * Dialog that hosts a WebView opened on the mobile login page and checks the shared CookieManager
 * after each finished page. It is created through getInstance and given its listener through
 * setCallback before it is shown. The callback is a plain field, so a recreated dialog has none
 * and only dismisses itself.
 */
package com.velleza.ndde.gfd.login;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows Facebook's mobile login page. Once a page finishes loading with Facebook's session cookie
 * set, the callback is told and the dialog closes.
 */
public class FacebookLoginDialog extends DialogFragment {
    private static final String LOGIN_URL = "https://m.facebook.com/login";

    private LoginCallback callback;

    public interface LoginCallback {
        void onLoginSuccess();
    }

    public static FacebookLoginDialog getInstance() {
        return new FacebookLoginDialog();
    }

    public void setCallback(LoginCallback callback) {
        this.callback = callback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        WebView webView = new WebView(inflater.getContext());
        webView.getSettings().setJavaScriptEnabled(true);
        // Cookies must be accepted so the login can set the c_user cookie that the page check
        // reads.
        CookieManager.getInstance().setAcceptCookie(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                // The cookie is read for the login address whichever page just finished, so any
                // page after a successful login passes the check.
                String cookies = CookieManager.getInstance().getCookie(LOGIN_URL);
                // isAdded stops a page that finishes after the dialog is gone from calling back or
                // dismissing again.
                if (cookies != null && cookies.contains("c_user=") && isAdded()) {
                    if (callback != null) {
                        callback.onLoginSuccess();
                    }
                    // A page can finish after the host has saved its state, where a plain dismiss
                    // would throw.
                    dismissAllowingStateLoss();
                }
            }
        });
        webView.loadUrl(LOGIN_URL);
        return webView;
    }
}
