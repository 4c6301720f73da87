/*
 * Shows the about screen. It builds the vendor website address and appends "/en" only when the
 * language preference equals "en" in any case. It passes the app name, support info, product page
 * and launcher icon to setupAboutView. A button opens the log help desk, and a failure there shows
 * a toast. Any setup exception is only logged.
 */
package it.aldea.verticalman.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import app.config.ConfigHelper;

import it.aldea.verticalman.R;

public class AboutActivity extends VerticalManBaseActivity {

    public AboutActivity() {
        super("AboutActivity", 60);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            setContentView(R.layout.activity_about);
            // For example, a language preference of "EN" gives a site ending in "/en", while "it"
            // gives no suffix.
            String website = "www.vendor.example" + (getStringPreference("language").equalsIgnoreCase("en") ? "/en" : "");
            String feedbackEmail = "" + getSupportInfo(true);
            setupAboutView(ConfigHelper.getAppName2(), feedbackEmail, website + "/verticalman/", R.mipmap.ic_launcher);
            ((Button) findViewById(R.id.btnLTH)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        ConfigHelper.openLogHelpDesk(AboutActivity.this, logger);
                    } catch (Exception e) {
                        showToast(e.getMessage());
                        logger.error(e);
                    }
                }
            });
        } catch (Exception e) {
            logger.error("Error during AboutActivity", e);
        }
    }
}
