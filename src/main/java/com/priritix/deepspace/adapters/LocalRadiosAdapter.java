/*
 * Binds each stored radio to a recycled row that holds its name, owner, local cover and avatar
 * images, and two play/pause pairs wired to the PlayerService given through setService. getView
 * folds or unfolds a row by comparing its position with selectPosition. It picks which buttons
 * show by asking the service whether this radio is its current, unpaused one. Click handlers
 * switch the buttons at once and then drive the service. The host sets selectPosition and must
 * refresh the list before rows show it.
 */
package com.priritix.deepspace.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.priritix.deepspace.R;
import com.priritix.deepspace.models.Radio;
import com.priritix.deepspace.service.PlayerService;

import java.io.File;
import java.util.ArrayList;

/**
 * List adapter for the radios stored offline (OfflineRadiosFragment). Rows are built from the
 * offline_radios table: only name, id, user.username, user.avatar_url and cover_url are set, and
 * the two image fields are local file paths. As in RadiosAdapter, at most one row, the one at
 * selectPosition, is unfolded to show its profile, details and play controls.
 */
public class LocalRadiosAdapter extends ArrayAdapter<Radio> {

    /**
     * Caches a row's child views, stored as the row's tag, so a recycled row skips the lookups.
     */
    private static class RadioHolder {
        public ImageView avatar;
        public ImageView cover;
        public ImageView radioPlay;
        public ImageView radioPause;
        public ImageView play;
        public ImageView pause;
        public TextView title;
        public TextView unfoldTitle;
        public TextView username;

        public RadioHolder(View view) {
            avatar = (ImageView) view.findViewById(R.id.avatar);
            cover = (ImageView) view.findViewById(R.id.radio_cover);
            radioPlay = (ImageView) view.findViewById(R.id.radio_play);
            radioPause = (ImageView) view.findViewById(R.id.radio_pause);
            play = (ImageView) view.findViewById(R.id.play);
            pause = (ImageView) view.findViewById(R.id.pause);
            title = (TextView) view.findViewById(R.id.title);
            unfoldTitle = (TextView) view.findViewById(R.id.unfold_title);
            username = (TextView) view.findViewById(R.id.username);
        }
    }

    private Context context;
    /**
     * -1 matches no position, so every row is folded until a position is selected.
     */
    private int selectPosition = -1;
    /**
     * Null until setService is called. Until then every row shows play, and clicks change the
     * buttons without reaching any player.
     */
    private PlayerService service;

