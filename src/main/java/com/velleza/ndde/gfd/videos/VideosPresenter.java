/*
 * Scans the "Video Downloader" folder at the root of external storage and sorts each file into an
 * audio list or a video list. It decides this from the media metadata, or from the file extension
 * when the metadata cannot be read. For each file it records the name, duration, path and
 * modification time in a MediaModel. Both lists, newest first, go to the VideosView in one
 * setVideos call. The whole scan runs synchronously on the calling thread.
 */
package com.velleza.ndde.gfd.videos;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class VideosPresenter {
    private VideosView view;
    private Context context;

    public VideosPresenter(VideosView view, Context context) {
        this.view = view;
        this.context = context;
    }

    /**
     * Returns only after the view has received its lists, even when the folder yields nothing.
     */
    public void fetchAllVideosAndAudios() {
        listFiles();

    }

    private void listFiles() {

        String folderPath = Environment.getExternalStorageDirectory().toString() + File.separator + "Video Downloader";

        File folder = new File(folderPath);
        File[] list = folder.listFiles();
        ArrayList<MediaModel> videos = new ArrayList<>();
        ArrayList<MediaModel> audios = new ArrayList<>();

        // listFiles returns null when the folder is missing or is not a directory, so both lists
        // stay empty and the view still gets two empty lists.
        if (list != null && list.length > 0) {
            for (File videoFile : list) {
                MediaModel mediaModel = new MediaModel();
                boolean isAudio = false;
                mediaModel.setName(videoFile.getName());

                String videoPath = videoFile.getPath();
                Uri videoUri = Uri.parse(videoFile.getAbsolutePath());
                MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
                try {
                    mediaMetadataRetriever.setDataSource(context, videoUri);
                    // Duration can be null when the file lacks that key; parseInt then throws, the
                    // inner catch swallows it, and the duration stays 0.
                    String time = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    String hasAudio = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO);
                    String hasVideo = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_VIDEO);
                    // An audio track without a video track counts as audio
                    if (hasAudio != null && hasAudio.equalsIgnoreCase("yes") && (hasVideo == null || !hasVideo.equalsIgnoreCase("yes"))) {
                        isAudio = true;
                    }


                    int timeInMilliSecond = 0;
                    try {
                        timeInMilliSecond = Integer.parseInt(time);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    mediaModel.setDuration(timeInMilliSecond);

                } catch (RuntimeException e) {
                    // setDataSource throws a RuntimeException for files the retriever cannot open,
                    // so no duration is set on this path. The extension check uses contains, so a
                    // name such as clip.mp3.mp4 also counts as audio.
                    e.printStackTrace();
                    // Metadata unreadable: fall back to the file extension
                    isAudio = videoPath.contains(".mp3") || videoPath.contains(".m4a") || videoPath.contains(".aac");
                } finally {
                    try {
                        // Runs in finally so the native retriever is freed whether or not reading
                        // succeeded.
                        mediaMetadataRetriever.release();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                mediaModel.setAudio(isAudio);

                mediaModel.setFile(videoFile);
                // This time is the sort key; File.lastModified gives 0 when it cannot be read,
                // which sorts such files last.
                mediaModel.setDateTaken(videoFile.lastModified());
                mediaModel.setPath(videoPath);

                if (isAudio) {
                    audios.add(mediaModel);
                } else {
                    videos.add(mediaModel);
                }
            }
        }

        if (audios.size() > 0) {

                // Compares rhs to lhs, giving descending order: times 100 and 200 sort as 200,
                // 100, newest first.
                Collections.sort(audios, new Comparator<MediaModel>() {
                    @Override
                    public int compare(MediaModel lhs, MediaModel rhs) {
                        Long lData = lhs.getDateTaken();
                        Long rData = rhs.getDateTaken();

                        return rData.compareTo(lData);
                    }
                });

        }

        if (videos.size() > 0) {

                // Same newest-first ordering as the audio list.
                Collections.sort(videos, new Comparator<MediaModel>() {
                    @Override
                    public int compare(MediaModel lhs, MediaModel rhs) {
                        Long lData = lhs.getDateTaken();
                        Long rData = rhs.getDateTaken();

                        return rData.compareTo(lData);
                    }
                });

        }

        view.setVideos(videos, audios);

    }
}
