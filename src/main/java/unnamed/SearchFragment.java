/*
 * Lists downloaded tracks and filters them by title as the user types, backing a TrackListAdapter
 * with one list that is cleared and refilled in place. applySearch builds the matches and sets the
 * searching flag, and refreshList then copies either the matches or the full downloaded list into
 * the displayed list, marks the playing track again and toggles the empty view. Row taps and the
 * adapter's play button hand a track to HomeActivity.playTrack, long presses ask before deleting
 * the file, and the share button sends the file through a chooser. The lists exist only after
 * onCreateView, so refreshList and setPlayingTrack check for a null list first.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.FileProvider;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

import the.music.app.activity.HomeActivity;

public class SearchFragment extends Fragment {
    /**
     * This same instance is handed to the adapter, so it is only mutated, never reassigned, after
     * initViews.
     */
    private ArrayList<Music> displayedTracks;
    /**
     * Tracks whose titles matched the last non-empty query; they are only shown while searching is
     * true.
     */
    private ArrayList<Music> matchingTracks;
    private TrackListAdapter adapter;
    private ListView listView;
    private TextView emptyView;
    /**
     * Kept so the track can be marked again each time refreshList refills the displayed list.
     */
    private Music playingTrack;
    private EditText searchBox;
    private View searchButton;
    private boolean searching;
    /**
     * Compared with the current text, ignoring case, to tell a real change from a repeat.
     */
    private String lastQuery;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.searchfragment, container, false);

        initViews(rootView);

        // onResume calls refreshList as well, so the list is filled twice when the fragment first
        // appears.
        refreshList();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();

        refreshList();
    }

    private void initViews(View rootView) {
        displayedTracks = new ArrayList<Music>();
        matchingTracks = new ArrayList<Music>();

        listView = rootView.findViewById(R.id.listViewMusic);
        emptyView = rootView.findViewById(R.id.empty_view);
        searchBox = rootView.findViewById(R.id.search_edit_text);
        searchButton = rootView.findViewById(R.id.stop_player);

        // Returning true consumes the long press, so the item click listener does not also fire.
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id) {
                confirmDelete(pos);

                return true;
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                ((HomeActivity) getActivity()).playTrack(displayedTracks.get(pos));
            }
        });

        adapter = new TrackListAdapter(getActivity(), displayedTracks, new TrackListAdapter.OnTrackActionListener() {
            @Override
            public void onShare(Music m) {
                shareTrack(m);
            }

            @Override
            public void onPlay(Music m) {
                ((HomeActivity) getActivity()).playTrack(m);

                // Only the adapter's play button sets Helpers.sessionFlag to 2; a plain row tap
                // plays without touching it.
                Helpers.sessionFlag = 2;
            }
        });

        searchBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Returning true for every action, not only done, marks it as handled, so the text
                // view skips its own default handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    applySearch();
                }

                return true;
            }
        });

        searchBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }


            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // This fires on every keystroke, so filtering happens as the user types; the done
                // key and the button call the same method.
                applySearch();
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                applySearch();
            }
        });

        listView.setAdapter(adapter);


        lastQuery = "";
    }

    public void refreshList() {
        if (displayedTracks != null) {
            displayedTracks.clear();

            // For example, after typing "rock" searching is true and only the matches are copied;
            // after the box is cleared, the full list from Helpers.getDownloadedMusic is copied
            // instead.
            displayedTracks.addAll(searching ? matchingTracks : Helpers.getDownloadedMusic());

            // The mark is applied by id, so a refilled track object that is not playingTrack
            // itself but has the same id is still shown as playing.
            if (playingTrack != null) {
                Music m = Helpers.findById(playingTrack.id, displayedTracks);

                if (m != null) {
                    m.statePlaying = 3;
                }
            }

            adapter.notifyDataSetChanged();

            if (displayedTracks.size() != 0) {
                emptyView.setVisibility(View.GONE);
            } else {
                emptyView.setVisibility(View.VISIBLE);
            }
        }
    }

    private void confirmDelete(final int pos) {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // pos is the index in displayedTracks at the moment of the long press. The
                        // file at that track's url is deleted, dropped from the matches and the list
                        // rebuilt.
                        new File(displayedTracks.get(pos).url).delete();
                        // Removal matches the Music object; when not searching, the matches list
                        // is empty and the refresh takes the downloaded list from Helpers again.
                        matchingTracks.remove(displayedTracks.get(pos));
                        refreshList();
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        break;
                }
            }
        };

        new AlertDialog.Builder(getContext())
                .setMessage(getActivity().getString(R.string.dialog_message_delete_confirmation))
                .setPositiveButton(getActivity().getString(R.string.yes), dialogClickListener)
                .setNegativeButton(getActivity().getString(R.string.no), dialogClickListener)
                .show();
    }

    private void shareTrack(Music m) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("audio/*");
        // The track's file is handed to the chooser as a content uri of the app's file provider.
        intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(getContext(),
                getContext().getPackageName() + ".fileprovider", new File(m.url)));
        // Lets the app picked in the chooser read the content uri.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(Intent.createChooser(intent, getActivity().getString(R.string.share_using)));
    }

    public void showLoading() {
        // getView is null before onCreateView and after the view is destroyed, so both methods
        // must run while the view exists; neither one hides its layout again.
        getView().findViewById(R.id.loading_layout).setVisibility(View.VISIBLE);
    }

    public void showRetry() {
        getView().findViewById(R.id.retry_layout).setVisibility(View.VISIBLE);
    }

    public void setPlayingTrack(Music m) {
        playingTrack = m;

        // m must not be null once the list exists, because its id is read. Every row is reset to 0
        // first, so only the row found by id keeps the playing color.
        if (displayedTracks != null) {
            for (Music track : displayedTracks) {
                track.statePlaying = 0;
            }

            Music listed = Helpers.findById(m.id, displayedTracks);

            if (listed != null) {
                listed.statePlaying = 3;
            }

            adapter.notifyDataSetChanged();
        }
    }

    private void applySearch() {
        String query = searchBox.getText().toString();

        // An unchanged query only brings up the keyboard; a cleared query restores the full list
        if (query.equalsIgnoreCase(lastQuery)) {
            searchBox.requestFocus();

            // Any failure while showing the keyboard, including a null activity, is printed and
            // otherwise ignored.
            try {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);

                imm.showSoftInput(searchBox, 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // For example, with lastQuery "rock", typing "Rock" counts as unchanged and only
            // focuses the box, while typing "roc" clears the matches and filters again.
            lastQuery = query;

            matchingTracks.clear();

            if (query.equals("")) {
                searching = false;
                refreshList();
            } else {
                for (Music m : Helpers.getDownloadedMusic()) {
                    // This is a case-insensitive substring test: the query "ROCK" matches the
                    // title "Hard rock mix".
                    if (m.title.toLowerCase().contains(query.toLowerCase())) {
                        matchingTracks.add(m);
                    }
                }

                searching = true;
                refreshList();
            }
        }
    }
}
