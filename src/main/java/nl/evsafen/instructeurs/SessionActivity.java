/*
 * Shows the portal login page in a plain WebView with JavaScript on and the app's agent string,
 * and hands any navigation away from that exact URL to MainActivity. The target becomes
 * MainActivity's start URL, which it loads only if it is on the portal host.
 */
package nl.evsafen.instructeurs;

import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

public class SessionActivity extends AppCompatActivity {
    private static final String BASE_URL = "https://portal.example/login";
    private static final String INTENT_URL = "intentUrl";
    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_session);

        webView = findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setUserAgentString("Acme-Instructors-Android-App");
        webView.setWebViewClient(new MyWebViewClient());
        webView.loadUrl(BASE_URL);
    }

    private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // Exact string compare: the login URL with a trailing slash or query counts as
            // different and leaves.
            if (!BASE_URL.equals(url)) {
                Intent intent = new Intent(SessionActivity.this, MainActivity.class);
                intent.putExtra(INTENT_URL, url);
                startActivity(intent);
            } else {
                view.loadUrl(url);
            }
            // True stops the WebView from loading on its own; only the login URL is reloaded here.
            return true;
        }
    }

}
