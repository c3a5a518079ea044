/*
 * Shows the signed-in user's radios in a list, with a private radio pinned at the top and at most
 * one row unfolded at a time with resize and fade animations. Playback runs through a bound
 * PlayerService. onStart reads offline-download state, rebuilds the list through initPrivateRadio,
 * requests the first page over Retrofit, and starts and binds the player service. While resumed, a
 * local broadcast receiver turns play, pause and download-progress events into changes on the
 * unfolded row. mPosition, the index of the unfolded row, is the state that click handling,
 * getView, the broadcast handlers and the service connection all read to decide which row's views
 * to change. Scrolling near the end loads more pages for as long as the last page came back full.
 */
package com.priritix.deepspace;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.priritix.deepspace.models.Notice;
import com.priritix.deepspace.models.Radio;
import com.priritix.deepspace.models.User;
import com.priritix.deepspace.processor.ImageParams;
import com.priritix.deepspace.providers.Common;
import com.priritix.deepspace.providers.Global;
import com.priritix.deepspace.service.OfflineRadioService;
import com.priritix.deepspace.service.PlayerService;
import com.priritix.deepspace.service.RadioService;
import com.priritix.deepspace.service.UserService;
import com.priritix.deepspace.utils.OfflineHelper;
import com.priritix.deepspace.utils.PrefHelper;
import com.priritix.deepspace.views.ProgressPieView;

