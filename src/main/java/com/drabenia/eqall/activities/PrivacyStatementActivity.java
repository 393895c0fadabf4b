/*
 * Displays a fixed privacy statement inside MainActivity's fragment container, with a back control
 * that closes the screen. onCreate inflates the layout, adds it to the container, sets the text in
 * code and wires the back button; onDestroy drops the button reference.
 */
package com.drabenia.eqall.activities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drabenia.eqall.R;

public class PrivacyStatementActivity extends MainActivity {
	private ImageView backButton = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		isRootScreen = false;

		View view = LayoutInflater.from(this).inflate(R.layout.privacy_statement, null, false);

		LinearLayout layout = findViewById(R.id.fragmentContainer);
		layout.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));

		TextView text = findViewById(R.id.privacyTextView);
		// Text set here replaces any text the layout defines; "\n\n" separates the two paragraphs
		// with a blank line.
		text.setText("We respect your right to privacy. We will only collect personal identifiable information (such as name, title, company name, address, telephone number, or e-mail address) that you voluntarily provide through our Website or e-mail. We will collect general information (such as the type of browser you use, the files you request, performance affecting eQall usage data, and the domain name and country from which you request information) to improve our Services and Products and better satisfy your needs. We do not share this information with third parties. " +
				"\n\nWhen we collect personal information directly from you, we follow generally accepted industry standards to protect the personal information submitted to us, both during transmission and once we receive it. There is no 100% safe way of transmission over the Internet, or method of electronic storage. So we cannot guarantee its absolute security.\n");
		// Found in the inflated view under the id back, not topbar_back as on the about screen.
		backButton = view.findViewById(R.id.back);
		backButton.setOnClickListener(v -> finishActivity());
	}

	@Override
	protected void onDestroy() {
		backButton = null;
		super.onDestroy();
	}

	@Override
	public void onResume() {
		// Adds nothing beyond MainActivity's own resume handling.
		super.onResume();
	}
}
