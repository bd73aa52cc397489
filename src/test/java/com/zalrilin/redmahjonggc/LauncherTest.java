/*
 * Checks that the application object is MahjongApplication and that the package's launch intent
 * opens LoginActivity, showing the login and password fields and a Log in label. The launcher
 * class is read from the launch intent's component and built with Robolectric. collect then walks
 * the view tree, and the lines it gathers are both printed and checked.
 */
package com.zalrilin.redmahjonggc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.syvavex.base.BaseApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts the program as Android does: the manifest's application class, then its launcher activity.
 * Prints what the first screen shows (README: the start command).
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
    @Test
    public void launcherShowsTheLoginForm() throws Exception {
        // BaseApplication.getInstance must already hold the application that Robolectric created
        // from the manifest.
        assertTrue(BaseApplication.getInstance() instanceof MahjongApplication);
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // asSubclass throws ClassCastException if the launch component is not an Activity.
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

        List<String> shown = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), shown);
        System.out.println("First screen: " + launcher.getName() + "\n  " + String.join("\n  ", shown));

        assertEquals("com.syvavex.base.authorization.activities.LoginActivity", launcher.getName());
        assertTrue(shown.contains("text field loginEdit"));
        assertTrue(shown.contains("text field passwdEdit"));
        assertTrue(shown.contains("Log in"));
    }

    /** The visible text views and text fields, in layout order. */
    private static void collect(View view, List<String> shown) {
        // An invisible view is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // EditText is tested first because it is itself a TextView. Fields are recorded by their
        // id's entry name, so an empty field still appears, while a TextView with empty text is
        // left out.
        if (view instanceof EditText) {
            // getResourceEntryName throws Resources.NotFoundException for a field that has no id.
            shown.add("text field " + view.getResources().getResourceEntryName(view.getId()));
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            shown.add(((TextView) view).getText().toString());
        }
        // Children are visited in index order, so the list follows the layout order depth first.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), shown);
            }
        }
    }
}
