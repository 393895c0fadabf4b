package org.linphone.settings.widget;

import android.content.Context;
import android.text.InputFilter;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.drabenia.eqall.R;

/**
 * A settings row with a text field. The text is reported as onTextValueChanged() when the user
 * commits it: the keyboard action (e.g. Done) or the field losing focus. setValue reports nothing.
 */
public class TextSetting extends BasicSetting {
    private final EditText input;

    public TextSetting(Context context, AttributeSet attrs) {
        super(context, attrs, R.layout.settings_widget_text);
        input = findViewById(R.id.setting_input);
        input.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                notifyCommitted();
                // The keyboard still handles the action (closes on Done).
                return false;
            }
        });
        input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) notifyCommitted();
            }
        });
    }

    private void notifyCommitted() {
        if (listener != null) listener.onTextValueChanged(getValue());
    }

    public void setInputType(int inputType) {
        input.setInputType(inputType);
    }

    /** The keyboard action of the field (an EditorInfo.IME_ACTION_* value, e.g. IME_ACTION_DONE). */
    public void setImeOptions(int imeOptions) {
        input.setImeOptions(imeOptions);
    }

    public void setFilters(InputFilter[] filters) {
        input.setFilters(filters);
    }

    public String getValue() {
        return input.getText().toString();
    }

    public void setValue(String value) {
        input.setText(value);
    }

    public void setValue(int value) {
        setValue(String.valueOf(value));
    }
}
