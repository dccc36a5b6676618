/*
 * Turns a list of MediaModel entries into rows for a RecyclerView. Each row shows a thumbnail,
 * name, optional date and duration. Its list is the caller's own ArrayList, so the caller changes
 * the contents and then calls notifyDataSetChanged. A row tap sends the entry's path to
 * VideosView.playAudio or playVideo by media kind. The overflow menu sends the whole model to
 * deleteVideo or shareVideo.
 */
package com.velleza.ndde.gfd.videos;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.velleza.ndde.gfd.R;
import com.velleza.ndde.gfd.utils.Utils;

import java.util.ArrayList;

public class VideosAdapter extends RecyclerView.Adapter<VideosAdapter.ViewHolder> {

    /**
     * Receives playback, delete and share requests. It is the same object that owns the list.
     */
    private VideosView view;
    /**
     * Stored by reference, so changes the owner makes to this list are what getItemCount and
     * onBindViewHolder see.
     */
    private ArrayList<MediaModel> mediaFiles;
    private Context context;

    public VideosAdapter(ArrayList<MediaModel> mediaFiles, VideosView view, Context context) {
        this.mediaFiles = mediaFiles;
        this.view = view;
        this.context = context;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.videos_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, final int position) {
        // A null entry binds nothing, and its row keeps whatever the holder last showed.
        final MediaModel mediaModel = mediaFiles.get(position);

        if (mediaModel != null) {
            holder.name.setText(mediaModel.getName());

            // Audio gets a fixed icon. Video gets a Glide thumbnail loaded from the file's
            // absolute path.
            if (mediaModel.isAudio()) {
                holder.thumbnail.setImageDrawable(ContextCompat.getDrawable(context,
                        R.drawable.ic_music_icon));
            } else {
                // placeholder is a mipmap resource
                Glide.with(context)
                        .load(mediaModel.getFile().getAbsolutePath())
                        .placeholder(R.mipmap.ic_launcher)
                        .crossFade()
                        .into(holder.thumbnail);
            }

            // The date appears only for a positive timestamp. INVISIBLE, unlike GONE, keeps its
            // space so rows stay aligned.
            if (mediaModel.getDateTaken() > 0) {
                holder.date.setVisibility(View.VISIBLE);
                holder.date.setText(Utils.getDate(mediaModel.getDateTaken()));
            } else {
                holder.date.setVisibility(View.INVISIBLE);
            }


            holder.duration.setText(Utils.getReadableDuration(mediaModel.getDuration()));

            // The listener captures this position's model, and each rebind of a recycled holder
            // replaces it.
            holder.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mediaModel.isAudio()) {
                        VideosAdapter.this.view.playAudio(mediaModel.getPath());
                    } else {
                        VideosAdapter.this.view.playVideo(mediaModel.getPath());
                    }
                }
            });

            holder.options.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // A new popup is built on every tap and anchored to the options icon.
                    PopupMenu popup = new PopupMenu(view.getContext(), view);
                    MenuInflater inflater = popup.getMenuInflater();
                    inflater.inflate(R.menu.media_menu, popup.getMenu());
                    popup.setOnMenuItemClickListener(
                            new MediaMenuItemClickListener(mediaModel));
                    popup.show();
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return mediaFiles.size();
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        private View view;
        private ImageView thumbnail, options;
        private TextView name, date, duration;

        ViewHolder(View itemView) {
            super(itemView);

            view = itemView;
            options = itemView.findViewById(R.id.options);
            thumbnail = itemView.findViewById(R.id.thumbnail);
            name = itemView.findViewById(R.id.name);
            date = itemView.findViewById(R.id.date);
            duration = itemView.findViewById(R.id.duration);
        }
    }

    /**
     * Sends a menu choice on to VideosView, using the model of the row whose menu was opened.
     */
    private class MediaMenuItemClickListener implements PopupMenu.OnMenuItemClickListener {

        MediaModel mediaModel;

        MediaMenuItemClickListener(MediaModel mediaModel) {
            this.mediaModel = mediaModel;
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            switch (item.getItemId()) {
                case R.id.delete:
                    view.deleteVideo(mediaModel);
                    // Returning true marks the click as handled.
                    return true;

                case R.id.share:
                    view.shareVideo(mediaModel);
                    return true;
            }

            // Unknown item ids return false, leaving the click unhandled.
            return false;
        }
    }
}
