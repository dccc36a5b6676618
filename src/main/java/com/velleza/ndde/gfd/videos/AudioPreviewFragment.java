/*
 * Plays one local audio file on a full-screen page, with a toolbar titled from the file path and a
 * system MediaController. setArguments must run before onCreateView, because the path it stores is
 * what onCreateView gives to a MediaPlayer that it prepares synchronously and starts at once. The
 * fragment is the controller's MediaPlayerControl and passes each call on to that player.
 * onPrepared anchors the controller to the layout container when the player reports it is ready.
 * onStop stops playback and onDestroyView releases the player.
 */
package com.velleza.ndde.gfd.videos;

import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.Toast;

import com.velleza.ndde.gfd.Analytics;
import com.velleza.ndde.gfd.R;
import com.velleza.ndde.gfd.utils.Utils;

import java.io.IOException;

public class AudioPreviewFragment extends Fragment implements MediaPlayer.OnPreparedListener,
            MediaController.MediaPlayerControl{

    /**
     * Built in onCreateView only when a context exists. Every control method and lifecycle hook
     * below reads it.
     */
    private MediaPlayer mediaPlayer;
    private MediaController mediaController;
    /**
     * The no-argument Handler binds to the looper of the thread that creates the fragment.
     * onPrepared uses it to show the controller in a later message instead of inside the callback.
     */
    private Handler handler = new Handler();
    /**
     * Holds the path stored by setArguments. It is used both for the toolbar title and as the
     * player's data source.
     */
    private String mediaUri;
    private ImageView musicIcon;
    /**
     * The layout container that onPrepared uses as the controller's anchor view.
     */
    private ConstraintLayout viewCont;

    public AudioPreviewFragment() {
        // Required empty public constructor
    }


    @SuppressWarnings("ConstantConditions")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_audio_preview, container, false);

        Toolbar toolbar = view.findViewById(R.id.toolbar);
        musicIcon = view.findViewById(R.id.musicIcon);
        viewCont = view.findViewById(R.id.container);

        if (Utils.isRTL()){
            toolbar.setNavigationIcon(R.drawable.ic_back_arrow_rtl);
        }else{
            toolbar.setNavigationIcon(R.drawable.ic_back_arrow);
        }

        String name = getString(R.string.video);
        // Takes the text after the last slash as the title, so "/storage/Music/song.mp3" gives
        // "song.mp3". A null path, or one without a slash, keeps the default string.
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

        // Without a context, neither the player nor the controller is created and both fields stay
        // null.
        if (getContext() != null) {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnPreparedListener(AudioPreviewFragment.this);
            mediaController = new MediaController(getContext());

            try {
                // mediaUri comes from setArguments. If the source cannot be opened, the player is
                // never started, onPrepared never attaches the controller and a message says so.
                mediaPlayer.setDataSource(mediaUri);
                mediaPlayer.prepare();
                mediaPlayer.start();
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(getContext(), getString(R.string.something_went_wrong), Toast.LENGTH_LONG).show();
            }
        }

        // The event is sent on each view creation, even when the source could not be opened.
        Analytics.sendEvent(getContext(), "play_video_from_preview");

        return view;
    }

    @Override
    public void setArguments(Bundle args) {
        super.setArguments(args);
        // Reads the same "mediaUriExtra" key that VideosFragment writes. Because this runs when
        // the arguments are set, the path is ready before onCreateView.
        mediaUri = args.getString("mediaUriExtra");
    }

    /**
     * Playback stops on every stop. The player is released with the view and must not be touched
     * afterwards. Only onCreateView builds a new one.
     */
    @Override
    public void onStop() {
        super.onStop();
        mediaController.hide();
        mediaPlayer.stop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Runs after onStop has stopped the player.
        mediaPlayer.release();
    }

    @Override
    public void start() {
        // Reached from the controller's play button, on the same player onCreateView started.
        mediaPlayer.start();
    }

    @Override
    public void pause() {
        mediaPlayer.pause();
    }

    @Override
    public int getDuration() {
        return mediaPlayer.getDuration();
    }

    @Override
    public int getCurrentPosition() {
        return mediaPlayer.getCurrentPosition();
    }

    @Override
    public void seekTo(int i) {
        mediaPlayer.seekTo(i);
    }

    @Override
    public boolean isPlaying() {
        return mediaPlayer.isPlaying();
    }

    @Override
    public int getBufferPercentage() {
        // Reports no buffering progress, so the controller draws no secondary progress.
        return 0;
    }

    @Override
    public boolean canPause() {
        // Returning true from this and the two seek checks below leaves the pause and seek buttons
        // enabled.
        return true;
    }

    @Override
    public boolean canSeekBackward() {
        return true;
    }

    @Override
    public boolean canSeekForward() {
        return true;
    }

    @Override
    public int getAudioSessionId() {
        // Returns 0 instead of the player's own session id.
        return 0;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        mediaController.setMediaPlayer(this);
        mediaController.setAnchorView(viewCont);
        // Posting defers enabling and showing the controller to the handler's looper, after the
        // anchor view has been set.
        handler.post(new Runnable() {
            @Override
            public void run() {
                mediaController.setEnabled(true);
                mediaController.show();
            }
        });
    }
}
