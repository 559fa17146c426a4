/*
 * Shows one web form in its own WebView, loading the URL passed in the "intentUrl" extra, and
 * closes the screen as soon as the page asks to go anywhere else. The inner client compares each
 * requested URL with the stored url field to decide between reloading and finishing.
 */
package nl.evsafen.instructeurs;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

public class FormActivity extends AppCompatActivity {
    private static final String INTENT_URL = "intentUrl";
    private String url;
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_form);

        url = getIntent().getStringExtra(INTENT_URL);
        webView = findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setUserAgentString("Acme-Instructors-Android-App");
        webView.setWebViewClient(new MyWebViewClient());
        webView.loadUrl(url);
    }

    private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String newUrl) {

            // Any other URL means the form was sent: the screen closes, and the screen below
            // visits its page again in onRestart.
            if (!url.equals(newUrl)) {
                finish();
            } else {
                // For the same URL the page is loaded by hand, because returning true below stops
                // the WebView from following any link on its own.
                view.loadUrl(newUrl);
            }
            return true;
        }
    }
}
