/*
 * Binds each Radio into a list row, reusing inflated rows through a holder kept in the view tag,
 * and wires the row's like, remix, share, play/pause and offline-download controls. Like and remix
 * calls go through a Retrofit RadioService built from one RestAdapter, sending the stored token.
 * Play and pause go to the PlayerService passed to setService, and do nothing while it is null.
 * The row at selectPosition is unfolded on each getView and every other row is folded to the
 * height dimension given at construction. Offline state maps a radio id to true when its download
 * is finished, false while it is processing, and no entry when it was never started.
 */
package com.priritix.deepspace.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.squareup.picasso.Picasso;
import com.priritix.deepspace.R;
import com.priritix.deepspace.ShareActivity;
import com.priritix.deepspace.models.Notice;
import com.priritix.deepspace.models.Radio;
import com.priritix.deepspace.models.User;
import com.priritix.deepspace.processor.ImageParams;
import com.priritix.deepspace.providers.Common;
import com.priritix.deepspace.providers.Global;
import com.priritix.deepspace.service.OfflineRadioService;
import com.priritix.deepspace.service.PlayerService;
import com.priritix.deepspace.service.RadioService;
import com.priritix.deepspace.utils.OfflineHelper;
import com.priritix.deepspace.utils.PrefHelper;

import java.util.ArrayList;
import java.util.HashMap;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * List adapter for radio rows. At most one row, the one at selectPosition, is unfolded to show its
 * profile, details and play controls. Offline state, user profile and token are read once here and
 * kept for the adapter's lifetime; the offline state then adds the downloads its rows start.
 */
public class RadiosAdapter extends ArrayAdapter<Radio> {

    /**
     * Holds the row's child views so each is looked up once, when the row is inflated; getView
     * stores it as the row's tag and reads it back for recycled rows.
     */
    private static class RadioHolder {
        public ImageView avatar;
        public ImageView cover;
        public ImageView isLike;
        public ImageView isLiked;
        public View detail;
        public View profile;
        public ImageView radioPlay;
        public ImageView radioPause;
        public TextView title;
        public TextView unfoldTitle;
        public TextView username;
        public TextView likeCount;
        public View share;
        public View likeToggle;
        public View remix;
        public View offline;
        public TextView offlineDesc;
        public View offlineProceed;
        public View offlineFinished;
        /** The radio the row is bound to now. */
        public Radio radio;

        public RadioHolder(View view) {
            avatar = (ImageView) view.findViewById(R.id.avatar);
            cover = (ImageView) view.findViewById(R.id.radio_cover);
            isLike = (ImageView) view.findViewById(R.id.is_like);
            isLiked = (ImageView) view.findViewById(R.id.is_liked);
            detail = view.findViewById(R.id.detail);
            profile = view.findViewById(R.id.profile);
            radioPlay = (ImageView) view.findViewById(R.id.radio_play);
            radioPause = (ImageView) view.findViewById(R.id.radio_pause);
            title = (TextView) view.findViewById(R.id.title);
            unfoldTitle = (TextView) view.findViewById(R.id.unfold_title);
            username = (TextView) view.findViewById(R.id.username);
            likeCount = (TextView) view.findViewById(R.id.like_count);
            share = view.findViewById(R.id.share);
            likeToggle = view.findViewById(R.id.like_toggle);
            remix = view.findViewById(R.id.remix);
            offline = view.findViewById(R.id.offline);
            offlineDesc = (TextView) view.findViewById(R.id.offline_desc);
            offlineProceed = view.findViewById(R.id.offline_proceed);
            offlineFinished = view.findViewById(R.id.offline_finished);
        }
    }

    private Context context;
    /**
     * -1 matches no position, since positions start at 0, so no row is unfolded until
     * setSelectPosition is called.
     */
    private int selectPosition = -1;
    /**
     * Null until setService is called; play, pause and unfoldView all check for null before using
     * it.
     */
    private PlayerService service;
    private RestAdapter restAdapter;
    private String token;
    /**
     * A dimension resource id, not a pixel size; foldView resolves it each time it sets a folded
     * row's height.
     */
    private int itemHeightId;
    /**
     * Keyed by radio id; the value is true when the download is finished and false while it is
     * processing.
     */
    private HashMap<String, Boolean> offlineRadiosMap;
    private int offlineRadiosCount;
    /**
     * Read once; startDownloadService takes the offline download limit from this profile.
     */
    private User currentUser;

