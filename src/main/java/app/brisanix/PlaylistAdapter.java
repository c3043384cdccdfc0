/*
 * Shows one list row per track of a Playlist by inflating rowLayoutRes and filling the row's icon,
 * text1 and text2 views. setPlaylist() swaps the data and asks the list to redraw. getView()
 * reuses rows through a holder kept in each row's tag. Only the row whose position the playlist
 * reports as current shows the play icon.
 */
package app.brisanix;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * List rows for a playlist: title, description, and a play icon on the current track.
 */
final class PlaylistAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    private final int rowLayoutRes;
    private Playlist playlist;

    PlaylistAdapter(Context context, Playlist playlist, int rowLayoutRes) {
        this.inflater = LayoutInflater.from(context);
        this.playlist = playlist;
        this.rowLayoutRes = rowLayoutRes;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null playlist shows as an empty list, so the adapter can be created before the data is
        // there.
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public AudioItem getItem(int position) {
        return playlist.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it follows the row and not the track.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ListItemViewHolder holder;
        // A new row looks up its three child views once and stores them in the tag. A reused row
        // takes them from there, which needs every row to come from the same layout.
        if (convertView == null) {
            convertView = inflater.inflate(rowLayoutRes, parent, false);
            holder = new ListItemViewHolder();
            holder.icon = (ImageView) convertView.findViewById(android.R.id.icon);
            holder.primaryText = (TextView) convertView.findViewById(android.R.id.text1);
            holder.secondaryText = (TextView) convertView.findViewById(android.R.id.text2);
            convertView.setTag(holder);
        } else {
            holder = (ListItemViewHolder) convertView.getTag();
        }
        AudioItem item = getItem(position);
        holder.primaryText.setText(item.getTitle());
        holder.secondaryText.setText(item.getDescription());
        // Other rows hide the icon with GONE, so a reused row that once showed the play icon loses
        // it.
        if (playlist.isCurrentIndex(position)) {
            holder.icon.setImageResource(android.R.drawable.ic_media_play);
            holder.icon.setVisibility(View.VISIBLE);
        } else {
            holder.icon.setVisibility(View.GONE);
        }
        return convertView;
    }
}
