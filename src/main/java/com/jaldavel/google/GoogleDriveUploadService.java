/*
 * Uploads a backup file to Google Drive in the background, as an `IntentService` that handles each
 * intent on its worker thread. It uses the Google account saved in the preferences and stores the
 * file under the fixed title of the backup database file. Every non-trashed file with that title
 * gets its content replaced; when none exists, a new file is inserted. Any failure during the
 * Drive calls is printed and otherwise ignored.
 */
package com.jaldavel.google;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.http.FileContent;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.FileList;

import java.io.File;
import java.util.ArrayList;

import unnamed.GoogleAccountPrefs;
import unnamed.GoogleAuthTask;
import unnamed.MoneyUtils;

public class GoogleDriveUploadService extends IntentService {

    public GoogleDriveUploadService() {
        super("GoogleDriveUploadService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Bundle extras = intent.getExtras();
        // The extras must hold a `File` under "backup_file", or the cast or the lookup fails.
        File destFile = (File) extras.get("backup_file");
        Drive service = null;

        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        final String account = GoogleAccountPrefs.getGoogleMail(settings);

        // Without a saved account, nothing is uploaded.
        if (account != null) {
            GoogleAccountCredential credential = GoogleAuthTask.buildCredential(this);
            credential.setSelectedAccountName(account);

            // The root URL comes from `MoneyUtils.serverUrl` with the default Google APIs host,
            // and a trailing slash is added.
            service = new Drive.Builder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), credential)
                    .setRootUrl(MoneyUtils.serverUrl(this, "https://www.googleapis.com") + "/").build();

            // Uploaded under the title the Drive restore looks for, so an auto-backup can be
            // restored from the app.
            String title = MoneyUtils.backupDbFile.getName();

            try {
                // Rebuilds the file from its own URI path.
                final java.io.File file = new java.io.File(Uri.fromFile(destFile).getPath());

                FileContent mediaContent = new FileContent("application/x-adb", file);

                // Escape the title for use inside a quoted Drive query string
                String escapedTitle = title.replace("\\", "\\\\").replace("'", "\\'");

                // Only files that are not in the trash are matched.
                FileList files = service.files().list().setQ("title = '" + escapedTitle + "' and trashed = false")
                        .execute();

                boolean created = false;

                ArrayList<com.google.api.services.drive.model.File> fileList = new ArrayList<com.google.api.services.drive.model.File>(1);

                fileList.addAll(files.getItems());

                // Every match receives the same content, and its own fetched metadata is sent back
                // unchanged.
                if (fileList.size() > 0) {
                    for (com.google.api.services.drive.model.File f : fileList) {
                        com.google.api.services.drive.model.File replace = service.files().get(f.getId()).execute();
                        service.files().update(f.getId(), replace, mediaContent).execute();
                    }

                    created = true;
                }

                // A new file is inserted only when no existing file matched the title.
                if (!created) {
                    com.google.api.services.drive.model.File body = new com.google.api.services.drive.model.File();
                    body.setTitle(title);
                    body.setMimeType("application/x-adb");
                    service.files().insert(body, mediaContent).execute();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
