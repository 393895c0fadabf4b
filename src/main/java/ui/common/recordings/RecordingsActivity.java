/*
 * Shows the file names of the recordings folder in a list placed inside MainActivity's
 * fragmentContainer, with a back button. The layout is built once in onCreate. The list is read
 * again in every onResume, so recordings made while the screen was hidden appear on return.
 */
package ui.common.recordings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.drabenia.eqall.R;
import com.drabenia.eqall.activities.MainActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Lists the files in the app's recordings folder (filesDir/recordings).
 */
public class RecordingsActivity extends MainActivity {
    private ImageView backButton = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isRootScreen = false;

        // The view is inflated without a parent, so the MATCH_PARENT params given to addView
        // decide its size.
        View view = LayoutInflater.from(this).inflate(R.layout.recordings, null, false);
        LinearLayout layout = findViewById(R.id.fragmentContainer);
        layout.addView(view, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));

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
        super.onResume();
        List<String> names = new ArrayList<>();
        // listFiles returns null when the folder does not exist or cannot be read. That case gives
        // an empty list and shows the no_recordings text instead of failing.
        File[] files = new File(getFilesDir(), "recordings").listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.isFile()) names.add(file.getName());
            }
        }
        // Names sort in String order, which is case-sensitive, so "B.wav" comes before "a.wav".
        Collections.sort(names);

        ListView list = findViewById(R.id.recordings_list);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
        TextView empty = findViewById(R.id.no_recordings);
        empty.setVisibility(names.isEmpty() ? View.VISIBLE : View.GONE);
    }
}
