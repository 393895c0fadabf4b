/*
 * Extends the status bar with a side-menu button and a back-to-call button, inflating its own
 * layout in place of the base one. Clicks are passed to listeners that the host sets, and they are
 * ignored while no listener is set. Because onCreateView clears both listeners, the setters must
 * be called after the view is created.
 */
package com.drabenia.eqall.status;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.drabenia.eqall.R;

public class StatusBarFragment extends BaseStatusBarFragment {
	private SideMenuListener sideMenuListener;
	private BackToCallListener backToCallListener;
	private ImageView sideMenuButton;
	private ImageView backToCallButton;


	public void setBackToCallListener(BackToCallListener listener) {
		backToCallListener = listener;
	}

	public void setSideMenuListener(SideMenuListener listener) {
		sideMenuListener = listener;
	}

	/**
	 * Does nothing until onCreateView has found the button.
	 */
	public void setBackToCallVisible(boolean visible) {
		if (backToCallButton != null) {
			backToCallButton.setVisibility(visible ? View.VISIBLE : View.GONE);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The base class still inflates its own layout, but the shared fields are then pointed at
		// views in this layout.
		super.onCreateView(inflater, container, savedInstanceState);
		Log.i("[StatusBarFragment] ", "onCreateView called");
		View view = inflater.inflate(R.layout.accounts_status_bar, container, false);

		sideMenuButton = view.findViewById(R.id.side_menu_button);
		accountNameText = view.findViewById(R.id.account_name_text);
		statusLed = view.findViewById(R.id.status_led);
		backToCallButton = view.findViewById(R.id.back_to_call);

		// Any listener set before the view was created is dropped here.
		sideMenuListener = null;
		backToCallListener = null;

		sideMenuButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (sideMenuListener != null) {
					sideMenuListener.onSideMenuClick();
				}
			}
		});

		backToCallButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (backToCallListener != null) {
					backToCallListener.onBackToCall();
				}
			}
		});
		// Lets subclasses act once the views and click handlers exist.
		onStatusBarReady();
		return view;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	public interface SideMenuListener {
		void onSideMenuClick();
	}

	public interface BackToCallListener {
		void onBackToCall();
	}
}
