/*
 * Edits one area entry inside a ';'-separated list kept as a single string preference, either a
 * beacon list or a Wi-Fi list chosen by the preference key. onCreate reads optional intent extras:
 * an areaPoint JSON preloads the fields and marks the entry to replace, and an ipsPreferences key
 * switches to Wi-Fi mode, where the id field holds a BSSID. Saving checks the beacon id format in
 * beacon mode, then saveArea rebuilds or appends the list, stores it, sends a refresh broadcast
 * and closes. Delete asks for confirmation and then goes through the same rebuild.
 */
package it.aldea.verticalman.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import app.device.BundleTask;
import app.device.DeviceUtils;
import app.device.PreferenceUtils;
import app.monitor.BeaconConfig;
import app.util.StringUtils;

import it.aldea.verticalman.R;

import org.altbeacon.beacon.Identifier;
import org.json.JSONObject;

public class IPSAreaActivity extends VerticalManBaseActivity {

    private EditText idInput;
    private EditText beaconIdInput;
    private EditText nameInput;
    private EditText rssiMinInput;
    private EditText noteInput;
    /**
     * "IPS_areas" means beacon mode; any other key taken from the ipsPreferences extra means Wi-Fi
     * mode, compared case-insensitively.
     */
    private String prefsKey = "IPS_areas";
    private ImageView currentPositionIcon;

    /**
     * Beacon id of the entry being edited, kept from the preload; null means saveArea appends a
     * new entry.
     */
    private String areaKey;

