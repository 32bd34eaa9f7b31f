/*
 * Binds a Playlist to RecyclerView rows inflated from a caller-given layout, reading each title
 * and the current-track flag from the playlist at bind time. Each RowHolder registers itself as
 * its row's click and context-menu listener and turns its adapter position into callbacks. On a
 * long press the adapter adds its playback entries first, then the screen adds its own. The
 * playlist is the only shared state: setPlaylist swaps it and rebinds every row, while getItem and
 * getItemCount treat a null playlist as empty.
 */
package com.evlanex.kicaumasterburungmantenan;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist screen: each shows its track's title and marks the current track. A tap
 * calls onItemClick(position); a long press opens the row's context menu with the playback and
 * cache entries that apply (groups 11 to 19, item id = position), then hands it to the screen.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final ItemClickListener itemClickListener;
    private final ContextMenuListener contextMenuListener;
    /**
     * Layout inflated for every row; it must contain views with ids row_title and row_marker,
     * because RowHolder looks both up.
     */
    private final int rowLayoutRes;
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener itemClickListener, ContextMenuListener contextMenuListener,
            Playlist playlist, int rowLayoutRes) {
        this.context = context;
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rows keep their bound text and marker, so without this call they would show the old
        // playlist until they were rebound.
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
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(LayoutInflater.from(context).inflate(rowLayoutRes, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        // A missing item or title sets an empty string, so a recycled row never keeps the previous
        // track's title.
        holder.title.setText(item != null && item.title != null ? item.title : "");
        boolean current = playlist.isCurrentIndex(position);
        // INVISIBLE rather than GONE keeps the marker's space in the layout, so the row's width
        // does not change when the current track moves.
        holder.marker.setVisibility(current ? View.VISIBLE : View.INVISIBLE);
        // The selected state lets state-list drawables in the row layout reflect the current
        // track.
        holder.itemView.setSelected(current);
    }

    /** Adds the context groups 11 to 19 that apply to the row at position. */
    private void addPlaybackEntries(ContextMenu menu, int position) {
        AudioItem item = getItem(position);
        if (item == null) {
            return;
        }
        boolean current = playlist.isCurrentIndex(position);
        // Only the current row has a real player state; every other row counts as Stopped, so it
        // gets Play but never Stop or Rewind.
        AudioService.PlaybackState state = current ? playlist.playerState : AudioService.PlaybackState.Stopped;
        // A live stream never gets the cache entries 11 to 13 or 19, even if its item reports
        // itself cacheable.
        boolean cacheable = item.isCacheable() && !item.type.isLiveStream();
        if (cacheable) {
            // The item id is the row position, so a chosen entry tells the screen which row it
            // came from, and the group id tells it which action.
            menu.add(11, position, Menu.NONE, R.string.audio_context_menu_download_and_play);
            menu.add(12, position, Menu.NONE, R.string.audio_context_menu_download);
            menu.add(13, position, Menu.NONE, R.string.audio_context_menu_cancel_download);
        }
        // Exactly one of Play (14) or Pause (16) is added; group 15 is never added here.
        if (state != AudioService.PlaybackState.Playing) {
            menu.add(14, position, Menu.NONE, R.string.audio_context_menu_play);
        } else {
            menu.add(16, position, Menu.NONE, R.string.audio_context_menu_pause);
        }
        // Example: the current non-live track in any state other than Playing or Stopped gets 14,
        // 17 and 18, plus 11 to 13 and 19 when cacheable; a non-current row gets only 14 and the
        // cache entries.
        if (state != AudioService.PlaybackState.Stopped) {
            menu.add(17, position, Menu.NONE, R.string.audio_context_menu_stop);
            if (!item.type.isLiveStream()) {
                menu.add(18, position, Menu.NONE, R.string.audio_context_menu_rewind);
            }
        }
        if (cacheable) {
            menu.add(19, position, Menu.NONE, R.string.audio_context_menu_delete_from_cache);
        }
    }

    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final View marker;

        RowHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.row_title);
            marker = view.findViewById(R.id.row_marker);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition returns NO_POSITION while a row is being removed or before
            // layout; the check keeps a stale index from reaching the listener.
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION && itemClickListener != null) {
                itemClickListener.onItemClick(position);
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            int position = getAdapterPosition();
            // Without a screen listener no entries are added at all, including the playback ones.
            if (position != RecyclerView.NO_POSITION && contextMenuListener != null) {
                addPlaybackEntries(menu, position);
                contextMenuListener.onCreateItemContextMenu(menu, position);
            }
        }
    }
}
