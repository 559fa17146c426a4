/*
 * Hosts the portal in a Turbolinks session, picking the start page from an intent extra, and
 * routes each location the session proposes to a dialer, a mail chooser, an external viewer or a
 * new copy of this activity. After a completed visit, the start path decides whether the floating
 * button shows and which form it opens in FormActivity. A 401 from a failed load hands the user to
 * SessionActivity. Page scripts reach logout and form through the bridge named AndroidInterface.
 * The static CURRENT_VIEW carries the chosen bottom tab into each new instance.
 */
package nl.evsafen.instructeurs;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;

import com.basecamp.turbolinks.TurbolinksAdapter;
import com.basecamp.turbolinks.TurbolinksSession;
import com.basecamp.turbolinks.TurbolinksView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Pattern;

public class MainActivity extends AppCompatActivity implements TurbolinksAdapter {
    public static final String BASE_URL = "https://portal.example";
    private static final String INTENT_URL = "intentUrl";
    private TurbolinksView turbolinksView;
    /**
     * Static, so it outlives one activity: a MainActivity started for a portal link selects the
     * same tab as the one before it.
     */
    private static int CURRENT_VIEW = R.id.action_today;

    private String location;
    private URL location_url;
    /**
     * Path relative to BASE_URL that the floating button opens; visitCompleted sets it, and null
     * hides the button.
     */
    private String fab_url;

    private FloatingActionButton fab;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        turbolinksView = findViewById(R.id.turbolinks_view);

        TurbolinksSession.getDefault(this);
        TurbolinksSession.setDebugLoggingEnabled(false);
        TurbolinksSession.getDefault(this).getWebView().getSettings().setUserAgentString("Acme-Instructors-Android-App");
        // Page scripts can call logout and form through the object named AndroidInterface.
        TurbolinksSession.getDefault(this).addJavascriptInterface(this, "AndroidInterface");

        String intentUrl = getIntent().getStringExtra(INTENT_URL);
        // Only an extra whose scheme, host and port match BASE_URL is loaded; a missing or foreign
        // URL falls back to the portal root.
        location = intentUrl != null && isPortalUrl(intentUrl) ? intentUrl : BASE_URL;

