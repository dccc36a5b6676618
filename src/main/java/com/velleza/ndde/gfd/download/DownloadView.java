/*
 * Screen operations the presenter drives: loader, messages, WebView loading, video preview and
 * title, and the two quality dialogs for extracted streams or server-listed files.
 */
package com.velleza.ndde.gfd.download;

import android.net.Uri;

import com.velleza.ndde.gfd.model.FragmentedVideo;
import com.velleza.ndde.gfd.model.MediaInfo;

import java.util.List;

public interface DownloadView {
    void setVideoURI(Uri videoURI, String fileFormat);

    void setVideoTitle(String videoTitle);

    void loadUrlWebView(String url);

    void showLoader();

    void hideLoader();

    void showMessage(String message);

    void showQualityDialog(List<FragmentedVideo> formatsToShowList, String vidName);

    void showRemoteQualityDialog(List<MediaInfo> qualities, String vidName);
}
