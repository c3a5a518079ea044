/*
 * Lists the labels of one channel in a grid and opens RadiosActivity for the tapped label. The
 * channel id and title come from the intent extras set by ChannelFragment, and the stored user's
 * id is sent with the channel id to the search host once, in onCreate. A successful reply replaces
 * the grid's adapter. Cells reuse the category item layout with a holder and load covers through
 * the shared ImageLoader.
 */
package com.priritix.deepspace.explorer;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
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
import com.priritix.deepspace.RadiosActivity;
import com.priritix.deepspace.apis.GeniusApi;
import com.priritix.deepspace.models.Explore;
import com.priritix.deepspace.models.User;
import com.priritix.deepspace.processor.ImageParams;
import com.priritix.deepspace.providers.Global;
import com.priritix.deepspace.utils.PrefHelper;

import java.util.ArrayList;

import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class LabelsActivity extends ActionBarActivity {
    /**
     * Extra keys shared with callers; CHANNEL_ID selects which labels are requested and
     * CHANNEL_NAME becomes the screen title.
     */
    public static final String CHANNEL_ID = "channel_id";
    public static final String CHANNEL_NAME = "channel_name";

    /**
     * Channel id from the launching intent, sent as the second argument of the labels request.
     */
    private String mChannel;

    private User mCurrentUser;

    private Context mContext;

    private DisplayImageOptions mDisplayImageOptions;

    private ImageLoader mImageLoader;

    GridView mLayout;

    LabelsAdapter mLabels;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_labels);

        mContext = this;

        Intent intent = getIntent();
        mChannel = intent.getStringExtra(CHANNEL_ID);
        setTitle(intent.getStringExtra(CHANNEL_NAME));

        mCurrentUser = PrefHelper.getUserProfile(mContext);

        // Resetting before loading keeps a recycled cell from showing the previous label's cover.
        mDisplayImageOptions = new DisplayImageOptions.Builder()
                .resetViewBeforeLoading(true)
                .build();

        mLayout = (GridView) findViewById(R.id.labels);

        mImageLoader = ImageLoader.getInstance();

        // Pauses image loading during both drag scrolls and flings, and resumes it when the grid
        // settles.
        PauseOnScrollListener listener = new PauseOnScrollListener(mImageLoader, true, true);
        mLayout.setOnScrollListener(listener);

        mLayout.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // mLabels exists only after a successful fetch, so this runs only once the grid
                // has been filled.
                Explore label = mLabels.getItem(position);
                Intent intent = new Intent(mContext, RadiosActivity.class);
                intent.putExtra(RadiosActivity.LABEL_ID, label.id);
                intent.putExtra(RadiosActivity.LABEL_NAME, label.name);
                startActivity(intent);
            }
        });

        // Fetched once per creation; unlike ChannelFragment, restarting this activity does not
        // reload the labels.
        fetchLabel();

        ActionBar actionBar = getSupportActionBar();
        actionBar.setElevation(3.6f);
        // Shows the Up arrow; its clicks arrive in onOptionsItemSelected as android.R.id.home.
        actionBar.setDisplayHomeAsUpEnabled(true);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case android.R.id.home:
                // Up is handled as Back, returning to the previous screen instead of starting a
                // new parent.
                super.onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void fetchLabel() {
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(Global.SEARCH_HOST)
                .build();
        GeniusApi genius = restAdapter.create(GeniusApi.class);

        retrofit.Callback<Explore.Collection> cb = new retrofit.Callback<Explore.Collection>() {
            @Override
            public void success(Explore.Collection collection, Response response) {
                // Each success replaces any previous adapter with a new one over the returned
                // labels list.
                mLabels = new LabelsAdapter(collection.labels);
                mLayout.setAdapter(mLabels);
                mLabels.notifyDataSetChanged();
            }

            @Override
            public void failure(RetrofitError error) {

            }
        };
        genius.labels(mCurrentUser.id, mChannel, cb);
    }

    private static class LabelHolder {
        public ImageView cover;
        public TextView name;
    }

    private class LabelsAdapter extends ArrayAdapter<Explore> {
        public LabelsAdapter(ArrayList<Explore> labels) {
            // Reuses the category item layout, so label cells look the same as channel cells.
            super(mContext, R.layout.category_item, labels);
        }

        @Override
        public View getView(int position, View convert, ViewGroup viewGroup) {
            Explore label = getItem(position);
            LabelHolder holder;
            // A new cell is inflated and tagged with its holder, and a recycled cell returns its
            // holder from the tag, so views are looked up only once per cell.
            if (null == convert) {
                convert = LayoutInflater.from(mContext).inflate(R.layout.category_item,
                        viewGroup, false);
                holder = new LabelHolder();
                holder.cover = (ImageView) convert.findViewById(R.id.cover);
                holder.name = (TextView) convert.findViewById(R.id.name);
                convert.setTag(holder);
            } else {
                holder = (LabelHolder) convert.getTag();
            }

            mImageLoader.displayImage(
                    ImageParams.RadioStripeCover(label.cover_url), holder.cover, mDisplayImageOptions
            );
            holder.name.setText(label.name);
            return convert;
        }
    }
}
