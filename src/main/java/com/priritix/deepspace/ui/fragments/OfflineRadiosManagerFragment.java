/*
 * Shows the signed-in user's offline radios with download progress and delete, loading further
 * pages as the list scrolls. A loader reads local radio rows into per-radio_id progress and count
 * maps, then a second loader refines the counts from the track map. When that finishes, two server
 * calls start. One fetches the first page of radios and builds the adapter around the shared maps.
 * The other sends the local ids and clears the cache and local row of each id the server returns.
 * Progress broadcasts update visible rows while the fragment is resumed, and a long press deletes
 * a radio locally and on the server.
 */
package com.priritix.deepspace.ui.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.qiniu.android.utils.StringUtils;
import com.priritix.deepspace.R;
import com.priritix.deepspace.adapters.OfflineRadiosAdapter;
import com.priritix.deepspace.models.Notice;
import com.priritix.deepspace.models.Radio;
import com.priritix.deepspace.models.User;
import com.priritix.deepspace.providers.Common;
import com.priritix.deepspace.providers.Global;
import com.priritix.deepspace.providers.OfflineRadioProvider;
import com.priritix.deepspace.service.OfflineRadioService;
import com.priritix.deepspace.service.PlayerService;
import com.priritix.deepspace.service.UserService;
import com.priritix.deepspace.storage.YuFmContract;
import com.priritix.deepspace.utils.ApiHelper;
import com.priritix.deepspace.utils.PrefHelper;
import com.priritix.deepspace.views.ProgressPieView;

