/*
 * Adapts a caller-supplied list of Music tracks to rows showing a title, a duration, a thumbnail
 * loaded from a URL built from the track id, and play and share buttons. getView builds each row
 * anew and routes the play and share buttons to the listener with the track at that position. It
 * hides the share button when the loaded config says so and colors the text by statePlaying.
 * Callers change the list or the tracks' statePlaying and then notify the adapter to redraw.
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

public class TrackListAdapter extends BaseAdapter {
    /**
     * Read once in the constructor; only its showButtonShareMusic flag is consulted.
     */
    private Config settings;
    private Activity activity;
    private LayoutInflater layoutInflater = null;
    /**
     * Held by reference, so changes the caller makes to this list appear after
     * notifyDataSetChanged.
     */
    private ArrayList<Music> tracks;
    private OnTrackActionListener listener;

    /**
     * Interface to handle the buttons clicking
     */
    public interface OnTrackActionListener {
        /**
         * Music to share
         */
        void onShare(Music m);

        /**
         * Music to play
         */
        void onPlay(Music m);
    }

    public TrackListAdapter(Activity a, ArrayList<Music> tracks, OnTrackActionListener listener) {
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
        // Every row reports id 0.
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup container) {
        // convertView is ignored, so each call inflates and binds a fresh row.
        View vi = this.activity.getLayoutInflater().inflate(R.layout.music_row_item, null);

        final ViewHolder holder = new ViewHolder();
        holder.titleView = (TextView) vi.findViewById(R.id.title_bold);
        holder.durationView = (TextView) vi.findViewById(R.id.duration);
        holder.thumbnailView = (ImageView) vi.findViewById(R.id.thumbnail);
        holder.shareButton = (ImageView) vi.findViewById(R.id.share_button);
        holder.playButton = (ImageView) vi.findViewById(R.id.play_button);

        holder.titleView.setText(tracks.get(position).title);
        holder.durationView.setText(tracks.get(position).duration);

        Picasso.with(activity.getApplicationContext()).load("https://i.ytimg.com/vi/" + tracks.get(position).id + "/default.jpg").into(holder.thumbnailView);

        // Only the two buttons get click handlers here, and each reads the track at its position
        // when clicked, not when bound; taps elsewhere on the row are left to the list view's own
        // listener.
        holder.playButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onPlay(tracks.get(position));
            }
        });
        holder.shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onShare(tracks.get(position));
            }
        });

        holder.shareButton.setVisibility(settings.showButtonShareMusic ? View.VISIBLE : View.GONE);

        // 0 gives the normal colors; any other value, such as the 3 set by the search screen,
        // gives the playing color.
        if (tracks.get(position).statePlaying == 0) {
            holder.titleView.setTextColor(ContextCompat.getColor(activity, R.color.card_title));
            holder.durationView.setTextColor(ContextCompat.getColor(activity, R.color.music_downloaded_time));
        } else {
            holder.titleView.setTextColor(ContextCompat.getColor(activity, R.color.music_playing));
            holder.durationView.setTextColor(ContextCompat.getColor(activity, R.color.music_playing));
        }

        return vi;
    }

    static class ViewHolder {
        TextView titleView;
        TextView durationView;
        ImageView thumbnailView;
        ImageView shareButton;
        ImageView playButton;
    }
}
