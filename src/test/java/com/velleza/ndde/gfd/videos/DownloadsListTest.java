package com.velleza.ndde.gfd.videos;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.velleza.ndde.gfd.MainActivity;
import com.velleza.ndde.gfd.R;
import com.velleza.ndde.gfd.download.DownloadFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The downloads list, opened from MainActivity's start screen, over files in
 * <external storage>/Video Downloader.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadsListTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /** One storage folder for all tests, as FileProvider keeps the root it first saw. */
    private static Path storage;
    private File folder;
    /**
     * Kept so the player test can drive the activity through pause, stop and restart after setup.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void makeFiles() throws Exception {
        // Because the field is static, the folder and any files left in it carry over between
        // tests, and addFile rewrites the same three names each time. A file deleted by one test
        // is therefore back for the next.
        if (storage == null) {
            storage = Files.createTempDirectory("storage");
        }
        ShadowEnvironment.setExternalStorageDirectory(storage);
        folder = new File(Environment.getExternalStorageDirectory(), "Video Downloader");
        // Returns false when the folder already exists from an earlier test, which is harmless.
        folder.mkdirs();
        // The media index as a device has it: Robolectric's own refuses rows outside DCIM, Movies
        // and the like, and any delete that matches none.
        ShadowContentResolver.registerProviderInternal("media", new ContentProvider() {
            public boolean onCreate() {
                return true;
            }

            public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
                return null;
            }

            public String getType(Uri uri) {
                return null;
            }

            public Uri insert(Uri uri, ContentValues values) {
                return null;
            }

            public int delete(Uri uri, String selection, String[] args) {
                // Reports one row removed for every delete, whatever the uri or selection, so
                // removing a deleted file from the media index always counts as done.
                return 1;
            }

            public int update(Uri uri, ContentValues values, String selection, String[] args) {
                return 0;
            }
        });
        // Ages of 60 s, 1 s and 5 s give the order new.mp4, song.mp3, old.mp4, so newest first on
        // the video tab is new.mp4 then old.mp4.
        long now = System.currentTimeMillis();
        addFile("old.mp4", now - 60000, "120000");
        // 65000 ms is 65 s, that is 1 minute 5 seconds, which the listing test expects to see as
        // "1:05".
        addFile("new.mp4", now - 1000, "65000");
        addFile("song.mp3", now - 5000, null);
    }

    /** A file whose metadata gives its duration, or can't be read at all when duration is null. */
    private void addFile(String name, long modified, String duration) throws Exception {
        File file = new File(folder, name);
        // The bytes are just the name, so the file is not empty; what the app reads about it comes
        // from the primed metadata.
        Files.write(file.toPath(), name.getBytes());
        // Must follow the write, which would otherwise reset the modification time to now.
        file.setLastModified(modified);
        // The shadow retriever keys primed values by this source, so they apply only when the app
        // hands its retriever the same absolute path.
        DataSource source = DataSource.toDataSource(app, Uri.parse(file.getAbsolutePath()));
        if (duration == null) {
            // Any read of this file's metadata then throws, so song.mp3 has no duration and no
            // video flag.
            ShadowMediaMetadataRetriever.addException(source, new RuntimeException("unreadable"));
        } else {
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, duration);
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO, "yes");
        }
    }

    private void openList(boolean grantStorage) {
        // Without the grant, the activity asks for storage at start, which the permission tests
        // rely on.
        if (grantStorage) {
            shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // The tap only queues the fragment change; idling the main looper below lets it commit
        // before the test looks for the list.
        activity.findViewById(R.id.downloads_btn).performClick();
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private RecyclerView list() {
        RecyclerView list = activity.findViewById(R.id.videos_list);
        // Without a measure and layout pass the RecyclerView creates no child rows and getChildAt
        // gives null. At 1080x1920 every row fits, so child index equals list position.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list;
    }

    private String rowText(int position, int id) {
        return ((TextView) list().getChildAt(position).findViewById(id)).getText().toString();
    }

    /** Taps the row's options and picks a menu item: 0 share, 1 delete. */
    private void chooseOption(int position, int item) {
        list().getChildAt(position).findViewById(R.id.options).performClick();
        // The row's options menu is shown as a popup whose content is a ListView, and the item is
        // picked by its position there.
        ListView menu = (ListView) shadowOf(app).getLatestPopupWindow().getContentView();
        menu.performItemClick(null, item, item);
        idle();
    }

    @Test
    public void opensFromTheStartScreenAndTheBackArrowReturns() {
        openList(true);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main_content) instanceof VideosFragment);
        assertEquals(View.GONE, activity.findViewById(R.id.downloads_btn).getVisibility());
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // The toolbar's back arrow is its ImageButton child; clicking each ImageButton found
        // presses it.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        idle();
        // Back returns to the start screen, which shows the downloads button again.
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main_content) instanceof DownloadFragment);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.downloads_btn).getVisibility());
    }

    @Test
    public void deniedStoragePermissionClosesTheActivity() {
        openList(false);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Robolectric shows no system prompt, so the user's answer is delivered to the activity by
        // hand.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(activity.isFinishing());
    }

    @Test
    public void listsVideosAndAudioNewestFirstOnTheirTabs() {
        openList(false);
        // The grant arrives after the request; idling below lets the list load.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
        // Only the two mp4 files appear on the video tab.
        assertEquals(2, list().getChildCount());
        assertEquals("new.mp4", rowText(0, R.id.name));
        assertEquals("1:05", rowText(0, R.id.duration));
        // Only checks that a date is shown, not its format.
        assertFalse(rowText(0, R.id.date).isEmpty());
        assertEquals("old.mp4", rowText(1, R.id.name));

        activity.findViewById(R.id.audio_btn).performClick();
        assertEquals(1, list().getChildCount());
        assertEquals("song.mp3", rowText(0, R.id.name));
    }

    @Test
    public void playingOpensAnOutsidePlayerOrFallsBackToThePreview() {
        openList(true);
        // Row 0 is new.mp4. With activity checks off, Robolectric records the intent as started
        // without needing a player app.
        list().getChildAt(0).performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("com.velleza.ndde.gfd.provider", view.getData().getAuthority());
        assertEquals("video/mp4", view.getType());

        // From here a start with no matching activity throws ActivityNotFoundException, so the
        // same tap has to fall back to the in-app preview.
        shadowOf(app).checkActivities(true);
        list().getChildAt(0).performClick();
        idle();
        MediaPreviewFragment video = (MediaPreviewFragment) activity.getSupportFragmentManager().findFragmentById(R.id.main_content);
        assertEquals("new.mp4", ((Toolbar) video.getView().findViewById(R.id.toolbar)).getTitle());

        activity.onBackPressed();
        idle();
        // After going back, the list is opened again to reach the audio tab.
        activity.findViewById(R.id.downloads_btn).performClick();
        idle();
        activity.findViewById(R.id.audio_btn).performClick();
        // The player's primed info is keyed by this plain path, which must match what the app
        // gives the player.
        String song = new File(folder, "song.mp3").getAbsolutePath();
        // 5000 ms long with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song), new ShadowMediaPlayer.MediaInfo(5000, 0));
        // Calls made in a wrong player state, such as after release, then fail as on a device
        // instead of being ignored.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE));
        list().getChildAt(0).performClick();
        idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main_content) instanceof AudioPreviewFragment);
        // Leaving the app and coming back, twice, stops the player without touching a released one.
        controller.pause().stop().restart().resume().pause().stop();
    }

    @Test
    public void sharingOffersTheFilesContentUri() {
        openList(true);
        // Row 0 is new.mp4 and item 0 is share.
        chooseOption(0, 0);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the share intent in EXTRA_INTENT, and the file's uri is that
        // intent's stream extra.
        Uri stream = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.velleza.ndde.gfd.provider", stream.getAuthority());
        assertTrue(stream.getPath().endsWith("new.mp4"));
    }

    @Test
    public void deletingAfterConfirmationRemovesTheFileFromItsTab() {
        openList(true);
        // song.mp3 is the only audio file, so it is row 0 there.
        activity.findViewById(R.id.audio_btn).performClick();
        chooseOption(0, 1);
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // Deletion happens only after the positive button is pressed in the confirmation dialog.
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(new File(folder, "song.mp3").exists());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_view_text).getVisibility());
        assertEquals(activity.getString(R.string.no_audio),
                ((TextView) activity.findViewById(R.id.empty_view_text)).getText().toString());

        // Switching away and back rebuilds the audio tab, which must still be empty.
        activity.findViewById(R.id.videos_btn).performClick();
        activity.findViewById(R.id.audio_btn).performClick();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty_view_text).getVisibility());
    }
}