        int orientation = getResources().getConfiguration().orientation;

        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Only the exact planning URL becomes ".../planning/week"; a trailing slash or query
            // leaves it untouched.
            if (location.equals(BASE_URL + "/planning")) {
                location += "/week";
            }
        }

        TurbolinksSession.getDefault(this)
                .activity(this)
                .adapter(this)
                .view(turbolinksView)
                .visit(location);

        fab = findViewById(R.id.floating_action_button);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(MainActivity.this, FormActivity.class);
                intent.putExtra(INTENT_URL, BASE_URL + fab_url);
                startActivity(intent);
            }
        });
        // Stays hidden until visitCompleted finds a path that has a form.
        fab.hide();

        BottomNavigationView bottomNavigation = findViewById(R.id.bottom_navigation);
        // Runs before the listener is attached, so restoring the tab does not trigger a visit.
        bottomNavigation.setSelectedItemId(CURRENT_VIEW);
        bottomNavigation.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {

                String url = null;

                switch (item.getItemId()) {
                    case R.id.action_today:
                        url = "/";
                        break;
                    case R.id.action_planning:
                        url = "/planning";
                        break;
                    case R.id.action_students:
                        url = "/students";
                        break;
                }

                // Tabs use the same routing as links: BASE_URL + "/planning" is a portal URL, so
                // it starts a new MainActivity with that extra instead of visiting in place.
                visitProposedToLocationWithAction(BASE_URL + url, "replace");

                CURRENT_VIEW = item.getItemId();

                // False keeps this view from marking the item; the new activity selects it from
                // CURRENT_VIEW.
                return false;
            }
        });
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Rebinds the shared session to this activity and view and revisits the start location,
        // asking for a cached snapshot first.
        TurbolinksSession.getDefault(this)
                .activity(this)
                .adapter(this)
                .restoreWithCachedSnapshot(true)
                .view(turbolinksView)
                .visit(location);
    }

    @Override
    public void onPageFinished() {

    }

    @Override
    public void onReceivedError(int errorCode) {
        handleError(errorCode);
    }

    @Override
    public void pageInvalidated() {

    }

    @Override
    public void requestFailedWithStatusCode(int statusCode) {
        handleError(statusCode);
    }

    @Override
    public void visitCompleted() {
        try {
            // location is the URL this activity was created with, so the checks below always test
            // the start page.
            location_url = new URL(location);
        } catch (MalformedURLException e) {

        }

        // matches() needs the whole path, so "^/planning" fits only "/planning", not
        // "/planning/week"; "/students/12/payments" gives "/students/12/payments/new", and
        // "/lessons/5" gives "/lessons/5/edit" with the edit icon.
        Pattern lesson_index = Pattern.compile("^/planning");                // /planning      => Add lesson
        Pattern payment_index = Pattern.compile("^/students/\\d+/payments$");              // /students/:id/payments => Add payment
        Pattern lesson_activity_show = Pattern.compile("^/(lessons|activities)/\\d+$");    // /xxx/:id      => Edit xxx

        String current_path = location_url.getPath();

        if (lesson_index.matcher(current_path).matches()) {
            fab_url = "/lessons/new";
        } else if (payment_index.matcher(current_path).matches()) {
            fab_url = current_path + "/new";
        } else if (lesson_activity_show.matcher(current_path).matches()) {
            fab_url = current_path + "/edit";
            fab.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.ic_edit_black_24dp, null));
        } else {
            fab_url = null;
        }

        if (fab_url != null) {
            fab.show();
        } else {
            fab.hide();
        }
    }

    @Override
    public void visitProposedToLocationWithAction(String location, String action) {

        Pattern phone = Pattern.compile("^tel:.*$");
        Pattern mailto = Pattern.compile("^mailto:(.*)$");
        Pattern whatsapp = Pattern.compile("^https://wa.me/(.*)$");

        // tel, mailto and wa.me are tested before the portal check, so these never open inside the
        // app.
        if (phone.matcher(location).matches()) {

            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse(location));
            startActivity(intent);

        } else if (mailto.matcher(location).matches()) {

            // Drops the scheme prefix, so "mailto:x" becomes "x".
            String email_address = location.replace("mailto:", "");
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            // This type narrows the chooser to apps that handle mail.
            sendIntent.setType("message/rfc822");
            sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{email_address});
            startActivity(Intent.createChooser(sendIntent, "Stuur email"));

        } else if (whatsapp.matcher(location).matches()) {

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(location));
            startActivity(intent);

        } else if (isPortalUrl(location)) {
            // The action argument is not used; a portal link always opens a new activity.
            Intent intent = new Intent(this, MainActivity.class);
            intent.putExtra(INTENT_URL, location);
            startActivity(intent);
        } else {
            // Any other URL goes to whichever app handles ACTION_VIEW for it.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(location));
            startActivity(intent);
        }
    }

    private static boolean isPortalUrl(String url) {
        Uri base = Uri.parse(BASE_URL);
        Uri uri = Uri.parse(url);
        // Scheme and host compare case-insensitively, port exactly: BASE_URL has no port (-1), so
        // an explicit ":443" does not match, and a URL with no host never matches.
        return base.getScheme().equalsIgnoreCase(uri.getScheme())
                && base.getHost().equalsIgnoreCase(uri.getHost())
                && base.getPort() == uri.getPort();
    }

    /**
     * Clears every WebView cookie, then starts SessionActivity as a new, cleared task so back
     * cannot return here.
     */
    @JavascriptInterface
    public void logout() {
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();

        Intent intent = new Intent(this, SessionActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra(INTENT_URL, location);
        startActivity(intent);
    }

    @JavascriptInterface
    public void form(String url) {
        Intent intent = new Intent(this, FormActivity.class);
        // The page passes a path without a leading slash: "lessons/new" becomes BASE_URL +
        // "/lessons/new".
        intent.putExtra(INTENT_URL, BASE_URL + "/" + url);
        startActivity(intent);
    }

    private void handleError(int errorCode) {
        // Other codes are ignored and the page stays as it is.
        if (errorCode == 401) {
            Intent intent = new Intent(this, SessionActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            intent.putExtra(INTENT_URL, location);
            startActivity(intent);
        }
    }
}
