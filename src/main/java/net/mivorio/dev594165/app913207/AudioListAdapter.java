/*
 * A RecyclerView adapter that shows the current Playlist, one inflated row per track with its
 * title and description, and marks the playlist's current track as activated. The click and
 * context menu listeners are attached once per created holder and read the holder's adapter
 * position when they fire, so they stay correct after rows are recycled or moved. setPlaylist
 * swaps the data and redraws every row. A null playlist shows no rows.
 */
package net.mivorio.dev594165.app913207;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, a row each with the title and description, and marks the current
 * track. A tap and a long press on a row are handed to the screen with the row's position.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder> {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface OnItemContextMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int position);
    }

    static final class RowHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView description;

        RowHolder(final View row) {
            super(row);
            // The row layout must contain row_title and row_description TextViews, otherwise
            // binding a row throws NullPointerException.
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
        }
    }

    private final Context context;
    private final OnItemClickListener clickListener;
    /**
     * Both listeners are called without a null check, so both must be given.
     */
    private final OnItemContextMenuListener contextMenuListener;
    private final int rowLayoutResId;
    private Playlist playlist;

    public AudioListAdapter(final Context context, final OnItemClickListener clickListener,
                            final OnItemContextMenuListener contextMenuListener, final Playlist playlist,
                            final int rowLayoutResId) {
        this.context = context;
        this.clickListener = clickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayoutResId = rowLayoutResId;
    }

    public void setPlaylist(final Playlist playlist) {
        this.playlist = playlist;
        // notifyDataSetChanged rebinds every row, since nothing compares the old playlist with the
        // new one.
        notifyDataSetChanged();
    }

    public Object getItem(final int position) {
        // Returns null when there is no playlist. Otherwise the position goes to the playlist
        // unchanged.
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        // A null playlist gives zero rows, so onBindViewHolder is never called without one.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        // The parent is passed so the row's layout parameters apply, while false leaves adding the
        // row to RecyclerView.
        final RowHolder holder = new RowHolder(LayoutInflater.from(context).inflate(rowLayoutResId, parent, false));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                // The position is read when the event fires rather than when the holder is
                // created, because the holder is reused for other positions.
                final int position = holder.getAdapterPosition();
                // NO_POSITION means the row is being removed or the data changed before the next
                // layout, and the event is dropped.
                if (position != RecyclerView.NO_POSITION) {
                    clickListener.onItemClick(position);
                }
            }
        });
        holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
            @Override
            public void onCreateContextMenu(final ContextMenu menu, final View view, final ContextMenu.ContextMenuInfo info) {
                final int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    contextMenuListener.onCreateItemContextMenu(menu, position);
                }
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(final RowHolder holder, final int position) {
        final AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // The flag is set on every bind, true or false, so a recycled row never keeps the mark of
        // the track it showed before.
        holder.itemView.setActivated(playlist.isCurrentIndex(position));
    }
}
