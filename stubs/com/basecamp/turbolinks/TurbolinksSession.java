/*
 * Stand-in for the Turbolinks Android library, which no registry reached here serves: one shared
 * session over a plain WebView, with only the members that MainActivity calls. Visits load the URL;
 * the WebView's events reach the bound adapter, and links followed in the page are proposed to it.
 */
package com.basecamp.turbolinks;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class TurbolinksSession {
    private static TurbolinksSession defaultSession;
    private static boolean debugLoggingEnabled;

    private final WebView webView;
    private Activity activity;
    private TurbolinksAdapter adapter;
    private boolean restoreWithCachedSnapshot;

    private TurbolinksSession(Context context) {
        webView = new WebView(context);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                adapter.visitProposedToLocationWithAction(url, "advance");
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                adapter.onPageFinished();
                adapter.visitCompleted();
            }

            // The deprecated form is called for the main frame only.
            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                adapter.onReceivedError(errorCode);
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse response) {
                if (request.isForMainFrame()) {
                    adapter.requestFailedWithStatusCode(response.getStatusCode());
                }
            }
        });
    }

    public static TurbolinksSession getDefault(Context context) {
        if (defaultSession == null) {
            defaultSession = new TurbolinksSession(context.getApplicationContext());
        }
        return defaultSession;
    }

    public static void setDebugLoggingEnabled(boolean enabled) {
        debugLoggingEnabled = enabled;
    }

    public WebView getWebView() {
        return webView;
    }

    public void addJavascriptInterface(Object object, String name) {
        webView.addJavascriptInterface(object, name);
    }

    public TurbolinksSession activity(Activity activity) {
        this.activity = activity;
        return this;
    }

    public TurbolinksSession adapter(TurbolinksAdapter adapter) {
        this.adapter = adapter;
        return this;
    }

    public TurbolinksSession restoreWithCachedSnapshot(boolean restore) {
        this.restoreWithCachedSnapshot = restore;
        return this;
    }

    public TurbolinksSession view(TurbolinksView view) {
        if (webView.getParent() != view) {
            if (webView.getParent() != null) {
                ((ViewGroup) webView.getParent()).removeView(webView);
            }
            view.addView(webView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        return this;
    }

    /**
     * This stub loads the URL straight into the WebView. The library runs a visit through
     * Turbolinks' JavaScript in the page once it has booted there.
     */
    public void visit(String location) {
        if (debugLoggingEnabled) {
            Log.d("TurbolinksSession", "visit " + location + " for " + activity);
        }
        // Restoring is imitated here with the WebView's cache mode. The library restores through
        // Turbolinks' own snapshot cache in the page.
        webView.getSettings().setCacheMode(restoreWithCachedSnapshot
                ? WebSettings.LOAD_CACHE_ELSE_NETWORK : WebSettings.LOAD_DEFAULT);
        restoreWithCachedSnapshot = false;
        webView.loadUrl(location);
    }
}
