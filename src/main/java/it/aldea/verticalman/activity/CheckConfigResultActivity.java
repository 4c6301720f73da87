/*
 * Runs a configuration check and shows its outcome with an image, a coloured status line and a
 * list of findings sorted by severity. onCreate binds the views, reads the optional ignoreWarn
 * extra and starts the check. When the local check passes, remote probes chain in a fixed order:
 * web configuration fetch, then web notification, then test email. Each probe runs only if its
 * preference is enabled, on its own background thread, and hands the shared result to the next
 * enabled step or to showResult. A failing probe adds an item to that result and ends the chain;
 * onOK performs any required action before closing.
 */
package it.aldea.verticalman.activity;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import adapter.ListAdapter;
import check.CheckItem;
import check.ConfigCheckResult;
import app.config.ConfigHelper;
import app.config.RestApiClient;
import app.data.LinkItem;
import app.data.UserSession;
import app.gateway.HwgGateway;
import app.mail.MailSender;
import app.util.StringUtils;

import it.aldea.verticalman.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import org.json.JSONObject;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class CheckConfigResultActivity extends VerticalManBaseActivity {
	
	/**
	 * The result of the latest check, shared with the background probes, which may add items to
	 * it; onOK reads its required action.
	 */
	private ConfigCheckResult lastResult;
	private TextView statusText;
	private GifImageView gifResultImage;
	private RecyclerView configList;
	
	public CheckConfigResultActivity(){
		super("CheckConfigResultActivity");
	}

	
	/**
	 * Stores the local result before any probe starts, so lastResult already exists while the
	 * remote steps are still running.
	 */
	private void checkConfiguration(boolean ignoreWarn) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		lastResult = ConfigHelper.checkConfigDetailed(this, prefs, ignoreWarn);
		if (lastResult.isOk()) {
			// The web configuration probe needs both its flag and a non-blank URL. Otherwise the
			// chain starts at the first later step that is enabled.
			if (prefs.getBoolean("web_configuration", false) && !StringUtils.isBlank(prefs.getString("configuration_url", ""))) {
				checkWebConfiguration(lastResult);
			} else if (prefs.getBoolean("alarmChannel_web", false)) {
				checkWebNotification(lastResult);
			} else {
				if (prefs.getBoolean("alarmChannel_email", false)) {
					notifyByEmail(lastResult);
				} else {
					showResult(lastResult);
				}
			}
		} else {
			showResult(lastResult);
		}
	}

	/**
	 * Notifica via EMAIL
	 */
	private void notifyByEmail(final ConfigCheckResult result) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Sending mail is blocking network I/O, so it runs off the main thread; showResult moves
		// back to the UI thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
                    if(logger.isDebugEnabled()) logger.debug("Checking notification via Email");
					// The recipient preference is split on semicolons, so "a@x;b@y" gives two
					// recipients; an empty preference gives one empty string.
					String[] mailRecipient = prefs.getString("mail.out.recipient", "").split(";");
					MailSender sender = new MailSender(prefs.getString("mail.out.username", ""), prefs.getString("mail.out.password", ""));
					sender.setTrustAll(false);
					sender.setHost(prefs.getString("mail.out.server", ""));
					sender.setPort(prefs.getString("mail.out.serverport", "25"));
					// The SSL port is read from the same serverport key as the plain port, with
					// the same default of "25".
					sender.setSslPort(prefs.getString("mail.out.serverport", "25"));
					sender.setTo(mailRecipient);
					sender.setCc(new String[]{prefs.getString("mail.out.fromAddress", "")});
					sender.setFrom(prefs.getString("mail.out.fromAddress", ""), prefs.getString("mail.out.fromName", ""));
					sender.setSubject("Checking notification via Email");
					sender.setHtmlBody("Checking notification via Email.");
					if (prefs.getBoolean("mail.out.ssl", false))
						sender.setSslEnabled(true);
					if (prefs.getBoolean("mail.out.tls", false))
						sender.setStartTls(true);
					//se riesce ad inviare email il canale è ok...
					if (sender.send()) {
						// Email is the last step of the chain, so a successful send goes straight
						// to the result screen.
						showResult(result);
					} else {
						logger.warn("Test invio email in errore");
						// Throwing sends an unsuccessful send into the catch below, so it is
						// reported like any other mail error.
						throw new Exception("Email not sent.");
					}
				} catch (Exception e) {
					logger.error(e);
                    if(logger.isDebugEnabled()) logger.debug("Notification via Email Error : " + e.getMessage()) ;
					result.addItem(52, "Error sending email  :" + e.getMessage());
					showResult(result);
				}
			}
		}).start();
	}


	/**
	 * get GW Configuration Via web
	 */
	private void checkWebConfiguration(final ConfigCheckResult result) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
                    if(logger.isDebugEnabled()) logger.debug("Checking getConfiguration via Web");
					// The start parameters are set through a static setter before the client is
					// built.
					HwgGateway.setStartParams(prefs.getString("alarmChannel_web_start_alarm_param", ""));
					RestApiClient client = new HwgGateway(prefs.getString("configuration_url", ""));
					client.setDeviceToken(getStringPreference("cloudFcmToken"));
					// Credentials are attached only when a user name is set; otherwise the request
					// goes out without a session.
					if (!StringUtils.isBlank(prefs.getString("configuration_user", ""))) {
						UserSession session = new UserSession();
						session.setUsername(prefs.getString("configuration_user", ""));
						session.setPassword(prefs.getString("configuration_password", ""));
						client.setCredentials(session);
					}
					JSONObject response = client.getConfig(prefs.getString("deviceId", ""), "000", null);
					// Success means the response contains a "config" key. Without it, the chain
					// stops and shows the result with no item added.
					if (response.has("config")) {
                        if(logger.isDebugEnabled()) logger.debug("getConfiguration via Web OK");
						// Continues the same order as checkConfiguration: web notification if
						// enabled, otherwise email, otherwise the result.
						if (prefs.getBoolean("alarmChannel_web", false)) {
							checkWebNotification(result);
						} else {
							if (prefs.getBoolean("alarmChannel_email", false)) {
								notifyByEmail(result);
							} else {
								showResult(result);
							}
						}
					} else {
						showResult(result);
					}
				} catch (Exception e) {
					logger.error(e);
                    if(logger.isDebugEnabled()) logger.debug("getConfiguration via Web Error : " + e.getMessage()) ;
					result.addItem(50, "Error getting web Configuration " + prefs.getString("configuration_url", "") + " :" + e.getMessage());
					showResult(result);
				}
			}
		}).start();
	}


	/** check invio start notification */
	private void checkWebNotification(final ConfigCheckResult result) {

		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
                    if(logger.isDebugEnabled()) logger.debug("Checking webNotification");
					HwgGateway client = new HwgGateway(prefs.getString("alarmChannel_web_url", ""));
					// The protocol preference is parsed as an integer. A non-numeric value throws
					// here and is reported as a web notification error.
					HwgGateway.setMode(Integer.parseInt(prefs.getString("alarmChannel_web_protocol", "0")));
					if (!StringUtils.isBlank(prefs.getString("alarmChannel_web_user", ""))) {
						UserSession session = new UserSession();
						session.setUsername(prefs.getString("alarmChannel_web_user", ""));
						session.setPassword(prefs.getString("alarmChannel_web_password", ""));
						client.setCredentials(session);
					}
					// A false return ends the chain without adding an item, unlike an exception,
					// which adds one in the catch block.
					if (client.sendVariable(prefs.getString("deviceId", ""), 1, null)) {
                        if(logger.isDebugEnabled()) logger.debug("webNotification OK");
						if (prefs.getBoolean("alarmChannel_email", false)) {
							notifyByEmail(result);
						} else {
							showResult(result);
						}
					} else {
						showResult(result);
					}
				} catch (Exception e) {
					logger.error(e);
					result.addItem(51, "Error checking web notification " + prefs.getString("alarmChannel_web_url", "") + " :" + e.getMessage());
					showResult(result);
				}
			}
		}).start();
	}


	/**
	 * Mostra il risultato
	 */
	private void showResult(final ConfigCheckResult result) {
		// Every probe calls this from a worker thread, so view updates must be posted to the UI
		// thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					// Three outcomes: OK with warnings shows yellow text, OK without warnings
					// shows green, and anything else shows red with the no-connection image.
					if (result.isOk()) {
						gifResultImage.setImageResource(R.drawable.ok);
						//se c'è stato un warning metto colore GIALLO
						if (result.hasWarning()) {
							statusText.setTextColor(Color.YELLOW);
							statusText.setText(getString(R.string.config_with_warn));
						} else {
							statusText.setTextColor(getResources().getColor(R.color.custom_progress_green_progress));
							statusText.setText(getString(R.string.config_ok));
						}
					} else {
						statusText.setTextColor(Color.RED);
						gifResultImage.setImageResource(R.drawable.no_connection);
						statusText.setText(getString(R.string.config_ko));
					}
					//report errori ed eventi
					if (result.getItems().size() > 0) {
						ArrayList<LinkItem> items = new ArrayList<LinkItem>();
						ArrayList<CheckItem> checkList = result.getItems();
						//ordinamento inverso (maggiore severity prima)
						Collections.sort(checkList, new Comparator<CheckItem>() {
							@Override
							public int compare(CheckItem item1, CheckItem item2) {
								return item2.getSeverity() - item1.getSeverity();
							}
						});
						for (int i = 0; i < checkList.size(); i++) {
							// Only errors get the error icon; every other severity gets the info icon.
							Integer icon = checkList.get(i).getSeverity() == CheckItem.ERROR ? R.drawable.no_connection : R.drawable.info32;
							items.add(new LinkItem(icon, checkList.get(i).getMessage()));
						}
						// The adapter is set only when there are items, so an empty result leaves
						// the list blank.
						ListAdapter adapter = new ListAdapter(CheckConfigResultActivity.this, items);
						adapter.setShowIcons(true);
						configList.setAdapter(adapter);
					}
				} catch (Exception e) {
					logger.error(e);
				}
			}
		});
	}


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			setContentView(R.layout.activity_check_config_result);
			gifResultImage = ((GifImageView) findViewById(R.id.ivConfigResult));
			// The image view may be absent from the layout, and the drawable may not be set, so
			// both are checked before the cast to GifDrawable slows the animation to 0.4.
			if (gifResultImage != null) {
				gifResultImage.setImageResource(R.drawable.checking);
				if (gifResultImage.getDrawable() != null) {
					((GifDrawable) gifResultImage.getDrawable()).setSpeed(0.4F);
				}
			}
			statusText = (TextView) findViewById(R.id.tvConfigResult);
			configList = (RecyclerView) findViewById(R.id.lvConfigResult);
			configList.setLayoutManager(new LinearLayoutManager(this));
			Bundle bundle = getIntent().getExtras();
			// Defaults to false when the activity was started with no extras or without the
			// ignoreWarn key.
			boolean ignoreWarn = bundle != null && bundle.containsKey("ignoreWarn") ? bundle.getBoolean("ignoreWarn") : false;
			// Must come after the views are bound, because showResult writes to statusText,
			// gifResultImage and configList.
			checkConfiguration(ignoreWarn);
		} catch (Exception e) {
			logger.error(e);
		}
	}


	public void onOK(View view) {
		// lastResult stays null if onCreate failed before the check finished; in that case, or
		// when no action is required, the screen just closes.
		if (lastResult != null && lastResult.getRequiredAction() > 0) {
			ConfigHelper.handleRequiredAction(this, lastResult.getRequiredAction());
		}
		finish();
	}

}
