package org.linphone.settings.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.drabenia.eqall.R;

/**
 * A settings row: its own layout with a title and a subtitle (both may come from the XML
 * attributes settingTitle and settingSubtitle), and the listener the row reports to.
 */
public abstract class BasicSetting extends LinearLayout {
    protected SettingListener listener;
    private final TextView titleView;
    private final TextView subtitleView;

    BasicSetting(Context context, AttributeSet attrs, int layout) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(layout, this, true);
        titleView = findViewById(R.id.setting_title);
        subtitleView = findViewById(R.id.setting_subtitle);

        TypedArray values = context.obtainStyledAttributes(attrs, R.styleable.Settings);
        setTitle(values.getString(R.styleable.Settings_settingTitle));
        setSubtitle(values.getString(R.styleable.Settings_settingSubtitle));
        values.recycle();
    }

    public void setListener(SettingListener listener) {
        this.listener = listener;
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    /** An empty subtitle takes no room. */
    public void setSubtitle(String subtitle) {
        subtitleView.setText(subtitle);
        subtitleView.setVisibility(subtitle == null || subtitle.isEmpty() ? GONE : VISIBLE);
    }
}
