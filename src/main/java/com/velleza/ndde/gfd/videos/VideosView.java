/*
 * Receives the presenter's sorted video and audio lists and offers play, share and delete actions
 * for single items.
 */
package com.velleza.ndde.gfd.videos;

import java.util.ArrayList;

public interface VideosView {
    void setVideos(ArrayList<MediaModel> videos, ArrayList<MediaModel> audios);

    void playVideo(String videoUri);
    void playAudio(String audioUri);
    void shareVideo(MediaModel mediaModel);
    void deleteVideo(MediaModel mediaModel);
}
