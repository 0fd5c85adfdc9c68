/*
 * Lists a playlist's tracks in a RecyclerView and turns taps and long presses on the rows into
 * calls on the two listeners given at construction. The adapter reads every row from the playlist
 * field, which setPlaylist can swap or clear at any time. Each TrackHolder passes its adapter
 * position to the click listener. When a row's context menu is built, the holder first lets the
 * menu listener add items, then adds download items for a downloadable track according to its
 * state in the audio cache.
 */
package com.mivorio.dev335074.app379109;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each, the current one marked. A tap on a row is reported to
 * the click listener; a long press opens the row's context menu, which the menu listener fills.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface AdapterContextListener {
        void onCreateTrackMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final AdapterContextListener menuListener;
    private final int rowLayoutId;
    /**
     * May be null; getItemCount then returns 0, so RecyclerView asks for no rows and
     * onBindViewHolder never reaches the unguarded isCurrentIndex call.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener, AdapterContextListener menuListener,
                           Playlist playlist, int rowLayoutId) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutId = rowLayoutId;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every visible row, because the new playlist may differ in size, order and
        // current track.
        notifyDataSetChanged();
    }

    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row to the parent itself.
        return new TrackHolder(LayoutInflater.from(context).inflate(rowLayoutId, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.title.setText(item != null ? item.title : null);
        holder.description.setText(item != null ? item.description : null);
        // The activated state is set on every bind, on or off, so a recycled row never keeps the
        // mark of the track it showed before.
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
    }

    class TrackHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        TrackHolder(View row) {
            super(row);
            title = row.findViewById(R.id.row_title);
            description = row.findViewById(R.id.row_description);
            // The holder is the listener for its own row, so each callback works from that
            // holder's current adapter position rather than the position it was first bound at.
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            clickListener.onItemClick(getAdapterPosition());
        }

        /**
         * The screen adds its items; a remote file also gets the cache's: download (and play), or
         * cancel while it downloads, or delete once it is downloaded.
         */
        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            // The screen's items go in first; the cache items below are appended after them.
            menuListener.onCreateTrackMenu(menu, position);
            AudioItem item = getItem(position);
            if (item != null && item.isDownloadable()) {
                AudioCacheMap cache = AudioCacheService.findCache("audio_cache.dat");
                // Without a cache, the status counts as NONE, so the download items are offered.
                CacheItem.CacheState state = cache != null ? cache.getStatus(item.uri) : CacheItem.CacheState.NONE;
                // A cached file is checked before its state, so a downloaded track only ever gets
                // the delete item.
                if (cache != null && cache.isCached(item.uri)) {
                    // Each item's id is the row position, so whoever handles the selection can
                    // tell which track it belongs to.
                    menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
                } else if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                } else {
                    // A track that is neither cached nor queued or downloading gets both download
                    // choices.
                    menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, position, 0, R.string.audio_context_menu_download);
                }
            }
        }
    }
}
