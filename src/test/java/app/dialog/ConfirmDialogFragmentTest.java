/*
 * Shows ConfirmDialogFragment in a started activity. It checks that each item becomes a row with a
 * label and a value, that the action button has the given caption and runs its BundleTask, and
 * that the close button removes the fragment.
 */
package app.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.Button;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import app.device.BundleTask;
import it.aldea.verticalman.R;

import java.util.LinkedHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class ConfirmDialogFragmentTest {
    @Test
    public void showsItsItemsAndButtons() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        // A LinkedHashMap keeps insertion order, so the second row is Battery.
        LinkedHashMap<String, String> items = new LinkedHashMap<>();
        items.put("Alarm", "SOS");
        items.put("Battery", "15%");
        AtomicBoolean called = new AtomicBoolean();
        ConfirmDialogFragment dialog = new ConfirmDialogFragment();
        dialog.setItems(items);
        dialog.setTitle("Alarm details");
        dialog.setButton("Call", new BundleTask() {
            @Override
            public void run() {
                called.set(true);
            }
        });
        dialog.show(activity.getSupportFragmentManager(), "details");
        // show only queues a fragment transaction; running it and idling the looper makes the
        // dialog's view exist before getView.
        activity.getSupportFragmentManager().executePendingTransactions();
        ShadowLooper.idleMainLooper();

        View view = dialog.getView();
        TableLayout table = view.findViewById(R.id.attributesTable);
        // There is one TableRow per item, with the label in cell 0 and the value in cell 1.
        assertEquals(2, table.getChildCount());
        assertEquals("Battery", ((TextView) ((TableRow) table.getChildAt(1)).getChildAt(0)).getText().toString());
        assertEquals("15%", ((TextView) ((TableRow) table.getChildAt(1)).getChildAt(1)).getText().toString());
        Button action = view.findViewById(R.id.actionButton);
        assertEquals(View.VISIBLE, action.getVisibility());
        assertEquals("Call", action.getText().toString());
        // The click runs the task before returning, so called is already set.
        action.performClick();
        assertTrue(called.get());

        ((Button) view.findViewById(R.id.closeButton)).performClick();
        // Dismissal finishes on the main looper, so the looper is idled before checking isAdded.
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isAdded());
    }
}
