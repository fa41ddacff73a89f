/*
 * Adapts a caller-supplied list of Music tracks to download rows, each showing a title, a
 * duration, a thumbnail loaded from a URL built from the track id, and download and play controls.
 * getView builds every row from scratch and reads each track's stateDownloading and statePlaying
 * to choose icons, visibility and text colors, so callers change those fields on the list they
 * passed in and then notify the adapter. The download button goes to the listener's onDownload,
 * while the play button and the whole row both go to onPlay.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class DownloadListAdapter extends BaseAdapter {
    /**
     * Read once in the constructor; only its showButtonDownloadMusic flag is used, to show or hide
     * the download button of rows in state 0.
     */
    private Config settings;
    private Activity activity;
    private LayoutInflater layoutInflater = null;
    /**
     * The constructor stores the caller's list itself rather than a copy, so tracks added or
     * changed there show up after notifyDataSetChanged.
     */
    private ArrayList<Music> tracks;
    private OnDownloadActionListener listener;

    /**
     * Interface to handle the buttons clicking
     */
    public interface OnDownloadActionListener {
        /**
         * Music to download
         */
        void onDownload(Music m);

        /**
         * Music to play
         */
        void onPlay(Music m);
    }

    public DownloadListAdapter(Activity a, ArrayList<Music> tracks, OnDownloadActionListener listener) {
        activity = a;
        this.tracks = tracks;
        this.listener = listener;
        layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        settings = Helpers.loadConfig(a);
    }

    @Override
    public int getCount() {
        return tracks.size();
    }

    @Override
    public Object getItem(int position) {
        return tracks.get(position);
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0, so item ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup container) {
        // convertView is ignored, so a new row is inflated on every call and nothing from a
        // recycled row carries over; the holder is only a local bundle of view lookups.
        View vi = this.activity.getLayoutInflater().inflate(R.layout.download_item, null);

        final DownloadViewHolder holder = new DownloadViewHolder();
        holder.titleView = (TextView) vi.findViewById(R.id.title_bold);
        holder.durationView = (TextView) vi.findViewById(R.id.duration);
        holder.thumbnailView = (ImageView) vi.findViewById(R.id.thumbnail);
        holder.downloadButton = (ImageView) vi.findViewById(R.id.download_button);
        holder.playButton = (ImageView) vi.findViewById(R.id.play_button);
        holder.rowView = vi.findViewById(R.id.download_item_row);
        holder.downloadingIndicator = vi.findViewById(R.id.downloading_layout);
        holder.percentView = (TextView) vi.findViewById(R.id.percentaje);

        holder.titleView.setText(tracks.get(position).title);
        holder.durationView.setText(tracks.get(position).duration);

        Picasso.with(activity.getApplicationContext()).load("https://i.ytimg.com/vi/" + tracks.get(position).id + "/default.jpg").into(holder.thumbnailView);

        // The handlers capture the position, not the track, so a click acts on whatever track sits
        // at that index when the click happens.
        holder.downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onDownload(tracks.get(position));
            }
        });
        holder.playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onPlay(tracks.get(position));
            }
        });
        holder.rowView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onPlay(tracks.get(position));
            }
        });

        // stateDownloading selects the download controls: 0 shows the download button only if the
        // settings allow it, 1 hides it and shows the progress indicator, and 2 and 3 show it with
        // an error or check icon; any other value leaves the layout's defaults.
        if (tracks.get(position).stateDownloading == 0) {
            holder.downloadButton.setVisibility(View.VISIBLE);
            holder.downloadButton.setVisibility(settings.showButtonDownloadMusic ? View.VISIBLE : View.GONE);
        } else if (tracks.get(position).stateDownloading == 1) {
            holder.downloadButton.setVisibility(View.GONE);
            holder.downloadingIndicator.setVisibility(View.VISIBLE);
            // For a downloadPercentaje of 42 the label reads "42%".
            holder.percentView.setText(tracks.get(position).downloadPercentaje + "%");
        } else if (tracks.get(position).stateDownloading == 2) {
            holder.downloadButton.setVisibility(View.VISIBLE);
            holder.downloadButton.setImageResource(R.drawable.ic_error);
        } else if (tracks.get(position).stateDownloading == 3) {
            holder.downloadButton.setVisibility(View.VISIBLE);
            holder.downloadButton.setImageResource(R.drawable.ic_check);
        }

        // Only 0 counts as not playing; any other value, such as the 3 set by the search screen,
        // paints the title and duration in the playing color.
        if (tracks.get(position).statePlaying == 0) {
            holder.titleView.setTextColor(ContextCompat.getColor(activity, R.color.card_title));
            holder.durationView.setTextColor(ContextCompat.getColor(activity, R.color.music_downloaded_time));
        } else {
            holder.titleView.setTextColor(ContextCompat.getColor(activity, R.color.music_playing));
            holder.durationView.setTextColor(ContextCompat.getColor(activity, R.color.music_playing));
        }

        return vi;
    }

    /**
     * Holds the child views of one row while getView fills them; it is never stored on the row as
     * a tag.
     */
    static class DownloadViewHolder {
        TextView titleView;
        TextView durationView;
        ImageView thumbnailView;
        ImageView downloadButton;
        ImageView playButton;
        View rowView;
        View downloadingIndicator;
        TextView percentView;
    }
}
