/*
 * Drives MainActivity's download screen under Robolectric against a real HTTP server process, so
 * the presenter's requests really go over the network. The first test to run creates a temporary
 * media folder, launches stubs/StubServer.java on the port taken from api_base_url and waits until
 * the port accepts connections; later tests reuse that process through the static field. Each test
 * starts a fresh activity and types or shares a link. It then runs the main looper with idle or
 * await until posted results arrive, and checks toasts, dialogs, WebView loads and the requests
 * handed to the shadow DownloadManager.
 */
package com.velleza.ndde.gfd.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.DownloadManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.VideoView;

import com.velleza.ndde.gfd.MainActivity;
import com.velleza.ndde.gfd.R;
import com.velleza.ndde.gfd.login.FacebookLoginDialog;
import com.velleza.ndde.gfd.utils.RateTheApp;
import com.velleza.ndde.gfd.utils.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The download screen from MainActivity, against the stand-in server (stubs/StubServer.java) that
 * serves a temporary media folder.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadScreenTest {
    /**
     * Static so that one process serves every test in the run; it is destroyed by a JVM shutdown
     * hook, not after each test.
     */
    private static Process server;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void startServer() throws Exception {
        // Every test's setup calls this method, and only the first call starts the server.
        if (server != null) {
            return;
        }
        File media = Files.createTempDirectory("media").toFile();
        // The tests below rely on these names: yt1 must give three quality choices, with the 60
        // fps 720p video and the 128 kbit/s audio winning, and yt2 must be offered through the
        // server list with its mp3.
        for (String name : new String[]{"yt1/720p.mp4", "yt1/720p60.mp4", "yt1/360p.webm", "yt1/48kbps.m4a",
                "yt1/128kbps.m4a", "yt1/notes.txt", "yt2/clip.mp4", "yt2/song.mp3"}) {
            File file = new File(media, name);
            file.getParentFile().mkdirs();
            // Each file holds its own relative name as content, which is enough for a non-empty
            // body.
            Files.write(file.toPath(), name.getBytes());
        }
        // The port comes from the app's own base address, so the app needs no test-only setting.
        int port = Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.api_base_url)).getPort();
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/StubServer.java",
                String.valueOf(port), media.getPath()).start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        // Tries a socket every 200 ms for up to 30 seconds and returns once one connects; after
        // the deadline the assertion fails the test.
        for (long end = System.currentTimeMillis() + 30000; ; Thread.sleep(200)) {
            try (Socket socket = new Socket("localhost", port)) {
                return;
            } catch (Exception e) {
                assertTrue("stand-in server did not start", System.currentTimeMillis() < end);
            }
        }
    }

    private void start(Intent intent) {
        // setup takes the activity through create, start and resume, and idle then runs anything
        // that startup posted to the main looper.
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, while the presenter's requests finish. */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Each round checks the condition, asserts the 10-second deadline, runs the looper and
        // sleeps 50 ms, so work that finishes on a background thread gets its posted callback run
        // on a later round.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(50)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle();
        }
    }

    private DownloadFragment fragment() {
        return (DownloadFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_content);
    }

    private EditText urlField() {
        return activity.findViewById(R.id.url_field);
    }

    private List<DownloadManager.Request> requests() {
        org.robolectric.shadows.ShadowDownloadManager manager =
                shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
        List<DownloadManager.Request> list = new ArrayList<>();
        // Walks ids upward from 0, skipping absent ones, until it has as many requests as were
        // enqueued, so the list comes back in id order.
        for (long id = 0; list.size() < manager.getRequestCount(); id++) {
            if (manager.getRequest(id) != null) {
                list.add(manager.getRequest(id));
            }
        }
        return list;
    }

    private static String title(DownloadManager.Request request) {
        return shadowOf(request).getTitle().toString();
    }

    private static boolean toastIs(String text) {
        // Compares only the most recent toast, so an earlier toast with the same text no longer
        // counts once another has appeared.
        return text.equals(ShadowToast.getTextOfLatestToast());
    }

    private static AlertDialog latestAlert() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Null unless the newest dialog is a showing AlertDialog, so a dismissed dialog counts as
        // none.
        return dialog instanceof AlertDialog && dialog.isShowing() ? (AlertDialog) dialog : null;
    }

    @Test
    public void opensOnTheDownloadScreen() {
        start(null);
        assertNotNull(fragment());
        // Every view the download screen uses must exist in the inflated layout.
        for (int id : new int[]{R.id.url_field, R.id.webview, R.id.download_btn, R.id.paste_btn, R.id.player_view,
                R.id.controller_icon, R.id.video_title, R.id.title_input_layout}) {
            assertNotNull(activity.findViewById(id));
        }
    }

    @Test
    public void pasteButtonPutsTheClipboardTextIntoTheLinkField() {
        start(null);
        activity.findViewById(R.id.paste_btn).performClick();
        // With an empty clipboard the button leaves the field empty.
        assertEquals("", urlField().getText().toString());

        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("link", "https://example.com/clip"));
        activity.findViewById(R.id.paste_btn).performClick();
        assertEquals("https://example.com/clip", urlField().getText().toString());
    }

    @Test
    public void linkFieldKeepsOnlyTheLinkAndRefusesUnknownSites() {
        start(null);
        urlField().setText("look at this https://example.com/clip");
        // Extra words around the link are stripped as soon as the text is set.
        assertEquals("https://example.com/clip", urlField().getText().toString());
        idle();
        // The toast is checked only after idle has let the main looper run.
        assertTrue(toastIs(activity.getString(R.string.invalid_url_message)));
    }

    @Test
    public void sharedLinkIsPasted() {
        start(new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "https://example.com/shared"));
        // The shared text reaches the field through the shareableUrlExtra argument.
        assertEquals("https://example.com/shared", urlField().getText().toString());
    }

    @Test
    public void facebookVideoLoadsInTheWebViewLogsInAndDownloads() {
        start(null);
        String link = "https://www.facebook.com/watch/?v=10";
        urlField().setText(link);
        WebView webView = activity.findViewById(R.id.webview);
        ShadowWebView web = shadowOf(webView);
        // A Facebook link goes to the WebView without any background thread, so it is checked with
        // no idle.
        assertEquals(link, web.getLastLoadedUrl());
        web.getWebViewClient().onPageFinished(webView, link);
        // A finished page makes the fragment load a script that reports the page back through
        // processHTML.
        assertTrue(web.getLastLoadedUrl().contains("processHTML"));

        // The interface is registered under the name DownloadFragment, and the test calls it
        // directly as the page's script would.
        DownloadFragment.MyJavaScriptInterface page =
                (DownloadFragment.MyJavaScriptInterface) web.getJavascriptInterface("DownloadFragment");
        // A page with a Log In button is treated as logged out and opens the login dialog tagged
        // facebookLogin.
        page.processHTML("<form><button>Log In</button></form>");
        idle();
        FacebookLoginDialog login = (FacebookLoginDialog)
                activity.getSupportFragmentManager().findFragmentByTag("facebookLogin");
        WebView loginView = (WebView) login.getView();
        shadowOf(loginView).getWebViewClient().onPageFinished(loginView, "https://m.facebook.com/login");
        idle();
        // A finished login page without c_user leaves the dialog open.
        assertTrue(login.isAdded());

        CookieManager.getInstance().setCookie("https://m.facebook.com", "c_user=42");
        shadowOf(loginView).getWebViewClient().onPageFinished(loginView, "https://m.facebook.com/home.php");
        idle();
        // Once c_user is set, the next finished page closes the dialog, and the original link is
        // loaded again.
        assertFalse(login.isAdded());
        assertEquals(link, web.getLastLoadedUrl());

        page.processHTML("<div data-sigil=\"inlineVideo\"></div>");
        idle();
        // A page with an inlineVideo element leads to the processVideo script.
        assertTrue(web.getLastLoadedUrl().contains("processVideo"));
        page.processVideo("http://localhost:8089/yt2/clip.mp4", "10");
        idle();
        // The media address passed to processVideo is enqueued as the first download.
        assertTrue(shadowOf(requests().get(0)).getUri().toString().endsWith("/yt2/clip.mp4"));
    }

    @Test
    public void youtubeQualityDialogDownloadsVideoWithItsAudio() throws Exception {
        start(null);
        urlField().setText("https://www.youtube.com/watch?v=yt1");
        // The extractor runs off the main thread, so the test waits for the dialog.
        await(() -> latestAlert() != null);
        AlertDialog dialog = latestAlert();
        ListAdapter items = dialog.getListView().getAdapter();
        assertEquals(3, items.getCount());
        assertEquals("720p60", items.getItem(0).toString());
        assertEquals("360p", items.getItem(1).toString());
        // The three labels follow toFragmentedVideos: 720p60 beats 720p at the same height, 360p
        // comes next, and the 128 kbit/s stream beats 48 kbit/s as the audio-only entry.
        assertEquals("Audio (mp3) 128 kbit/s", items.getItem(2).toString());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Confirming with no item checked only shows a toast.
        assertTrue(toastIs(activity.getString(R.string.no_quality_chosen)));

        dialog.getListView().setItemChecked(0, true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        List<DownloadManager.Request> requests = requests();
        // A video choice enqueues two downloads: the video first, then its paired audio.
        assertEquals(2, requests.size());
        assertTrue(shadowOf(requests.get(0)).getUri().toString().endsWith("/yt1/720p60.mp4"));
        // The video is titled with the id and height, without the fps suffix, and saved in the
        // Video Downloader folder.
        assertEquals("yt1-720p.mp4", title(requests.get(0)));
        assertTrue(shadowOf(requests.get(0)).getDestination().getPath().endsWith("/Video Downloader/yt1-720p.mp4"));
        assertTrue(shadowOf(requests.get(1)).getUri().toString().endsWith("/yt1/128kbps.m4a"));
        // The audio download's notification is hidden.
        assertEquals(DownloadManager.Request.VISIBILITY_HIDDEN, shadowOf(requests.get(1)).getNotificationVisibility());
        long videoId = shadowOf(requests.get(0)).getId(), audioId = shadowOf(requests.get(1)).getId();
        // A cache file whose name joins both download ids, with false after the video id and true
        // after the audio id, records the pair.
        assertTrue(new File(activity.getCacheDir(), videoId + "_false-" + audioId + "_true").exists());
    }

    @Test
    public void youtubeVideoWithoutStreamsIsOfferedByTheServer() throws Exception {
        start(null);
        urlField().setText("https://youtu.be/yt2");
        await(() -> latestAlert() != null);
        AlertDialog dialog = latestAlert();
        ListAdapter items = dialog.getListView().getAdapter();
        // The server list comes from a map whose order is not fixed, so the test finds the mp3
        // entry by its label.
        int mp3 = "MP3 song".equals(items.getItem(0).toString()) ? 0 : 1;
        dialog.getListView().setItemChecked(mp3, true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        DownloadManager.Request request = requests().get(0);
        assertTrue(shadowOf(request).getUri().toString().endsWith("/yt2/song.mp3"));
        // The title is the video id plus the file's extension, not the server's label.
        assertEquals("yt2.mp3", title(request));
    }

    @Test
    public void failedRequestsSayWhy() throws Exception {
        start(null);
        urlField().setText("https://youtu.be/missing");
        // An id the server does not know ends in the generic failure toast.
        await(() -> toastIs(activity.getString(R.string.fetch_failed_message)));

        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network the client's interceptor refuses requests, which the presenter
        // reports with the no-connection text.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        urlField().setText("https://youtu.be/yt1");
        await(() -> toastIs(activity.getString(R.string.no_connection_message)));
    }

    @Test
    public void downloadButtonDownloadsTheLinkUnderTheFieldsTitle() {
        start(null);
        activity.findViewById(R.id.download_btn).performClick();
        assertTrue(toastIs(activity.getString(R.string.invalid_url_message)));
        // With no video set, the button refuses and enqueues nothing.
        assertEquals(0, requests().size());

        fragment().setVideoURI(Uri.parse("http://localhost:8089/yt2/clip.mp4"), ".mp4");
        ((EditText) activity.findViewById(R.id.video_title)).setText("My clip");
        activity.findViewById(R.id.download_btn).performClick();
        // The download is named from the title field's text plus the extension given to
        // setVideoURI, and its request is read at index 1.
        assertEquals("My clip.mp4", title(requests().get(1)));
    }

    @Test
    public void tappingThePreviewTogglesPlayAndPause() {
        start(null);
        VideoView video = activity.findViewById(R.id.player_view);
        tap(video);
        assertTrue(video.isPlaying());
        assertEquals(View.GONE, activity.findViewById(R.id.controller_icon).getVisibility());
        tap(video);
        assertFalse(video.isPlaying());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.controller_icon).getVisibility());
    }

    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        // Down and up 50 ms apart at the same point make a tap.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        // Idling one simulated second lets delayed UI work from the tap run before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void ratingIsOfferedAfterADownloadUntilTheUserRates() {
        start(null);
        controller.pause().resume();
        // Right after start, a pause and resume offers no rating.
        assertNull(latestAlert());

        fragment().setVideoURI(Uri.parse("http://localhost:8089/yt2/clip.mp4"), ".mp4");
        Utils.saveToSharedPreferencesLong("timeOfRating", 0);
        controller.pause().resume();
        idle();
        // With a video set and timeOfRating reset to 0, resuming adds the RateTheApp dialog.
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag("RateTheApp"));
        latestAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent store = shadowOf(activity).getNextStartedActivity();
        // Rating opens the store through the market scheme for the app's package.
        assertEquals("market://details?id=com.velleza.ndde.gfd", store.getDataString());

        fragment().setVideoURI(Uri.parse("http://localhost:8089/yt2/clip.mp4"), ".mp4");
        Utils.saveToSharedPreferencesLong("timeOfRating", 0);
        controller.pause().resume();
        idle();
        // After rating, the same steps no longer add the dialog.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("RateTheApp"));
    }
}