import java.util.ArrayList;
import java.util.HashMap;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class OfflineRadiosManagerFragment extends ListFragment implements
        LoaderManager.LoaderCallbacks<Cursor>,
        AdapterView.OnItemLongClickListener,
        AbsListView.OnScrollListener {

    private static final String TAG = "OfflineRadiosManager";
    /**
     * A page of exactly this size means more may follow, so onScroll asks for another page only
     * when mLastRadiosCount equals it.
     */
    private static final int PER_PAGE = 20;

    private PlayerService mService;

    private BroadcastReceiver mReceiver;

    /**
     * Loader ids: LOAD_TRACKS_MAP is started only from onLoadFinished of LOAD_RADIOS, so the two
     * loads run in sequence.
     */
    private static final int LOAD_RADIOS = 1;
    private static final int LOAD_TRACKS_MAP = 2;

    /**
     * Download percentage per radio_id, filled from the radio rows; its keys are also the ids sent
     * to getDiffOfflineRadios, and the same map object is passed to the adapter.
     */
    private HashMap<String, Integer> mRadiosProgressMap = new HashMap<>();
    /**
     * Count per radio_id, first taken from the radio rows and then overwritten by track-map rows
     * for any id present there; ids absent from the track map keep the earlier value.
     */
    private HashMap<String, Integer> mRadiosCountMap = new HashMap<>();

    /**
     * Null until the first page arrives; onScroll cannot read it earlier because mLastRadiosCount
     * starts at 0.
     */
    private ArrayList<Radio> mRadioList;
    private OfflineRadiosAdapter mAdapter;

    /**
     * Keeps page requests from overlapping: set before appendOfflineRadios sends and cleared in
     * both of its callbacks.
     */
    private Boolean mRequestSend = false;
    private int mCurrentPosition = -1;

    private User mCurrentUser;

    /**
     * Size of the most recently received page, 0 before any.
     */
    private int mLastRadiosCount = 0;

    public static OfflineRadiosManagerFragment newInstance() {
        OfflineRadiosManagerFragment fragment = new OfflineRadiosManagerFragment();

        return fragment;
    }

    public OfflineRadiosManagerFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_offline_radios_manager, container, false);
        ListView list = (ListView) view.findViewById(android.R.id.list);

        list.setOnItemLongClickListener(this);
        list.setOnScrollListener(this);

        // Starts the loader chain; initLoader with an id that already exists reuses that loader,
        // so a recreated view gets the existing cursor again.
        getLoaderManager().initLoader(LOAD_RADIOS, null, this);

        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // getOfflineRadios and appendOfflineRadios read this user's id when they send.
        mCurrentUser = PrefHelper.getUserProfile(getActivity());

        // Created once here but registered only from onResume to onPause, so progress broadcasts
        // sent while paused are not received.
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                switch(intent.getAction()) {
                    case "com.priritix.deepspace.action_download_progress":
                        // Radio id and percentage come from extras; a missing percentage reads as
                        // 0.
                        updateDownloadProgress(
                                intent.getStringExtra("com.priritix.deepspace.action_download_radio"),
                                intent.getIntExtra("com.priritix.deepspace.action_download_progress", 0)
                        );
                        break;
                }
            }
        };
    }

    @Override
    public void onResume() {
        super.onResume();

        if (mReceiver != null) {
            LocalBroadcastManager manager = LocalBroadcastManager.getInstance(getActivity());
            manager.registerReceiver(mReceiver, new IntentFilter("com.priritix.deepspace.action_download_progress"));
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (mReceiver != null) {
            LocalBroadcastManager manager = LocalBroadcastManager.getInstance(getActivity());
            manager.unregisterReceiver(mReceiver);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // An unknown id yields a null loader.
        Loader<Cursor> loader = null;

        switch (id) {
            case LOAD_RADIOS:
                loader = new CursorLoader(getActivity(),
                        OfflineRadioProvider.CONTENT_RADIO_URI,
                        YuFmContract.RADIO_PROJECTION,
                        null, null, null
                        );
                break;
            case LOAD_TRACKS_MAP:
                // A null projection asks for all columns; only radio_id and count are read.
                loader = new CursorLoader(getActivity(),
                        OfflineRadioProvider.TRACK_MAP_URI,
                        null,
                        null, null, null
                );
                break;
        }

        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        switch (loader.getId()) {
            case LOAD_RADIOS:
                // The loader owns the cursor and hands it again to a new view: read it from the top, leave it open.
                cursor.moveToPosition(-1);
                while (cursor.moveToNext()) {
                    mRadiosProgressMap.put(cursor.getString(cursor.getColumnIndex("radio_id")),
                                   cursor.getInt(cursor.getColumnIndex("progress")));

                    mRadiosCountMap.put(cursor.getString(cursor.getColumnIndex("radio_id")),
                            cursor.getInt(cursor.getColumnIndex("count")));
                }

                // The track counts load next; both requests run once that map is filled too.
                // getDiffOfflineRadios sends the keys of mRadiosProgressMap, so it must follow the loop.
                getLoaderManager().initLoader(LOAD_TRACKS_MAP, null, this);
                break;
            case LOAD_TRACKS_MAP:
                // Rewound for the same reason as the radio cursor, since the loader may deliver it
                // again.
                cursor.moveToPosition(-1);
                while (cursor.moveToNext()) {

                    mRadiosCountMap.put(cursor.getString(cursor.getColumnIndex("radio_id")),
                            cursor.getInt(cursor.getColumnIndex("count")));
                }

                // The two requests run independently; neither waits for the other's answer.
                getOfflineRadios();
                getDiffOfflineRadios();
                break;
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
        // The item at position is looked up only when the user confirms, not when the dialog
        // opens.
        AlertDialog dialog = new AlertDialog.Builder(getActivity())
                .setTitle(R.string.delete_description)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Radio radio = mAdapter.getItem(position);

                        // Deletion order: clear the cached files through the service, delete the
                        // local row by id, ask the server to delete, then drop the item from the
                        // adapter.
                        Intent intent = new Intent(getActivity(), OfflineRadioService.class);
                        intent.setAction("com.priritix.deepspace.ACTION_CLEAN_CACHE");
                        intent.putExtra("offline_radio_id", radio.id);
                        getActivity().startService(intent);

                        getActivity().getContentResolver().delete(
                                Uri.parse("content://com.priritix.deepspace.offline/offline_radios/" + radio.id),
                                null, null
                        );

                        deleteOfflineRadio(radio);

                        mAdapter.remove(radio);
                        mAdapter.notifyDataSetChanged();
                    }
                })
                .setNegativeButton(R.string.discard, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                })
                .create();

        dialog.show();

        return true;
    }


    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                         int totalItemCount) {
        // Example: 20 items loaded, 8 visible from item 11 gives 11 + 8 + 2 = 21 > 20, so the next
        // page is requested if the last page was full and no request is pending.
        if((firstVisibleItem + visibleItemCount + 2) > totalItemCount
                && mLastRadiosCount == PER_PAGE
                && mRequestSend == false) {
            // The last loaded radio's radio_offline_id is what appendOfflineRadios sends as the
            // page position.
            Radio lastRadio = mRadioList.get(mRadioList.size() - 1);

            appendOfflineRadios(lastRadio);
        }
    }

    /**
     * Works before or after the adapter exists, because getOfflineRadios passes the stored service
     * to each adapter it builds.
     */
    public void setService (PlayerService service) {
        mService = service;
        if (mAdapter != null) {
            mAdapter.setService(service);
        }
    }

    public void setCurrentRadioId(String currentRadioId) {

    }

    /**
     * Only rows on screen are changed; off-screen rows and the progress map are not touched here.
     */
    private void updateDownloadProgress(String radioId, int progress) {
        if (Common.isEmpty(radioId) || mAdapter == null) {
            return ;
        }

        int first = getListView().getFirstVisiblePosition();
        int last = getListView().getLastVisiblePosition();

        for (int i = first; i <= last; i++) {
            Radio radio = mAdapter.getItem(i);

            if (radio.id.equals(radioId)) {
                // Child indexes count from the first visible row: with first at 5, position 7 is
                // child 2.
                View view = getListView().getChildAt(i - first);

                ProgressPieView proceed = (ProgressPieView) view.findViewById(R.id.progress);

                proceed.setProgress(progress);

                // At 100 the pie is hidden and the label and icon switch to the update text and
                // icon.
                if (progress == 100) {
                    proceed.setVisibility(View.GONE);

                    // Update Text
                    TextView tv = (TextView) view.findViewById(R.id.name);
                    tv.setText(getString(R.string.update));

                    // Update Icon
                    ImageView icon = (ImageView) view.findViewById(R.id.icon);
                    icon.setImageDrawable(getResources().getDrawable(R.drawable.ic_action_update));
                    icon.findViewById(R.id.icon).setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Passes the adapter's playing position to updateListUi, which changes nothing unless that row
     * is on screen.
     */
    public void updatePlayingState(boolean isPlaying) {
        if (mAdapter != null) {
            int position = mAdapter.getPlayingPosition();
            updateListUi(position, isPlaying);
        }
    }

    public void updateListUi(int position, boolean status) {
        int first = getListView().getFirstVisiblePosition();
        int last = getListView().getLastVisiblePosition();

        // A position of -1 or any row scrolled away fails this range test, so nothing changes.
        if (first <= position && position <= last) {
            View convertView = getListView().getChildAt(position - first);
            playButtonToggle(convertView, status);
        }
    }

    private void deleteOfflineRadio(Radio radio) {
        UserService userService = ApiHelper.build(Global.HOST).create(UserService.class);
        // Both callbacks are empty, so the result of the server delete is not acted on.
        userService.deleteOfflineRadio(PrefHelper.getAuthenticationToken(getActivity()),
                          radio.id, new Callback<Notice>() {
            @Override
            public void success(Notice notice, Response response) {

            }

            @Override
            public void failure(RetrofitError error) {

            }
        });
    }

    private void getDiffOfflineRadios() {
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(Global.HOST)
                .build();

        UserService userService = restAdapter.create(UserService.class);

        // Local ids are joined with commas in HashMap iteration order: keys "a" and "b" give "a,b"
        // or "b,a".
        String radioIds = StringUtils.join(mRadiosProgressMap.keySet().toArray(new String[mRadiosProgressMap.size()]), ",");
        // The answer may come after the user has left this screen
        final Context context = getActivity().getApplicationContext();

        userService.getDiffOfflineRadios(PrefHelper.getAuthenticationToken(getActivity()),
                radioIds, new Callback<Radio.DiffOfflineRadios>() {
            @Override
            public void success(Radio.DiffOfflineRadios diffOfflineRadios, Response response) {
                // The server answers with comma-separated ids; each gets the same cache clean and
                // local row delete as a manual delete, without the server call or an adapter
                // change.
                if (!Common.isEmpty(diffOfflineRadios.radio_ids)) {

                    String[] radioIds = diffOfflineRadios.radio_ids.split(",");

                    for (int i = 0; i < radioIds.length; i++ ) {
                        Intent intent = new Intent(context, OfflineRadioService.class);
                        intent.setAction("com.priritix.deepspace.ACTION_CLEAN_CACHE");
                        intent.putExtra("offline_radio_id", radioIds[i]);
                        context.startService(intent);

                        context.getContentResolver().delete(
                                Uri.parse("content://com.priritix.deepspace.offline/offline_radios/" + radioIds[i]),
                                null, null
                        );
                    }
                }
            }

            @Override
            public void failure(RetrofitError error) {
            }
        });
    }

    private void getOfflineRadios() {
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(Global.HOST)
                .build();

        UserService userService = restAdapter.create(UserService.class);
        // A null page position requests the first page; appendOfflineRadios passes the last item's
        // radio_offline_id instead.
        userService.getOfflineRadios(PrefHelper.getAuthenticationToken(getActivity()),
                mCurrentUser.id, null, new Callback<Radio.OfflineCollection>() {
            @Override
            public void success(Radio.OfflineCollection radioCollection, Response response) {
                // the user has left this screen
                if (getActivity() == null) return;
                // Replaces the list and builds a new adapter; paging is enabled only if this first
                // page held exactly PER_PAGE items.
                mRadioList = radioCollection.radio_offlines;
                mLastRadiosCount = mRadioList.size();

                mAdapter = new OfflineRadiosAdapter(getActivity(), mRadioList,
                        mRadiosProgressMap, mRadiosCountMap, OfflineRadiosManagerFragment.this);

                if (mService != null) mAdapter.setService(mService);

                setListAdapter(mAdapter);
            }

            @Override
            public void failure(RetrofitError error) {
                error.printStackTrace();
                if (getActivity() != null) Common.showErrorTips(getActivity(), error);
            }
        });
    }

    private void appendOfflineRadios(Radio radio) {
        mRequestSend = true;

        UserService userService = ApiHelper.build(Global.HOST).create(UserService.class);
        userService.getOfflineRadios(PrefHelper.getAuthenticationToken(getActivity()),
                mCurrentUser.id, radio.radio_offline_id, new Callback<Radio.OfflineCollection>() {
            @Override
            public void success(Radio.OfflineCollection radioCollection, Response response) {
                // Appends to mRadioList, the list the adapter was built with, before notifying it
                // of the change.
                mRadioList.addAll(radioCollection.radio_offlines);
                // A page smaller than PER_PAGE stops further loading.
                mLastRadiosCount = radioCollection.radio_offlines.size();
                mAdapter.notifyDataSetChanged();
                mRequestSend = false;
            }

            @Override
            public void failure(RetrofitError error) {
                // Clearing the flag on failure lets the next scroll retry the same page.
                mRequestSend = false;
                error.printStackTrace();
            }
        });

    }

    /**
     * Shows exactly one of the pause and play views for the row.
     */
    private void playButtonToggle(View view, boolean isPlaying) {
        if (isPlaying) {
            View pause = view.findViewById(R.id.pause);
            pause.setVisibility(View.VISIBLE);

            View play = view.findViewById(R.id.play);
            play.setVisibility(View.GONE);

        } else {
            View pause = view.findViewById(R.id.pause);
            pause.setVisibility(View.GONE);

            View play = view.findViewById(R.id.play);
            play.setVisibility(View.VISIBLE);
        }
    }
}
