/*
 * Asks the package manager for the launch intent and builds the activity it names through full
 * setup. It then takes the first child of the Turbolinks frame as the WebView and prints the last
 * URL handed to it, its user agent, the selected tab's title and the button's visibility.
 */
package nl.evsafen.instructeurs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start command: starts the manifest's launcher activity as Android's launcher does,
 * with Robolectric as the host, and prints what the screen holds. The normal test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        String app = RuntimeEnvironment.getApplication().getPackageName();
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(app);
        // asSubclass throws ClassCastException if the launcher class is not an Activity.
        Class<? extends Activity> type = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, launch).setup().get();

        // The reads below need a layout with turbolinks_view and bottom_navigation, and a WebView
        // as the frame's first child.
        WebView webView = (WebView) activity.<ViewGroup>findViewById(R.id.turbolinks_view).getChildAt(0);
        BottomNavigationView tabs = activity.findViewById(R.id.bottom_navigation);
        System.out.println("Started " + type.getSimpleName());
        System.out.println("Page loaded: " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("User agent: " + webView.getSettings().getUserAgentString());
        // The title is found by looking up the menu item whose id is the selected one.
        System.out.println("Tab selected: " + tabs.getMenu().findItem(tabs.getSelectedItemId()).getTitle());
        // isShown is true only when the view and all its ancestors are visible and attached.
        System.out.println("Add/edit button shows: " + activity.findViewById(R.id.floating_action_button).isShown());
    }
}
