/*
 * Binds a Playlist to RecyclerView rows. getItemCount and getItem read the playlist and treat a
 * null one as empty. onBindViewHolder fills each RowHolder with a title, a description and a state
 * marker. Each RowHolder forwards taps and context-menu requests, with its adapter position, to
 * the listeners given to the constructor. The adapter only reads the playlist while binding, so a
 * change made inside the same Playlist object shows only after the adapter is notified;
 * setPlaylist does that for a replaced playlist.
 */
package com.jalvevel.newalbum;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each. The current row is highlighted and marked with its
 * playback state. A tap goes to the ItemClickListener; a long press builds the row's context menu
 * through the ContextMenuListener, and the choice reaches the activity's onContextItemSelected.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    /**
     * Made once from the constructor's context and reused for every row that onCreateViewHolder
     * inflates.
     */
    private final LayoutInflater inflater;
    /**
     * Either listener may be null; RowHolder checks before each call, so a screen can leave out
     * taps or context menus.
     */
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    /**
     * Not final so setPlaylist can replace it; null means no rows.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener,
            ContextMenuListener menuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row, because the old and new playlists may differ in size, order and
        // current track.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        // Null when there is no playlist; with one, how an out-of-range position is handled is up
        // to Playlist.getItemAt.
        return playlist != null ? playlist.getItemAt(position) : null;
    }

    @Override
    public int getItemCount() {
        // With a count of zero RecyclerView binds no row, so onBindViewHolder only runs while
        // playlist is set.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; passing parent still
        // lets the row's layout params apply.
        return new RowHolder(inflater.inflate(R.layout.playlist_item, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.title.setText(item != null ? item.title : "");
        String description = item != null ? item.description : null;
        holder.description.setText(description);
        // GONE for a null or empty description, so the row collapses to its title instead of
        // keeping a blank line.
        holder.description.setVisibility(description == null || description.isEmpty() ? View.GONE : View.VISIBLE);

        boolean current = playlist.isCurrentIndex(position);
        // The activated state lets state-based drawables on the row highlight the current track.
        holder.itemView.setActivated(current);
        // The marker shows only on the current row while it plays or is paused.
        AudioService.PlaybackState state = playlist.playbackState;
        // For example, on the current row Paused shows ic_pause, while Playing or Preparing shows
        // ic_play.
        if (current && state == AudioService.PlaybackState.Paused) {
            holder.state.setImageResource(R.drawable.ic_pause);
            holder.state.setVisibility(View.VISIBLE);
        } else if (current && (state == AudioService.PlaybackState.Playing
                || state == AudioService.PlaybackState.Preparing)) {
            holder.state.setImageResource(R.drawable.ic_play);
            holder.state.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE keeps the marker's space, so the row's text stays in the same place
            // whether or not it is current.
            holder.state.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * An inner class, so each holder can reach the adapter's two listeners.
     */
    class RowHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final ImageView state;

        RowHolder(View view) {
            super(view);
            // The views are looked up once per holder and reused on every bind.
            title = (TextView) view.findViewById(R.id.playlist_item_title);
            description = (TextView) view.findViewById(R.id.playlist_item_description);
            state = (ImageView) view.findViewById(R.id.playlist_item_state);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            if (clickListener != null) {
                // getAdapterPosition gives the row's position at click time, which can differ from
                // its bind position after changes; during a pending update it is
                // RecyclerView.NO_POSITION (-1), which is passed on as it is.
                clickListener.onItemClick(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            if (menuListener != null) {
                // The same position rule applies here as for taps.
                menuListener.onCreateItemContextMenu(menu, getAdapterPosition());
            }
        }
    }
}
