/*
 * Binds a Playlist's items to RecyclerView rows, with title and description from each AudioItem.
 * The playlist's current index and its playerState decide the highlight and the state icon on
 * every bind. Each RowHolder forwards clicks and context-menu requests to the two listeners as an
 * adapter position. setPlaylist replaces the data and redraws every row.
 */
package com.syvazo.mestrino;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The rows of a playlist: title and description, the current row marked, with the playing or
 * paused icon while the player is on it.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface OnItemClickListener {
        void onItemClick(int index);
    }

    public interface OnItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int index);
    }

    /**
     * An opaque ARGB tint for the current row; other rows get 0, which is fully transparent.
     */
    private static final int CURRENT_ROW_COLOR = 0xFFE8EAF6;

    private final LayoutInflater inflater;
    private final OnItemClickListener clickListener;
    private final OnItemContextMenuListener contextMenuListener;
    /**
     * Package-visible and not final, so other code in the package can reach items directly, as
     * AudioCacheTest does when it rewrites row 2's uri.
     */
    Playlist playlist;

    public PlaylistAdapter(Context context, OnItemClickListener clickListener, OnItemContextMenuListener contextMenuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // A new playlist may differ at any index, so every row is rebound rather than a range.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // With no playlist there are zero rows, so onBindViewHolder never runs while playlist is
        // null.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(inflater.inflate(R.layout.audio_list_row, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);

        boolean current = playlist.isCurrentIndex(position);
        AudioService.State state = playlist.playerState;
        // Holders are recycled, so both the activated state and the colour are set on every bind;
        // otherwise a reused row would keep the previous row's highlight.
        holder.itemView.setActivated(current);
        holder.itemView.setBackgroundColor(current ? CURRENT_ROW_COLOR : 0);

        // Preparing shows the play icon as well, so a track shows as playing before it sounds.
        // Rows that are not current, and any other state, take the last branch.
        if (current && (state == AudioService.State.Playing || state == AudioService.State.Preparing)) {
            holder.stateIcon.setImageResource(android.R.drawable.ic_media_play);
            holder.stateIcon.setVisibility(View.VISIBLE);
        } else if (current && state == AudioService.State.Paused) {
            holder.stateIcon.setImageResource(android.R.drawable.ic_media_pause);
            holder.stateIcon.setVisibility(View.VISIBLE);
        } else {
            // GONE rather than INVISIBLE also removes the icon's space from the row.
            holder.stateIcon.setVisibility(View.GONE);
        }
    }

    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final ImageView stateIcon;

        RowHolder(View view) {
            super(view);
            // Views are looked up once per holder, not on each bind.
            title = view.findViewById(R.id.title);
            description = view.findViewById(R.id.description);
            stateIcon = view.findViewById(R.id.state_icon);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition returns RecyclerView.NO_POSITION (-1) while the row has no
            // settled position, and the listener then receives -1.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
