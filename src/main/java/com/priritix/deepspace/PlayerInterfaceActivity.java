/*
 * Shows the player screen for a bound PlayerService and keeps the screen in step with it. The
 * service is bound in onStart and unbound in onStop. On connection, the screen either hands off to
 * PresentActivity when there is no current track, or fills itself from the service through
 * updateUI. A ViewPager holds the current track at page 0 and the next track at page NEXT. Swiping
 * to NEXT drops page 0 and advances playback. Later changes come from local broadcasts, which are
 * registered in onResume and removed in onPause. Liking a track goes through GeniusApi, and the
 * icons change only after the server answers.
 */
package com.priritix.deepspace;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.priritix.deepspace.adapters.TrackSlideAdapter;
import com.priritix.deepspace.apis.GeniusApi;
import com.priritix.deepspace.models.Notice;
import com.priritix.deepspace.models.Radio;
import com.priritix.deepspace.models.Track;
import com.priritix.deepspace.models.User;
import com.priritix.deepspace.processor.ImageParams;
import com.priritix.deepspace.providers.Common;
import com.priritix.deepspace.providers.Global;
import com.priritix.deepspace.providers.Processor;
import com.priritix.deepspace.service.PlayerService;
import com.priritix.deepspace.ui.activities.RedHeartModeAnimActivity;
import com.priritix.deepspace.utils.PrefHelper;

