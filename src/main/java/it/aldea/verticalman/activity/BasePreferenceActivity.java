/*
 * Gives preference screens a way to send a numbered command and a string parameter as a local
 * broadcast on the INTENT_SEND_SERVICE_COMMAND action, with the same "cmdId" and "param" extras
 * that VerticalManBaseActivity.sendServiceCommand uses.
 */
package it.aldea.verticalman.activity;

import android.content.Intent;

import it.aldea.android.activity.AbstractPreferenceActivity;

//------------------------------------------------------------------------------
public abstract class BasePreferenceActivity extends AbstractPreferenceActivity 
{
	//--------------------------------------------------------------------------
	protected void sendServiceCommand(int cmdId, String params )
	{
		Intent intent = new Intent("it.aldea.verticalman.INTENT_SEND_SERVICE_COMMAND");
		intent.putExtra("cmdId", cmdId );
		intent.putExtra("param", params); 

		sendLocalBroadcast(intent);
	}

}
