/*
 * Guards the settings screen behind a password kept in the "settingsPassword" preference. onCreate
 * registers a receiver for INTENT_SEND_COMMAND, so text sent with command 6 (for example the
 * config-update results from VerticalManBaseActivity.fetchConfigFromServer) appears in
 * messageView. The screen then wires the password field, the reveal icon and three buttons. A
 * matching password opens SettingsActivity. Back and onDestroy both broadcast
 * INTENT_DISABLE_ALARMS with disableAlarms set to false.
 */
package it.aldea.verticalman.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import app.util.StringUtils;

import it.aldea.verticalman.R;

import org.acra.ACRA;

//------------------------------------------------------------------------------
public class SettingsAccessActivity extends VerticalManBaseActivity {

	/**
	 * Shows both status text from incoming commands and the result of password checks; it is
	 * assigned in onCreate before the receiver can act on a command.
	 */
	private TextView messageView;
	private EditText passwordField;
	//--------------------------------------------------------------------------
	private final BroadcastReceiver commandReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive( Context context, Intent intent ) 
		{
			try
			{
				// Defaults to one empty element, so parVect[0] exists even when "param" is missing
				// or blank, and message 6 then clears the view.
				String [] parVect = new String[] { "" };
				if (intent.hasExtra("param")  && !StringUtils.isBlank(intent.getStringExtra("param")) ) 
					parVect = intent.getStringExtra("param").split(";");
				
				int commandId = intent.getIntExtra("cmdId",0);
				// Only command 6 (VIEW_MESSAGE in commandNames) is handled; its first
				// ";"-separated part is shown and logged. For example "Done;x" shows "Done".
				if(commandId == 6)
				{
					messageView.setText(parVect[0]);
					logger.info(parVect[0]);
				}
			}
			catch (Exception e) 
			{
				// Any failure here, such as a null messageView, is logged so the receiver never
				// throws back into the broadcast dispatch.
				logger.error("Error managing Command ", e);
			}
		}
	};
	//--------------------------------------------------------------------------
	public SettingsAccessActivity( ) 
	{
		super("SettingsAccessActivity",60);		
	}
	
	//--------------------------------------------------------------------------
	protected boolean checkPassword()
	{
		// Compares the exact text, with no trimming. If the stored preference is null, equals
		// returns false and access is refused.
		String enteredPass = passwordField.getText().toString();

		return enteredPass.equals(getStringPreference("settingsPassword"));
	 
	 }	
	//--------------------------------------------------------------------------
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings_access);
		try
		{
			this.setTitle(getString(R.string.app_name) + " " + this.getSupportInfo(false));
			
			logger.alert("A000", "Require Settings Access start");
			// The receiver is registered before the views are looked up; a command that arrives in
			// between would reach the receiver's catch block.
			addReceiverWithScope(commandReceiver, "it.aldea.verticalman.INTENT_SEND_COMMAND", true);

			messageView = (TextView) findViewById(R.id.tv_as_Message);					 
			passwordField = (EditText) findViewById(R.id.etPassword);
			
			 passwordField.setOnKeyListener(new View.OnKeyListener()
			 {
				@Override
		         public boolean onKey(View v, int keyCode, KeyEvent event) 
				{
					// Each key event restarts the base class's inactivity timer, and returning
					// false leaves the key to be handled normally by the field.
					resetInactivityTimer();
					return false;
				}
			 });
			 
			 
			messageView.setText("");
			
			final ImageView eyeIcon = findViewById(R.id.ivEye);
			eyeIcon.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v) 
				{
					
				  // Tests the password variation bit in the current input type. Switching to plain
				  // TYPE_CLASS_TEXT reveals the text, and the icon is hidden, so the reveal can
				  // happen only once per screen.
				  if ( (passwordField.getInputType() & InputType.TYPE_TEXT_VARIATION_PASSWORD) > 0)
				  {
					  passwordField.setInputType(InputType.TYPE_CLASS_TEXT);
					  eyeIcon.setVisibility(View.INVISIBLE);
				  }
				}
			 });

			
			Button btnAccess = (Button) findViewById(R.id.btnAccess);		 
			btnAccess.setOnClickListener(new View.OnClickListener() 
			{
				public void onClick(View v) 
				{
					// On success the message is set before SettingsActivity starts. On failure
					// only the wrong-password text is shown, and the field keeps its content.
					if(checkPassword())
					{
						try
						{
							messageView.setText(getString(R.string.openingSettings));
							startScreen(SettingsActivity.class, null);
						} 
						catch (Exception e) 
						{
							logger.error(e);
						}
					}
					else
					{
						messageView.setText(getString(R.string.wrongPassword));
					}
				}
			});						

			Button btnBack = (Button) findViewById(R.id.btnBack);		 
			btnBack.setOnClickListener(new View.OnClickListener() 
			{
				public void onClick(View v) 
				{
					if (logger.isDebugEnabled()) 
						logger.debug("SettingsAccessActivity require ENABLE ALARMS");

					// disableAlarms is false, so this asks for alarms to be enabled again when
					// leaving, as the debug text says.
					Intent intentDisable = new Intent("it.aldea.verticalman.INTENT_DISABLE_ALARMS");
					intentDisable.putExtra("disableAlarms",	false);
					sendLocalBroadcast(intentDisable);

					// onDestroy sends the same intent, so it also goes out when the screen closes
					// any other way.
					finish();
				}
			});						
			
			Button btnCheckConfiguration = (Button) findViewById(R.id.btnCheckConfiguration);	
			// INVISIBLE hides the button but keeps its space in the layout. The listener is still
			// attached, though it cannot be clicked while hidden.
			if(!getBooleanPreference("web_configuration"))
				btnCheckConfiguration.setVisibility(View.INVISIBLE);
			btnCheckConfiguration.setOnClickListener(new View.OnClickListener()
			{
				
				@Override
				public void onClick(View v) 
				{
					try
					{
						//ottengo aggiornamenti di Verticalman
						Intent intent = new Intent("it.aldea.verticalman.INTENT_CHECK_CONFIG_UPDATE");
						// This uses sendBroadcast instead of the sendLocalBroadcast used elsewhere
						// in this class, so the intent goes through the system broadcast
						// mechanism.
						sendBroadcast(intent);
						
						finish();							
					}
					catch (Exception e) 
					{
						logger.error(e);
					}
				}
			});
		}
		catch (Exception e) 
		{
			logger.error(e);
			// Any setup failure is logged and reported through ACRA; views wired before the
			// failure keep working and later ones stay unwired.
			ACRA.getErrorReporter().handleException(e);
		}
	}
	
	
	//--------------------------------------------------------------------------
	@Override
	protected void onDestroy( )
	{
		logger.alert("A000", "Require Settings Access end");
		Intent intentDisable = new Intent("it.aldea.verticalman.INTENT_DISABLE_ALARMS");
		intentDisable.putExtra("disableAlarms",	false);
		sendLocalBroadcast(intentDisable);
		
		super.onDestroy();
	}
	
}
