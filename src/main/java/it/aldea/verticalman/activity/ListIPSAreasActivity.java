/*
 * Lists the indoor areas stored in one string preference, which holds ";"-separated records of
 * "#"-separated fields. load parses each record into the areas list and adds a display label to
 * the adapter at the same position. Tapping a row, or Add, opens the editor with the same
 * preference key. The editor's refresh broadcast makes this screen reload from the preference, and
 * each reload clears both lists first, so adapter positions and list indices stay aligned.
 */
package it.aldea.verticalman.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import app.monitor.BeaconConfig;
import app.util.StringUtils;

import it.aldea.verticalman.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The areas of the "IPS_areas" preference (or of the one named by the ipsPreferences extra),
 * each "beaconId#name#id#rssiMin#note": one opens IPSAreaActivity to edit it, Add to add one.
 */
public class ListIPSAreasActivity extends VerticalManBaseActivity {
	/**
	 * Default key, replaced by the ipsPreferences extra before the first load. It is passed on to
	 * the editor, so both screens read and write the same preference.
	 */
	private String prefsKey = "IPS_areas";
	/**
	 * Kept in step with names: a click at position N reads areas.get(N), so both lists are filled
	 * and cleared together.
	 */
	private final List<BeaconConfig> areas = new ArrayList<>();
	private ArrayAdapter<String> names;

	/** IPSAreaActivity tells when it has saved. */
	private final BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			load();
		}
	};

	public ListIPSAreasActivity() {
		super("ListIPSAreasActivity");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_list_ips_areas);
		if (getIntent().hasExtra("ipsPreferences"))
			prefsKey = getIntent().getStringExtra("ipsPreferences");
		// Any key other than IPS_areas, compared ignoring case, gets the Wi-Fi area title.
		setTitle(prefsKey.equalsIgnoreCase("IPS_areas") ? R.string.ipsAreas : R.string.wifiArea);
		names = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
		ListView list = findViewById(R.id.lvAreas);
		list.setAdapter(names);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				edit(areas.get(position));
			}
		});
		findViewById(R.id.btnAdd).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				edit(null);
			}
		});
		// The receiver is registered before the first load.
		addReceiver(refreshReceiver, "it.aldea.verticalman.activity.INTENT_REFRESH_IPS_AREAS");
		load();
	}

	private void edit(BeaconConfig area) {
		Intent intent = new Intent(this, IPSAreaActivity.class).putExtra("ipsPreferences", prefsKey);
		// Without areaPoint the editor is given no record to start from, which is the Add case.
		if (area != null)
			intent.putExtra("areaPoint", area.toString());
		startActivity(intent);
	}

	private void load() {
		areas.clear();
		names.clear();
		for (String record : getStringPreference(prefsKey).split(";")) {
			String[] fields = record.split("#");
			// A record with fewer than two fields, such as the empty one a doubled semicolon
			// leaves, has no name and is skipped.
			if (fields.length < 2)
				continue;
			// Records are beaconId#name#id#rssiMin#note, but the constructor takes beaconId, id,
			// name. A missing id or note becomes "". rssiMin is parsed only when it is numeric
			// once its minus signs are dropped, so "-75" gives -75 while "x" gives 0.
			BeaconConfig area = new BeaconConfig(fields[0], fields.length > 2 ? fields[2] : "", fields[1],
					fields.length > 3 && StringUtils.isNumeric(fields[3].replace("-", "")) ? Integer.parseInt(fields[3]) : 0,
					fields.length > 4 ? fields[4] : "");
			areas.add(area);
			names.add(area.getName() + " (" + area.getBeaconId() + ")");
		}
		names.notifyDataSetChanged();
	}
}
