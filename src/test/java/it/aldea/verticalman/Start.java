/*
 * Launches the app outside a test suite: main runs this class through JUnit so that Robolectric
 * sets up the application, prints the trace of each failure and exits. The single test follows the
 * package's launch intent, drives the named activity through setup, drains the main looper, prints
 * the visible view tree with ids and texts, and names the next activity the app started, if there
 * is one.
 */
package it.aldea.verticalman;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's host here: Robolectric makes VerticalManApp from the manifest, starts the activity
 * that the manifest's MAIN/LAUNCHER filter names, as a phone's launcher would, and prints its
 * screen. README's start command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    public static void main(String[] args) {
        org.junit.runner.Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures())
            System.err.println(failure.getTrace());
        // The exit status is 0 only when the test passed, so a calling script can check it.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // asSubclass throws ClassCastException if the launch component is not an Activity.
        Class<? extends Activity> screen = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start and resume and makes it visible.
        Activity activity = Robolectric.buildActivity(screen, launch).setup().get();
        // Running the tasks that are posted during setup makes the printed screen reflect them.
        ShadowLooper.idleMainLooper();
        System.out.println("== " + app.getClass().getName() + " started " + screen.getName());
        print(activity.getWindow().getDecorView(), "");
        Intent next = shadowOf(app).getNextStartedActivity();
        if (next != null)
            System.out.println("== it started " + next.getComponent().getClassName());
    }

    private static void print(View view, String indent) {
        // A view that is invisible or gone is skipped together with all its children.
        if (view.getVisibility() != View.VISIBLE)
            return;
        // Views with no positive id, such as View.NO_ID (-1), get no name.
        String id = view.getId() > 0 && view.getResources() != null ? resourceName(view) : "";
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + id + text);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
    }

    private static String resourceName(View view) {
        try {
            return " #" + view.getResources().getResourceEntryName(view.getId());
        } catch (Exception e) {
            return "";
        }
    }
}
