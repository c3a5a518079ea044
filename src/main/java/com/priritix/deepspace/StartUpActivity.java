/*
 * Runs the launch screen. It picks a time-of-day background, goes straight to the offline radio
 * list when there is no network, and otherwise checks a stored profile with the server. A stored
 * user triggers init, which may force an upgrade, or for a device_id of zero or less may save new
 * credentials and open PresentActivity. Without a stored user the screen waits for a sign-in,
 * sign-up or visitor tap, and the visitor path creates an anonymous user through initUser.
 */
package com.priritix.deepspace;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.priritix.deepspace.account.SignActivity;
import com.priritix.deepspace.models.Device;
import com.priritix.deepspace.models.Sign;
import com.priritix.deepspace.models.User;
import com.priritix.deepspace.providers.Authority;
import com.priritix.deepspace.providers.Common;
import com.priritix.deepspace.providers.Global;
import com.priritix.deepspace.service.OfflineRadioService;
import com.priritix.deepspace.service.UserService;
import com.priritix.deepspace.ui.activities.OfflineRadiosActivity;
import com.priritix.deepspace.utils.NetworkHelper;
import com.priritix.deepspace.utils.PrefHelper;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class StartUpActivity extends Activity implements View.OnClickListener {
	Button mSignIn;
	Button mSignUp;
	View mVisitor;
	View mBody;
	ImageView mTopSlogan;
	ImageView mBottomSlogan;
	View mSignContainer;
	private User mCurrentUser;
	private String udid;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_start_up);
		
		mBody = findViewById(R.id.body);
		udid = Authority.getUdid(getContentResolver());
		// 根据时间显示不同的背景颜色
		int resId = getResources().getIdentifier(Common.getStringMoment(), "drawable",
				getPackageName());
		// getIdentifier returns 0 when no drawable has that name, and a 0 resource clears the
		// background.
		mBody.setBackgroundResource(resId);

		mCurrentUser = PrefHelper.getUserProfile(this);
		mSignContainer = findViewById(R.id.sign_container);
		mBottomSlogan = (ImageView) findViewById(R.id.bottom_slogan);
		mTopSlogan = (ImageView)findViewById(R.id.top_slogan);
		mSignIn = (Button) findViewById(R.id.sign_in);
		mSignIn.setOnClickListener(this);
		mSignUp = (Button) findViewById(R.id.sign_up);
		mSignUp.setOnClickListener(this);
		mVisitor = findViewById(R.id.visitor);
		mVisitor.setOnClickListener(this);
	}
	
	@Override
	protected void onStart(){
		super.onStart();
		// onStart runs each time the screen becomes visible, so the network check, the init call
		// and the download restart repeat on each return; with no network nothing else runs.
		if(!NetworkHelper.isOnline(this)){
			startOfflineRadio();
			return;
		}
		if(mCurrentUser != null){
			// A device_id of zero or less hides the sign buttons and shows the top slogan while
			// init runs, and init then saves the returned user and moves on.
			if(mCurrentUser.device_id <= 0){
				mSignContainer.setVisibility(View.GONE);
				mBottomSlogan.setVisibility(View.GONE);
				mTopSlogan.setVisibility(View.VISIBLE);
			}
			init();
			
			// Asks OfflineRadioService to restart downloads for any stored user, whatever init's
			// outcome.
			Intent intent = new Intent(this, OfflineRadioService.class);
			intent.setAction("com.priritix.deepspace.ACTION_RESTART_DOWNLOAD");
			startService(intent);
		}

	}
	
	@Override
	public void onStop(){
		super.onStop();
		// Once PrefHelper reports a sign-in, this screen closes after it leaves view, so Back from
		// the next screen does not return here.
		if(PrefHelper.isSignIn(this)){
			finish();
		}
	}
	
	@Override
	public void onClick(View view) {
		
		switch(view.getId()){
		
		case R.id.sign_up:
			Intent signUpIntent = new Intent(this, SignActivity.class);
			signUpIntent.setAction("com.priritix.deepspace.ACTION_SIGN_UP");
			startActivity(signUpIntent);
			break;
		case R.id.sign_in:
			Intent signInIntent = new Intent(this, SignActivity.class);
			signInIntent.setAction("com.priritix.deepspace.ACTION_SIGN_IN");
			startActivity(signInIntent);
			break;
		case R.id.visitor:
			// With no stored user an anonymous account is requested, and the view stays
			// unclickable until a failure re-enables it, which blocks duplicate requests.
			if(mCurrentUser == null){
				initUser();
				view.setClickable(false);
			}else{
				Intent intent = new Intent(this, PresentActivity.class);
				startActivityWithoutHistory(intent);
			}
			break;
		}
	}
	
	private void startOfflineRadio(){
		Intent intent = new Intent(this, OfflineRadiosActivity.class);
		intent.setAction(Intent.CATEGORY_HOME);
		startActivity(intent);
	}
	
	private void init(){
		RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(Global.HOST).build();
		UserService service = restAdapter.create(UserService.class);
		
		Callback<User.Init> cb = new Callback<User.Init>(){

			@Override
			public void success(User.Init init,
					Response response) {
				
				// A critical version other than this one forces an upgrade
				if(init.app_version != null && (!init.app_version.version.equals("0.9.6") && init.app_version.critical)){
					showUpgradeDialog(init.app_version.download_url);
					
				}else{
					// Users with a positive device_id get no navigation here and stay on this
					// screen with its buttons.
					if(mCurrentUser != null && mCurrentUser.device_id <= 0) {
						// The saved token is read from the response headers, not the stored one
						// sent with the request.
						PrefHelper.saveAuthority(StartUpActivity.this, init.user, Authority.getAuthenticationToken(response.getHeaders()));
						Intent intent = new Intent(StartUpActivity.this, PresentActivity.class);
						intent.putExtra("current_user", new Gson().toJson(init.user));
						startActivityWithoutHistory(intent);
					}
					
				}
			}

			@Override
			public void failure(RetrofitError e) {
				// Any init failure shows the error and falls back to the offline list.
				Common.showErrorTips(StartUpActivity.this, e);
				startOfflineRadio();
			}
			
		};
		Device device = new Device();
		device.udid = udid;
		device.source = Common.getMetadata(StartUpActivity.this, "InstallChannel");
		Device.Wrap wrapDevice = new Device.Wrap();
		wrapDevice.device = device;
		// Sends the stored token along with the device's udid and the InstallChannel metadata as
		// its source.
		service.init(PrefHelper.getAuthenticationToken(this),wrapDevice, cb);
	}
	
	private void showUpgradeDialog(final String url){
		// Back and outside touches cannot cancel it; its one button opens download_url through
		// ACTION_VIEW.
		AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
		builder.setMessage(getString(R.string.upgrade_app))
		       .setCancelable(false)
		       .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
		    	   @Override
		           public void onClick(DialogInterface dialog, int id) {
		        	   
		           	startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
		               
		           }
		       });
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	/**
	 * Starts the intent as given, with no added flags; this screen is removed only by onStop's
	 * finish.
	 */
	private void startActivityWithoutHistory(Intent intent){
		startActivity(intent);
	}
	
	private void initUser(){
		RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(Global.HOST).build();
		UserService service = restAdapter.create(UserService.class);

		Callback<User.WrapUser> cb = new Callback<User.WrapUser>(){

			@Override
			public void success(User.WrapUser wu,
					Response response) {
				// Only the user is saved here; unlike init, no token is read from the response.
				PrefHelper.saveAuthorityUser(StartUpActivity.this, wu.user);
				Intent intent = new Intent(StartUpActivity.this, PresentActivity.class);
				intent.putExtra("current_user", new Gson().toJson(wu.user));
				startActivityWithoutHistory(intent);
			}

			@Override
			public void failure(RetrofitError e) {
				Common.showErrorTips(StartUpActivity.this, e);
				mVisitor.setClickable(true);

			}
			
		};
		Device device = new Device();
		// The device type is built from the SDK level, giving "Android 19" on API 19.
		device.device_type = String.format("Android %s", Build.VERSION.SDK_INT);
		device.udid = udid;
		Sign.Custom custom = new Sign.Custom(device);
		
		service.Anonymize(custom, cb);
	}
}
