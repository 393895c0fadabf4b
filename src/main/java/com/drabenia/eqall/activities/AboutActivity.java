package com.drabenia.eqall.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drabenia.eqall.R;

import java.util.Calendar;

import org.linphone.settings.widget.HeaderSetting;
import org.linphone.settings.widget.SettingListener;

public class AboutActivity extends MainActivity {
	private ImageView backButton = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		isRootScreen = false;

		View view = LayoutInflater.from(this).inflate(R.layout.about, null, false);

		LinearLayout layout = findViewById(R.id.fragmentContainer);
		layout.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));

		// On tablets the second pane is hidden so only the about view is shown.
		if(isTablet()) {
			View fragment2 = findViewById(R.id.fragmentContainer2);
			fragment2.setVisibility(View.GONE);
		}

		TextView version = findViewById(R.id.about_info_android_version);
		// The version number is a fixed literal formatted into the about_version string resource.
		version.setText(String.format(getString(R.string.about_version), "1.3.8"));
		TextView copyright = findViewById(R.id.about_info_copyright);
		copyright.append("-"+Calendar.getInstance().get(Calendar.YEAR));

		LinearLayout swAgreement = findViewById(R.id.sw_agreement);
		swAgreement.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(AboutActivity.this, SwAgreementActivity.class);
				startActivity(i);
			}
		});

		LinearLayout privacyStatement = findViewById(R.id.privacy_statement);
		privacyStatement.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent(AboutActivity.this, PrivacyStatementActivity.class);
				startActivity(i);
			}
		});
		backButton = view.findViewById(R.id.topbar_back);
		// Looked up in the inflated view rather than the activity; tapping it closes the screen
		// through MainActivity's finishActivity.
		backButton.setOnClickListener(v -> finishActivity());
	}

	@Override
	protected void onDestroy() {
		// Drops the view reference before the activity is torn down.
		backButton = null;
		super.onDestroy();
	}

	/**
	 * Needs both HeaderSetting fields assigned first, as onResume does; called earlier, the fields
	 * are still null and setListener throws.
	 */
	private void initListeners() {
		swAgreementSetting.setListener(new SettingListener() {
			@Override
			public void onClicked() {
				Intent i = new Intent(AboutActivity.this, SwAgreementActivity.class);
				startActivity(i);
			}
		});

		privacyStatementSetting.setListener(new SettingListener() {
			@Override
			public void onClicked() {
				Intent i = new Intent(AboutActivity.this, PrivacyStatementActivity.class);
				startActivity(i);
			}
		});

	}

	private HeaderSetting swAgreementSetting;
	private HeaderSetting privacyStatementSetting;

	@Override
	public void onResume() {
		super.onResume();
		// Re-fetched on every resume, so the listeners are attached again each time the screen
		// returns.
		swAgreementSetting = findViewById(R.id.sw_agreement);
		privacyStatementSetting = findViewById(R.id.privacy_statement);

		initListeners();
	}
}
