/*
 * Binds a Playlist to a RecyclerView. getItemCount and getItem read whichever playlist is set, and
 * onCreateViewHolder inflates the row layout given to the constructor. onBindViewHolder fills a
 * row and marks it activated when its position is the playlist's current index. Each TrackHolder
 * listens on its own row and passes the row's adapter position to one of the two listeners.
 * setPlaylist swaps the data and redraws every row.
 */
package com.mivorio.laguost.cilikkokikoki.bioskopsinema;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, a row each with its title and description; the current track is
 * marked activated. A tap picks the row, and a long press opens the row's context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {
    /**
     * Gets the adapter position read at tap time, which RecyclerView gives as NO_POSITION (-1)
     * while the row's removal is still pending.
     */
    public interface ItemClickListener {
        void onItemPicked(int position);
    }

    /**
     * Gets the menu to fill and the position of the long-pressed row.
     */
    public interface ItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ItemContextMenuListener contextMenuListener;
    /**
     * Layout resource for one row; TrackHolder casts its android.R.id.text1 and text2 views to
     * TextView, so the layout must contain both.
     */
    private final int rowLayout;
    /**
     * May be null, and then getItem returns null and getItemCount returns zero.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, ItemContextMenuListener contextMenuListener,
                           Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // The whole list is redrawn because no finer change information is known.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        // A null playlist shows as an empty list rather than failing.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        return new TrackHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        // playlist is non-null here, because without one getItemCount is zero and no row is bound.
        AudioItem item = getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // Only rebound rows pick up a new current index, for example after setPlaylist redraws all
        // of them.
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
    }

    final class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        TrackHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(android.R.id.text1);
            description = (TextView) view.findViewById(android.R.id.text2);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // Reading the position at tap time, not at bind time, keeps it right after rows move.
            clickListener.onItemPicked(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }
}
