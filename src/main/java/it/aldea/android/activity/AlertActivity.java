/*
 * Screen that shows a table of error rows from buildErrorRows(200), laid out by
 * DeviceUtils.fillTableRows.
 */
package it.aldea.android.activity;

import android.os.Bundle;
import android.widget.TableLayout;

import app.device.DeviceUtils;

import it.aldea.verticalman.R;

import java.util.ArrayList;

public class AlertActivity extends LicensedActivity {
    public AlertActivity() {
        super("AlertActivity", 120);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Any failure while building the screen is logged under code E002, and the activity stays
        // open.
        try {
            setContentView(R.layout.activity_alert);
            ArrayList alerts = buildErrorRows(200);
            TableLayout table = (TableLayout) findViewById(R.id.alert_table);
            // A current user of level 10 gets a fit value of 4; any other user, or no user, gets
            // 2.
            final int fitScreen = getCurrentUser() != null && getCurrentUser().getLevel() == 10 ? 4 : 2;
            DeviceUtils.fillTableRows(this, table, alerts, fitScreen,-1, -1, 12);
        } catch (Exception e) {
            logger.error("E002", "Error during onCreate", e);
        }
    }
}
