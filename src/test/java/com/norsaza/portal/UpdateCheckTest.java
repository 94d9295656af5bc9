/*
 * Launches MainActivity while a local version API serves a releases file. It waits for the update
 * check to run and inspects the dialog the check shows. One test then follows an accepted update
 * through the DownloadManager shadow and a completion broadcast to the install intent.
 * launchAgainst sets the shared activity field, and each test must call it before reading that
 * field.
 */
package com.norsaza.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import host.AndroidKeyStoreProvider;
import host.Start;
import host.VersionApiServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateCheckTest {
    private MainActivity activity;

    /** Launches the app against the version API stand-in serving the given releases file. */
    private AlertDialog launchAgainst(Path releases) throws Exception {
        AndroidKeyStoreProvider.install();
        // The server is closed when the block ends, so it runs only through launch and the wait
        // for the dialog.
        try (VersionApiServer api = new VersionApiServer(releases)) {
            activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            return Start.awaitUpdateDialog(api);
        }
    }

    /**
     * Writes a temporary releases file with a single android_tv release. A version code of 131
     * counts as not newer than the app, and 200 counts as newer.
     */
    private static Path release(int versionCode, boolean mandatory) throws Exception {
        Path file = Files.createTempFile("releases", ".json");
        Files.write(file, ("{\"releases\": [{\"type\": \"android_tv\", \"version_code\": " + versionCode
                + ", \"download_url\": \"https://media-portal.example/tv/app.apk\", \"is_mandatory\": " + mandatory
                + ", \"release_notes\": \"Notes\"}]}").getBytes());
        return file;
    }

    @Test
    public void newerReleaseIsOfferedDownloadedAndInstalled() throws Exception {
        // The title, notes and APK URL asserted in this test depend on the releases file named by
        // this property.
        AlertDialog dialog = launchAgainst(Paths.get(System.getProperty("portal.releases")));
        assertEquals("Update Available", shadowOf(dialog).getTitle());
        assertTrue(shadowOf(dialog).getMessage().toString()
                .endsWith("Release Notes:\nFaster home page and fixed subtitles on the player."));
        assertTrue(shadowOf(dialog).isCancelable());
        assertEquals(View.VISIBLE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowDownloadManager downloads = shadowOf(activity.getSystemService(DownloadManager.class));
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads.getRequest(0));
        assertEquals("https://media-portal.example/tv/downloads/media-portal-tv-1.0.32.apk", request.getUri().toString());
        File apk = new File(request.getDestination().getPath());
        assertEquals(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), apk.getParentFile());

        // Download id 5 matches no queued download, so no install intent may start.
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 5L));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotEquals(Intent.ACTION_VIEW, shadowOf(activity).peekNextStartedActivity().getAction());
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        // The queued request has id 0, and the install view starts only once that request reports
        // success.
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0L));
        shadowOf(Looper.getMainLooper()).idle();
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The APK is offered through the app's FileProvider content URI and keeps its downloaded
        // file name.
        assertTrue(install.getDataString().startsWith("content://example.streamportal.tv.fileprovider/"));
        assertTrue(install.getDataString().endsWith(apk.getName()));
    }

    @Test
    public void noDialogUnlessTheServerVersionIsNewer() throws Exception {
        assertNull(launchAgainst(release(131, false)));
    }

    @Test
    public void mandatoryUpdateCannotBeDismissed() throws Exception {
        AlertDialog dialog = launchAgainst(release(200, true));
        assertFalse(shadowOf(dialog).isCancelable());
        // A mandatory update can be neither cancelled nor dismissed, because the negative button
        // is hidden.
        assertEquals(View.GONE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
    }
}
