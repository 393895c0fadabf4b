package org.linphone.settings.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.drabenia.eqall.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A settings row with a drop-down list of entries, each standing for a value. The user's pick is
 * reported as onListValueChanged(position, entry, value); setValue reports nothing.
 */
public class ListSetting extends BasicSetting {
    private final Spinner spinner;
    private List<String> entries = new ArrayList<>();
    private List<String> values = new ArrayList<>();
    // The position shown, so that a selection the spinner reports back for it is not taken as a pick.
    private int selectedPosition;

    public ListSetting(Context context, AttributeSet attrs) {
        super(context, attrs, R.layout.settings_widget_list);
        spinner = findViewById(R.id.setting_list);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position == selectedPosition) return;
                selectedPosition = position;
                if (listener != null) listener.onListValueChanged(position, entries.get(position), values.get(position));
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
    }

    /** Shows the entries; values.get(i) is what entries.get(i) stands for. */
    public void setItems(List<String> entries, List<String> values) {
        this.entries = entries;
        this.values = values;
        ArrayAdapter<String> adapter =
                new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, entries);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        selectedPosition = 0;
        spinner.setAdapter(adapter);
    }

    /** Shows the entry of that value; an unknown value leaves the selection as it is. */
    public void setValue(String value) {
        int position = values.indexOf(value);
        if (position < 0) return;
        selectedPosition = position;
        spinner.setSelection(position);
    }
}
