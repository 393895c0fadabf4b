package org.linphone.settings.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.drabenia.eqall.R;

/**
 * A settings row that leads somewhere: a click on it is reported as onClicked().
 */
public class HeaderSetting extends BasicSetting {
    public HeaderSetting(Context context, AttributeSet attrs) {
        super(context, attrs, R.layout.settings_widget_header);
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onClicked();
            }
        });
    }
}
