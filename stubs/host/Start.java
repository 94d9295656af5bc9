/*
 * The host's part of a start here: starts the version API stand-in, registers the AndroidKeyStore
 * stand-in, launches MainActivity with Robolectric's activity controller as Android would, lets the
 * update check finish, prints what the WebView loaded and any update dialog, and stops the stand-in.
 * Run it with the README's start command.
 */
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.webkit.WebView;

import com.norsaza.portal.MainActivity;
import com.norsaza.portal.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.nio.file.Paths;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
public class Start {
    @Test
    public void start() throws Exception {
        AndroidKeyStoreProvider.install();
        try (VersionApiServer api = new VersionApiServer(Paths.get(System.getProperty("portal.releases")))) {
            MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
            ShadowWebView webView = shadowOf((WebView) activity.findViewById(R.id.webview));
            System.out.println("WebView loaded: " + webView.getLastLoadedUrl());
            System.out.println("Headers: " + new TreeMap<>(webView.getLastAdditionalHttpHeaders()));
            AlertDialog dialog = awaitUpdateDialog(api);
            if (dialog == null) {
                System.out.println("No update dialog");
            } else {
                System.out.println("Dialog: " + shadowOf(dialog).getTitle());
                System.out.println(shadowOf(dialog).getMessage());
            }
        }
    }

    /** Waits for the app's update check to be answered and run, then returns the dialog it showed, if any. */
    public static AlertDialog awaitUpdateDialog(VersionApiServer api) throws InterruptedException {
        for (int i = 0; i < 200 && api.answered() == 0; i++) {
            Thread.sleep(50);
        }
        for (int i = 0; i < 20 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }
}