import java.util.ArrayList;
import java.util.HashMap;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class UserRadiosFragment extends ListFragment implements AbsListView.OnScrollListener {
	/**
	 * Page size sent with every GetRadios call. A page of exactly this many radios is what lets
	 * onScroll ask for the next one; a shorter page stops paging.
	 */
	private final static int PER_PAGE = 8;
	private RadiosAdapter mRadiosAdapter;
	private ImageLoader mImageLoader;
	private RestAdapter mRestAdapter;
	/**
	 * Backing list handed to mRadiosAdapter. initPrivateRadio puts the locally built private radio
	 * at index 0, and server radios are appended after it in the order they arrive.
	 */
	private ArrayList<Radio> mRadioList;
	private Activity mContext;
	private Radio mCurrentRadio;
    private User mCurrentUser;
	/**
	 * Extra key read from GeneActivity's result to fill in the current user's tasted_at.
	 */
	public static final String KEY_GENE_TASTED_AT = "key_gene_tasted_at";
	/**
	 * Request code for the GeneActivity started from the private row's play button, matched in
	 * onActivityResult.
	 */
	public static final int KEY_GENE = 1;
	private PlayerService mService;
	/**
	 * True once bindService reports success or the connection arrives. onStop unbinds only while
	 * it is true.
	 */
	private Boolean mBound = false;
	private ListView mListView;
	private String mToken;
	/**
	 * Dimension resource id used as a folded regular row's height. fetchUserRadios switches it to
	 * a taller value when a page has three or fewer radios, and onActivityCreated sets it back.
	 */
	private int mItemHeightId;
	/**
	 * Index of the unfolded row, or -1 when every row is folded. It is an adapter position, so it
	 * is turned into a child index by subtracting the first visible position.
	 */
	private Integer mPosition = -1;
	SwipeRefreshLayout mSwipeRefresh;
	/**
	 * Stops onScroll from starting a second append while one is in flight. It is set before the
	 * request and cleared in both callbacks.
	 */
	private Boolean mRequestSend = false;
    /**
     * Radio id mapped to whether its offline download has finished. A radio with no entry has not
     * been downloaded.
     */
    private HashMap<String, Boolean> mOfflineRadios;
    /**
     * Size of the most recently received page. It is 0 after initPrivateRadio, so no append
     * happens until a full first page arrives.
     */
    private int mLastRadiosCount = 0;
    /**
     * Offline radios counted so far, compared with the user's offline_radios_count_limit before a
     * new download starts.
     */
    private int mOfflineRadiosCount = 0;

    /**
     * Created in onStart and registered only between onResume and onPause.
     */
    private BroadcastReceiver mReceiver;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The activity is kept as the Context for the adapter, dialogs, intents, and binding and
		// starting services.
		mContext = activity;
	}

	public static Fragment newInstance() {
		return new UserRadiosFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// One RestAdapter per fragment. Each request creates its service interface from it on
		// demand.
		mRestAdapter = new RestAdapter.Builder().setEndpoint(Global.HOST).build();	
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    View v = inflater.inflate(R.layout.fragment_user_radios, container, false);
		mSwipeRefresh = (SwipeRefreshLayout) v.findViewById(R.id.swipe_refresh_layout);
		// A pull to refresh rebuilds the list and refetches the first page. initPrivateRadio also
		// resets mPosition, so any unfolded row comes back folded.
		mSwipeRefresh.setOnRefreshListener(new  SwipeRefreshLayout.OnRefreshListener() {
				@Override
				public void onRefresh() {
					initPrivateRadio();
					fetchUserRadios();
				}
		});
		mListView = (ListView) v.findViewById(android.R.id.list);
		mListView.setOnScrollListener(this);
		mImageLoader = ImageLoader.getInstance();
		// forwards scroll events to this fragment so paging keeps working
		PauseOnScrollListener listener = new PauseOnScrollListener(mImageLoader, true, true, this);
		mListView.setOnScrollListener(listener);
		setHasOptionsMenu(true);
		return v;
	} 

    /**
     * Runs before onStart, so the token and the default folded height are ready before
     * fetchUserRadios and getView use them.
     */
    public void onActivityCreated(Bundle savedStateInstance){
        super.onActivityCreated(savedStateInstance);
        mItemHeightId = R.dimen.radio_cover_collapse_height;
        mToken = PrefHelper.getAuthenticationToken(getActivity());
    }

	@Override
	public void onStart() {
		super.onStart();
        mOfflineRadios = OfflineHelper.getOfflineRadioIds(getActivity());
        mOfflineRadiosCount = OfflineHelper.getOfflineRadioCount(getActivity());
		// Assumes the host activity is a PresentActivity, which supplies the signed-in user.
		mCurrentUser = ((PresentActivity) getActivity()).getCurrentUser();
		// With no user, control moves to StartUpActivity and this activity finishes. The return
		// comes before the receiver is built and the service is bound, so on a first start
		// onResume finds mReceiver null and registers nothing.
		if (mCurrentUser == null) {
			startActivity(new Intent(mContext, StartUpActivity.class));
			getActivity().finish();
			return;
		}
		// The list is rebuilt and refetched on every start, not only the first, so returning to
		// the screen shows fresh data with no row unfolded.
		initPrivateRadio();
		fetchUserRadios();

		mReceiver = new BroadcastReceiver() {

		    @Override
		    public void onReceive(Context context, Intent intent) {
				// Play and pause only switch buttons on the unfolded row. Download progress
				// carries a radio id and a percentage, and the percentage defaults to 0 when
				// absent.
				switch (intent.getAction()) {
				case "com.priritix.deepspace.ACTION_PAUSE":
					changeUIToPause();
					break;
				case "com.priritix.deepspace.ACTION_PLAY":
					changeUIToPlay();
					break;
                case "com.priritix.deepspace.action_download_progress":
                    updateDownloadProgress(intent.getStringExtra("com.priritix.deepspace.action_download_radio"),
                        intent.getIntExtra("com.priritix.deepspace.action_download_progress", 0));
				}
		    }
		};

		Intent intent = new Intent(mContext, PlayerService.class);
		// Starting the service before binding keeps it running after onStop unbinds, which it does
		// even if the connection has not come yet.
		mContext.startService(intent);
		mBound = mContext.bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
	}

	/**
	 * When the service connects, the reference is kept for every play, pause and state query. If a
	 * radio is already playing, the unfolded row's buttons are brought in line with the service's
	 * state.
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			PlayerService.PlayerBinder binder = (PlayerService.PlayerBinder) service;
			mService = binder.getService();
			mBound = true;
			if (mService.getCurrentRadio() != null) {
				updateVisibleRadios();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			// Only the flag is cleared here. mService keeps its last reference.
			mBound = false;
		}
	};

	public void onResume() {
		super.onResume();
		// One receiver is registered under three separate filters. The single unregisterReceiver
		// call in onPause removes all three.
		if (mReceiver != null) {
			LocalBroadcastManager manager = LocalBroadcastManager.getInstance(mContext);
			manager.registerReceiver(mReceiver, new IntentFilter("com.priritix.deepspace.ACTION_PAUSE"));
			manager.registerReceiver(mReceiver, new IntentFilter("com.priritix.deepspace.ACTION_PLAY"));
            manager.registerReceiver(mReceiver, new IntentFilter("com.priritix.deepspace.action_download_progress"));
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (mReceiver != null) {
			LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mReceiver);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// Unbinding only while bound avoids unbinding a connection that bindService never made.
		// The service started in onStart keeps running afterwards.
		if (mBound) {
			mContext.unbindService(mConnection);
			mBound = false;
		}
	}

    @Override
    public void onDestroy(){
        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu is inflated before super so the fragment's items are in place first.
        inflater.inflate(R.menu.present,menu); 
        super.onCreateOptionsMenu(menu, inflater);
    } 
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only offline_up does anything, by handing off to the host activity. Returning true for
        // every id marks each item as handled here.
        switch (item.getItemId()) {
            case R.id.offline_up:
            ((PresentActivity) getActivity()).startOffline();
                break; 
            default:
                break;
        } 
        return true;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result counts only for the GeneActivity request and only when it carries data.
        // tasted_at is then filled in so the next private-play tap plays at once, and index 0,
        // always the private radio, starts playing.
        if (requestCode == KEY_GENE  && data != null) {
            mCurrentUser.tasted_at =  data.getStringExtra(KEY_GENE_TASTED_AT);
            mService.playRadio(mRadioList.get(0)); 
        }
    }

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Clicking a different row folds the old one and unfolds the new one; clicking the
		// unfolded row folds it. Example: row 2 is unfolded and row 5 is tapped, so row 2
		// collapses, row 5 expands and mPosition becomes 5. A second tap on row 5 folds it and
		// sets mPosition to -1.
		mCurrentRadio = (Radio) l.getAdapter().getItem(position);
        if (mPosition != position) {
        	// mCurrentRadio already holds the newly clicked radio. This does not matter, because
        	// the folding branches of both toggles ignore the radio id. With mPosition at -1,
        	// collapseView's range check fails and nothing happens.
        	collapseView(l, mPosition);
			multiSlideToggle(v, position, mCurrentRadio.id, true);
			mPosition = position;
        } else {
			multiSlideToggle(v, position, mCurrentRadio.id, false);
			mPosition = -1;
        }
	}

    private void updateDownloadProgress(String radio_id, int progress) {
        // Only the unfolded row is updated live. Every other row gets its download state from
        // mOfflineRadios the next time getView binds it.
        if (Common.isEmpty(radio_id) || mPosition == -1) {
            return;
        }
        int beginPos = mListView.getFirstVisiblePosition();
        int endPos = mListView.getLastVisiblePosition();
        // Example: positions 3 to 9 are on screen and mPosition is 5, so the row's view is child 2
        // of the ListView.
        if (beginPos <= mPosition && mPosition <= endPos) {
            Radio radio = mRadiosAdapter.getItem(mPosition);
            if (radio_id.equals(radio.id)) {
                View v = mListView.getChildAt(mPosition - beginPos);
                ProgressPieView proceed = (ProgressPieView) v.findViewById(R.id.offline_proceed);
                proceed.setProgress(progress);
                // At 100 or more, the pie is hidden and the finished text and mark are shown in
                // its place.
                if (progress >= 100) {
                    proceed.setVisibility(View.GONE);
                    ((TextView) v.findViewById(R.id.offline_desc)).setText(getString(R.string.offline_finished));
                    v.findViewById(R.id.offline_finished).setVisibility(View.VISIBLE);
                }
            }
        }
    }

	private void collapseView(ListView l, int position) {
        // A row that is off screen has no child view to animate. When it scrolls back in, getView
        // folds it because mPosition no longer points at it.
        int beginPos = l.getFirstVisiblePosition();
        int endPos = l.getLastVisiblePosition();
        if (beginPos <= position && position <= endPos) {
			multiSlideToggle(l.getChildAt(position-beginPos) , position, mCurrentRadio.id, false);
        }
	}

	private void initPrivateRadio() {
		// Rebuilds the list from scratch with the private radio always at index 0. A new adapter
		// is attached, no row is unfolded, and paging is reset until the first page arrives.
		mRadioList = new ArrayList<Radio>();
		Radio r = new Radio();
		r.name = getString(R.string.private_radio_name);
		// A missing username is filled with the visitor name on the shared user object, so the
		// private row and any later use of the user show that name.
		if (mCurrentUser.username == null) {
			mCurrentUser.username = getString(R.string.visitor_username);
		}
		r.user = mCurrentUser;
		mRadioList.add(r);
		mRadiosAdapter = new RadiosAdapter(mRadioList);
		setListAdapter(mRadiosAdapter);
		mLastRadiosCount = 0;
		mPosition = -1;
	}

	private void fetchUserRadios() {
		// Visitors get no server radios, only the private row, so the refresh spinner is simply
		// stopped.
		if (mCurrentUser.isVisitor()){
		    mSwipeRefresh.setRefreshing(false);
        } else {
		    UserService api = mRestAdapter.create(UserService.class);
		    Callback<Radio.Collection> cb = new Callback<Radio.Collection>() {
			    @Override
			    public void success(Radio.Collection radios, Response response) {
				    // A page of three or fewer radios switches folded rows to the taller height.
				    // Only rows bound or folded after this point use it.
				    if (radios.radios.size() <= 3) {
						mItemHeightId = R.dimen.radio_cover_collapse_high_height; 
				    }
                    // An empty page with only the private radio loaded returns before anything is
                    // added. mLastRadiosCount stays at the 0 set by initPrivateRadio, so no paging
                    // follows.
                    if (radios.radios.size() == 0 && mRadioList.size() == 1) { return; }
				    mRadioList.addAll(radios.radios);
		            // A full page, exactly PER_PAGE radios, lets onScroll request more. Example: 8
		            // radios arrive, so the count is 8 and paging is allowed; 5 arrive, so paging
		            // stops.
		            mLastRadiosCount = radios.radios.size();
				    mRadiosAdapter.notifyDataSetChanged();
			    }
			    @Override
			    public void failure(RetrofitError e) { e.printStackTrace(); }
		    };
		    // Unlike appendUserRadios, no radio id is passed here as the fourth argument, which
		    // there is the last loaded radio's id.
		    api.GetRadios(mToken, mCurrentUser.id, PER_PAGE, null, cb);
		    // The Callback form of the call runs asynchronously, so the spinner stops once the
		    // request is queued, not when the reply comes back.
		    mSwipeRefresh.setRefreshing(false);
		}
	}

	private void appendUserRadios(String radio_id) {
		// The flag is raised before the request goes out, so scroll events arriving in the
		// meantime cannot send a duplicate.
		mRequestSend = true;
        UserService api = mRestAdapter.create(UserService.class);
        Callback<Radio.Collection> cb = new Callback<Radio.Collection>() {
    		@Override
    		public void success(Radio.Collection radios, Response response) {
    			// New radios are appended after the existing rows, so mPosition and the indexes of
    			// rows already shown do not change.
    			mRadioList.addAll(radios.radios);
    	        mLastRadiosCount = radios.radios.size();
    			mRadiosAdapter.notifyDataSetChanged();
    			mRequestSend = false;
        	}
    		@Override
        	public void failure(RetrofitError e) { 
				mRequestSend = false;
				e.printStackTrace(); 
				Common.showErrorTips(mContext, e);
			}
        };
        api.GetRadios(mToken, mCurrentUser.id, PER_PAGE, radio_id, cb);
	}

	private void updateVisibleRadios() {
		// Only the unfolded row, and only when it is on screen, is corrected. The first branch
		// shows play when the service's current radio is not in this list. The other two follow
		// the service's paused state, and each acts only if the opposite button is showing.
		ListView l = getListView();
        int beginPos = l.getFirstVisiblePosition();
        int endPos = l.getLastVisiblePosition();
        if (beginPos <= mPosition && mPosition <= endPos) {
			View v = l.getChildAt(mPosition-beginPos);
			View play = v.findViewById(R.id.radio_play);
			View pause = v.findViewById(R.id.radio_pause);
			if (mRadioList.indexOf(mService.getCurrentRadio()) < 0 && pause.getVisibility() == View.VISIBLE) {
				play.setVisibility(View.VISIBLE);
				pause.setVisibility(View.GONE);
			} else if (mService.isPaused() && pause.getVisibility() == View.VISIBLE) {
				play.setVisibility(View.VISIBLE);
				pause.setVisibility(View.GONE);
			} else if (!mService.isPaused() && play.getVisibility() == View.VISIBLE) {
				play.setVisibility(View.GONE);
				pause.setVisibility(View.VISIBLE);
			}
        }
	}


	private void multiSlideToggle(View v, int position, String radioId, Boolean slideDown) {
		// Index 0 uses the private radio's layout, which has a showcase area instead of a title,
		// so it is toggled separately.
		if (position == 0) {
			slidePrivateToggle(v, slideDown);
		} else {
			slideToggle(v, radioId, slideDown);
		}
	}

	private void slidePrivateToggle(View v, Boolean slideDown) {
		// Both directions take their length from the same integer resource. The fades that go with
		// them are fixed at 200 ms.
		int duration = this.getResources().getInteger(R.integer.radio_cover_anim);
		if (slideDown) {
			v.setBackgroundColor(Color.WHITE);
			View showcase = v.findViewById(R.id.showcase);
			// The showcase grows from its current height to the full cover height. The detail
			// block is then placed below it, and the text switches to dark colours on the white
			// background.
			ResizeAnimation resizeAnimation = new ResizeAnimation(showcase, showcase.getHeight(),
					(int)getResources().getDimension(R.dimen.radio_cover_height));
			resizeAnimation.setDuration(duration);
			showcase.startAnimation(resizeAnimation);

			RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			p.addRule(RelativeLayout.BELOW,R.id.showcase);  
			v.findViewById(R.id.detail).setLayoutParams(p);

			((TextView) v.findViewById(R.id.title)).setTextColor(getResources().getColor(R.color.font_default_color));
			((TextView) v.findViewById(R.id.desc)).setTextColor(getResources().getColor(R.color.light_font));;
			Animation in = AnimationUtils.loadAnimation(mContext, android.R.anim.fade_in);
			in.setRepeatCount(0);
			in.setDuration(200);
			View cover = v.findViewById(R.id.radio_cover);
			cover.startAnimation(in);
			cover.setVisibility(View.VISIBLE);
			Radio radio = mService.getCurrentRadio();
			String title = getResources().getString(R.string.private_radio_name);
			// The private radio counts as playing when the service's current radio has the private
			// radio's display name and playback is not paused.
			if (radio != null && radio.name.equals(title) && !mService.isPaused()) {
				View pause = v.findViewById(R.id.radio_pause);
				pause.startAnimation(in);
				pause.setVisibility(View.VISIBLE);
			} else {
				View play = v.findViewById(R.id.radio_play);
				play.startAnimation(in);
				play.setVisibility(View.VISIBLE);
			}
		} else {
			View showcase = v.findViewById(R.id.showcase);
			// Folding shrinks the showcase to the private collapse height, makes the row
			// transparent, centres the detail block, and switches the text back to white.
			int height = (int) getResources().getDimension(R.dimen.private_radio_cover_collapse_height);
			ResizeAnimation resizeAnimation = new ResizeAnimation(showcase, showcase.getHeight(), height);
			resizeAnimation.setDuration(duration);
			showcase.startAnimation(resizeAnimation);
			v.setBackgroundColor(Color.TRANSPARENT);
			RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams) v.findViewById(R.id.detail).getLayoutParams();
			// addRule with 0 clears BELOW, and TRUE centres the detail block in the collapsed row.
			layout.addRule(RelativeLayout.BELOW,0);  
			layout.addRule(RelativeLayout.CENTER_IN_PARENT,RelativeLayout.TRUE);  
			v.findViewById(R.id.radio_cover).setVisibility(View.GONE);
			v.findViewById(R.id.radio_play).setVisibility(View.GONE);
			v.findViewById(R.id.radio_pause).setVisibility(View.GONE);

			Animation out = AnimationUtils.loadAnimation(mContext, android.R.anim.fade_out);
			out.setDuration(200);
			View play = v.findViewById(R.id.radio_play);
			View pause = v.findViewById(R.id.radio_pause);
			if (play.getVisibility() == View.VISIBLE) {
				play.startAnimation(out);
				play.setVisibility(View.GONE);
			}
			if (pause.getVisibility() == View.VISIBLE) {
				pause.startAnimation(out);
				pause.setVisibility(View.GONE);
			}
			((TextView) v.findViewById(R.id.title)).setTextColor(getResources().getColor(R.color.white));
			((TextView) v.findViewById(R.id.desc)).setTextColor(getResources().getColor(R.color.white));
		}
	}

	/**
	 * Gives the same expanded state as slidePrivateToggle, without animation. getView uses it so a
	 * rebound private row matches mPosition at once.
	 */
	private void unfoldPrivateView(View v) {
    	v.setBackgroundColor(Color.WHITE);
        // Setting height on the existing layout params without requesting layout takes effect in
        // the layout pass that follows getView.
        v.findViewById(R.id.showcase).getLayoutParams().height = (int)getResources().getDimension(R.dimen.radio_cover_height);
		RelativeLayout.LayoutParams p = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		p.addRule(RelativeLayout.BELOW,R.id.showcase);  
  	    v.findViewById(R.id.detail).setLayoutParams(p);
        v.findViewById(R.id.radio_cover).setVisibility(View.VISIBLE);
        ((TextView) v.findViewById(R.id.title)).setTextColor(getResources().getColor(R.color.font_default_color));
        ((TextView) v.findViewById(R.id.desc)).setTextColor(getResources().getColor(R.color.font_default_color));
		Radio radio = mService.getCurrentRadio();
		String title = getResources().getString(R.string.private_radio_name);
		if (radio != null && radio.name.equals(title) && !mService.isPaused()) {
			v.findViewById(R.id.radio_pause).setVisibility(View.VISIBLE);
		} else {
			v.findViewById(R.id.radio_play).setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Non-animated counterpart of slidePrivateToggle's folding branch, used when the private row
	 * is rebound while not unfolded.
	 */
	private void foldPrivateView(View v) {
    	v.setBackgroundColor(Color.TRANSPARENT);
        v.findViewById(R.id.showcase).getLayoutParams().height = (int) getResources().getDimension(R.dimen.private_radio_cover_collapse_height);
		RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams) v.findViewById(R.id.detail).getLayoutParams();
		layout.addRule(RelativeLayout.BELOW,0);  
		layout.addRule(RelativeLayout.CENTER_IN_PARENT,RelativeLayout.TRUE);  
        v.findViewById(R.id.radio_cover).setVisibility(View.GONE);
        v.findViewById(R.id.radio_play).setVisibility(View.GONE);
        v.findViewById(R.id.radio_pause).setVisibility(View.GONE);
        ((TextView) v.findViewById(R.id.title)).setTextColor(getResources().getColor(R.color.white));
        ((TextView) v.findViewById(R.id.desc)).setTextColor(getResources().getColor(R.color.white));
	}

	/**
	 * Expands or folds a regular row. Expanding grows the whole row to its measured wrap-content
	 * height, shows the cover at full height, and fades in the controls, profile and detail in
	 * place of the plain title. Folding reverses this and shrinks the row to mItemHeightId.
	 */
	private void slideToggle(View v, String radioId, Boolean slideDown) {

		View detail = v.findViewById(R.id.detail);
		View radioCover = v.findViewById(R.id.radio_cover);
		View radioPlay = v.findViewById(R.id.radio_play);
		View radioPause = v.findViewById(R.id.radio_pause);
		View title = v.findViewById(R.id.title);
		View profile = v.findViewById(R.id.profile);
		int duration = this.getResources().getInteger(R.integer.radio_cover_anim);
		
		if (slideDown) {
        	// The two-argument constructor measures the row at its current width with unbounded
        	// height and uses that measured height as the target.
        	ResizeAnimation resizeAnimation = new ResizeAnimation(v, v.getHeight());
        	resizeAnimation.setDuration(duration);
        	v.setBackgroundColor(Color.WHITE);
        	v.startAnimation(resizeAnimation);
            radioCover.getLayoutParams().height = (int) getResources().getDimension(R.dimen.radio_cover_height);
        	title.setVisibility(View.GONE);
			Animation in = AnimationUtils.loadAnimation(mContext, android.R.anim.fade_in);
			in.setRepeatCount(0);
			in.setDuration(200);
			// Pause is shown only when this row's radio is the service's current radio and is
			// playing. Otherwise play is shown.
			if (radioId.equals(mService.getRadioId()) && !mService.isPaused()) {
            	radioPause.startAnimation(in);
            	radioPause.setVisibility(View.VISIBLE); 
			} else {
            	radioPlay.startAnimation(in);
            	radioPlay.setVisibility(View.VISIBLE); 
			}
        	profile.startAnimation(in);
        	profile.setVisibility(View.VISIBLE); 
        	detail.startAnimation(in);
			detail.setVisibility(View.VISIBLE); 
		} else {
			Animation out = AnimationUtils.loadAnimation(mContext, android.R.anim.fade_out);
			out.setDuration(200);
        	if (radioPlay.getVisibility() == View.VISIBLE) {
        		radioPlay.startAnimation(out);
            	radioPlay.setVisibility(View.GONE); 
			}
			if (radioPause.getVisibility() == View.VISIBLE) {
        		radioPause.startAnimation(out);
            	radioPause.setVisibility(View.GONE); 
			}
			title.setVisibility(View.VISIBLE);
			// INVISIBLE rather than GONE keeps the profile and detail in the layout while they are
			// hidden.
			profile.setVisibility(View.INVISIBLE); 
			detail.setVisibility(View.INVISIBLE); 
        	// The target height is read when folding starts, so a change to mItemHeightId affects
        	// only later folds.
        	int height = (int) getResources().getDimension(mItemHeightId);
        	ResizeAnimation resizeAnimation = new ResizeAnimation(v, v.getHeight(), height);
        	resizeAnimation.setDuration(duration);
        	v.startAnimation(resizeAnimation);
        	v.setBackgroundColor(Color.TRANSPARENT);
		}
	}

	/**
	 * Wrap-content params replace the fixed folded height, so a rebound unfolded row takes its
	 * full content height.
	 */
	private void unfoldView(View v, String radioId) {
		v.setBackgroundColor(Color.WHITE);
        AbsListView.LayoutParams lParam = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
        v.setLayoutParams(lParam);
        v.findViewById(R.id.radio_cover).getLayoutParams().height = (int) getResources().getDimension(R.dimen.radio_cover_height);
		v.findViewById(R.id.title).setVisibility(View.GONE);
		if (radioId.equals(mService.getRadioId()) && !mService.isPaused()) {
			v.findViewById(R.id.radio_pause).setVisibility(View.VISIBLE);
		} else {
			v.findViewById(R.id.radio_play).setVisibility(View.VISIBLE);
		}
		v.findViewById(R.id.profile).setVisibility(View.VISIBLE);
		v.findViewById(R.id.detail).setVisibility(View.VISIBLE);
	}

	private void foldView(View v) {
		v.setBackgroundColor(Color.TRANSPARENT);
        // A recycled row already has AbsListView layout params, so only their height is changed,
        // back to the folded height.
        v.getLayoutParams().height = (int) getResources().getDimension(mItemHeightId);
		v.findViewById(R.id.title).setVisibility(View.VISIBLE);
		v.findViewById(R.id.radio_pause).setVisibility(View.GONE);
		v.findViewById(R.id.radio_play).setVisibility(View.GONE);
		v.findViewById(R.id.profile).setVisibility(View.INVISIBLE);
		v.findViewById(R.id.detail).setVisibility(View.INVISIBLE);
	}

	private void playAudio() {
		mService.play();
	}

	private void changeUIToPlay() {
		updatePlayingRadioItemState(true);
	}

	private void pauseAudio() {
		mService.pause();
	}

	private void changeUIToPause() {
		updatePlayingRadioItemState(false);
	}

	/**
	 * Acts only when the unfolded row holds the radio whose name matches the service's current
	 * radio, that row is on screen, and it is actually expanded. The play and pause buttons then
	 * swap to match the broadcast.
	 */
	private void updatePlayingRadioItemState(Boolean isPlay) {
		if (mPosition >= 0 && mRadioList.get(mPosition).name.equals(mService.getCurrentRadio().name)){
			ListView l = getListView();
		    int beginPos = l.getFirstVisiblePosition();
		    int endPos = l.getLastVisiblePosition();
		    // not visible
		    if (!(beginPos <= mPosition && mPosition <= endPos)) {
			return;
		    }
		    View v = l.getChildAt(mPosition-beginPos);
		    // For the private row, a GONE cover means folded; for any other row, a VISIBLE title
		    // means folded. Example: with mPosition 0 and a GONE cover, the method returns without
		    // changes.
		    View titleOrCoverView = mPosition == 0 ? v.findViewById(R.id.radio_cover) : v.findViewById(R.id.title);
		    int visibility = mPosition == 0 ? View.GONE : View.VISIBLE;

		    // in collapse state
		    if (titleOrCoverView.getVisibility() == visibility) { return; }

		    View pause = v.findViewById(R.id.radio_pause);
		    View play = v.findViewById(R.id.radio_play);

		    if (isPlay) {
		         pause.setVisibility(View.VISIBLE);
			 play.setVisibility(View.GONE);
		    }else{
		        pause.setVisibility(View.GONE);
			    play.setVisibility(View.VISIBLE);
			}
		}
	}

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {}

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	    // Starts loading when fewer than two unseen rows remain, the last page was full, and no
	    // request is in flight. Example: 9 rows loaded (private plus 8), 3 is the first visible
	    // and 5 are visible, so 3 + 5 + 2 = 10 > 9 and an append is sent.
	    if (firstVisibleItem + visibleItemCount + 2 > totalItemCount  && mLastRadiosCount == PER_PAGE && !mRequestSend ) {
				// The last loaded radio's id is sent with the request. In fetchUserRadios that
				// argument is null.
				Radio r = mRadioList.get(mRadioList.size()-1);
				appendUserRadios(r.id);
        }       
    }

	/**
	 * Caches a regular row's child views on the row's tag, so recycled rows skip findViewById.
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
        public TextView  username;
        public TextView  likeCount;
        public TextView  title;
        public TextView  unfoldTitle;
        public TextView offlineDesc;
        public View likeToggle;
        public View remix;
        public View share;
        public View delete;
        public View offline;
        public View offlineProceed;
        public View offlineFinished;
    }


	class RadiosAdapter extends ArrayAdapter<Radio> {
		public RadiosAdapter(ArrayList<Radio> r) {
			super(mContext, R.layout.radio_item,r);
		} 

		@Override 
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public int getItemViewType(int position) {  
			// Position 0 is type 0; every other position is type 1.
			return position == 0 ? position : 1;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			View v;
			int type = getItemViewType(position);
			if (type == 0) { 
				// The private row is inflated fresh on each bind and convertView is ignored, so
				// its listeners and fold state are always rebuilt.
				v = LayoutInflater.from(mContext) .inflate(R.layout.radio_item_private, parent, false);
				final View play = v.findViewById(R.id.radio_play);
				final View pause = v.findViewById(R.id.radio_pause);
				play.setOnClickListener(new View.OnClickListener() {
					@Override 
					public void onClick(View v) {

						// A user with no tasted_at is first sent to GeneActivity, and playback
						// already prepared is paused. onActivityResult then plays the private
						// radio.
						if (mCurrentUser.tasted_at == null) {  
							if (mService != null && mService.isPrepared()) { mService.pause(); }
							startActivityForResult(new Intent(mContext, GeneActivity.class), KEY_GENE);
					    } else {
							pause.setVisibility(View.VISIBLE); 
							play.setVisibility(View.GONE);

							// When the service has no radio id and is paused, playback is resumed.
							// Otherwise the private radio is handed to playRadio.
							if (mService.getRadioId() == null && mService.isPaused()) { 
								mService.play(); 
							} else {
								mService.playRadio(getItem(position));													
							}
					    }
					}
				});
				pause.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						pause.setVisibility(View.GONE); 
						play.setVisibility(View.VISIBLE);
						pauseAudio();
					}
				});

				if (mPosition == position) {
		        	unfoldPrivateView(v);
				} else {
					foldPrivateView(v);
				}
			} else {
		        final Radio radio = getItem(position);
        	    RadioHolder holder;

				// A new row is inflated and its views are cached in a holder. A recycled row
				// reuses the holder stored in its tag.
				if (convertView == null) {
					convertView = LayoutInflater.from(mContext) .inflate(R.layout.radio_item, parent, false);
					holder = new RadioHolder();
					holder.avatar = (ImageView) convertView.findViewById(R.id.avatar);
					holder.cover = (ImageView) convertView.findViewById(R.id.radio_cover);
					holder.isLike = (ImageView) convertView.findViewById(R.id.is_like);
        			holder.isLiked = (ImageView) convertView.findViewById(R.id.is_liked);
					holder.detail = convertView.findViewById(R.id.detail);
					holder.profile = convertView.findViewById(R.id.profile);
					holder.radioPlay = (ImageView) convertView.findViewById(R.id.radio_play);
					holder.radioPause = (ImageView) convertView.findViewById(R.id.radio_pause);
					holder.title = (TextView) convertView.findViewById(R.id.title);
					holder.unfoldTitle = (TextView) convertView.findViewById(R.id.unfold_title);
					holder.username = (TextView) convertView.findViewById(R.id.username);
					holder.likeCount = (TextView) convertView.findViewById(R.id.like_count);	
                    holder.share = convertView.findViewById(R.id.share);
					holder.likeToggle = convertView.findViewById(R.id.like_toggle);
					holder.remix = convertView.findViewById(R.id.remix);
                    holder.delete = convertView.findViewById(R.id.delete);
                    holder.offline = convertView.findViewById(R.id.offline);
                    holder.offlineDesc = (TextView) convertView.findViewById(R.id.offline_desc);
                    holder.offlineProceed = convertView.findViewById(R.id.offline_proceed);
                    holder.offlineFinished = convertView.findViewById(R.id.offline_finished);
					convertView.setTag(holder);
    			} else {
					holder = (RadioHolder) convertView.getTag();
				}

				// A final copy that the click listeners and callbacks below can capture.
				final RadioHolder  holderRef = holder;
                // Listeners are set again on every bind, so a recycled row acts on the radio at
                // its current position and not on an earlier one.
                holder.likeToggle.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
                        RadioService api = mRestAdapter.create(RadioService.class);
                        Callback<Notice> cb = new Callback<Notice>() {
							@Override
                            public void success(Notice n, Response response) { 
								// The count is parsed back from the text on screen rather than
								// from the model. An unlike on "0" computes -1 and is shown as 0.
								// The model keeps what is shown, so a rebound row shows it too.
								int count = Integer.valueOf(holderRef.likeCount.getText().toString());
								if (n.status.equals("like")) { 
                            		holderRef.likeCount.setText(String.valueOf(count+1)); 
									toggleRadioLike(holderRef, true);
									radio.likes_count = count + 1;
									radio.is_liked = true;
								} else { 
									count = count - 1;
                            		holderRef.likeCount.setText(String.valueOf(count > 0 ? count : 0)); 
									toggleRadioLike(holderRef, false);
									radio.likes_count = count > 0 ? count : 0;
									radio.is_liked = false;
								}
                            } 
                            @Override
                            public void failure(RetrofitError e) {
                            	Common.showErrorTips(mContext, e); 
							}
                        };
                        api.likeToggle(mToken, radio.id, cb); 
					}
				});

                // Remix is offered only for radios that allow it (can_remix of 1) and that the
                // current user does not own.
                if (radio.can_remix == 1 && !mCurrentUser.id.equals(radio.user.id)) { 
					holder.remix.setVisibility(View.VISIBLE); 
				} else {
					holder.remix.setVisibility(View.GONE);
				}

                // Delete is shown only on the current user's own radios.
                if (mCurrentUser.id.equals(radio.user.id)) {
					holder.delete.setVisibility(View.VISIBLE);
				} else {
					holder.delete.setVisibility(View.GONE);
				}

				holder.remix.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
                        // After a tap the button stops taking clicks, so one tap sends one remix
                        // request.
                        v.setClickable(false);
                        RadioService api = mRestAdapter.create(RadioService.class);
                        Callback<Notice> cb = new Callback<Notice>() {
							@Override
                            public void success(Notice n, Response response) { 
                            	Common.showTips(mContext, mContext.getResources().getString(R.string.remix_success));
                            } 
                            @Override
                            public void failure(RetrofitError e) {
                            	Common.showErrorTips(mContext, e); 
							}
                        };
                        api.tmpRemix(mToken, radio.id, cb); 
					}
				});

                holder.delete.setOnClickListener(new View.OnClickListener() { 
                    @Override
                    public void onClick(View v) {
                    	AlertDialog.Builder adb = new AlertDialog.Builder(mContext);
                    	adb.setMessage(mContext.getString(R.string.sure_delete));
                    	adb.setNegativeButton(mContext.getString(R.string.share_discard), null);
                    	// The delete request goes out only after the user confirms. On success the
                    	// radio is removed from the adapter, and the list redraws.
                    	adb.setPositiveButton(mContext.getString(R.string.confirm), new AlertDialog.OnClickListener() {
                    		public void onClick(DialogInterface dialog, int which) {
		                        RadioService api = mRestAdapter.create(RadioService.class);
		                        Callback<Notice> cb = new Callback<Notice>() {
		                            @Override
		                            public void success(Notice n, Response response) { 
		                            	mRadiosAdapter.remove(radio);
		                            	mRadiosAdapter.notifyDataSetChanged(); 
		                            } 
		                            @Override
		                            public void failure(RetrofitError e) {
		                            	Common.showErrorTips(mContext, e); 
		                            }
		                        };
		                        api.delete(mToken, radio.id, cb); 
                        	}
                    	});
                    	adb.show();
                    }
                });

				// The like count and like icon come from the model, which the like callback
				// updates so a rebound row shows the latest values.
				holder.likeCount.setText(radio.likes_count.toString());
				toggleRadioLike(holder, radio.is_liked);
				holder.title.setText(radio.name);
				holder.unfoldTitle.setText(radio.name);
				holder.username.setText(radio.user.username);
				// Cover and avatar URLs are built through ImageParams, and ImageLoader loads them
				// into the cached views.
				mImageLoader.displayImage(ImageParams.RadioStripeCover(radio.cover), holder.cover);
		    	mImageLoader.displayImage(ImageParams.UserAvatar(radio.user.avatar_url), holder.avatar);

                holder.radioPlay.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
                        holderRef.radioPause.setVisibility(View.VISIBLE);
                        holderRef.radioPlay.setVisibility(View.GONE);
						// Tapping play on the radio the service already has resumes it only if it
						// is paused. Any other radio is handed to playRadio. The buttons swap
						// before the service call in either case.
						if (radio.id.equals(mService.getRadioId())) {
                        	if (mService.isPaused()) { mService.play(); }
						} else {
							mService.playRadio(radio);
						}
			        }
				});

				holder.radioPause.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
                        holderRef.radioPause.setVisibility(View.GONE);
                        holderRef.radioPlay.setVisibility(View.VISIBLE);
                        pauseAudio();
			        }
				});

				// The share screen receives the radio's id, name, author username and cover URL as
				// string extras.
				holder.share.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
                        Intent i = new Intent(mContext, ShareActivity.class);
                        i.putExtra("radio_id", radio.id);
                        i.putExtra("radio_name", radio.name);
                        i.putExtra("radio_author", radio.user.username);
                        i.putExtra("radio_url", radio.cover);
                        startActivity(i);
					}
				});

                // mOfflineRadios has three states. A missing key means not downloaded, so a
                // download button is offered. true means finished; false means in progress. The
                // map is read in onStart, and downloads started here are added as in progress. A
                // recycled row is reset to the state of its radio.
                if (mOfflineRadios.get(radio.id) == null) {
                	holder.offline.setVisibility(View.VISIBLE);
                	holder.offlineDesc.setText("");
                	holder.offlineProceed.setVisibility(View.GONE);
                	holder.offlineFinished.setVisibility(View.GONE);
                	holder.offline.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) { 
                        	// With no active network, the tap does nothing. On a non-Wi-Fi network
                        	// the user must confirm first; on Wi-Fi the download starts at once.
                        	ConnectivityManager connManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
                        	NetworkInfo network = connManager.getActiveNetworkInfo(); 
                        	if (network != null) {
                        		if (network.getType() != ConnectivityManager.TYPE_WIFI) {
				                    new AlertDialog.Builder(mContext)
	                                	.setTitle(mContext.getString(R.string.offline_radios))
	                                	.setMessage(mContext.getString(R.string.network_wifi))
	                                	.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
		                                    public void onClick(DialogInterface dialog, int which) { 
		                                      	dialog.cancel();
                                    			startDownloadService(holderRef, radio);
		                                    	}
		                                })
		                                .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
		                                      public void onClick(DialogInterface dialog, int which) { dialog.cancel(); }
		                                }).show(); 
		                        } else {
		                        	startDownloadService(holderRef, radio);	
		                        }
                        	}
                        }
                    });
                } else {
                	// An entry that is present unboxes to finished (true) or in progress (false).
                	boolean isFinished = mOfflineRadios.get(radio.id);
                	if (isFinished) {
                		holder.offline.setVisibility(View.GONE);
                    	holder.offlineDesc.setText(getString(R.string.offline_finished));
                    	holder.offlineProceed.setVisibility(View.GONE);
                    	holder.offlineFinished.setVisibility(View.VISIBLE);
                	} else {
                		holder.offline.setVisibility(View.GONE);
                		holder.offlineDesc.setText(getString(R.string.offline_processing));
                    	holder.offlineFinished.setVisibility(View.GONE);
                    	holder.offlineProceed.setVisibility(View.VISIBLE);
                	}	
                }

				// Recycled rows may still carry another row's expanded state, so every bind folds
				// or unfolds to match mPosition.
				if (mPosition == position) {
		        	unfoldView(convertView, radio.id);
				} else {
					foldView(convertView);
				}
				v = convertView;
		    }
			return v;
        }

        /**
         * Refuses with a dialog once the limit is reached. Otherwise the row switches to in
         * progress, OfflineRadioService gets the radio as a JSON string, and both the count and
         * the map are updated.
         */
        private void startDownloadService(RadioHolder holder, Radio radio) {
    		// The limit is compared against the count read in onStart plus the downloads started
    		// since, which are also kept as in progress so a rebound row shows them.
    		if (mOfflineRadiosCount >= mCurrentUser.offline_radios_count_limit) {
				 new AlertDialog.Builder(mContext)
	            	.setTitle(mContext.getString(R.string.offline_radios))
	            	.setMessage(mContext.getString(R.string.offline_radios_over_limit))
	            	.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int which) { dialog.cancel(); }
	            }).show(); 
	    	} else {
	    		holder.offline.setVisibility(View.GONE);
				holder.offlineProceed.setVisibility(View.VISIBLE);
				holder.offlineDesc.setText(mContext.getString(R.string.offline_processing));
				Intent i = new Intent(mContext, OfflineRadioService.class);
				// The radio is passed to the service as a Gson JSON string under the key
				// offline_radio.
				i.putExtra("offline_radio", new Gson().toJson(radio));
				mContext.startService(i);
				mOfflineRadiosCount++;
				mOfflineRadios.put(radio.id, false);
	    	}
        }
	}

	/**
	 * Swaps the like and liked icons and colours the count blue when liked, or the light font
	 * colour when not.
	 */
	private void toggleRadioLike(RadioHolder holder, boolean like) {
		if (like) {
            holder.isLike.setVisibility(View.GONE);
            holder.isLiked.setVisibility(View.VISIBLE);
			holder.likeCount.setTextColor(getResources().getColor(R.color.blue_font));
		} else {
            holder.isLike.setVisibility(View.VISIBLE);
            holder.isLiked.setVisibility(View.GONE);
			holder.likeCount.setTextColor(getResources().getColor(R.color.light_font));
        }
	}

	/**
	 * Animates a view's layout height in a straight line from startHeight to targetHeight.
	 * Example: from 100 to 300, an interpolated time of 0.25 gives a height of 150.
	 */
	public class ResizeAnimation extends Animation {
		final int targetHeight;
		View view;
		final int startHeight;

		public ResizeAnimation(View view, int sHeight, int eHeight) {
			this.view = view;
			this.targetHeight = eHeight;
			this.startHeight = sHeight;
		}

		/**
		 * Measures the view at its current width with unbounded height, so the target is the
		 * height its content needs when wrapped.
		 */
		public ResizeAnimation(View view, int sHeight) {
			view.measure(View.MeasureSpec.makeMeasureSpec(view.getWidth(), View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
			this.view = view;
			this.targetHeight = view.getMeasuredHeight();
			this.startHeight = sHeight;
		}


		@Override
		protected void applyTransformation(float interpolatedTime, Transformation t) {
			// Changing height on the layout params alone does not redraw, so requestLayout is
			// called on each frame to apply it.
			view.getLayoutParams().height = (int) (startHeight + (targetHeight - startHeight) * interpolatedTime);
			view.requestLayout();
		}

		@Override
		public void initialize(int width, int height, int parentWidth, int parentHeight) {
			super.initialize(width, height, parentWidth, parentHeight);
		}

		@Override
		public boolean willChangeBounds() {
			// Reports that the animation changes the view's bounds, since it resizes the view on
			// every frame.
			return true;
		}
	}
}