    public IPSAreaActivity() {
        super("IPSAreaActivity");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            setContentView(R.layout.activity_ipsarea);

            Button btnSave = (Button) findViewById(R.id.btnSave);
            Button btnDelete = (Button) findViewById(R.id.btnDelete);
            Bundle bundle = getIntent().getExtras();
            beaconIdInput = (EditText) findViewById(R.id.etBeaconId);
            idInput = (EditText) findViewById(R.id.etId);
            nameInput = (EditText) findViewById(R.id.etName);
            currentPositionIcon = (ImageView) findViewById(R.id.ivCurrentPosition);
            rssiMinInput = (EditText) findViewById(R.id.etRssiMin);
            noteInput = (EditText) findViewById(R.id.etNote);
            btnDelete.setVisibility(View.GONE);
            if (bundle != null
                    ) {
                // preload beacon if present
                if (bundle.containsKey("areaPoint")) {
                    if (logger.isDebugEnabled()) logger.debug("areaPoint received : " + bundle.getString("areaPoint"));
                    // Malformed areaPoint JSON throws here, and the outer catch logs it, so the
                    // save and delete listeners are never attached.
                    BeaconConfig ipsBeacon = new BeaconConfig(new JSONObject(bundle.getString("areaPoint")));
                    idInput.setText(ipsBeacon.getId());
                    beaconIdInput.setText(ipsBeacon.getBeaconId());
                    nameInput.setText(ipsBeacon.getName());
                    rssiMinInput.setText(Integer.toString(ipsBeacon.getRssiMin()));
                    noteInput.setText(ipsBeacon.getNote());
                    // Holds the original beacon id, so an edit that changes the id still finds and
                    // replaces the old entry.
                    areaKey = ipsBeacon.getBeaconId();
                    btnDelete.setVisibility(View.VISIBLE);
                }
                if (bundle.containsKey("ipsPreferences")) prefsKey = bundle.getString("ipsPreferences");
            }
            if (!prefsKey.equalsIgnoreCase("IPS_areas")) {
                currentPositionIcon.setVisibility(View.VISIBLE);
                ((TextView) findViewById(R.id.lblBeaconId)).setText("BSSID");
                ((TextView) findViewById(R.id.lblBeaconIdFormat)).setVisibility(View.GONE);
                ((TextView) findViewById(R.id.lblTitle)).setText(getString(R.string.wifiArea));
                currentPositionIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Fills the field with the BSSID returned by DeviceUtils.getBssid.
                        beaconIdInput.setText(DeviceUtils.getBssid(IPSAreaActivity.this));
                    }
                });
            }
            else {
                currentPositionIcon.setVisibility(View.GONE);
                currentPositionIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        beaconIdInput.setText("");
                    }
                });
            }

            btnSave.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {
                        if (prefsKey.equalsIgnoreCase("IPS_areas")) {
                            try {
                                // validate format: strip the last two '-' separated parts and parse the UUID
                                String revUUID = new StringBuilder(beaconIdInput.getText().toString()).reverse().toString();
                                int s = revUUID.indexOf('-');
                                String major = revUUID.substring(s + 1);
                                s = major.indexOf('-');
                                String minor = major.substring(s + 1);
                                minor = new StringBuilder(minor).reverse().toString();
                                Identifier.parse(minor);
                            } catch (IllegalArgumentException e) {
                                // Only Identifier.parse rejecting the text lands here; the save is
                                // aborted.
                                showMessage(getString(R.string.UUID_format));
                                return;
                            }
                        }
                        saveArea(false);
                    } catch (Throwable e) {
                        logger.error(e);
                        showMessage("Error " + e.getMessage());
                    }
                }
            });

            btnDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Only the confirm callback deletes; the second task is empty, so cancelling
                    // changes nothing.
                    showMessageWithCallbacks(getString(R.string.confirm_delete_area), new BundleTask() {
                        @Override
                        public void run() {
                            saveArea(true);
                        }
                    }, new BundleTask() {
                        @Override
                        public void run() {
                        }
                    });
                }
            });
        } catch (Throwable e) {
            logger.error(e);
        }
    }

    // areas are stored as "beaconId#name#id#rssiMin#note" entries separated by ';'
    private void saveArea(boolean delete) {
        // A blank rssiMin becomes 0; non-numeric text throws NumberFormatException, which the save
        // button's catch reports as "Error".
        BeaconConfig ipsBeacon = new BeaconConfig(beaconIdInput.getText().toString(),
                idInput.getText().toString(),
                nameInput.getText().toString(),
                StringUtils.isBlank(rssiMinInput.getText().toString()) ? 0 : Integer.parseInt(rssiMinInput.getText().toString().trim()),
                noteInput.getText().toString());

        String beaconsList = getStringPreference(prefsKey);
        String newBeaconsList;
        if (areaKey != null) {
            // An empty stored list splits into one empty item, which has fewer than three parts
            // and so only logs a warning.
            String[] beacons = beaconsList.split(";");
            newBeaconsList = "";
            for (int i = 0; i < beacons.length; i++) {
                String[] beaconElements = beacons[i].split("#");
                // Every entry whose first field matches case-insensitively is replaced, or skipped
                // when deleting, so duplicate ids are all affected.
                if (beaconElements[0].equalsIgnoreCase(areaKey)) {
                    // replace the edited area
                    beaconElements = new String[]{ipsBeacon.getBeaconId(), ipsBeacon.getName(), ipsBeacon.getId(), Integer.toString(ipsBeacon.getRssiMin()), ipsBeacon.getNote()};
                    if (delete) continue;
                }
                // Entries with fewer than three parts are dropped; entries with three or four get
                // empty trailing fields, so every kept entry has five.
                if (beaconElements.length >= 3) {
                    // build new string
                    newBeaconsList += (newBeaconsList.length() > 0 ? ";" : "") + beaconElements[0] + "#" + beaconElements[1] +
                            "#" + beaconElements[2] +
                                    "#" + (beaconElements.length > 3 ? beaconElements[3] : "") +
                                    "#" + (beaconElements.length > 4 ? beaconElements[4] : "");
                } else {
                    logger.warn("IPS area with few information " + beacons[i]);
                }
            }
        } else {
            //  add new beacon
            newBeaconsList = beaconsList + (beaconsList.length() > 0 ? ";" : "") + ipsBeacon.getBeaconId() +
                    "#" + ipsBeacon.getName() +
                    "#" + ipsBeacon.getId() +
                    "#" + ipsBeacon.getRssiMin() +
                    "#" + ipsBeacon.getNote();
        }
        // The whole rebuilt list replaces the stored one, then a global refresh broadcast goes out
        // before the screen closes.
        PreferenceUtils.putValue(this, null, prefsKey, newBeaconsList);
        // send preferences change notification
        sendBroadcast(new Intent("it.aldea.verticalman.activity.INTENT_REFRESH_IPS_AREAS"));
        finish();
    }
}
