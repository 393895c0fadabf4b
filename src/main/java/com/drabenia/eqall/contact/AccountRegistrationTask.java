/*
 * Exports each contact passed to the constructor by calling exportToContacts in the background,
 * and stops early if the task is cancelled. Whether the pass finishes or is cancelled,
 * ContactManager's account-registration running flag is cleared on the UI thread.
 */
package com.drabenia.eqall.contact;

import android.content.Context;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

import org.linphone.core.tools.Log;

public class AccountRegistrationTask extends AsyncTask<Void, Void,Void>
{
	private List<PersonalContact> contacts = new ArrayList<PersonalContact>();

	public AccountRegistrationTask(Context ctx, List<PersonalContact> contacts) {
		// Copies the caller's entries, so the loop iterates this task's own list even if the
		// caller's list changes afterwards.
		this.contacts.addAll(contacts);
	}

	@Override
	protected void onPreExecute() {
	}

	@Override
	protected Void doInBackground(Void... arg0) {
		
		Log.i("[Contacts Manager] Account Registration started");
		for (PersonalContact contact : contacts) {
			// On cancel, AsyncTask calls onCancelled instead of onPostExecute, and it clears the
			// running flag.
			if (isCancelled())
				return null;
			contact.exportToContacts();
		}
		return null;
	}
	
	@Override
	protected void onPostExecute(Void result) {
		ContactManager.getInstance().setAccountRegistrationRunning(false);
		Log.i("[Contacts Manager] Account Registration finished");
	}

	@Override
	protected void onCancelled() {
		ContactManager.getInstance().setAccountRegistrationRunning(false);
	}
}
