/*
 * Main screen that shows four fragment pages in a ViewPager kept in step with a navigation drawer,
 * plus a mini player bar driven by a bound PlayerService. The pager listener and selectItem share
 * mTitle, mNavTitles and the drawer adapter, so the selected page, the toolbar title and the
 * highlighted drawer row move together. The player bar gets its state from the service when the
 * binding connects, then from local broadcasts that arrive between onResume and onPause. A picked
 * avatar image is handed to UploadAvatarService and shown as a scaled preview. A VIEW intent is
 * read after binding: a radio id is taken from the intent's URI, the radio is fetched over REST,
 * and the service plays it.
 */
package com.priritix.deepspace;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.priritix.deepspace.account.UploadAvatarService;
import com.priritix.deepspace.models.Radio;
import com.priritix.deepspace.models.Track;
import com.priritix.deepspace.models.User;
import com.priritix.deepspace.processor.ImageParams;
import com.priritix.deepspace.providers.Common;
import com.priritix.deepspace.providers.Global;
import com.priritix.deepspace.service.PlayerService;
import com.priritix.deepspace.service.RadioService;
import com.priritix.deepspace.ui.activities.IntroAnimActivity;
import com.priritix.deepspace.ui.activities.OfflineRadiosActivity;
import com.priritix.deepspace.ui.fragments.ExploreFragment;
import com.priritix.deepspace.utils.ImageLoaderHelper;
import com.priritix.deepspace.utils.PrefHelper;

import java.util.ArrayList;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Lifecycle pairs: onStart starts and binds the player service and onStop unbinds it. onResume
 * registers the broadcast receiver and onPause removes it.
 */
public class PresentActivity extends ActionBarActivity {

    private final static String TAG = PresentActivity.class.getSimpleName();

    Toolbar mToolbar;
    Fragment mUserRadiosFragment;
    Fragment mExploreFragment;
    Fragment mSettingsFragment;

    /**
     * Static so that the static NavSlidePageAdapter can read it. The list order is the page order,
     * and the page position is also used as the drawer row index and the icon index.
     */
    private static ArrayList<Fragment> mFragments;

    /**
     * Shared by the pager listener and selectItem. Each onCreate replaces it.
     */
    private NavigationDrawerAdapter mAdapter;
    /**
     * Title of the current page. The drawer's close callback restores it.
     */
    private CharSequence mTitle;
    /**
     * Indexed by page position. The drawer rows show a different array, app_nav_title.
     */
    private String[] mNavTitles;
    DrawerLayout mDrawerLayout;
    ListView mDrawerList;
    View mLeftDrawer;
    View mProfile;
    ActionBarDrawerToggle mDrawerToggle;
    private ViewPager mViewPager;

    ImageView mUserAvatar;
    TextView mUsername;
    View mPlayerWidget;
    SeekBar mSeekBar;
    ImageView mPlay;
    ImageView mPause;
    ImageView mTrackCover;
    TextView mTrackName;
    TextView mTrackArtists;

    Fragment radiosFragment;
    /**
     * Request code that onActivityResult checks before treating a result as a picked avatar image.
     */
    public static int ACTION_SELECT_IMG = 1;