    public LocalRadiosAdapter(Context context, ArrayList<Radio> radios) {
        // The layout id given to the superclass is never used for inflation, because getView
        // inflates its own rows.
        super(context, R.layout.radio_item_offline, radios);
        this.context = context;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final Radio radio = getItem(position);
        final RadioHolder holder;
        if (convertView == null) {
            // Inflated with the parent but not attached, so the row gets list layout params that
            // foldView later edits.
            convertView = LayoutInflater.from(context).inflate(R.layout.radio_item_offline, parent, false);
            holder = new RadioHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (RadioHolder) convertView.getTag();
        }

        holder.title.setText(radio.name);
        holder.unfoldTitle.setText(radio.name);
        // radio.user is read without a check, so every item must carry one.
        holder.username.setText(radio.user.username);
        // Both paths are plain files under the offline cache: <cacheRoot>/<radio_id>/cover.png
        // and <cacheRoot>/<radio_id>/<user_id>.png.
        Picasso.with(context).load(new File(radio.cover_url)).into(holder.cover);
        Picasso.with(context).load(new File(radio.user.avatar_url)).into(holder.avatar);

        // The row has two play/pause pairs: radio_play/radio_pause on the cover (the ones
        // RadioListFragment.slideToggle shows) and play/pause in the detail bar.
        View.OnClickListener playListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The buttons switch before the service acts, so the row responds at once even
                // when the service does nothing.
                playButtonToggle(holder, true);
                play(radio.id);
            }
        };
        View.OnClickListener pauseListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                playButtonToggle(holder, false);
                pause();
            }
        };
        holder.radioPlay.setOnClickListener(playListener);
        holder.play.setOnClickListener(playListener);
        holder.radioPause.setOnClickListener(pauseListener);
        holder.pause.setOnClickListener(pauseListener);

        // A recycled view may still carry the other state, so it is applied on every bind.
        boolean isPlaying = service != null && radio.id.equals(service.getRadioId()) && !service.isPaused();
        // For example, with selectPosition 2, row 2 unfolds and sets both button pairs. Rows 0, 1
        // and 3 fold, which hides the cover buttons, and only their detail-bar pair is set.
        if (selectPosition == position) {
            unfoldView(convertView);
            playButtonToggle(holder, isPlaying);
        } else {
            foldView(convertView);
            holder.pause.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
            holder.play.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }

        return convertView;
    }

    public void setService(PlayerService service) {
        // Rows read the new service on their next getView; nothing is refreshed here.
        this.service = service;
    }

    /**
     * Only the stored value changes; rows pick it up the next time getView runs.
     */
    public void setSelectPosition(int position) {
        selectPosition = position;
    }

    public int getSelectPosition() {
        return selectPosition;
    }

    /**
     * Same as OfflineRadiosActivity.play: the offline radio already loaded only resumes if it is
     * paused, any other id makes the service switch to that radio. Without a service, nothing
     * happens.
     */
    private void play(String radioId) {
        if (service != null) {
            // For example, if radio A is loaded and paused, tapping A resumes it. Tapping A while
            // it plays does nothing, and tapping B loads B.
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
     * Pause is shown only while this radio is the service's current radio and is not paused, as
     * in RadioListFragment.slideToggle.
     */
    private void playButtonToggle(RadioHolder holder, boolean isPlaying) {
        holder.radioPause.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        holder.radioPlay.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        holder.pause.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        holder.play.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
    }

    /**
     * Same end state as RadioListFragment.slideToggle(view, id, true), play buttons aside.
     */
    private void unfoldView(View view) {
        view.setBackgroundColor(Color.WHITE);
        // Replacing the params with WRAP_CONTENT lets the row grow back from the fixed height that
        // foldView set.
        view.setLayoutParams(new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT
                , AbsListView.LayoutParams.WRAP_CONTENT));
        // The cover takes its full height at the next layout pass.
        view.findViewById(R.id.radio_cover).getLayoutParams().height =
                (int) context.getResources().getDimension(R.dimen.radio_cover_height);
        view.findViewById(R.id.radio_cover_mask).setVisibility(View.GONE);
        view.findViewById(R.id.title).setVisibility(View.GONE);
        view.findViewById(R.id.profile).setVisibility(View.VISIBLE);
        view.findViewById(R.id.detail).setVisibility(View.VISIBLE);
    }

    /**
     * Same end state as RadioListFragment.slideToggle(view, id, false); the folded height is the
     * one RadioListFragment uses for its rows (radio_cover_collapse_height).
     */
    private void foldView(View view) {
        view.findViewById(R.id.radio_cover_mask).setVisibility(View.VISIBLE);
        view.setBackgroundColor(Color.TRANSPARENT);
        // Changes the height of the existing params in place; unfoldView replaces the params to
        // undo it.
        view.getLayoutParams().height =
                (int) context.getResources().getDimension(R.dimen.radio_cover_collapse_height);
        view.findViewById(R.id.title).setVisibility(View.VISIBLE);
        // Cover buttons are hidden whenever a row is folded, whatever the player state.
        view.findViewById(R.id.radio_pause).setVisibility(View.GONE);
        view.findViewById(R.id.radio_play).setVisibility(View.GONE);
        // INVISIBLE keeps the space these views take up, unlike GONE.
        view.findViewById(R.id.profile).setVisibility(View.INVISIBLE);
        view.findViewById(R.id.detail).setVisibility(View.INVISIBLE);
    }
}
