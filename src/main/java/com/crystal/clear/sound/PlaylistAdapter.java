/*
 * Feeds a RecyclerView with one row per playlist track. onBindViewHolder fills each row from the
 * playlist's item, its play state and its cache state. Each row's ViewHolder passes taps and
 * context-menu requests back to the adapter. The cache state comes from AudioCacheService, which
 * the adapter binds while its RecyclerView is attached to a window and unbinds when it is
 * detached; until the binding arrives, rows show no cache state, and a connect redraws every row.
 * setPlaylist swaps the playlist, and a null playlist shows no rows.
 */
package com.crystal.clear.sound;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows one row per track of a playlist, with the current track's play state and each track's
 * cache state, and builds each row's context menu. Positions are playlist indexes.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Adds the screen's own items (track info, sounds, share) to a row's context menu.
     */
    public interface OnItemLongClickListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final OnItemClickListener clickListener;
    private final OnItemLongClickListener longClickListener;
    /**
     * Layout resource inflated once for each new row; it must contain the four row views the
     * ViewHolder looks up.
     */
    private final int rowLayout;
    /**
     * May be null; getItemCount then reports 0, so no rows are bound.
     */
    private Playlist playlist;
    /**
     * Non-null only between a connect and a disconnect or detach; cacheItem checks it before each
     * use.
     */
    private AudioCacheService cacheService;

    /**
     * The cache service, bound while the list is on screen, gives each row's cache state.
     */
    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder holds the service weakly, so get() may return null here; cacheItem then
            // treats it like an unbound service.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            // Rows bound before the connection showed no cache state, so all of them are redrawn
            // now.
            notifyDataSetChanged();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheService = null;
        }
    };

    private final View.OnAttachStateChangeListener bindWhileAttached = new View.OnAttachStateChangeListener() {
        @Override
        public void onViewAttachedToWindow(View view) {
            // BIND_AUTO_CREATE creates the cache service if it is not already running.
            context.bindService(new Intent(context, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        @Override
        public void onViewDetachedFromWindow(View view) {
            // onServiceDisconnected is not called for an unbind the client makes itself, so the
            // field is cleared here to stop rows bound after the detach from reading the service.
            context.unbindService(cacheConnection);
            cacheService = null;
        }
    };

    public PlaylistAdapter(Context context, OnItemClickListener clickListener,
            OnItemLongClickListener longClickListener, Playlist playlist, int rowLayout) {
        this.context = context;
        this.clickListener = clickListener;
        this.longClickListener = longClickListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        // The listener pairs each later attach with a bind and each detach with an unbind.
        recyclerView.addOnAttachStateChangeListener(bindWhileAttached);
        // An attach that already happened fires no event, so when the list is already in a window
        // (it has a window token) the bind is done here directly.
        if (recyclerView.getWindowToken() != null) {
            bindWhileAttached.onViewAttachedToWindow(recyclerView);
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because the RecyclerView adds the row itself; the parent only
        // supplies layout params.
        return new ViewHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        // A null or empty title falls back to the uri, e.g. title "" and uri "bell.mp3" shows
        // "bell.mp3".
        holder.title.setText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
        holder.description.setText(item.description);
        AudioService.PlaybackState state = playbackState(position);
        // Paused shows ic_pause, any state other than Paused and Stopped (Playing or Preparing)
        // shows ic_play, and Stopped gives resource 0, which leaves the icon empty.
        holder.state.setImageResource(state == AudioService.PlaybackState.Paused ? R.drawable.ic_pause
                : state != AudioService.PlaybackState.Stopped ? R.drawable.ic_play : 0);
        CacheItem cached = cacheItem(item);
        // downloaded is checked first, so a downloaded track reads cache_downloaded whatever its
        // status; DOWNLOADING and QUEUED get their own strings, and anything else gets 0, which
        // the next step turns into empty text.
        int cacheState = cached.downloaded ? R.string.cache_downloaded
                : cached.status == CacheItem.CacheStatus.DOWNLOADING ? R.string.cache_downloading
                : cached.status == CacheItem.CacheStatus.QUEUED ? R.string.cache_queued : 0;
        holder.cacheState.setText(cacheState != 0 ? context.getString(cacheState) : "");
    }

    /**
     * The play state of a row: the playlist's state for its current track, Stopped for the others.
     */
    private AudioService.PlaybackState playbackState(int position) {
        return playlist.isCurrentIndex(position) ? playlist.playbackState : AudioService.PlaybackState.Stopped;
    }

    private CacheItem cacheItem(AudioItem item) {
        // Without a bound service, or for a track that cannot be downloaded, the service is
        // skipped and CacheItem.empty() is used.
        return cacheService != null && item.isDownloadable() ? cacheService.getItem(item.uri) : CacheItem.empty();
    }

    /**
     * The play items as the row's state allows, the cache items for downloadable tracks as their
     * cache state allows, then the screen's own items. Group ids are the screen's
     * onContextItemSelected cases; the item id is the playlist index.
     */
    private void createContextMenu(ContextMenu menu, int position) {
        AudioItem item = playlist.getItem(position);
        if (item != null) {
            // Every item uses the playlist index as its id and order 0, so items keep the order
            // they are added in; e.g. a Paused row gets resume, stop and restart (groups 15, 17,
            // 18).
            switch (playbackState(position)) {
                case Playing:
                    menu.add(16, position, 0, R.string.audio_context_menu_pause);
                    menu.add(17, position, 0, R.string.audio_context_menu_stop);
                    menu.add(18, position, 0, R.string.audio_context_menu_restart);
                    break;
                case Paused:
                    menu.add(15, position, 0, R.string.audio_context_menu_resume);
                    menu.add(17, position, 0, R.string.audio_context_menu_stop);
                    menu.add(18, position, 0, R.string.audio_context_menu_restart);
                    break;
                case Preparing:
                    menu.add(17, position, 0, R.string.audio_context_menu_stop);
                    break;
                // Stopped and any other state offer only play.
                default:
                    menu.add(14, position, 0, R.string.audio_context_menu_play);
                    break;
            }
            // Live streams get no cache items.
            if (item.isDownloadable() && !item.type.isLiveStream()) {
                CacheItem cached = cacheItem(item);
                if (cached.downloaded) {
                    menu.add(19, position, 0, R.string.audio_context_menu_delete);
                } else if (cached.status == CacheItem.CacheStatus.DOWNLOADING) {
                    menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                } else if (cached.status != CacheItem.CacheStatus.QUEUED) {
                    menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                    menu.add(12, position, 0, R.string.audio_context_menu_download);
                }
            }
        }
        // Called even when the playlist has no item at this index, so the screen's own items are
        // added in every case.
        longClickListener.onCreateItemContextMenu(menu, position);
    }

    class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final TextView cacheState;
        final ImageView state;

        ViewHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            cacheState = (TextView) row.findViewById(R.id.row_cache_state);
            state = (ImageView) row.findViewById(R.id.row_state);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition reads the row's current index, which can be
            // RecyclerView.NO_POSITION (-1) while the adapter's data is changing; it is passed on
            // unchanged.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            // Uses the same current index as a tap, so the menu's item ids match the row's
            // playlist index at the moment the menu opens.
            createContextMenu(menu, getAdapterPosition());
        }
    }
}
