/*
 * Collects the app's own log and config files and hands them to an email app through a share
 * intent. findLogFiles picks the files, and sendLogs turns them into content URIs and builds the
 * message.
 */
package com.drabenia.eqall.util2;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import com.drabenia.eqall.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/*
 * Utility class that searches and attaches log files
 * into a single mail intent to deliver
 */
public class LogMailer {
    /**
     * Looks only at the top level of the app's private files directory, keeping names that start
     * with "eqall" and end in ".log" or ".cfg".
     */
    private static ArrayList<File> findLogFiles(Context context) {
        ArrayList<File> fileResults = new ArrayList<>();
        File[] files = context.getFilesDir().listFiles();

        for (File file : files) {
            if ((file.getName().endsWith(".log") || file.getName().endsWith(".cfg"))
                    && file.getName().startsWith("eqall")) {
                fileResults.add(file);
            }
        }

        Log.i("[SendEmail]", "Log file not found");
        return fileResults;
    }

    public static void sendLogs(Context context) throws IOException {
        Context applicationContext = context.getApplicationContext();

        String fileProvider = applicationContext.getPackageName() + ".FileProvider";
        String receiver = "support@mail.example";
        String subject = "eQall Troubleshooting Information";
        String messageBody = "Hello " + "\n" +
                "Please find the attached logs you have requested. \n\n" +
                "==== System Information ====\n\n" +
                "eQall v1.3.8(215)" + "\n" +
                "Device model: " + Build.MANUFACTURER + ' ' + Build.MODEL + "\n" +
                "Android SDK version: " + Build.VERSION.SDK_INT + "\n" +
                "========\n\n\n" +
                "Regards";

        ArrayList<File> fileResults = findLogFiles(context);
        // With no matching files, the user gets a toast and no intent is launched.
        if (fileResults.size() == 0) {
            String message = context.getString(R.string.toast_send_failed_no_file_found);
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
            return;
        }

        ArrayList<Uri> attachedLogs = new ArrayList<>();
        for (File f : fileResults) {
            if (f.exists()) {
                // FileProvider throws IllegalArgumentException unless a provider with this
                // package-based authority is declared and its paths cover the file.
                Uri fileUri = FileProvider.getUriForFile(applicationContext, fileProvider, f);
                attachedLogs.add(fileUri);
            }
        }

        // The mailto selector limits the chooser to email apps, while the outer
        // ACTION_SEND_MULTIPLE intent carries the attachments.
        Intent selectorIntent = new Intent(Intent.ACTION_SENDTO);
        selectorIntent.setData(Uri.parse("mailto:"));

        Intent intent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        // The grant flags let the receiving app open the content URIs in EXTRA_STREAM.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{receiver});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, messageBody);
        intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, attachedLogs);
        intent.setSelector(selectorIntent);

        context.startActivity(Intent.createChooser(intent, "Send Logs"));
    }

}
