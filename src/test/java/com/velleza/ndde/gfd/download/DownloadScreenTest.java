package com.velleza.ndde.gfd.download;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.velleza.ndde.gfd.MainActivity;
import com.velleza.ndde.gfd.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DownloadScreenTest {

    @Test
    public void opensOnTheDownloadScreen() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.main_content) instanceof DownloadFragment);
        for (int id : new int[]{R.id.url_field, R.id.webview, R.id.download_btn, R.id.paste_btn, R.id.player_view,
                R.id.controller_icon, R.id.video_title, R.id.title_input_layout}) {
            assertNotNull(activity.findViewById(id));
        }
    }
}
