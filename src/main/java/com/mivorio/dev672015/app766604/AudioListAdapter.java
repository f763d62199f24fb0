/*
 * Binds a Playlist to a RecyclerView, one row per track, and forwards row taps and context-menu
 * creation to the two listeners by adapter position. The adapter holds the Playlist object itself,
 * so changes to that list show only after setPlaylist rebinds every row. A null playlist shows no
 * rows.
 */
package com.mivorio.dev672015.app766604;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The track list: one row per playlist track in the given row layout (R.id.row_title and
 * R.id.row_description), the current track's row activated. A tap on a row goes to the click
 * listener, a long press opens the row's context menu, filled by the context menu listener.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder> {

    public interface OnTrackClickListener {
        void onTrackSelected(int pos);
    }

    public interface OnTrackContextMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int pos);
    }

    static class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
        }
    }

    private final LayoutInflater inflater;
    private final OnTrackClickListener clickListener;
    private final OnTrackContextMenuListener menuListener;
    private final int rowLayoutId;
    /**
     * May be null; getItem, getItemCount and onBindViewHolder all check for that.
     */
    private Playlist playlist;

    public AudioListAdapter(Context context, OnTrackClickListener clickListener,
                            OnTrackContextMenuListener menuListener, Playlist playlist, int rowLayoutId) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutId = rowLayoutId;
    }

    /**
     * Shows another playlist, or the same one after a change.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // notifyDataSetChanged rebinds every row, which also moves the activated highlight to the
        // new current track.
        notifyDataSetChanged();
    }

    /**
     * The track at the position, null when there is none.
     */
    public AudioItem getItem(int pos) {
        return (playlist == null) ? null : playlist.getItem(pos);
    }

    @Override
    public int getItemCount() {
        return (playlist == null) ? 0 : playlist.size();
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Listeners are attached once per holder and read the position when the event happens, so
        // a recycled row reports the track it shows now.
        final RowHolder holder = new RowHolder(inflater.inflate(rowLayoutId, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getAdapterPosition can be NO_POSITION (-1) while a layout update is pending; the
                // listener receives that value unchanged.
                clickListener.onTrackSelected(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
                menuListener.onCreateTrackContextMenu(menu, holder.getAdapterPosition());
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int pos) {
        AudioItem item = getItem(pos);
        String title = "";
        String description = "";
        if (item != null) {
            // A missing or empty title falls back to the location: a track titled "" at song.mp3
            // shows song.mp3.
            title = (item.title == null || item.title.length() == 0) ? item.location : item.title;
            description = item.description;
        }
        holder.title.setText(title);
        holder.description.setText(description);
        // Views are recycled, so activated is set on every bind, false for all rows but the
        // current one.
        holder.itemView.setActivated(playlist != null && playlist.isCurrentIndex(pos));
    }
}
