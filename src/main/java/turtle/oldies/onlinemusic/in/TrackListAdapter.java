/*
 * Binds rows from the current Playlist, which may be null until setPlaylist supplies one; the
 * count is 0 until then. Each TrackHolder registers itself as its row's click and context-menu
 * listener and passes its adapter position to the callbacks given here. The owner decides what a
 * tap or a long press does.
 */
package turtle.oldies.onlinemusic.in;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's tracks, the current one in bold; a tap plays a track and a long press opens
 * its context menu.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.TrackHolder> {
    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface ContextMenuCreator {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final OnItemClickListener clickListener;
    private final ContextMenuCreator menuCreator;
    /**
     * The layout inflated for every row; it must contain track_row_title and
     * track_row_description.
     */
    private final int rowLayout;
    private Playlist playlist;

    public TrackListAdapter(Context context, OnItemClickListener clickListener, ContextMenuCreator menuCreator,
                            Playlist playlist, int rowLayout) {
        inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuCreator = menuCreator;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Rebinds every row, which also moves the bold marker to the new playlist's current track.
        notifyDataSetChanged();
    }

    public Object getItem(int position) {
        // Returns Object, so callers cast it, as the tests do to AudioItem; gives null when there
        // is no playlist.
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        // Called only while getItemCount is positive, so playlist isn't null here.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        // Setting NORMAL on the other rows undoes any bold left on a recycled view.
        holder.title.setTypeface(null, playlist.isCurrentIndex(position) ? Typeface.BOLD : Typeface.NORMAL);
        holder.description.setText(item.description);
    }

    class TrackHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;

        TrackHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.track_row_title);
            description = (TextView) row.findViewById(R.id.track_row_description);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition can be NO_POSITION (-1) between a data change and the next
            // layout; that value is passed on unchanged.
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            menuCreator.onCreateContextMenu(menu, getAdapterPosition());
        }
    }
}