import java.util.ArrayList;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class PlayerInterfaceActivity extends FragmentActivity {

    /**
     * Pager index of the next track's page; page 0 is always the current track.
     */
    private static final int NEXT = 1;

    private String mToken;
    private Context mContext;
    private User mCurrentUser;
    private PlayerService mService;
    private RestAdapter mRestAdapter;
    private TrackSlideAdapter mPagerAdapter;
    private ArrayList<TrackPageFragment> mFragments;
    /**
     * Becomes true only after onServiceConnected has filled the UI; the broadcast receiver and
     * onStop both check it before touching the service.
     */
    private Boolean mBoundService = false;

    /**
     * Whether the red-heart animation has already been shown; it starts from the saved preference
     * and decides whether a like opens RedHeartModeAnimActivity.
     */
    private Boolean mRedHeartAnimState = true;

    private BroadcastReceiver mReceiver;

    ImageView mBackground;
    TextView mRadioName;
    TextView mUsername;
    View mNext;
    ImageView mPlay;
    ImageView mPause;
    View mLikeToggle;
    View mLike;
    View mUnlike;
    View mHeartMode;
    View mExploreMode;
    View mTimer;
    ImageView mBack;
    ViewPager mViewPager;
    View mShare;
    Bitmap mBackgroundSrc;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.player_interface);

        mRedHeartAnimState = PrefHelper.getRedHeartAnimModeState(this);
        mContext = this;

        mCurrentUser = PrefHelper.getUserProfile(this);

        mRestAdapter = new RestAdapter.Builder().setEndpoint(Global.HOST).build();

        mBackground = (ImageView) findViewById(R.id.background);
        mPlay = (ImageView) findViewById(R.id.play);
        mPause = (ImageView) findViewById(R.id.pause);
        mBack = (ImageView) findViewById(R.id.back);

        // The default album art is blurred and shown so the background is not empty before the
        // service connects and a real cover loads.
        mBackgroundSrc = BitmapFactory.decodeResource(
                this.getResources(), R.drawable.default_album);
        mBackground.setImageBitmap(Processor.BlurImage(getApplicationContext(), mBackgroundSrc));

        mRadioName = (TextView) findViewById(R.id.radio_name);
        mUsername = (TextView) findViewById(R.id.username);

        mNext = findViewById(R.id.next);
        mNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only the pager is moved here; the page change listener set in updateUI then
                // removes page 0 and calls nextTrack.
                if (mService.getNextTrack() != null) {
                    mViewPager.setCurrentItem(NEXT, true);
                }
            }
        });

        mExploreMode = findViewById(R.id.explore_mode);
        mExploreMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The explore button is visible while in explore mode, so a tap switches the
                // service to heart mode and swaps which button shows. mHeartMode is assigned
                // further down but read only when the click happens.
                mService.changeToHeartMode(true);
                mExploreMode.setVisibility(View.GONE);
                mHeartMode.setVisibility(View.VISIBLE);
            }
        });

        mHeartMode = findViewById(R.id.heart_mode);
        mHeartMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mService.changeToHeartMode(false);
                mExploreMode.setVisibility(View.VISIBLE);
                mHeartMode.setVisibility(View.GONE);
            }
        });

        mShare = findViewById(R.id.share);
        mLikeToggle = findViewById(R.id.like_toggle);
        mLike = findViewById(R.id.like);
        mUnlike = findViewById(R.id.unlike);
        mLikeToggle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A visible like icon means the track is currently liked; the value is final so
                // the callback can flip it.
                final Boolean like = mLike.getVisibility() == View.VISIBLE; //当前是否是喜欢歌曲状态

                GeniusApi api = mRestAdapter.create(GeniusApi.class);
                Callback<Notice> callback = new Callback<Notice>() {
                    @Override
                    public void success(Notice n, Response response) {
                        // Icons and the track's like flag change only on success; on failure they
                        // stay as they were and an error tip is shown.
                        updateLikeInfo(!like);
                    }

                    @Override
                    public void failure(RetrofitError retrofitError) {
                        Common.showErrorTips(mContext, retrofitError);
                    }
                };

                if (like) {
                    // Unliking passes "unlike" as the action argument, while liking passes null in
                    // that position.
                    api.likeTrackToggle(mToken,
                            mService.getCurrentTrack().tid,
                            mCurrentUser.id,
                            mService.getRadioId(),
                            "unlike",
                            callback);
                } else {
                    // The first like while the saved state is false shows the animation screen
                    // once, and saves the state so later likes skip it.
                    if (!mRedHeartAnimState) {
                        //存储动画模式
                        PrefHelper.setRedHeartAnimModeState(PlayerInterfaceActivity.this);
                        mRedHeartAnimState = true;
                        startActivity(new Intent(PlayerInterfaceActivity.this, RedHeartModeAnimActivity.class));
                    }
                    api.likeTrackToggle(mToken,
                            mService.getCurrentTrack().tid,
                            mCurrentUser.id,
                            mService.getRadioId(), null, callback);
                }
            }
        });

        /**
         * 设定闹铃
         */
        mTimer = findViewById(R.id.timer);
        mTimer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(PlayerInterfaceActivity.this, RadioTimerActivity.class));
            }
        });

        mFragments = new ArrayList<>();
        mViewPager = (ViewPager) findViewById(R.id.pager);
        // One receiver handles all six actions, switching on the intent action inside a Runnable
        // posted to the UI thread.
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, final Intent intent) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Before binding there is no pager adapter yet; updateUI then shows the service's state.
                        if (!mBoundService) return;
                        switch(intent.getAction()) {
                            case "com.priritix.deepspace.ACTION_INIT_RADIO":
                                // ACTION_INIT_RADIO rebuilds the pager from scratch: the current
                                // track as page 0, plus the next track only if the service has
                                // one.
                                mPagerAdapter.clearAll(mViewPager);//删除所有item
                                mPagerAdapter.addItem(TrackPageFragment.create(mService.getCurrentTrack(),
                                        mService.getIsOffline(), true));

                                updateBackground(mService.getCurrentTrack());

                                Track next = mService.getNextTrack();
                                if (next != null) {
                                    mPagerAdapter.addItem(TrackPageFragment.create(next, mService.getIsOffline()));
                                }

                                showPauseButton(true);

                                break;
                            case "com.priritix.deepspace.ACTION_NEXT":
                                updateBackground(mService.getCurrentTrack());

                                // Two pages here means the old current page is still at 0, for
                                // example [A, B] after the service moved on to B. Removing A gives
                                // [B], adding C gives [B, C], and page 0 is then selected. If a
                                // swipe already removed page 0 in onPageSelected, the count is 1
                                // and nothing is removed.
                                if (mPagerAdapter.getCount() == 2) {
                                    mPagerAdapter.removeItem(mViewPager, 0);
                                }

                                Track t = mService.getNextTrack();
                                if (t != null) {
                                    mPagerAdapter.addItem(TrackPageFragment.create(t, mService.getIsOffline()));
                                }

                                showPauseButton(true);

                                mViewPager.setCurrentItem(0);
                                // After the shift, page 0 holds the playing track, so its seek bar
                                // is shown.
                                mPagerAdapter.getItem(0).showSeekBar();

                                break;
                            case "com.priritix.deepspace.ACTION_PLAY":
                                mPause.setVisibility(View.VISIBLE);
                                mPlay.setVisibility(View.GONE);
                                break;
                            case "com.priritix.deepspace.ACTION_PAUSE":
                                mPlay.setVisibility(View.VISIBLE);
                                mPause.setVisibility(View.GONE);
                                break;
                            case "com.priritix.deepspace.ACTION_LIKE":
                                mLike.setVisibility(View.VISIBLE);
                                mUnlike.setVisibility(View.GONE);
                                break;
                            case "com.priritix.deepspace.ACTION_UNLIKE":
                                mLike.setVisibility(View.GONE);
                                mUnlike.setVisibility(View.VISIBLE);
                                break;
                        }
                    }
                });
            }
        };
        mToken = PrefHelper.getAuthenticationToken(this);
    }

    private ServiceConnection mConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            PlayerService.PlayerBinder binder = (PlayerService.PlayerBinder) service;
            mService = binder.getService();
            // With no current track there is nothing to play, so the user is sent to
            // PresentActivity and this screen finishes. mBoundService is still false here, so
            // onStop will not unbind a second time.
            if (mService.getCurrentTrack() == null) {
                startActivity(new Intent(mContext, PresentActivity.class));
                PlayerInterfaceActivity.this.finish();
                // Nothing for updateUI to show: the service is let go here, not in onStop.
                unbindService(mConnection);
                return;
            }
            // Heart and explore buttons are made visible only when getFavorite is true. Otherwise
            // both keep the visibility the layout gives them.
            if(mService.getFavorite()) {
                if (mService.isHeartMode()) {
                    mHeartMode.setVisibility(View.VISIBLE);
                } else {
                    mExploreMode.setVisibility(View.VISIBLE);
                }
            }
            // The flag is set before updateUI. Broadcasts that came in earlier were ignored, and
            // updateUI reads the service state directly instead.
            mBoundService = true;
            updateUI();
        }

        public void onServiceDisconnected(ComponentName className) {
            // Clearing the flag makes onStop skip unbindService and makes the receiver ignore
            // broadcasts until the next connection.
            mBoundService = false;
        }
    };

    @Override
    public void onStart() {
        super.onStart();
        Intent intent = new Intent(this, PlayerService.class);
        // BIND_AUTO_CREATE creates PlayerService if it is not already running; onServiceConnected
        // runs later, asynchronously.
        bindService(intent, mConnection, BIND_AUTO_CREATE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The same receiver is registered once per action, and the single unregisterReceiver call
        // in onPause removes all six registrations.
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver,
                new IntentFilter("com.priritix.deepspace.ACTION_INIT_RADIO"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver,
                new IntentFilter("com.priritix.deepspace.ACTION_LIKE"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver,
                new IntentFilter("com.priritix.deepspace.ACTION_UNLIKE"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver,
                new IntentFilter("com.priritix.deepspace.ACTION_NEXT"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver,
                new IntentFilter("com.priritix.deepspace.ACTION_PLAY"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver,
                new IntentFilter("com.priritix.deepspace.ACTION_PAUSE"));
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
    }

    @Override
    public void onStop() {
        super.onStop();
        // The page list is emptied so that updateTrackInfo, on the next connection, starts from
        // nothing instead of appending duplicate pages.
        mFragments.clear();
        if(mBoundService){
            unbindService(mConnection);
            mBoundService=false;
        }
    }

    /**
     * Does nothing when the service has no current radio. Otherwise it sets up sharing, like
     * state, labels, pager and playback buttons from the service's current state.
     */
    private void updateUI() {

        final Radio radio = mService.getCurrentRadio();
        if (radio != null) {

            // A radio without an id cannot be shared, so the share button is hidden. Otherwise its
            // click passes the radio's id, name, author and cover to ShareActivity.
            if (radio.id == null) {
                mShare.setVisibility(View.GONE);
            } else {
                mShare.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(mContext, ShareActivity.class);
                        intent.putExtra("radio_id", radio.id);
                        intent.putExtra("radio_name", radio.name);
                        intent.putExtra("radio_author", radio.user.username);
                        intent.putExtra("radio_url", radio.cover);
                        startActivity(intent);
                    }
                });
            }

            // Offline tracks cannot be liked, so the toggle is hidden; online, the icons follow
            // the current track's like flag.
            if (mService.getIsOffline()) {
                mLikeToggle.setVisibility(View.GONE);
            } else {
                updateLikeInfo(mService.getCurrentTrack().like);
            }

            if (radio != null) {
                mRadioName.setText(getString(R.string.from_radio) + radio.name);
                mUsername.setText(getString(R.string.radio_author) + radio.user.username);
            }

            // Must run before the adapter is built, because it fills mFragments with the pages the
            // adapter is given.
            updateTrackInfo();

            // A new adapter is made on every connection, because onStop cleared the page list it
            // used before.
            mPagerAdapter = new TrackSlideAdapter(getSupportFragmentManager(), mFragments);
            mViewPager.setAdapter(mPagerAdapter);

            // Swiping to the next page drops the current one and advances playback
            mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    // Reaching index NEXT, by a swipe or the next button, removes the old current
                    // page and asks the service to play the next track. That service is then
                    // expected to send ACTION_NEXT.
                    if (position == NEXT) {
                        mPagerAdapter.removeItem(mViewPager, 0);
                        mService.nextTrack();
                    }
                }
            });

            mBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    PlayerInterfaceActivity.this.onBackPressed();
                }
            });

            mPause.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mService.pause();
                    showPauseButton(false);
                }
            });

            mPlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mService.play();
                    showPauseButton(true);
                }
            });

            // The buttons are set from the service's paused state so they are right even when
            // playback changed while this screen was not shown.
            if (mService.isPaused()) {
                showPauseButton(false);
            } else {
                showPauseButton(true);
            }
        }
    }

    /**
     * Besides swapping the icons, this writes the flag into the service's current Track object, so
     * a later updateUI shows the same state.
     */
    private void updateLikeInfo(Boolean like) {
        if (like) {
            mLike.setVisibility(View.VISIBLE);
            mUnlike.setVisibility(View.GONE);
            mService.getCurrentTrack().like = true;
        } else {
            mLike.setVisibility(View.GONE);
            mUnlike.setVisibility(View.VISIBLE);
            mService.getCurrentTrack().like = false;
        }
    }

    /**
     * 更新歌曲信息(兼容离线模式)
     */
    private void updateTrackInfo() {

        // Pages are added in order, current then next, so the current track lands at index 0 and
        // the next at NEXT. If only next is non-null, it becomes page 0.
        Track track = mService.getCurrentTrack();
        Track next = mService.getNextTrack();

        if (track != null) {
            //更新背景
            updateBackground(track);
            mFragments.add(TrackPageFragment.create(track,
                    mService.getIsOffline(), true));
        }
        if (next != null) {
            mFragments.add(TrackPageFragment.create(next, mService.getIsOffline()));
        }
    }

    private void updateBackground(Track track) {
        // Offline tracks are blurred from a local path in track.pic. Online tracks also refresh
        // the like icons, and their big cover loads asynchronously. The background changes only
        // when loading completes, so a failed load keeps the previous background.
        if (mService.getIsOffline()) {
            mBackground.setImageBitmap(Processor.getBlurImageFromPath(getApplicationContext(), track.pic));
        } else {
            updateLikeInfo(track.like);
            ImageLoader.getInstance().loadImage(ImageParams.TrackBigCover(track.pic), new SimpleImageLoadingListener() {
                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    mBackground.setImageBitmap(Processor.BlurImage(getApplicationContext(), loadedImage));
                }
            });
        }
    }

    /**
     * True means playback is running, so the pause button shows and play hides; false does the
     * reverse.
     */
    private void showPauseButton(Boolean isStarted) {
        if (isStarted) {
            mPlay.setVisibility(View.GONE);
            mPause.setVisibility(View.VISIBLE);
        } else {
            mPlay.setVisibility(View.VISIBLE);
            mPause.setVisibility(View.GONE);
        }
    }
}
