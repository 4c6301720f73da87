package it.aldea.android.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.text.InputType;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.config.AppLicenseManager;
import app.config.AppLogger;
import app.device.BundleTask;

import it.aldea.verticalman.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * A settings screen over R.xml.preferences, single-pane: the screen is the activity's own, so
 * findPreference finds every preference. Removals asked for before the screen exists are applied
 * once it is loaded.
 */
public abstract class AbstractPreferenceActivity extends PreferenceActivity {
	protected AppLogger logger;
	private final List<String[]> removals = new ArrayList<>();

	/** The same preferences as a fragment, for the headers of a large screen. */
	public static class GeneralPreferenceFragment extends PreferenceFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.preferences);
			AbstractPreferenceActivity activity = (AbstractPreferenceActivity) getActivity();
			activity.applyRemovals(this);
			activity.configureFragmentPreferences(this);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		logger = new AppLogger(this, getClass().getSimpleName());
		addPreferencesFromResource(R.xml.preferences);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		applyRemovals(null);
		updateSummaries(getPreferenceScreen());
	}

	@Override
	protected boolean isValidFragment(String fragmentName) {
		return GeneralPreferenceFragment.class.getName().equals(fragmentName);
	}

	/** Sets up the preferences of the screen (fragment null) or of the fragment. */
	protected void configureFragmentPreferences(GeneralPreferenceFragment fragment) {
	}

	protected Preference lookupPreference(GeneralPreferenceFragment fragment, String key) {
		return fragment != null ? fragment.findPreference(key) : findPreference(key);
	}

	/** Takes the key out of its category when the screen is loaded. */
	protected void addPreferenceRemoval(String category, String key) {
		removals.add(new String[] {category, key});
	}

	private void applyRemovals(GeneralPreferenceFragment fragment) {
		for (String[] removal : removals) {
			Preference category = lookupPreference(fragment, removal[0]);
			Preference preference = lookupPreference(fragment, removal[1]);
			if (category instanceof PreferenceGroup && preference != null)
				((PreferenceGroup) category).removePreference(preference);
		}
	}

	/** The licence's description on the activation entry, which asks for a code and activates it. */
	protected void setupLicensePreferences(GeneralPreferenceFragment fragment, String appName) {
		final Preference activate = lookupPreference(fragment, "activate");
		if (activate == null)
			return;
		try {
			JSONObject license = AppLicenseManager.getLicense(this);
			activate.setSummary(AppLicenseManager.isLicenseValid(this, license)
					? AppLicenseManager.describeLicense(this, license) : getString(R.string.license_not_valid));
		} catch (Exception e) {
			logger.error(e);
		}
		activate.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			@Override
			public boolean onPreferenceClick(Preference preference) {
				AppLicenseManager.showInputDialog(AbstractPreferenceActivity.this, R.string.wizard_activation_code,
						R.string.wizard_activation_code, InputType.TYPE_CLASS_TEXT, new BundleTask() {
							@Override
							public void run() {
								AppLicenseManager.activateLicense(AbstractPreferenceActivity.this, true,
										getBundle().getString("inputText"), null);
							}
						});
				return true;
			}
		});
	}

	/** Shows the value of a text or list preference as its summary; passwords are masked. */
	protected void updateSummary(Preference pref, boolean init) {
		if (pref instanceof ListPreference) {
			pref.setSummary(((ListPreference) pref).getEntry());
		} else if (pref instanceof EditTextPreference) {
			String text = ((EditTextPreference) pref).getText();
			boolean password = (((EditTextPreference) pref).getEditText().getInputType() & InputType.TYPE_TEXT_VARIATION_PASSWORD) != 0;
			pref.setSummary(text == null || text.isEmpty() ? "" : password ? "***" : text);
		}
	}

	/** updateSummary for the preference and, in a group, every one in it. */
	protected void updateSummaries(Preference pref) {
		if (pref == null)
			return;
		if (pref instanceof PreferenceGroup) {
			PreferenceGroup group = (PreferenceGroup) pref;
			for (int i = 0; i < group.getPreferenceCount(); i++)
				updateSummaries(group.getPreference(i));
		} else if (pref.getKey() != null) {
			updateSummary(pref, true);
		}
	}

	/** A phone's screen, up to normal size, shows the settings single-pane. */
	public static boolean isSmallScreen(Context context) {
		return (context.getResources().getConfiguration().screenLayout
				& Configuration.SCREENLAYOUT_SIZE_MASK) < Configuration.SCREENLAYOUT_SIZE_LARGE;
	}

	public SharedPreferences getAppPreferences() {
		return PreferenceManager.getDefaultSharedPreferences(this);
	}

	public void sendLocalBroadcast(Intent intent) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	/** A command to the main screen, within the app, as VerticalManBaseActivity sends it. */
	protected void sendCommand(int cmdId, String params) {
		Intent intent = new Intent("it.aldea.verticalman.INTENT_SEND_COMMAND");
		intent.putExtra("cmdId", cmdId);
		intent.putExtra("param", params);
		sendLocalBroadcast(intent);
	}

	protected void showMessage(String message, BundleTask yes, BundleTask no) {
		AppLicenseManager.showDialog(this, message, yes, no);
	}

	protected void showActionMessage(String message, BundleTask yes, BundleTask no, String yesLabel, String noLabel) {
		AppLicenseManager.showDialogWithLabels(this, message, yes, no, yesLabel, noLabel);
	}

	protected void showChoiceMessage(String message, String yesLabel, BundleTask yes, String noLabel, BundleTask no, String title) {
		AppLicenseManager.showDialogWithTitle(this, message, yesLabel, yes, noLabel, no, title);
	}

	protected void backupToCloud(String fileName, String[] logFiles, String sender, String message, BundleTask callback) {
		AppLicenseManager.backupConfigToCloud(this, fileName, logFiles, sender, message, callback);
	}

	/** Asks for a backup id and restores that configuration from the cloud. */
	protected void showServerMessage(String fileName) {
		AppLicenseManager.showRestoreDialog(this, new BundleTask() {
			@Override
			public void run() {
				final String message = getBundle().getString("message");
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						AppLicenseManager.showDialog(AbstractPreferenceActivity.this, message, null, null);
					}
				});
			}
		}, fileName);
	}
}
