/*
 * Configures the Batch push SDK when the Application is created, before any activity starts.
 */
package com.drabenia.eqall;

import android.app.Application;

import com.batch.android.Batch;
import com.batch.android.BatchActivityLifecycleHelper;
import com.batch.android.Config;

public class eQallApplication extends Application {

	@Override
	public void onCreate() {
		super.onCreate();

		// Setup Batch
		Batch.setConfig(new Config("YOUR_BATCH_API_KEY"));
		// Lets Batch follow activity starts and stops.
		registerActivityLifecycleCallbacks(new BatchActivityLifecycleHelper());
		// With manual display on, Batch does not show push notifications itself.
		Batch.Push.setManualDisplay(true);

	}
}
