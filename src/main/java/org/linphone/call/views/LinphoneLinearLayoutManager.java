package org.linphone.call.views;

import android.content.Context;

import androidx.recyclerview.widget.LinearLayoutManager;

/**
 * The vertical layout manager of the app's lists.
 */
public class LinphoneLinearLayoutManager extends LinearLayoutManager {
    public LinphoneLinearLayoutManager(Context context) {
        super(context);
    }
}
