/*
 * Robolectric tests that start the app's activities with an "intentUrl" extra and check what they
 * load and which intents they start. Page events are simulated by calling the installed
 * WebViewClient's callbacks directly, and the shadows report the last loaded URL and the next
 * started intent. MainActivity tests read the WebView of the default Turbolinks session, which
 * every MainActivity shares. SessionActivity and FormActivity tests read each screen's own
 * WebView.
 */
package nl.evsafen.instructeurs;

import static nl.evsafen.instructeurs.MainActivity.BASE_URL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.VectorDrawable;
import android.webkit.CookieManager;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.basecamp.turbolinks.TurbolinksSession;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.lang.reflect.Proxy;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    /**
     * setup() runs the activity through create, start and resume. The controller is returned so a
     * test can stop and restart the screen later.
     */
    private static <T extends Activity> ActivityController<T> build(Class<T> type, String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), type).putExtra("intentUrl", url);
        return Robolectric.buildActivity(type, intent).setup();
    }

    private static <T extends Activity> T start(Class<T> type, String url) {
        return build(type, url).get();
    }

    /**
     * getDefault keeps one session per process, so this WebView shows the visit of whichever
     * MainActivity was started or restarted last.
     */
    private static WebView session() {
        return TurbolinksSession.getDefault(RuntimeEnvironment.getApplication()).getWebView();
    }

    private static WebViewClient client(WebView webView) {
        return shadowOf(webView).getWebViewClient();
    }

    /**
     * Robolectric loads nothing, so this is just the last URL handed to loadUrl.
     */
    private static String loaded(WebView webView) {
        return shadowOf(webView).getLastLoadedUrl();
    }

    /**
     * Each call removes the intent it returns, so repeated calls walk through the started intents
     * in order. It gives null when none are left.
     */
    private static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    private static Intent assertStarts(Activity activity, Class<?> type, String url) {
        Intent intent = next(activity);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        assertEquals(url, intent.getStringExtra("intentUrl"));
        return intent;
    }

    @Test
    public void launchOpensTheGivenPortalPageOrHome() {
        MainActivity activity = start(MainActivity.class, null);
        assertEquals(BASE_URL, loaded(session()));
        assertEquals("Acme-Instructors-Android-App", session().getSettings().getUserAgentString());
        assertSame(activity, shadowOf(session()).getJavascriptInterface("AndroidInterface"));

        start(MainActivity.class, BASE_URL + "/students");
        assertEquals(BASE_URL + "/students", loaded(session()));
        // URLs on another host fall back to home. So does BASE_URL with an explicit ":443" port,
        // so the check requires more than the same host.
        start(MainActivity.class, "https://evil.example/students");
        assertEquals(BASE_URL, loaded(session()));
        start(MainActivity.class, BASE_URL + ":443/students");
        assertEquals(BASE_URL, loaded(session()));
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeOpensPlanningAsWeek() {
        start(MainActivity.class, BASE_URL + "/planning");
        assertEquals(BASE_URL + "/planning/week", loaded(session()));
    }

    @Test
    public void tabStartsItsPageWithTheTabSelected() {
        MainActivity activity = start(MainActivity.class, null);
        // Picking a tab does not change the current page. It starts a new MainActivity for that
        // tab's URL, and that activity must then show the tab as selected.
        activity.<BottomNavigationView>findViewById(R.id.bottom_navigation).setSelectedItemId(R.id.action_planning);
        Intent intent = assertStarts(activity, MainActivity.class, BASE_URL + "/planning");

        MainActivity planning = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        assertEquals(R.id.action_planning,
                planning.<BottomNavigationView>findViewById(R.id.bottom_navigation).getSelectedItemId());
    }

    /** Visits the page; clicks the add/edit button and gives the form URL it opens, or null when hidden. */
    private static String fabTarget(String path) {
        MainActivity activity = start(MainActivity.class, BASE_URL + path);
        // The page-finished event is fired by hand, because the button is decided only once a page
        // has finished loading.
        client(session()).onPageFinished(session(), BASE_URL + path);
        FloatingActionButton fab = activity.findViewById(R.id.floating_action_button);
        // isOrWillBeShown also counts a show animation that has not yet ended.
        if (!fab.isOrWillBeShown()) {
            return null;
        }
        // The drawable must be a VectorDrawable exactly for /lessons/ pages, which are the ones
        // that open an edit form.
        assertEquals(path.startsWith("/lessons/"), fab.getDrawable() instanceof VectorDrawable);
        fab.performClick();
        return next(activity).getStringExtra("intentUrl");
    }

    @Test
    public void addEditButtonFollowsThePage() {
        assertEquals(BASE_URL + "/lessons/new", fabTarget("/planning"));
        assertEquals(BASE_URL + "/students/12/payments/new", fabTarget("/students/12/payments"));
        assertEquals(BASE_URL + "/lessons/5/edit", fabTarget("/lessons/5"));
        assertNull(fabTarget("/planning/week"));
    }

    @Test
    public void linksGoToOtherApps() {
        MainActivity activity = start(MainActivity.class, null);
        WebViewClient client = client(session());

        // Only tel: links have their return value checked. The dial intent carries the number
        // without calling it.
        assertTrue(client.shouldOverrideUrlLoading(session(), "tel:0612345678"));
        Intent dial = next(activity);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:0612345678", dial.getDataString());

        // mailto opens a chooser titled "Stuur email". The address goes into the EXTRA_EMAIL array
        // of the wrapped intent.
        client.shouldOverrideUrlLoading(session(), "mailto:jan@example.com");
        Intent chooser = next(activity);
        assertEquals("Stuur email", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("jan@example.com", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        client.shouldOverrideUrlLoading(session(), "https://wa.me/31612345678");
        assertEquals("https://wa.me/31612345678", next(activity).getDataString());

        // Links inside the portal open a new MainActivity instead of loading in the shared
        // WebView. Any other web link goes to an ACTION_VIEW intent.
        client.shouldOverrideUrlLoading(session(), BASE_URL + "/students/3");
        assertStarts(activity, MainActivity.class, BASE_URL + "/students/3");

        client.shouldOverrideUrlLoading(session(), "https://example.org/");
        Intent view = next(activity);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.org/", view.getDataString());
    }

    @Test
    public void backOnAScreenVisitsItsPageFromTheCache() {
        ActivityController<MainActivity> students = build(MainActivity.class, BASE_URL + "/students");
        start(MainActivity.class, BASE_URL + "/planning");
        students.stop().restart();
        assertEquals(BASE_URL + "/students", loaded(session()));
        assertEquals(WebSettings.LOAD_CACHE_ELSE_NETWORK, session().getSettings().getCacheMode());
    }

    @Test
    public void unauthorizedOpensLoginInAClearedTask() {
        MainActivity activity = start(MainActivity.class, BASE_URL + "/students");
        // Every method of this proxy returns true, so isForMainFrame() reports the main frame.
        WebResourceRequest mainFrame = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> true);

        client(session()).onReceivedHttpError(session(), mainFrame,
                new WebResourceResponse("text/html", "utf-8", 500, "Server Error", null, null));
        // A 500 starts nothing. Only the 401 below sends the user to login with the current page's
        // URL.
        assertNull(next(activity));

        client(session()).onReceivedHttpError(session(), mainFrame,
                new WebResourceResponse("text/html", "utf-8", 401, "Unauthorized", null, null));
        Intent login = assertStarts(activity, SessionActivity.class, BASE_URL + "/students");
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void pageScriptLogsOutAndOpensForms() {
        MainActivity activity = start(MainActivity.class, null);
        // The bridge methods are called directly, as the page's JavaScript would call them.
        MainActivity bridge = (MainActivity) shadowOf(session()).getJavascriptInterface("AndroidInterface");
        CookieManager.getInstance().setCookie(BASE_URL, "session=1");

        bridge.logout();
        assertNull(CookieManager.getInstance().getCookie(BASE_URL));
        Intent login = assertStarts(activity, SessionActivity.class, BASE_URL);
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);

        // The relative path is joined to BASE_URL with a slash.
        bridge.form("lessons/new");
        assertStarts(activity, FormActivity.class, BASE_URL + "/lessons/new");
    }

    @Test
    public void loginHandsOnAnyOtherPage() {
        SessionActivity activity = start(SessionActivity.class, null);
        WebView webView = activity.findViewById(R.id.webview);
        assertEquals(BASE_URL + "/login", loaded(webView));
        assertTrue(webView.getSettings().getJavaScriptEnabled());
        assertEquals("Acme-Instructors-Android-App", webView.getSettings().getUserAgentString());

        // Following the login URL itself starts nothing. Any other URL means login succeeded and
        // is opened in MainActivity.
        client(webView).shouldOverrideUrlLoading(webView, BASE_URL + "/login");
        assertNull(next(activity));

        client(webView).shouldOverrideUrlLoading(webView, BASE_URL + "/");
        assertStarts(activity, MainActivity.class, BASE_URL + "/");
    }

    @Test
    public void formClosesOnceSent() {
        FormActivity activity = start(FormActivity.class, BASE_URL + "/lessons/new");
        WebView webView = activity.findViewById(R.id.webview);
        assertEquals(BASE_URL + "/lessons/new", loaded(webView));
        assertEquals("Acme-Instructors-Android-App", webView.getSettings().getUserAgentString());

        // This mirrors FormActivity: the form's own URL keeps the screen open, and any other URL
        // finishes it.
        client(webView).shouldOverrideUrlLoading(webView, BASE_URL + "/lessons/new");
        assertFalse(activity.isFinishing());
        client(webView).shouldOverrideUrlLoading(webView, BASE_URL + "/planning");
        assertTrue(activity.isFinishing());
    }
}
