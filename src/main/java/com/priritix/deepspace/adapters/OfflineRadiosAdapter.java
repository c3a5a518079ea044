/*
 * Binds the offline radios manager's rows and starts downloads and offline playback from them.
 * getView fills a row from its Radio and the two shared maps, then wires three buttons. The update
 * icon goes through update, which checks the network and hands the radio to OfflineRadioService.
 * Play and pause go to the PlayerService given through setService. The playing row is worked out
 * on each bind from the service's offline radio id, and after a play click the fragment is asked
 * to update the row that played before.
 */
package com.priritix.deepspace.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.squareup.picasso.Picasso;
import com.priritix.deepspace.R;
import com.priritix.deepspace.models.Radio;
import com.priritix.deepspace.processor.ImageParams;
import com.priritix.deepspace.service.OfflineRadioService;
import com.priritix.deepspace.service.PlayerService;
import com.priritix.deepspace.ui.fragments.OfflineRadiosManagerFragment;
import com.priritix.deepspace.views.ProgressPieView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * List adapter for the offline radios manager (OfflineRadiosManagerFragment). Rows are the user's
 * offline radios from the server. The two maps belong to the fragment and are read on every bind:
 * download progress (0-100) and track count, both keyed by radio id. A radio missing from the
 * progress map is not stored on this device.
 */
public class OfflineRadiosAdapter extends ArrayAdapter<Radio> {

    /**
     * Caches the row's child views so a recycled row skips the findViewById lookups; it travels
     * with the row as the row's tag.
     */
    private static class RadioHolder {
        public ImageView cover;
        public TextView title;
        public TextView username;
        public TextView count;
        public ImageView play;
        public ImageView pause;
        public ProgressPieView progress;
        public ImageView icon;
        public TextView name;

        public RadioHolder(View view) {
            cover = (ImageView) view.findViewById(R.id.radio_cover);
            title = (TextView) view.findViewById(R.id.title);
            username = (TextView) view.findViewById(R.id.username);
            count = (TextView) view.findViewById(R.id.desc);
            play = (ImageView) view.findViewById(R.id.play);
            pause = (ImageView) view.findViewById(R.id.pause);
            progress = (ProgressPieView) view.findViewById(R.id.progress);
            icon = (ImageView) view.findViewById(R.id.icon);
            name = (TextView) view.findViewById(R.id.name);
        }
    }

    private Context context;
    /**
     * Null until setService is called; while null, play and pause do nothing and
     * getPlayingPosition returns -1, so no row shows the pause button.
     */
    private PlayerService service;
    /**
     * The fragment's own map, held by reference, so a write made here is seen by the fragment as
     * well.
     */
    private HashMap<String, Integer> progressMap;
    private HashMap<String, Integer> countMap;
    private OfflineRadiosManagerFragment fragment;

    /**
     * radios is kept by reference: the fragment appends pages to it and only notifies.
     */
    public OfflineRadiosAdapter(Context context, ArrayList<Radio> radios,
                                HashMap<String, Integer> progressMap,
                                HashMap<String, Integer> countMap,
                                OfflineRadiosManagerFragment fragment) {
        super(context, R.layout.offline_radio_item, radios);
        this.context = context;
        this.progressMap = progressMap;
        this.countMap = countMap;
        this.fragment = fragment;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final Radio radio = getItem(position);
        final RadioHolder holder;
        // A null convertView means a fresh row: inflate it and attach a new holder. Otherwise
        // reuse the holder an earlier bind left in the tag, which is why every branch below sets
        // all the views it touches.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.offline_radio_item, parent, false);
            holder = new RadioHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (RadioHolder) convertView.getTag();
        }

        holder.title.setText(radio.name);
        holder.username.setText(radio.user.username);
        // Picasso ties the request to the ImageView, so a recycled row's older cover load does not
        // land over this radio's cover.
        Picasso.with(context).load(ImageParams.RadioStripeCover(radio.cover)).into(holder.cover);

        Integer count = countMap.get(radio.id);
        // Setting an empty text when no count is known keeps a recycled row from showing the
        // previous radio's count.
        holder.count.setText(count == null ? "" : context.getString(R.string.offline_radio_tracks, count));

