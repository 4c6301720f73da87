/*
 * Checks that a licence activation that cannot reach its server ends in a refusal. It activates
 * with a made-up code, waits for the licence-activated broadcast, and then checks the broadcast's
 * extras and that nothing was saved in the default shared preferences.
 */
package app.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.preference.PreferenceManager;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LicenseActivationTest {
    @Test
    public void anUnreachableLicenceServerRefusesAndNoLicenceIsStored() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppLicenseManager.initLogger(app);
        AtomicReference<Intent> answer = new AtomicReference<>();
        // The receiver is registered before activateLicense, so the broadcast cannot be sent while
        // nobody is listening. Not-exported limits it to the app's own broadcasts.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answer.set(intent);
            }
        }, new IntentFilter("it.aldea.android.INTENT_LICENSE_ACTIVATED"), Context.RECEIVER_NOT_EXPORTED);

        AppLicenseManager.activateLicense(app, true, "ACT-123", null);
        // Polls for up to about 10 s (200 rounds of 50 ms), idling the main looper each round so a
        // broadcast posted to it is delivered. The loop stops as soon as answer is set.
        for (int i = 0; i < 200 && answer.get() == null; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }

        assertNotNull("the refusal is broadcast", answer.get());
        // The default of 0 makes a missing extra fail this assertion as well.
        assertEquals(1, answer.get().getIntExtra("responseCode", 0));
        assertNotNull(answer.get().getStringExtra("responseDescription"));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).contains("jsonLicense"));
    }
}
