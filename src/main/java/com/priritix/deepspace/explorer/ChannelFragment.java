/*
 * Shows a grid of channels fetched from the search host for the stored user, each with a cover
 * image and a name, and opens LabelsActivity for the tapped channel. onAttach supplies the context
 * and the user, onCreateView builds the grid and the image options, and each onStart fetches the
 * list again and replaces the adapter. Covers load through the shared ImageLoader, which pauses
 * while the grid scrolls or flings.
 */
package com.priritix.deepspace.explorer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.priritix.deepspace.R;
import com.priritix.deepspace.apis.GeniusApi;
import com.priritix.deepspace.models.Explore;
import com.priritix.deepspace.models.User;
import com.priritix.deepspace.processor.ImageParams;
import com.priritix.deepspace.providers.Global;
import com.priritix.deepspace.utils.PrefHelper;

import java.util.ArrayList;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ChannelFragment extends Fragment {

    private Context mContext;

    private ChannelsAdapter mChannels;

    private DisplayImageOptions mDisplayImageOptions;

    private ImageLoader mImageLoader;

    private User mCurrentUser;

    GridView mLayout;

    /**
     * The arguments stay empty; the fragment takes what it needs from preferences when it is
     * attached.
     */
    public static Fragment newInstance() {
        ChannelFragment fragment = new ChannelFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.category_layout, container, false);

        // Resetting the view before loading clears a recycled cell's old cover, so it does not
        // show while the new one loads.
        mDisplayImageOptions = new DisplayImageOptions.Builder()
                .resetViewBeforeLoading(true)
                .build();

        mLayout = (GridView) root.findViewById(R.id.categories);
        mImageLoader = ImageLoader.getInstance();
        // The two true flags pause image loading both while the grid is dragged and while it
        // flings.
        PauseOnScrollListener listener = new PauseOnScrollListener(mImageLoader, true, true);
        mLayout.setOnScrollListener(listener);
        mLayout.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // mChannels is set only when a fetch succeeds, so taps reach this listener only
                // after the grid has an adapter.
                Explore channel = mChannels.getItem(position);
                Intent intent = new Intent(mContext, LabelsActivity.class);
                // The id and name travel as extras; LabelsActivity uses the id for its request and
                // the name as its title.
                intent.putExtra(LabelsActivity.CHANNEL_ID, channel.id);
                intent.putExtra(LabelsActivity.CHANNEL_NAME, channel.name);
                startActivity(intent);
            }
        });
        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs on every start, so coming back to this fragment fetches the channels again.
        fetchChannels();
    }

    @Override
    public void onAttach(Activity activity) {
        // mContext and mCurrentUser are read later by the adapter and by fetchChannels, which
        // needs a stored profile because it reads its id.
        mContext = activity;
        mCurrentUser = PrefHelper.getUserProfile(mContext);
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /* Get channels */
    private void fetchChannels() {
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(Global.SEARCH_HOST)
                .build();
        GeniusApi genius = restAdapter.create(GeniusApi.class);

        Callback<Explore.Collection> cb = new Callback<Explore.Collection>() {
            @Override
            public void success(Explore.Collection collection, Response response) {
                // Each success builds a new adapter from the returned channel list rather than
                // updating the old one.
                mChannels = new ChannelsAdapter(collection.channels);
                mLayout.setAdapter(mChannels);
                mChannels.notifyDataSetChanged();
            }

            @Override
            public void failure(RetrofitError error) {

            }
        };
        // Channels are requested for the user's id from the search host.
        genius.explore(mCurrentUser.id, cb);
    }

    private static class ChannelHolder {
        public ImageView cover;
        public TextView name;
    }

    private class ChannelsAdapter extends ArrayAdapter<Explore> {
        public ChannelsAdapter(ArrayList<Explore> categories) {
            super(mContext, R.layout.category_item, categories);
        }

        @Override
        public View getView(int position, View convert, ViewGroup viewGroup) {
            // A new cell is inflated and tagged with its holder, and a recycled cell gives its
            // holder back through the tag, so findViewById runs only once per cell.
            Explore category = getItem(position);
            ChannelHolder holder;
            if (null == convert) {
                convert = LayoutInflater.from(mContext).inflate(R.layout.category_item,
                        viewGroup, false);
                holder = new ChannelHolder();
                holder.cover = (ImageView) convert.findViewById(R.id.cover);
                holder.name = (TextView) convert.findViewById(R.id.name);
                convert.setTag(holder);
            } else {
                holder = (ChannelHolder) convert.getTag();
            }

            mImageLoader.displayImage(
                    ImageParams.RadioStripeCover(category.cover_url), holder.cover, mDisplayImageOptions
            );
            holder.name.setText(category.name);
            return convert;
        }
    }
}