    public RadiosAdapter(Context context, ArrayList<Radio> radios, int itemHeightId) {
        super(context, R.layout.radio_item, radios);
        this.context = context;
        currentUser = PrefHelper.getUserProfile(context);
        this.itemHeightId = itemHeightId;
        // Read here and kept up by startDownloadService, which checks its limit against this count.
        offlineRadiosMap = OfflineHelper.getOfflineRadioIds(context);
        offlineRadiosCount = OfflineHelper.getOfflineRadioCount(context);
        // Built once and reused; each click creates its own RadioService from it.
        restAdapter = new RestAdapter.Builder()
                .setEndpoint(Global.HOST)
                .build();
        token = PrefHelper.getAuthenticationToken(context);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final Radio radio = getItem(position);
        final RadioHolder holder;
        // A null convertView means a new row must be inflated and given a holder; otherwise the
        // recycled row's holder is reused, along with whatever state the last bind left on its
        // views.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.radio_item, parent, false);
            holder = new RadioHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (RadioHolder) convertView.getTag();
        }

        // Set on every bind, so the like callback can tell whether the row has been rebound to
        // another radio while its request was in flight.
        holder.radio = radio;
        // Listeners are set again on every bind, replacing those of the row's earlier radio, so
        // each click acts on the radio and holder captured here.
        holder.likeToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RadioService radioService = restAdapter.create(RadioService.class);
                Callback<Notice> callback = new Callback<Notice>() {
                    @Override
                    public void success(Notice n, Response response) {
                        // The new count builds on radio.likes_count, which each toggle updates with
                        // is_liked, so a rebound row shows it. The row changes only while it still
                        // shows this radio.
                        int count = radio.likes_count;
                        // Only the status "like" counts as liked; any other status unlikes. With
                        // likes_count 5, "like" gives 6 and any other status gives 4.
                        radio.is_liked = n.status.equals("like");
                        if (radio.is_liked) {
                            radio.likes_count = count + 1;
                        } else {
                            count -= 1;
                            // The count is clamped at zero: a radio at 0 that gets unliked
                            // computes -1 and still has 0.
                            radio.likes_count = count > 0 ? count : 0;
                        }
                        if (holder.radio == radio) {
                            holder.likeCount.setText(radio.likes_count.toString());
                            toggleRadioLike(holder, radio.is_liked);
                        }
                    }

                    @Override
                    public void failure(RetrofitError e) {
                        // On failure the radio and the row are left as they were.
                        Common.showErrorTips(context, e);
                    }
                };
                radioService.likeToggle(token, radio.id, callback);
            }
        });
        // Only the value 1 shows the remix control; any other value hides it.
        if (radio.can_remix == 1) {
            holder.remix.setVisibility(View.VISIBLE);
        } else {
            holder.remix.setVisibility(View.GONE);
        }
        // The view's tag is not cleared on rebind, so a recycled row remembers the last radio
        // remixed from it; a tap for a different radio still sends a request.
        holder.remix.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // the tag holds the radio whose remix request was already sent from this view
                if (!radio.id.equals(v.getTag())) {
                    // The tag is set before the request is sent, so further taps for this radio
                    // send nothing, whatever the outcome.
                    v.setTag(radio.id);
                    RadioService radioService = restAdapter.create(RadioService.class);
                    Callback<Notice> callback = new Callback<Notice>() {
                        @Override
                        public void success(Notice n, Response response) {
                            Common.showTips(context, context.getResources().getString(R.string.remix_success));
                        }

                        @Override
                        public void failure(RetrofitError e) {
                            Common.showErrorTips(context, e);
                        }
                    };
                    radioService.tmpRemix(token, radio.id, callback);
                }
            }
        });
        // Like count, like icons, titles and images are rewritten on every bind so a recycled row
        // shows nothing of its earlier radio.
        holder.likeCount.setText(radio.likes_count.toString());
        toggleRadioLike(holder, radio.is_liked);
        holder.title.setText(radio.name);
        holder.unfoldTitle.setText(radio.name);
        holder.username.setText(radio.user.username);
        // Picasso loads the images off the main thread; the URLs come from ImageParams built on
        // the radio's cover and the user's avatar.
        Picasso.with(context).load(ImageParams.RadioStripeCover(radio.cover)).into(holder.cover);
        Picasso.with(context).load(ImageParams.UserAvatar(radio.user.avatar_url)).into(holder.avatar);
        // The icons swap at once on tap, before the service has acted on the request.
        holder.radioPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                holder.radioPause.setVisibility(View.VISIBLE);
                holder.radioPlay.setVisibility(View.GONE);
                play(radio);
            }
        });
        holder.radioPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                holder.radioPause.setVisibility(View.GONE);
                holder.radioPlay.setVisibility(View.VISIBLE);
                pause();
            }
        });
        holder.share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ShareActivity gets the radio's id, name, author name and cover URL as string
                // extras.
                Intent intent = new Intent(context, ShareActivity.class);
                intent.putExtra("radio_id", radio.id);
                intent.putExtra("radio_name", radio.name);
                intent.putExtra("radio_author", radio.user.username);
                intent.putExtra("radio_url", radio.cover);
                context.startActivity(intent);
            }
        });

        // No entry means the radio has never been queued for download, so only this branch offers
        // the download button.
        if (offlineRadiosMap.get(radio.id) == null) {
            // A recycled row may still show another radio's finished or processing state.
            holder.offline.setVisibility(View.VISIBLE);
            holder.offlineFinished.setVisibility(View.GONE);
            holder.offlineProceed.setVisibility(View.GONE);
            holder.offlineDesc.setText("");
            holder.offline.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ConnectivityManager cm = (ConnectivityManager) context
                            .getSystemService(Context.CONNECTIVITY_SERVICE);
                    NetworkInfo netInfo = cm.getActiveNetworkInfo();
                    // With no active network the tap does nothing, and no message is shown.
                    if (netInfo != null) {
                        // Any network other than Wi-Fi asks for confirmation first; on Wi-Fi the
                        // download starts straight away.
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
            });
        } else if (offlineRadiosMap.get(radio.id)) {
            holder.offline.setVisibility(View.GONE);
            holder.offlineDesc.setText(context.getString(R.string.offline_finished));
            holder.offlineFinished.setVisibility(View.VISIBLE);
            holder.offlineProceed.setVisibility(View.GONE);
        } else {
            holder.offline.setVisibility(View.GONE);
            holder.offlineDesc.setText(context.getString(R.string.offline_processing));
            holder.offlineProceed.setVisibility(View.VISIBLE);
            holder.offlineFinished.setVisibility(View.GONE);
        }

        // Fold or unfold runs last, after all content is bound, because it sets the row's layout
        // and the play/pause visibility that the unfolded row shows.
        if (selectPosition == position) {
            unfoldView(convertView, radio.id);
        } else {
            foldView(convertView);
        }

        return convertView;
    }

    /**
     * Refuses with a dialog once the count reaches the user's limit, changing nothing; with a
     * limit of 3 and a count of 3 the dialog shows. Otherwise it switches the row to the
     * processing state and hands the radio, serialized to JSON, to OfflineRadioService.
     */
    private void startDownloadService(RadioHolder holder, Radio radio) {
        if (offlineRadiosCount >= currentUser.offline_radios_count_limit) {
            new AlertDialog.Builder(context)
                    .setTitle(context.getString(R.string.offline_radios))
                    .setMessage(context.getString(R.string.offline_radios_over_limit))
                    .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    })
                    .show();
        } else {
            holder.offline.setVisibility(View.GONE);
            holder.offlineProceed.setVisibility(View.VISIBLE);
            holder.offlineDesc.setText(context.getString(R.string.offline_processing));
            Intent intent = new Intent(context, OfflineRadioService.class);
            intent.putExtra("offline_radio", new Gson().toJson(radio));
            context.startService(intent);
            // Counted at once, so the limit holds and a rebound row shows it in progress.
            offlineRadiosMap.put(radio.id, false);
            offlineRadiosCount++;
        }
    }

    /**
     * May be called after rows are bound; clicks read the field when they run, so they pick up the
     * new service.
     */
    public void setService(PlayerService service) {
        this.service = service;
    }

    /**
     * Only stores the position; rows change on their next getView.
     */
    public void setSelectPosition(int position) {
        selectPosition = position;
    }

    public int getSelectPosition() {
        return selectPosition;
    }

    /**
     * If the service already has this radio it is resumed only when paused, and left alone when
     * playing. A different radio is passed to playRadio. With no service nothing happens.
     */
    private void play(Radio radio) {
        if (service != null) {
            if (radio.id.equals(service.getRadioId())) {
                if (service.isPaused()) {
                    service.play();
                }
            } else {
                service.playRadio(radio);
            }
        }
    }

    private void pause() {
        if (service != null) {
            service.pause();
        }
    }

    /**
     * Exactly one of the two like icons is visible; the count is drawn in blue when liked and in
     * the light color when not.
     */
    private void toggleRadioLike(RadioHolder holder, boolean isLike) {
        if (isLike) {
            holder.isLike.setVisibility(View.GONE);
            holder.isLiked.setVisibility(View.VISIBLE);
            holder.likeCount.setTextColor(context.getResources().getColor(R.color.blue_font));
        } else {
            holder.isLike.setVisibility(View.VISIBLE);
            holder.isLiked.setVisibility(View.GONE);
            holder.likeCount.setTextColor(context.getResources().getColor(R.color.light_font));
        }
    }

    /**
     * Replaces the row's layout params with wrap-content height so the row grows to fit its
     * profile and details. The pause icon shows only when the service is playing this radio and is
     * not paused; in every other case, including no service, the play icon shows.
     */
    private void unfoldView(View view, String radioId) {
        view.setBackgroundColor(Color.WHITE);
        view.setLayoutParams(new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT
                , AbsListView.LayoutParams.WRAP_CONTENT));
        // The cover is given a fixed height from radio_cover_height in the unfolded row.
        view.findViewById(R.id.radio_cover).getLayoutParams().height =
                (int) context.getResources().getDimension(R.dimen.radio_cover_height);
        view.findViewById(R.id.radio_cover_mask).setVisibility(View.GONE);
        view.findViewById(R.id.title).setVisibility(View.GONE);
        if (service != null && radioId.equals(service.getRadioId()) && !service.isPaused()) {
            view.findViewById(R.id.radio_pause).setVisibility(View.VISIBLE);
            view.findViewById(R.id.radio_play).setVisibility(View.GONE);
        } else {
            view.findViewById(R.id.radio_play).setVisibility(View.VISIBLE);
            view.findViewById(R.id.radio_pause).setVisibility(View.GONE);
        }
        view.findViewById(R.id.profile).setVisibility(View.VISIBLE);
        view.findViewById(R.id.detail).setVisibility(View.VISIBLE);
    }

    /**
     * Folded rows show neither play nor pause. Profile and detail are made invisible rather than
     * gone, so they keep their layout space inside the fixed row height.
     */
    private void foldView(View view) {
        view.findViewById(R.id.radio_cover_mask).setVisibility(View.VISIBLE);
        view.setBackgroundColor(Color.TRANSPARENT);
        // This edits the current layout params in place. Rows inflated with the parent already
        // have params, and unfolded rows carry the AbsListView params set by unfoldView.
        view.getLayoutParams().height = (int) context.getResources().getDimension(itemHeightId);
        view.findViewById(R.id.title).setVisibility(View.VISIBLE);
        view.findViewById(R.id.radio_pause).setVisibility(View.GONE);
        view.findViewById(R.id.radio_play).setVisibility(View.GONE);
        view.findViewById(R.id.profile).setVisibility(View.INVISIBLE);
        view.findViewById(R.id.detail).setVisibility(View.INVISIBLE);
    }
}
