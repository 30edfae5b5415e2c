/*
 * Adapter that binds each playlist track to a row inflated from track_row, bolding and tinting the
 * row of the current track. Each view holder registers itself as the row's click and context-menu
 * listener, then forwards the row's adapter position to the listeners given to the constructor.
 * setPlaylist swaps the data and redraws every row. Without a playlist the adapter reports no
 * rows.
 */
package com.brabevik.djkhaled2020;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist: each shows the track's title and description, the current one
 * highlighted. A tap plays the track, a long press opens its menu.
 */
public class TrackAdapter extends RecyclerView.Adapter<TrackAdapter.TrackViewHolder> {

    public interface TrackClickListener {
        void onTrackClicked(int index);
    }

    public interface TrackMenuListener {
        void onCreateTrackMenu(ContextMenu menu, int index);
    }

    private final LayoutInflater inflater;
    private final TrackClickListener clickListener;
    private final TrackMenuListener menuListener;
    /**
     * May be null; getItem and getItemCount then give null and 0.
     */
    private Playlist playlist;

    public TrackAdapter(Context context, TrackClickListener clickListener, TrackMenuListener menuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Every row is rebound, since the new playlist may differ in both length and current
        // track.
        notifyDataSetChanged();
    }

    public Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.getCount() : 0;
    }

    @Override
    public TrackViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackViewHolder(inflater.inflate(R.layout.track_row, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackViewHolder holder, int position) {
        // The playlist is not null here, because with no playlist the count is 0 and no row is
        // ever bound.
        AudioItem item = playlist.getItem(position);
        boolean current = playlist.isCurrentIndex(position);
        holder.titleView.setText(item.title);
        holder.titleView.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.descriptionView.setText(item.description);
        // Typeface, activation and background are set on every bind, so a recycled row loses a
        // previous track's highlight.
        holder.itemView.setActivated(current);
        // The current row gets an opaque colour; every other row is fully transparent.
        holder.itemView.setBackgroundColor(current ? 0xFFBBDEFB : 0x00000000);
    }

    class TrackViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView titleView;
        final TextView descriptionView;

        TrackViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.track_row_title);
            descriptionView = (TextView) itemView.findViewById(R.id.track_row_description);
            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // The position is read at tap time rather than at bind time, so it stays correct after
            // rows move.
            clickListener.onTrackClicked(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            menuListener.onCreateTrackMenu(menu, getAdapterPosition());
        }
    }
}
