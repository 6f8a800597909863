/*
 * Turns each track of the current playlist into one row of the layout passed in. Each row's three
 * text views are looked up once and kept in a row holder. Binding fills them from the track at
 * that position. Taps and context-menu requests on a row are passed to the page's listeners with
 * the row's position. Replacing the playlist redraws every row.
 */
package com.mivorio.dev137436.app249763;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, one row each, in the row layout a page passes in. A row shows the
 * title, the description, and for the list's current track whether it is playing or paused. The
 * row layout holds the ids R.id.row_title, R.id.row_description and R.id.row_state.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    /**
     * Receives the position of the tapped row, which is -1 when the row no longer has an adapter
     * position.
     */
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    /**
     * Fills the context menu of the row at position.
     */
    public interface ContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    private final Context context;
    private final ItemClickListener clickListener;
    private final ContextMenuListener menuListener;
    private final int rowLayoutId;
    /**
     * Left non-final so setPlaylist can replace it; while it is null the list shows no rows.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, ItemClickListener clickListener,
        ContextMenuListener menuListener, Playlist playlist, int rowLayoutId) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayoutId = rowLayoutId;
    }

    /**
     * Shows another list, or a new instance of the same one, and redraws every row.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /**
     * The track at position, or null without a list or outside it.
     */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches rows itself; parent is still passed
        // so the row's layout params apply.
        View view = LayoutInflater.from(context).inflate(rowLayoutId, parent, false);
        return new RowHolder(view);
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        if (item == null) {
            return;
        }
        // A null or empty title falls back to the uri, so a track titled "" shows its uri.
        holder.titleView.setText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
        // Null when the row layout has no row_description view, so layouts without one still work.
        if (holder.descriptionView != null) {
            boolean hasDescription = item.description != null && item.description.length() > 0;
            // Set before the visibility check so a reused row never keeps an earlier track's
            // description.
            holder.descriptionView.setText(item.description);
            holder.descriptionView.setVisibility(hasDescription ? View.VISIBLE : View.GONE);
        }
        if (holder.stateView != null) {
            // 0 is never a valid resource id, so it marks that no state label applies.
            int stateText = 0;
            if (playlist.isCurrentIndex(position)) {
                // Any state other than the three listed gets no label, as do rows that are not the
                // current track.
                switch (playlist.playbackState) {
                    case Playing:
                        stateText = R.string.audio_row_playing;
                        break;
                    case Paused:
                        stateText = R.string.audio_row_paused;
                        break;
                    case Preparing:
                        stateText = R.string.audio_row_preparing;
                        break;
                    default:
                        break;
                }
            }
            if (stateText != 0) {
                holder.stateView.setText(stateText);
                holder.stateView.setVisibility(View.VISIBLE);
            } else {
                // Hidden explicitly because a reused row may still show the label from the track
                // it last showed.
                holder.stateView.setVisibility(View.GONE);
            }
        }
    }

    class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
      View.OnCreateContextMenuListener {
        final TextView titleView;
        final TextView descriptionView;
        final TextView stateView;

        RowHolder(View view) {
            super(view);
            titleView = (TextView)view.findViewById(R.id.row_title);
            descriptionView = (TextView)view.findViewById(R.id.row_description);
            stateView = (TextView)view.findViewById(R.id.row_state);
            // The holder is the listener for both events, so each row reports its own position.
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            if (clickListener != null) {
                // getAdapterPosition gives the row's position at the time of the tap, after any
                // pending changes to the list.
                clickListener.onItemClick(getAdapterPosition());
            }
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            if (menuListener != null) {
                menuListener.onCreateItemContextMenu(menu, getAdapterPosition());
            }
        }
    }
}
