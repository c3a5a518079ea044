/*
 * Lists radios stored for offline play and marks which one is playing. onAttach starts a loader
 * for a per-radio count map. When it finishes, the counts are stored by radio id and the radios
 * loader is started; its rows become Radio objects with avatar and cover paths built under the
 * cache folder and are shown through a LocalRadiosAdapter. The player service can arrive before or
 * after that adapter, so it is kept in mService and handed over by whichever side comes second.
 * Play state lives in mCurrentRadioId and mCurrentPosition, which the play and pause buttons of
 * OfflineRadiosAdapter rows update and updateListUi redraws.
 */
package com.priritix.deepspace.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.priritix.deepspace.R;
import com.priritix.deepspace.adapters.LocalRadiosAdapter;
import com.priritix.deepspace.models.Radio;
import com.priritix.deepspace.models.User;
import com.priritix.deepspace.providers.OfflineRadioProvider;
import com.priritix.deepspace.service.PlayerService;
import com.priritix.deepspace.storage.YuFmContract;
import com.priritix.deepspace.ui.activities.OfflineRadiosActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class OfflineRadiosFragment extends RadioListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Loader ids. The track map loader runs first and starts the radios loader from its results.
     */
    private static final int LOAD_RADIOS = 1;
    private static final int LOAD_TRACKS_MAP = 2;

    private LocalRadiosAdapter mAdapter;

    /**
     * Count per radio id from the track map; a repeated id keeps the count from its last row.
     */
    private HashMap<String, Integer> mRadiosCountMap = new HashMap<>();

    /**
     * Folder on external storage with one subfolder per radio id, each holding cover.png and the
     * user's avatar named by user id plus .png.
     */
    private static File mCacheRoot;

    /**
     * List position of the playing row, or -1 when there is none. -1 falls outside any visible
     * range, so updateListUi then changes nothing.
     */
    private int mCurrentPosition = -1;
    /**
     * Id of the playing radio. It starts empty, so no row matches until one is set.
     */
    private String mCurrentRadioId = "";
    private PlayerService mService;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        mCacheRoot = new File(Environment.getExternalStorageDirectory().toString(), "com.priritix.deepspace");
    }

    public static OfflineRadiosFragment newInstance() {
        OfflineRadiosFragment fragment = new OfflineRadiosFragment();
        Bundle bundle = new Bundle();
        fragment.setArguments(bundle);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_offline_radios, container, false);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity, OFFLINE);
        // Only the track map loader is started here; the radios loader waits for it so the counts
        // are in place first.
        getLoaderManager().initLoader(LOAD_TRACKS_MAP, null, this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader loader = null;
        switch (id) {
            case LOAD_RADIOS:
                // Radio rows come from the offline provider with the contract's projection, no
                // filter and no sort order.
                loader = new CursorLoader(getActivity(), OfflineRadioProvider.CONTENT_RADIO_URI,
                        YuFmContract.RADIO_PROJECTION, null, null, null);
                break;
            case LOAD_TRACKS_MAP:
                loader = new CursorLoader(getActivity(), OfflineRadioProvider.TRACK_MAP_URI, null, null, null, null);
                break;
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        switch (loader.getId()) {
            case LOAD_RADIOS:
                ArrayList<Radio> radios = new ArrayList<>();
                // The loader owns each cursor and hands it again to a new view: read from the top, leave it open.
                data.moveToPosition(-1);
                while (data.moveToNext()) {
                    Radio radio = new Radio();
                    User user = new User();
                    radio.name = data.getString(data.getColumnIndex("radio_name"));
                    radio.id = data.getString(data.getColumnIndex("radio_id"));
                    user.username = data.getString(data.getColumnIndex("username"));
                    // Paths follow the cache layout: a radio with id r1 and user u7 gets
                    // root/r1/u7.png as avatar and root/r1/cover.png as cover.
                    user.avatar_url = new File(new File(mCacheRoot, radio.id), data.getString(data.getColumnIndex("user_id")) + ".png").toString();
                    radio.user = user;
                    radio.cover_url = new File(new File(mCacheRoot, radio.id), "cover.png").toString();
                    radios.add(radio);
                }
                mAdapter = new LocalRadiosAdapter(getActivity(), radios);
                // If setService ran before the list existed, the stored service is handed to the
                // new adapter here.
                if(mService != null) {
                    mAdapter.setService(mService);
                }
                setListAdapter(mAdapter);
                break;
            case LOAD_TRACKS_MAP:
                data.moveToPosition(-1);
                while (data.moveToNext()) {
                    mRadiosCountMap.put(data.getString(data.getColumnIndex("radio_id")),
                            data.getInt(data.getColumnIndex("count")));
                }
                // Started only after the counts are read; initLoader reuses an existing loader
                // with this id rather than creating another.
                getLoaderManager().initLoader(LOAD_RADIOS, null, this);
                break;
        }
    }


    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    @Override
    public void setService(PlayerService service) {
        super.setService(service);
        mService = service;
        // If the adapter does not exist yet, onLoadFinished passes mService to it later.
        if(mAdapter != null) {
            mAdapter.setService(mService);
        }
    }

    /**
     * Marks the row at the stored mCurrentPosition as playing. That position is set by bindView or
     * a play click; it is not looked up from the id here.
     */
    public void setCurrentRadioId(String id) {
        mCurrentRadioId = id;
        updatePlayingState(true);
    }

    public void updatePlayingState(boolean isPlaying) {
        updateListUi(mCurrentPosition, isPlaying);
    }

    private void updateListUi(int position, boolean isPlaying) {
        // Only visible rows have child views, so the position is mapped to a child index. With
        // rows 3 to 8 on screen, position 5 is child 2 and position 10 is skipped.
        int start = getListView().getFirstVisiblePosition();
        int end = getListView().getLastVisiblePosition();
        if(start <= position && position <= end) {
            View view = getListView().getChildAt(position - start);
            playButtonToggle(view, isPlaying);
        }
    }

    private void playButtonToggle(View view, boolean isPlaying) {
        if(isPlaying) {
            view.findViewById(R.id.pause).setVisibility(View.VISIBLE);
            view.findViewById(R.id.play).setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.pause).setVisibility(View.GONE);
            view.findViewById(R.id.play).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Binds radio cursor rows to views. Each row's play and pause buttons update the shared play
     * state as well as the row itself.
     */
    private class OfflineRadiosAdapter extends CursorAdapter {

        public OfflineRadiosAdapter(Context context, Cursor cursor) {
            super(context, cursor, 0);
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // Each new row gets a RadioHolder as its tag so bindView can reach its views without
            // lookups.
            View view = LayoutInflater.from(context).inflate(R.layout.radio_item_offline, null);
            RadioHolder holder = new RadioHolder();
            holder.cover = (ImageView)view.findViewById(R.id.radio_cover);
            holder.play = (ImageView)view.findViewById(R.id.radio_play);
            holder.pause = (ImageView)view.findViewById(R.id.radio_pause);
            holder.radioName = (TextView)view.findViewById(R.id.title);
            holder.detailRadioName = (TextView)view.findViewById(R.id.unfold_title);
            holder.username = (TextView)view.findViewById(R.id.username);
            view.setTag(holder);
            return view;
        }

        @Override
        public void bindView(final View view, Context context, Cursor cursor) {
            final RadioHolder holder = (RadioHolder)view.getTag();
            holder.radioName.setText(cursor.getString(cursor.getColumnIndex("radio_name")));
            holder.username.setText(cursor.getString(cursor.getColumnIndex("username")));
            Integer downloadedTracks = mRadiosCountMap.get(cursor.getString(cursor.getColumnIndex("radio_id")));
            final String id = cursor.getString(cursor.getColumnIndex("radio_id"));
            Picasso.with(getActivity()).load(new File(new File(mCacheRoot, id), "cover.png")).into(holder.cover);
            // The row of the current radio shows pause and records its cursor position as
            // mCurrentPosition.
            if(mCurrentRadioId.equals(id)) {
                mCurrentPosition = cursor.getPosition();
                holder.play.setVisibility(View.GONE);
                holder.pause.setVisibility(View.VISIBLE);
            } else {
                holder.play.setVisibility(View.VISIBLE);
                holder.pause.setVisibility(View.GONE);
            }
            // The tag carries the row's position to the click listener, which is set again each
            // time the view is rebound.
            holder.play.setTag(cursor.getPosition());
            holder.play.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    holder.play.setVisibility(View.GONE);
                    holder.pause.setVisibility(View.VISIBLE);
                    ((OfflineRadiosActivity)getActivity()).play(id);
                    // When switching radios, the previous row is reset to play before the new id
                    // and position are stored. A second play on the same radio only calls play
                    // again.
                    if(!mCurrentRadioId.equals(id)) {
                        updateListUi(mCurrentPosition, false);
                        mCurrentRadioId = id;
                        mCurrentPosition = (Integer)v.getTag();
                    }
                }
            });
            holder.pause.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    holder.play.setVisibility(View.VISIBLE);
                    holder.pause.setVisibility(View.GONE);
                    // With no playing position stored, a later updatePlayingState changes no row
                    // until bindView or a play click sets one.
                    mCurrentPosition = -1;
                    ((OfflineRadiosActivity)getActivity()).pause();
                }
            });
        }
    }



    /**
     * View holder for OfflineRadiosAdapter rows, stored as each row's tag.
     */
    private static class RadioHolder {
        ImageView cover;
        ImageView play;
        ImageView pause;
        TextView radioName;
        TextView detailRadioName;
        TextView username;
    }

}