    /**
     * Loaded from preferences in onCreate. When it is false, onStart shows the intro once.
     */
    private Boolean mIntroAnimShow = false;
    private BroadcastReceiver mReceiver;
    /**
     * Set from the bindService result and by the connection callbacks. onStop only unbinds when it
     * is true.
     */
    private Boolean mBound = false;
    /**
     * Null until onServiceConnected runs, and null again after onServiceDisconnected.
     */
    private PlayerService mService;
    private User mCurrentUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.present);

        // Must run before the pager adapter is set, because the adapter reads mFragments.
        initFragmentList();
        // Sets mNavTitles and mAdapter, which the page listener uses. Also finds the username and
        // avatar views that initUserProfile fills, so it must run before that call.
        initDrawerLayout();

        mViewPager = (ViewPager) findViewById(R.id.present_container);
        // With four pages, the farthest page is three away, so a limit of 4 keeps every fragment
        // alive.
        mViewPager.setOffscreenPageLimit(4);
        mViewPager.setAdapter(new NavSlidePageAdapter(getSupportFragmentManager()));

        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int i) {
                // The page index selects the title and the highlighted drawer row. Both arrays
                // need at least as many entries as there are pages.
                mTitle = mNavTitles[i];
                mAdapter.setSelectedItem(i);
                mAdapter.notifyDataSetChanged();

                setTitle(mTitle);

                // Index 3 is the fourth fragment added in initFragmentList, the settings page. It
                // gets a transparent toolbar and a white menu icon, and every other page gets the
                // normal background and icon.
                if  (i == 3) {
                    mToolbar.setBackgroundColor(Color.TRANSPARENT);
                    mToolbar.setNavigationIcon(R.drawable.ic_action_menu_white);
                } else {
                    mToolbar.setBackgroundResource(R.drawable.toolbar_bg);
                    mToolbar.setNavigationIcon(R.drawable.ic_action_menu);
                }

            }
        });

        // Read here so that onStart, which runs after onCreate, knows whether the intro was
        // already seen.
        mIntroAnimShow = PrefHelper.getIntroAnimState(this);

        initActionBar();
        initPlayerWidget();
        initBroadcastReceiver();
        initUserProfile();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Starting the service as well as binding it lets playback continue after onStop unbinds.
        startAndBindService();

        if (!mIntroAnimShow) {
            startActivity(new Intent(this, IntroAnimActivity.class));
            // The preference is written right away and the field is updated, so later onStart
            // calls skip the intro.
            PrefHelper.setIntroAnimState(this);
            mIntroAnimShow = true;
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(this);

        // All six actions go to the same receiver. The single unregisterReceiver call in onPause
        // removes every one of these registrations.
        manager.registerReceiver(mReceiver, new IntentFilter("com.priritix.deepspace.ACTION_INIT_RADIO"));
        manager.registerReceiver(mReceiver, new IntentFilter("com.priritix.deepspace.ACTION_NEXT"));
        manager.registerReceiver(mReceiver, new IntentFilter("com.priritix.deepspace.ACTION_PAUSE"));
        manager.registerReceiver(mReceiver, new IntentFilter("com.priritix.deepspace.ACTION_PLAY"));
        manager.registerReceiver(mReceiver, new IntentFilter("com.priritix.deepspace.CHANGE_AUDIO_CURRENT_POSITION"));
        manager.registerReceiver(mReceiver, new IntentFilter("com.priritix.deepspace.action_download_progress"));

    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Unbinding happens if the bind in onStart went through, even before onServiceConnected
        // has run for this connection.
        if (mBound) {
            unbindService(mConnection);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Guards the sync in case the drawer toggle was not created.
        if (mDrawerToggle != null) {
            mDrawerToggle.syncState();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch ( item.getItemId() ) {
            // The toolbar's navigation button toggles the left drawer open or closed.
            case android.R.id.home:
                if (mDrawerLayout.isDrawerOpen(mLeftDrawer)) {
                    mDrawerLayout.closeDrawer(mLeftDrawer);
                } else {
                    mDrawerLayout.openDrawer(mLeftDrawer);
                }
                handled = true;
                break;

            case R.id.debug:
                ((RadiosFragment) radiosFragment).debugInfo();
                handled = true;
                break;

            default:
                // Items not handled here fall through to the default handling.
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    public void setTitle(CharSequence title) {
        // Sends the title to the support action bar, which is the toolbar set in initActionBar.
        getSupportActionBar().setTitle(title);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful image pick with result data continues.
        if (requestCode == ACTION_SELECT_IMG && resultCode == RESULT_OK && data != null) {
            Uri selectedImage = data.getData();

            // The upload starts before the preview work below, so it still runs when no preview
            // can be made.
            Intent intent = new Intent(this, UploadAvatarService.class);
            intent.setData(selectedImage);
            startService(intent);


            // The MediaStore DATA column gives the image's file path, which decodeFile needs.
            String[] filePathColumn = { MediaStore.Images.Media.DATA };

            Cursor cursor = getContentResolver().query(selectedImage,
                    filePathColumn, null, null, null);
            // A provider without a local file gives no cursor or no path, and then no preview.
            if (cursor == null) {
                return;
            }
            cursor.moveToFirst();

            int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
            String imgPath = cursor.getString(columnIndex);
            cursor.close();

            // Stops here if the path cannot be decoded into a bitmap.
            Bitmap oriBitmap = BitmapFactory.decodeFile(imgPath);
            if (oriBitmap == null) {
                return;
            }
            // The width is fixed at 512 and the height keeps the aspect ratio. For example, a
            // 1024x768 image gives y = 768 * 0.5 = 384. Dividing by 512.0 keeps the ratio
            // fractional instead of truncating it to an integer.
            int x = 512;
            int y = (int) (oriBitmap.getHeight() * (512.0 / oriBitmap.getWidth()));
            Bitmap bitmap = Bitmap.createScaledBitmap(oriBitmap, x, y, true);

            // The same preview goes to the drawer header and to the settings page.
            mUserAvatar.setImageBitmap(bitmap);
            ((SettingsFragment) mSettingsFragment).setAvatar(bitmap);

        }
    }

    public void startOffline() {
        // Opens the offline radio list, with the intent's action set to the CATEGORY_HOME string.
        Intent intent = new Intent(this, OfflineRadiosActivity.class)
                .setAction(Intent.CATEGORY_HOME);
        startActivity(intent);
    }

    public User getCurrentUser() {
        return mCurrentUser;
    }

    /*============================================================================================*/
    /*============================================================================================*/
    /*                                        private methods                                     */
    /*============================================================================================*/
    /*============================================================================================*/
    private void initUserProfile() {
        // A JSON user passed in the launching intent takes priority over the profile stored in
        // preferences.
        Intent intent = getIntent();
        if (intent != null && intent.getStringExtra("current_user") != null) {
            mCurrentUser = new Gson().fromJson(intent.getStringExtra("current_user"), User.class);
        } else {
            mCurrentUser = PrefHelper.getUserProfile(this);
        }

        // The drawer header is filled only for a user whose device_id is 0. An empty avatar_url
        // skips the image load but still sets the username.
        if (mCurrentUser != null && mCurrentUser.device_id == 0){
            if (! mCurrentUser.avatar_url.equals("")) {
                ImageLoader.getInstance().displayImage(
                        ImageParams.UserAvatar(mCurrentUser.avatar_url), mUserAvatar);
            }
            mUsername.setText(mCurrentUser.username);
        }

    }

    private void initActionBar() {
        // The toolbar becomes the support action bar, which is what setTitle and the drawer toggle
        // work through.
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        mToolbar.setNavigationIcon(R.drawable.ic_action_menu);
    }

    private void initFragmentList() {
        // Rebuilt on each onCreate, which replaces the static list. The order is radios, user
        // radios, explore, settings, and this matches the four drawer icon entries.
        mFragments = new ArrayList<Fragment>();

        // The activity's intent extras are passed through to the radios page.
        radiosFragment = RadiosFragment.newInstanceWithToolbar(getIntent().getExtras());
        mFragments.add(radiosFragment);
        mUserRadiosFragment = UserRadiosFragment.newInstance();
        mFragments.add(mUserRadiosFragment);
        mExploreFragment = ExploreFragment.newInstanceWithToolbar(ExploreFragment.CHANNEL);
        mFragments.add(mExploreFragment);
        mSettingsFragment = SettingsFragment.newInstance();
        mFragments.add(mSettingsFragment);
    }

    private void initDrawerLayout() {
        // The activity's own title is used until a page is selected.
        mTitle = getTitle();

        mNavTitles = getResources().getStringArray(R.array.app_nav);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        // Closing the drawer restores the page title. Both open and close refresh the options
        // menu.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout,
                R.string.drawer_open, R.string.drawer_close) {

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                setTitle(mTitle);
                invalidateOptionsMenu();
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                invalidateOptionsMenu();
            }

        };
        mDrawerLayout.setDrawerListener(mDrawerToggle);

        // The adapter's icon arrays hold four entries, so the title array it gets must not have
        // more than four.
        mAdapter = new NavigationDrawerAdapter(this, R.layout.drawer_list_item, R.id.text,
                getResources().getStringArray(R.array.app_nav_title));

        mDrawerList = (ListView) findViewById(R.id.drawer_list);
        mDrawerList.setAdapter(mAdapter);
        mDrawerList.setOnItemClickListener(new DrawerItemClickListener());
        mLeftDrawer = findViewById(R.id.left_drawer);

        mUsername = (TextView) findViewById(R.id.username);
        mUserAvatar = (ImageView) findViewById(R.id.avatar);
        mProfile = findViewById(R.id.profile);

    }

    private void initPlayerWidget() {
        // Tapping the bar opens the full player screen.
        mPlayerWidget = findViewById(R.id.widget);
        mPlayerWidget.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(PresentActivity.this, PlayerInterfaceActivity.class));
            }
        });

        mTrackCover = (ImageView) mPlayerWidget.findViewById(R.id.cover);

        mPlay = (ImageView) mPlayerWidget.findViewById(R.id.play);
        mPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Play and pause only call the service. The icons are switched by
                // updatePlayerWidget(Boolean) when an ACTION_PLAY or ACTION_PAUSE broadcast
                // arrives.
                mService.play();
            }
        });
        mPause = (ImageView) mPlayerWidget.findViewById(R.id.pause);
        mPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mService.pause();
            }
        });
        mSeekBar = (SeekBar) mPlayerWidget.findViewById(R.id.seek_bar);
        // Returning true uses up every touch, so the bar only shows progress, which is set from
        // position broadcasts.
        mSeekBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // disable seekbar drag operation
                return true;
            }
        });

        mTrackName = (TextView) mPlayerWidget.findViewById(R.id.name);
        mTrackArtists = (TextView) mPlayerWidget.findViewById(R.id.artists);
    }

    private void initBroadcastReceiver() {
        mReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Any action not matched by a case is ignored.
                switch (intent.getAction()) {
                    case "com.priritix.deepspace.ACTION_NEXT":
                        updatePlayerWidget(mService.getCurrentTrack());
                        break;
                    case "com.priritix.deepspace.ACTION_PAUSE":
                        updatePlayerWidget(false);
                        break;
                    case "com.priritix.deepspace.ACTION_PLAY":
                        updatePlayerWidget(true);
                        break;
                    case "com.priritix.deepspace.ACTION_INIT_RADIO":
                        // A newly started radio shows its current track and the pause button.
                        updatePlayerWidget(mService.getCurrentTrack());
                        updatePlayerWidget(true);
                        break;
                    case "com.priritix.deepspace.CHANGE_AUDIO_CURRENT_POSITION":
                        int duration = intent.getIntExtra("com.priritix.deepspace.AUDIO_DURATION", 0);
                        int currentPosition = intent.getIntExtra("com.priritix.deepspace.AUDIO_CURRENT_POSITION",
                                0);
                        // Checking that duration is above zero avoids dividing by zero. The
                        // progress is a percentage: for example, 45000 of 180000 gives 4500000 /
                        // 180000 = 25. The product stays within int range while the position is
                        // below about 21.4 million.
                        if (duration > 0) {
                            mSeekBar.setProgress(currentPosition * 100 / duration);
                        }
                        break;
                }
            }
        };
    }

    private void updatePlayerWidget(Track track) {
        // The bar stays hidden until the first track update shows it.
        if (mPlayerWidget.getVisibility() == View.GONE) {
            mPlayerWidget.setVisibility(View.VISIBLE);
        }
        mTrackName.setText(track.n);
        mTrackArtists.setText(track.atn);
        // Offline tracks load the cover from a local path formatted by ImageLoaderHelper. Online
        // tracks load a small cover built by ImageParams.
        if (mService.getIsOffline()) {
            ImageLoader.getInstance().displayImage(
                    ImageLoaderHelper.formatPath(track.pic), mTrackCover);
        } else {
            ImageLoader.getInstance().displayImage(ImageParams.TrackSmallCover(track.pic),
                    mTrackCover);
        }
    }

    private void updatePlayerWidget(Boolean isPlaying) {
        // Exactly one of the play and pause buttons is visible: pause while playing, play while
        // paused.
        if (isPlaying) {
            mPlay.setVisibility(View.GONE);
            mPause.setVisibility(View.VISIBLE);
        } else {
            mPlay.setVisibility(View.VISIBLE);
            mPause.setVisibility(View.GONE);
        }
    }

    private void startAndBindService() {
        Intent intent = new Intent(this, PlayerService.class);
        startService(intent);
        // Records whether the bind request was accepted. That can happen before onServiceConnected
        // runs.
        mBound = bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The cast relies on PlayerService returning its own PlayerBinder.
            PlayerService.PlayerBinder binder = (PlayerService.PlayerBinder) service;
            mService = binder.getService();
            mBound = true;
            // Brings the bar up to date with any playback that began while the receiver was not
            // registered.
            Track track = mService.getCurrentTrack();
            if (track != null) {
                updatePlayerWidget(track);
                updatePlayerWidget(!mService.isPaused());
            }

            // The ACTION_VIEW link is handled only after binding, because playing the radio needs
            // mService. It is handled once, so a later reconnect keeps what is playing.
            if (getIntent().getAction() != null) {
                if (getIntent().getAction().equals(Intent.ACTION_VIEW)) {
                    playFromAppUrl();
                    getIntent().setAction(null);
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            mBound = false;
            mService = null;
        }
    };

    private void playFromAppUrl() {

        // The VIEW intent's data URI carries the radio id.
        Uri appData = getIntent().getData();

        // The id is the text after the last colon. For example, "a:b:42" splits into three parts
        // and gives "42".
        String[] strings = appData.toString().split(":");
        String radioId = strings[strings.length -1];

        // A new REST adapter pointed at Global.HOST is built for each call.
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(Global.HOST)
                .build();
        RadioService service = restAdapter.create(RadioService.class);
        Callback<Radio.WrapRadio> cb = new Callback<Radio.WrapRadio>() {
            @Override
            public void success(Radio.WrapRadio wrapper, Response response) {
                // Once the radio arrives, it is handed to the bound service to play.
                mService.playRadio(wrapper.radio);
            }

            @Override
            public void failure(RetrofitError error) {
                // A failed request shows an error tip instead of playing.
                Common.showErrorTips(PresentActivity.this, error);
            }
        };

        // The request sends the stored authentication token along with the radio id.
        service.getRadio(PrefHelper.getAuthenticationToken(this), radioId, cb);

    }

    /* The click listener for ListView in the navigation drawer */
    private class DrawerItemClickListener implements ListView.OnItemClickListener {
        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id) {
            selectItem(position);
        }
    }

    private void selectItem(int position) {
        // Moving the pager also triggers onPageSelected when the page changes. The steps below set
        // the title and highlight directly as well.
        mViewPager.setCurrentItem(position);

        // Highlight the selected item, update the title, and close the drawer
        mTitle = mNavTitles[position];
        setTitle(mTitle);
        mAdapter.setSelectedItem(position);
        mAdapter.notifyDataSetChanged();

        // The drawer closes after every row tap.
        mDrawerLayout.closeDrawer(mLeftDrawer);
    }

    /*============================================================================================*/
    /*============================================================================================*/
    /*                                        private class                                       */
    /*============================================================================================*/
    /*============================================================================================*/
    private static class NavSlidePageAdapter extends FragmentPagerAdapter {
        /**
         * Pages come from the static list, so the list must be filled before this adapter is
         * attached.
         */
        public NavSlidePageAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {
            // The position indexes directly into the static list built by initFragmentList.
            return mFragments.get(i);
        }

        @Override
        public int getCount() {
            return mFragments.size();
        }
    }

    private class NavigationDrawerAdapter extends ArrayAdapter<String> {
        /**
         * Starts at 0, which matches the pager's first page.
         */
        private int mSelectedItem = 0;

        /**
         * Indexed by row position, next to the highlighted set in menuIconsOver. Both have four
         * entries.
         */
        private int[] menuIcons = {
                R.drawable.menu_now,
                R.drawable.menu_mine,
                R.drawable.menu_explore,
                R.drawable.menu_proflie,
        };

        private int[] menuIconsOver = {
                R.drawable.menu_now_over,
                R.drawable.menu_mine_over,
                R.drawable.menu_explore_over,
                R.drawable.menu_proflie_over,
        };

        public NavigationDrawerAdapter(Context context, int layout, int layout_id,
                                       String[] titles) {
            super(context, layout, layout_id, titles);

        }

        public void setSelectedItem(int selectedItem) {
            mSelectedItem = selectedItem;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // The base adapter inflates or reuses the row. Text, icon and color are then set for
            // every row, so reused views do not keep an old highlight.
            View view = super.getView(position, convertView, parent);
            TextView text = (TextView) view.findViewById(R.id.text);
            ImageView image = (ImageView) view.findViewById(R.id.icon);
            text.setText(getItem(position));

            // The selected row gets the highlighted icon and green text. Every other row gets the
            // plain icon and the default color.
            if (position == mSelectedItem) {
                image.setImageDrawable(getContext().getResources().getDrawable(
                        menuIconsOver[position]));
                text.setTextColor(getContext().getResources().getColor(R.color.menu_green));
            } else {
                image.setImageDrawable(getContext().getResources().getDrawable(
                        menuIcons[position]));
                text.setTextColor(getContext().getResources().getColor(R.color.font_default_color));
            }

            return view;
        }

    }

}
