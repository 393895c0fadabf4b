package org.linphone.settings.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Switch;

import com.drabenia.eqall.R;

/**
 * A settings row with a switch. Only the user's toggles are reported (onBoolValueChanged() with
 * the new value, then onClicked()); setChecked reports nothing.
 */
public class SwitchSetting extends BasicSetting {
    private final Switch switchView;

    public SwitchSetting(Context context, boolean checked) {
        this(context, (AttributeSet) null);
        setChecked(checked);
    }

    public SwitchSetting(Context context, AttributeSet attrs) {
        super(context, attrs, R.layout.settings_widget_switch);
        switchView = findViewById(R.id.setting_switch);
        switchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                notifyToggled();
            }
        });
        // A click on the rest of the row toggles the switch too.
        setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                switchView.toggle();
                notifyToggled();
            }
        });
    }

    private void notifyToggled() {
        if (listener != null) {
            listener.onBoolValueChanged(switchView.isChecked());
            listener.onClicked();
        }
    }

    public void setChecked(boolean checked) {
        switchView.setChecked(checked);
    }

    public boolean isChecked() {
        return switchView.isChecked();
    }
}
