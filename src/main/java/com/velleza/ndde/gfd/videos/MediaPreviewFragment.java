/*
 * Plays one video file in an in-app VideoView with a MediaController, under a toolbar titled from
 * the file path. setArguments must supply the path before onCreateView, which parses it to a Uri
 * and asks the VideoView to start. setUserVisibleHint pauses or resumes that view when a host
 * reports a change in visibility, but only while the fragment is visible.
 */
package com.velleza.ndde.gfd.videos;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.VideoView;

import com.velleza.ndde.gfd.Analytics;
import com.velleza.ndde.gfd.R;
import com.velleza.ndde.gfd.utils.Utils;

public class MediaPreviewFragment extends Fragment {

    /**
     * Set by setArguments from "mediaUriExtra". It is used for the title and the video source.
     */
    private String mediaUri;
    private VideoView video_view;
    /**
     * Records the last hint passed to setUserVisibleHint.
     */
    boolean isVisibleToUser = false;

    public MediaPreviewFragment() {
        // Required empty public constructor
    }


    @SuppressWarnings("ConstantConditions")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_preview_media, container, false);
        video_view = view.findViewById(R.id.video_view);

        Toolbar toolbar = view.findViewById(R.id.toolbar);

        if (Utils.isRTL()){
            toolbar.setNavigationIcon(R.drawable.ic_back_arrow_rtl);
        }else{
            toolbar.setNavigationIcon(R.drawable.ic_back_arrow);
        }

        String name = getString(R.string.video);
        // Takes the text after the last slash, so "/DCIM/clip.mp4" gives "clip.mp4". Otherwise the
        // default string stays.
        if (mediaUri != null && mediaUri.contains("/")) {
            try {
                name = mediaUri.substring(mediaUri.lastIndexOf("/") + 1);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        toolbar.setTitle(name);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getActivity() != null){
                    getActivity().onBackPressed();
                }
            }
        });

        // The controller and playback are set up only when a context exists.
        if (getContext() != null) {
            MediaController mediaController = new MediaController(getContext());
            // The VideoView serves as the controller's player, so the controller's buttons drive
            // the view directly.
            mediaController.setMediaPlayer(video_view);
            video_view.setMediaController(mediaController);
            video_view.setVideoURI(Uri.parse(mediaUri));
            // VideoView.start before preparation records the request, and playback begins once the
            // source is ready.
            video_view.start();
            video_view.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                }
            });

            video_view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                }
            });
        }

        Analytics.sendEvent(getContext(), "play_video_from_preview");

        return view;
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        mediaUri = args.getString("mediaUriExtra");
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        this.isVisibleToUser = isVisibleToUser;

        // isVisible() is false until the fragment is added with its view attached. That keeps a
        // hint that arrives before onCreateView from touching a null video_view.
        if (isVisible()) {
            if(!isVisibleToUser){
                video_view.pause();
            }
            else if (isVisibleToUser) {
                video_view.start();
            }
        }
    }
}
