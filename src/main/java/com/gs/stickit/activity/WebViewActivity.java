/*
 * Builds a screen of toolbar, WebView and an ad row in code, takes its title from the "title"
 * extra and loads the "url" extra. In terms mode (the "tos" extra) the two tos: links are caught
 * instead of loaded: accept stores the flag that isTOSAccepted reads and finishes with RESULT_OK,
 * and decline finishes with RESULT_CANCELED. Ads are placed only when "loadad" is set.
 */
package com.gs.stickit.activity;

import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;

import com.gs.stickit.Constants;
import com.gs.stickit.Utils;

/**
 * Shows a page of the app's assets: help, or the terms of service. With extra "tos" the page's
 * accept link stores the acceptance and returns RESULT_OK; decline and back return
 * RESULT_CANCELED.
 */
public class WebViewActivity extends BaseActivity {

    static final String PREFS_TOS_ACCEPTED = "tos_accepted";

    /**
     * Stays false until the accept link has been followed once; nothing in this class clears the
     * flag.
     */
    public static boolean isTOSAccepted(Context context) {
        return context.getSharedPreferences(Constants.PREFERENCE_FILE, MODE_PRIVATE)
                .getBoolean(PREFS_TOS_ACCEPTED, false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(Utils.getTheme(getSharedPreferences(Constants.PREFERENCE_FILE, MODE_PRIVATE).getInt("theme", 0)));
        super.onCreate(savedInstanceState);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        Toolbar toolbar = new Toolbar(this);
        root.addView(toolbar);
        WebView webView = new WebView(this);
        root.addView(webView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        LinearLayout adHolder = new LinearLayout(this);
        root.addView(adHolder);
        setContentView(root);
        setSupportActionBar(toolbar);
        setTitle(getIntent().getStringExtra("title"));

        final boolean tos = getIntent().getBooleanExtra("tos", false);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (tos && url.equals("tos:accept")) {
                    // commit writes synchronously, so the flag is stored before the screen
                    // finishes and control returns to the caller.
                    mSP.edit().putBoolean(PREFS_TOS_ACCEPTED, true).commit();
                    setResult(RESULT_OK);
                    finish();
                    return true;
                }
                if (tos && url.equals("tos:decline")) {
                    setResult(RESULT_CANCELED);
                    finish();
                    return true;
                }
                // Every other link, in terms mode or not, loads in this WebView.
                return false;
            }
        });
        webView.loadUrl(getIntent().getStringExtra("url"));
        if (getIntent().getBooleanExtra("loadad", false)) {
            setAdHolder(adHolder);
        }
    }
}
