/*
 * Shows a grid of explore entries fetched from the search host through Retrofit, in one of two
 * modes chosen by the TYPE argument. CHANNEL lists the current user's channels and opens
 * ExploreActivity for a tapped one. LABEL lists the labels of the channel held by ExploreActivity
 * and opens RadiosActivity. onCreateView reads the mode, and onActivityCreated and onItemClick use
 * it to pick the fetch and the next screen. Each fetch's callback replaces the grid adapter with a
 * new ExploreAdapter over the returned list, and the TOOLBAR argument decides whether the
 * placeholder view and the present menu are shown.
 */
package com.priritix.deepspace.ui.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.priritix.deepspace.PresentActivity;
import com.priritix.deepspace.R;
import com.priritix.deepspace.RadiosActivity;
import com.priritix.deepspace.apis.GeniusApi;
import com.priritix.deepspace.models.Explore;
import com.priritix.deepspace.models.User;
import com.priritix.deepspace.processor.ImageParams;
import com.priritix.deepspace.providers.Common;
import com.priritix.deepspace.providers.Global;
import com.priritix.deepspace.ui.activities.ExploreActivity;
import com.priritix.deepspace.utils.PrefHelper;

import java.util.ArrayList;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ExploreFragment extends Fragment implements AdapterView.OnItemClickListener{

    private static final String TAG = "ExploreFragment";

    /**
     * Argument keys. Both factories set both keys, and onCreateView reads them through
     * getArguments, so the fragment must be built through a factory.
     */
    public static final String TYPE = "type";
    public static final String TOOLBAR = "toolbar";

    /**
     * Values for TYPE. Any other value leaves the grid unfilled and makes taps do nothing.
     */
    public static final int CHANNEL = 1;
    public static final int LABEL = 2;

    private int mType;

    private User mCurrentUser;
    GridView mLayout;

    /**
     * Built anew on each successful fetch and null until then; item clicks read their entry from
     * it.
     */
    private ExploreAdapter mExploreAdapter;

    public static Fragment newInstance(int type) {
        ExploreFragment fragment = new ExploreFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(TYPE, type);
        bundle.putBoolean(TOOLBAR, false);
        fragment.setArguments(bundle);
        return fragment;
    }

    public static Fragment newInstanceWithToolbar(int type) {
        ExploreFragment fragment = new ExploreFragment();
        Bundle bundle = new Bundle();
        bundle.putInt(TYPE, type);
        bundle.putBoolean(TOOLBAR, true);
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
        View root = inflater.inflate(R.layout.explore_layout, container, false);

        // Reveals the placeholder view when the fragment is used with a toolbar.
        if(getArguments().getBoolean(TOOLBAR)) {
            root.findViewById(R.id.place_holder).setVisibility(View.VISIBLE);
        }

        mLayout = (GridView)root.findViewById(R.id.list);
        mLayout.setOnItemClickListener(this);
        mType = getArguments().getInt(TYPE);

        // Needed for onCreateOptionsMenu to be called at all; whether a menu is actually added
        // still depends on TOOLBAR.
        setHasOptionsMenu(true);

        return root;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        switch (mType) {
            case CHANNEL:
                // The host must be a PresentActivity in CHANNEL mode and an ExploreActivity in
                // LABEL mode, or these casts throw.
                mCurrentUser = ((PresentActivity)getActivity()).getCurrentUser();
                fetchChannels();
                break;
            case LABEL:
                mCurrentUser = PrefHelper.getUserProfile(getActivity());
                String channel = ((ExploreActivity)getActivity()).getChannel();
                // With no channel from the host, no request is made and the grid stays empty.
                if(channel != null) {
                    fetchLabel(channel);
                }
                break;
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if(getArguments().getBoolean(TOOLBAR)) {
            inflater.inflate(R.menu.present, menu);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The offline_up item comes from the present menu, which is inflated only with TOOLBAR
        // set, so the PresentActivity cast runs only then. Every item is reported as handled.
        if(item.getItemId() == R.id.offline_up) {
            ((PresentActivity) getActivity()).startOffline();
        }
        return true;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Tapping a channel drills down to its labels, and tapping a label opens its radios; both
        // pass the entry's id and name.
        switch (mType) {
            case CHANNEL:
                gotoLabel(position);
                break;
            case LABEL:
                gotoRadios(position);
                break;
        }
    }

    private void gotoLabel(int position) {
        Explore explore = mExploreAdapter.getItem(position);
        Intent intent = new Intent(getActivity(), ExploreActivity.class);
        intent.putExtra(ExploreActivity.CHANNEL_ID, explore.id);
        intent.putExtra(ExploreActivity.CHANNEL_NAME, explore.name);
        startActivity(intent);
    }

    private void gotoRadios(int position) {
        Explore explore = mExploreAdapter.getItem(position);
        Intent intent = new Intent(getActivity(), RadiosActivity.class);
        intent.putExtra(RadiosActivity.LABEL_ID, explore.id);
        intent.putExtra(RadiosActivity.LABEL_NAME, explore.name);
        startActivity(intent);
    }

    private void fetchChannels() {
        // A new RestAdapter is built for each request against the search host, and the callback
        // runs when the reply arrives.
        RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(Global.SEARCH_HOST).build();
        GeniusApi api = restAdapter.create(GeniusApi.class);
        Callback<Explore.Collection> cb = new Callback<Explore.Collection>() {
            @Override
            public void success(Explore.Collection collection, Response response) {
                // A reply after the user left the screen finds no activity, so nothing is shown.
                if (getActivity() == null) return;
                mExploreAdapter = new ExploreAdapter(collection.channels);
                mLayout.setAdapter(mExploreAdapter);
            }

            // On failure the grid keeps its previous adapter, or stays empty, and the error is shown.
            @Override
            public void failure(RetrofitError error) {
                if (getActivity() != null) Common.showErrorTips(getActivity(), error);
            }
        };
        // Uses the current user's id, so mCurrentUser must be set first, as onActivityCreated
        // does.
        api.explore(mCurrentUser.id, cb);
    }

    private void fetchLabel(String channel) {
        RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(Global.SEARCH_HOST).build();
        GeniusApi genius = restAdapter.create(GeniusApi.class);
        Callback<Explore.Collection> cb = new Callback<Explore.Collection>() {
            @Override
            public void success(Explore.Collection collection, Response response) {
                if (getActivity() == null) return;
                // Same flow as fetchChannels, but the grid takes the reply's labels list instead
                // of its channels.
                mExploreAdapter = new ExploreAdapter(collection.labels);
                mLayout.setAdapter(mExploreAdapter);
            }

            @Override
            public void failure(RetrofitError error) {
                if (getActivity() != null) Common.showErrorTips(getActivity(), error);
            }
        };
        genius.labels(mCurrentUser.id, channel, cb);
    }


    /**
     * Holds a row's views so a recycled row can skip findViewById.
     */
    private static class ExploreHolder {
        public ImageView cover;
        public TextView name;
    }

    private class ExploreAdapter extends ArrayAdapter<Explore> {
        public ExploreAdapter(ArrayList<Explore> categories) {
            super(getActivity(), R.layout.explore_item, categories);
        }

        @Override
        public View getView(int position, View convert, ViewGroup parent) {
            ExploreHolder holder;
            Explore explore = getItem(position);
            // A null convert means there is no row to reuse, so one is inflated and its holder is
            // stored as the tag; otherwise the tag already holds the holder.
            if(convert == null) {
                convert = LayoutInflater.from(getActivity()).inflate(R.layout.explore_item, parent, false);
                holder = new ExploreHolder();
                holder.cover = (ImageView)convert.findViewById(R.id.cover);
                holder.name = (TextView)convert.findViewById(R.id.name);
                convert.setTag(holder);
            } else {
                holder = (ExploreHolder)convert.getTag();
            }
            // The cover URL is passed through ImageParams.ExploreCover before Picasso loads it
            // into the row's image view.
            Picasso.with(getActivity()).load(ImageParams.ExploreCover(explore.cover_url)).into(holder.cover);
            holder.name.setText(explore.name);
            return convert;
        }
    }

}
