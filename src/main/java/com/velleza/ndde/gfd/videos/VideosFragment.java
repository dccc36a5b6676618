/*
 * Lists the device's video and audio files, with a radio button choosing which kind is shown.
 * After storage permission is granted, the presenter fetches both sets and returns them through
 * setVideos. The fragment keeps full copies of both and refills displayedFiles, which is the very
 * list the adapter draws, from the selected one. Playback first tries an external viewer with the
 * exact MIME type, then a generic video or audio type, and last an in-app preview fragment. Share
 * and delete pass FileProvider URIs or file paths, and delete updates MediaStore and the lists
 * after the user confirms.
 */
package com.velleza.ndde.gfd.videos;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.velleza.ndde.gfd.Analytics;
import com.velleza.ndde.gfd.PermissionHandler;
import com.velleza.ndde.gfd.R;
import com.velleza.ndde.gfd.utils.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class VideosFragment extends Fragment implements VideosView {

    private RecyclerView videos_list;
    private VideosPresenter presenter;
    /**
     * Full result sets from the last setVideos call. Deletions remove entries from these as well.
     */
    private ArrayList<MediaModel> allVideos;
    private ArrayList<MediaModel> allAudio;
    /**
     * Shared by reference with the adapter, so it is always cleared and refilled, never
     * reassigned.
     */
    private ArrayList<MediaModel> displayedFiles;
    private RadioButton videos_btn, audio_btn;
    private ImageView empty_view_image;
    private TextView empty_view_text;

    /**
     * Chooses which full list setVideos and the radio listener copy in, and which message
     * showEmptyView shows.
     */
    private boolean audioSelected = false;

    private VideosAdapter adapter;

    public VideosFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The presenter and lists are created here, once per fragment instance, so a recreated
        // view builds its adapter over the same displayedFiles.
        presenter = new VideosPresenter(this, getContext());
        allVideos = new ArrayList<>();
        allAudio = new ArrayList<>();
        displayedFiles = new ArrayList<>();
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_videos, container, false);

        videos_list = view.findViewById(R.id.videos_list);
        empty_view_image = view.findViewById(R.id.empty_view_image);
        empty_view_text = view.findViewById(R.id.empty_view_text);
        Toolbar toolbar = view.findViewById(R.id.toolbar);

        if (Utils.isRTL()) {
            toolbar.setNavigationIcon(R.drawable.ic_back_arrow_rtl);
        } else {
            toolbar.setNavigationIcon(R.drawable.ic_back_arrow);
        }

        videos_btn = view.findViewById(R.id.videos_btn);
        audio_btn = view.findViewById(R.id.audio_btn);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getActivity() != null) {
                    getActivity().onBackPressed();
                }
            }
        });

        // Only audio_btn is watched. Checking it shows audio, and unchecking it, as when the other
        // option is chosen, shows video.
        audio_btn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                displayedFiles.clear();

                if (isChecked) {
                    audioSelected = true;
                    displayedFiles.addAll(allAudio);
                } else {
                    audioSelected = false;
                    displayedFiles.addAll(allVideos);
                }

                adapter.notifyDataSetChanged();

                if (displayedFiles.size() == 0) {
                    showEmptyView();
                } else {
                    hideEmptyView();
                }
            }
        });

        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        videos_list.setLayoutManager(layoutManager);

        if (getContext() != null) {
            videos_list.addItemDecoration(new DividerItemDecoration(
                    getContext(), DividerItemDecoration.VERTICAL));
        }

        adapter = new VideosAdapter(displayedFiles, this, getContext());
        videos_list.setAdapter(adapter);

        // Fetching waits for the permission. A denial finishes the host activity instead of
        // showing an empty list.
        Utils.checkPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE,
                new PermissionHandler() {
                    @Override
                    public void onGranted() {
                        presenter.fetchAllVideosAndAudios();
                    }

                    @Override
                    public void onDenied() {
                        if (getActivity() != null)
                            getActivity().finish();
                    }
                });

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redraws rows on return, for example after an external player closes.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void setVideos(ArrayList<MediaModel> videos, ArrayList<MediaModel> audios) {

        // Copies the presenter's lists rather than keeping them, so later removals touch only this
        // fragment's copies.
        allAudio.clear();
        allAudio.addAll(audios);

        allVideos.clear();
        allVideos.addAll(videos);

        displayedFiles.clear();

        // For example, with video selected, 3 videos and 0 audio, the 3 videos fill the list and
        // the empty view hides. Switching to audio then shows the no_audio message.
        if (audioSelected) {
            if (allAudio.size() > 0) {
                hideEmptyView();
                displayedFiles.addAll(allAudio);
                adapter.notifyDataSetChanged();
            } else {
                showEmptyView();
            }
        } else {
            if (allVideos.size() > 0) {
                hideEmptyView();
                displayedFiles.addAll(allVideos);
                adapter.notifyDataSetChanged();
            } else {
                showEmptyView();
            }

        }
    }

    @Override
    public void playVideo(String path) {
        // With no context nothing happens. Otherwise three attempts follow, each reached only if
        // the one before throws.
        if (getContext() != null) {
            try {
                File file = new File(path);
                Uri uri = FileProvider.getUriForFile(getContext(),
                        "com.velleza.ndde.gfd.provider", file);

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION |
                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                intent.setDataAndType(uri, getMimeType(path));
                startActivity(intent);
                Analytics.sendEvent(getContext(), "play_video");
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    File file = new File(path);
                    Uri uri = FileProvider.getUriForFile(getContext(),
                            "com.velleza.ndde.gfd.provider", file);

                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION |
                            Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    intent.setDataAndType(uri, "video/*");
                    startActivity(intent);
                    Analytics.sendEvent(getContext(), "play_video");
                } catch (Exception e2) {
                    e2.printStackTrace();
                    // The last fallback plays in-app. The preview replaces main_content under the
                    // tag "mediaPreviewTag" and is not added to the back stack.
                    MediaPreviewFragment mediaPreviewFragment = new MediaPreviewFragment();

                    Bundle args = new Bundle();
                    args.putString("mediaUriExtra", path);
                    mediaPreviewFragment.setArguments(args);

                    // Committing to a finishing activity is skipped.
                    if (getActivity() != null && !getActivity().isFinishing()) {
                        getActivity().getSupportFragmentManager().beginTransaction().
                                replace(R.id.main_content, mediaPreviewFragment,
                                        "mediaPreviewTag").commit();
                    }
                }
            }
        }
    }


    @Override
    public void playAudio(String path) {
        if (getContext() != null) {

            try {
                File file = new File(path);
                Uri uri = FileProvider.getUriForFile(getContext(),
                        "com.velleza.ndde.gfd.provider", file);

                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION |
                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                intent.setDataAndType(uri, getMimeType(path));
                startActivity(intent);
                Analytics.sendEvent(getContext(), "play_audio");
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    File file = new File(path);
                    Uri uri = FileProvider.getUriForFile(getContext(),
                            "com.velleza.ndde.gfd.provider", file);

                    Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION |
                            Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    intent.setDataAndType(uri, "audio/*");
                    startActivity(intent);
                    Analytics.sendEvent(getContext(), "play_audio");
                } catch (Exception e2) {
                    e2.printStackTrace();
                    AudioPreviewFragment audioPreviewFragment = new AudioPreviewFragment();

                    Bundle args = new Bundle();
                    args.putString("mediaUriExtra", path);
                    audioPreviewFragment.setArguments(args);

                    if (getActivity() != null && !getActivity().isFinishing()) {
                        getActivity().getSupportFragmentManager().beginTransaction().
                                replace(R.id.main_content, audioPreviewFragment,
                                        "mediaPreviewTag").commit();
                    }
                }
            }
        }
    }

    /**
     * Returns the type MimeTypeMap maps to the path's extension, or null. For example,
     * "/Movies/clip.mp4" gives "mp4" and then "video/mp4".
     */
    public static String getMimeType(String url) {
        String type = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        if (extension != null) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }
        return type;
    }

    @Override
    public void shareVideo(MediaModel mediaModel) {
        if (getContext() != null) {
            File file = new File(mediaModel.getPath());
            Uri uri = FileProvider.getUriForFile(getContext(), "com.velleza.ndde.gfd.provider", file);
            Intent share = new Intent(Intent.ACTION_SEND);
            share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION |
                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            share.setType("*/*");
            share.putExtra(Intent.EXTRA_STREAM, uri);
            startActivity(Intent.createChooser(share, getString(R.string.sharePhoto)));

            Analytics.sendEvent(getContext(), "share_video");
        }
    }

    /**
     * Deletes only after confirmation. It tries the plain path first, then the canonical path
     * (symlinks resolved), and last, when the path is the app-private file of that name, deleteFile.
     */
    @Override
    public void deleteVideo(final MediaModel mediaModel) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(getString(R.string.deleteMessage, mediaModel.getName()));
        builder.setPositiveButton(getString(R.string.delete), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {

                File file = new File(mediaModel.getPath());
                // deleted holds the result of the last attempt made, and it decides whether
                // MediaStore is updated.
                boolean deleted = file.delete();

                // Each fallback runs only while the file still exists.
                if (file.exists()) {
                    try {
                        deleted = file.getCanonicalFile().delete();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    if (file.exists()) {
                        // getFileStreamPath returns the file of that name in the app's private
                        // files directory. The equality holds only when the path points there.
                        if (getContext() != null && getContext().getFileStreamPath(file.getName()).equals(file)) {
                            deleted = getContext().deleteFile(file.getName());
                        }
                    }
                }

                // Removes the MediaStore row whose DATA column equals the path, in the audio or
                // video table by media kind.
                if (getContext() != null && deleted) {
                    if (mediaModel.isAudio()) {
                        getContext().getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                                MediaStore.Audio.Media.DATA + "=?", new String[]{mediaModel.getPath()});
                    } else {
                        getContext().getContentResolver().delete(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                                MediaStore.Video.Media.DATA + "=?", new String[]{mediaModel.getPath()});
                    }
                }

                // A file that is still on disk keeps its entry in the in-memory lists.
                if (file.exists()) {
                    Toast.makeText(getContext(), getString(R.string.something_went_wrong), Toast.LENGTH_LONG).show();
                    dialogInterface.dismiss();
                    return;
                }
                // ArrayList.remove(Object) drops the first entry equal to the model.
                if (mediaModel.isAudio()) {
                    allAudio.remove(mediaModel);
                } else {
                    allVideos.remove(mediaModel);
                }

                // The model leaves displayedFiles whichever kind is selected, since the list holds
                // only the selected kind.
                displayedFiles.remove(mediaModel);
                adapter.notifyDataSetChanged();

                if (displayedFiles.size() == 0) {
                    showEmptyView();
                } else {
                    hideEmptyView();
                }

                Analytics.sendEvent(getContext(), "delete_video");
                dialogInterface.dismiss();
            }
        });

        builder.setNegativeButton(getString(R.string.dialog_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });

        builder.show();
    }

    /**
     * Hides the list and shows the image and a message that depends on audioSelected.
     */
    public void showEmptyView() {
        videos_list.setVisibility(View.GONE);
        empty_view_image.setVisibility(View.VISIBLE);
        empty_view_text.setVisibility(View.VISIBLE);

        if (audioSelected) {
            empty_view_text.setText(R.string.no_audio);
        } else {
            empty_view_text.setText(R.string.no_video);
        }
    }

    /**
     * Reverses showEmptyView. setVideos calls it only when the selected list is non-empty.
     */
    public void hideEmptyView() {
        empty_view_image.setVisibility(View.GONE);
        empty_view_text.setVisibility(View.GONE);
        videos_list.setVisibility(View.VISIBLE);
    }
}