        Integer progress = progressMap.get(radio.id);
        // Example: progress 40 shows the pie at 40 with the processing label and hides the update
        // icon, while 100 or a missing entry falls to the update branch.
        if (progress != null && progress < 100) {
            showProceed(holder, progress);
        } else {
            // Finished, or not stored on this device: both offer the (re)download.
            holder.progress.setVisibility(View.GONE);
            holder.name.setText(context.getString(R.string.update));
            holder.icon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_action_update));
            holder.icon.setVisibility(View.VISIBLE);
        }
        // Set again on every bind, even while the icon is hidden during a download, so the closure
        // holds this row's radio rather than the radio of the row's previous use.
        holder.icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                update(holder, radio);
            }
        });

        // Only a radio stored on this device can be played offline.
        if (progress == null) {
            holder.play.setVisibility(View.GONE);
            holder.pause.setVisibility(View.GONE);
        } else if (position == getPlayingPosition() && !service.isPaused()) {
            holder.play.setVisibility(View.GONE);
            holder.pause.setVisibility(View.VISIBLE);
        } else {
            holder.play.setVisibility(View.VISIBLE);
            holder.pause.setVisibility(View.GONE);
        }
        // The listener captures this bind's position and radio, so it must be replaced whenever
        // the row is recycled.
        holder.play.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Read before play() changes the service's offline radio.
                int oldPosition = getPlayingPosition();
                holder.pause.setVisibility(View.VISIBLE);
                holder.play.setVisibility(View.GONE);
                play(radio.id);
                // When another row was playing, the fragment gets that position with false. With
                // nothing playing before, oldPosition is -1, which also differs from position and
                // is passed along as it is.
                if (oldPosition != position) {
                    fragment.updateListUi(oldPosition, false);
                }
            }
        });
        holder.pause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                holder.pause.setVisibility(View.GONE);
                holder.play.setVisibility(View.VISIBLE);
                pause();
            }
        });

        return convertView;
    }

    /**
     * Rows bound before this call show no pause button until they are bound again.
     */
    public void setService(PlayerService service) {
        this.service = service;
    }

    /**
     * Adapter position of the offline radio loaded in the service, -1 when there is none or it
     * is not in the list.
     */
    public int getPlayingPosition() {
        // Only an offline session counts, and the scan takes the first row with the service's id.
        // Example: the service holds r2 and the rows are r1, r2, r3, so the result is 1.
        if (service != null && service.getIsOffline()) {
            String radioId = service.getOfflineRadioId();
            for (int i = 0; i < getCount(); i++) {
                if (radioId.equals(getItem(i).id)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Same as OfflineRadiosActivity.play. Without a service, nothing happens.
     */
    private void play(String radioId) {
        if (service != null) {
            // For the same radio it resumes only when paused, so a click while that radio plays
            // does nothing. Another id is loaded through the service and replaces the current
            // radio.
            if (service.getOfflineRadioId().equals(radioId)) {
                if (service.isPaused()) {
                    service.play();
                }
            } else {
                service.playOfflineRadioThroughId(radioId);
            }
        }
    }

    private void pause() {
        if (service != null) {
            service.pause();
        }
    }

    /**
     * Network check as in RadiosAdapter: nothing without a network, a confirmation off Wi-Fi.
     */
    private void update(final RadioHolder holder, final Radio radio) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // With no active network the click does nothing and shows nothing. Any other active
        // network type, such as mobile data, asks first: Yes closes the dialog and starts the
        // download, and No only closes it.
        if (netInfo != null) {
            if (netInfo.getType() != ConnectivityManager.TYPE_WIFI) {
                new AlertDialog.Builder(context)
                        .setTitle(context.getString(R.string.offline_radios))
                        .setMessage(context.getString(R.string.network_wifi))
                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                                startDownloadService(holder, radio);
                            }
                        })
                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.cancel();
                            }
                        })
                        .show();
            } else {
                startDownloadService(holder, radio);
            }
        }
    }

    private void startDownloadService(RadioHolder holder, Radio radio) {
        // The row shows the download from 0 at once; the fragment's progress broadcasts move it on.
        progressMap.put(radio.id, 0);
        showProceed(holder, 0);
        Intent intent = new Intent(context, OfflineRadioService.class);
        // The whole Radio goes to the service as a JSON string in the offline_radio extra, so
        // later changes to this object do not reach the service.
        intent.putExtra("offline_radio", new Gson().toJson(radio));
        context.startService(intent);
    }

    /**
     * Shared by the bind and download paths. Hiding the icon means a second download of the same
     * radio cannot be started from this row while the pie shows.
     */
    private void showProceed(RadioHolder holder, int progress) {
        holder.progress.setProgress(progress);
        holder.progress.setVisibility(View.VISIBLE);
        holder.name.setText(context.getString(R.string.offline_processing));
        holder.icon.setVisibility(View.GONE);
    }
}
