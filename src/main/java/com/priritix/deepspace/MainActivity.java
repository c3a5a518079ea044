/*
 * Entry screen that decides where a user goes next from the profile stored in preferences. With no
 * stored user, tapping the visitor area creates an anonymous account on a background task, stores
 * it and moves on to PresentActivity. With a stored user, every onStart calls the server's init
 * endpoint. The reply either shows a blocking upgrade dialog or, for a user whose device id is not
 * positive, saves the returned user and token and moves on. The sign-in and sign-up buttons hand
 * off to SignActivity with different actions and close this screen.
 */
package com.priritix.deepspace;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.priritix.deepspace.account.SignActivity;
import com.priritix.deepspace.models.Device;
import com.priritix.deepspace.models.Sign;
import com.priritix.deepspace.models.User;
import com.priritix.deepspace.providers.Authority;
import com.priritix.deepspace.providers.Common;
import com.priritix.deepspace.providers.Global;
import com.priritix.deepspace.services.UserService;
import com.priritix.deepspace.utils.PrefHelper;

import java.util.Timer;
import java.util.TimerTask;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class MainActivity extends Activity {

    private Context mContext;

    private String udid;

    private static final String CREATE = "create";

    View mBody;

    ImageView mBottomSlogan;

    ImageView mTopSlogan;

    private User mCurrentUser;

    Button mSignIn;
    Button mSignUp;

    View mVisitor;

    View mSignContainer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        mContext = this;

        // Read once here and reused both by init and by the anonymous account request.
        udid = Authority.getUdid(getContentResolver());

        mBody = findViewById(R.id.body);
        // Picks a background drawable by the name Common.getStringMoment() returns; if no drawable
        // has that name, getIdentifier returns 0.
        int resId = getResources().getIdentifier(
                Common.getStringMoment(), "drawable", getPackageName()
        );
        mBody.setBackgroundResource(resId);

        // Loaded once in onCreate; null means no profile is stored, which decides both the visitor
        // click and whether onStart does anything.
        mCurrentUser = PrefHelper.getUserProfile(this);

        mSignContainer = findViewById(R.id.sign_container);
        mBottomSlogan = (ImageView) findViewById(R.id.bottom_slogan);
        mTopSlogan = (ImageView) findViewById(R.id.top_slogan);

        mSignIn = (Button) findViewById(R.id.sign_in);
        mSignIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, SignActivity.class);
                intent.setAction("com.priritix.deepspace.ACTION_SIGN_IN");
                startActivity(intent);
                // finish removes this screen, so Back from SignActivity does not return here.
                finish();
            }
        });

        mSignUp = (Button) findViewById(R.id.sign_up);
        mSignUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, SignActivity.class);
                intent.setAction("com.priritix.deepspace.ACTION_SIGN_UP");
                startActivity(intent);
                finish();
            }
        });

        mVisitor = findViewById(R.id.visitor);
        mVisitor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no user, one is created anonymously; a user with a positive device id goes
                // straight on; a user whose device id is zero or less gets nothing from this
                // click, because onStart already calls init for that user.
                if (mCurrentUser == null) {
                    new UserTask().execute(MainActivity.CREATE);
                } else if (mCurrentUser.device_id > 0) {
                    startActivityWithoutHistory(new Intent(mContext, PresentActivity.class));
                }
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (null != mCurrentUser) {
            if (mCurrentUser.device_id <= 0) {
                // A device id of zero or less hides the sign-in choices and swaps the bottom
                // slogan for the top one while init runs.
                mSignContainer.setVisibility(View.GONE);
                mBottomSlogan.setVisibility(View.GONE);
                mTopSlogan.setVisibility(View.VISIBLE);
            }
            init();
        }
    }

    /**
     * Sends the device's udid and install channel with the stored token; the reply decides between
     * the upgrade dialog and continuing.
     */
    private void init() {
        RestAdapter restAdapter = new RestAdapter.Builder()
                .setEndpoint(Global.HOST)
                .build();
        UserService service = restAdapter.create(UserService.class);

        Callback<User.Init> cb = new Callback<User.Init>() {
            @Override
            public void success(User.Init obj, Response response) {
                // Continues unless the server sent a version other than 0.8.0 that is marked
                // critical; for example, 0.9.0 with critical false continues, while 0.9.0 with
                // critical true shows the upgrade dialog.
                if (null == obj.app_version ||
                        obj.app_version.version.equals("0.8.0")
                        || !obj.app_version.critical ) {
                    if (null != mCurrentUser && mCurrentUser.device_id <= 0) {
                        // The token is taken from the response headers and saved with the returned
                        // user before this screen is left.
                        PrefHelper.saveAuthority(mContext, obj.user,
                                Authority.getAuthenticationToken(response.getHeaders()));
                        final Timer timer = new Timer();
                        // Scheduled with no delay and a 2000 ms period, but run cancels the timer
                        // first, so the hand-off happens once.
                        timer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                timer.cancel();
                                startActivityWithoutHistory(new Intent(mContext, PresentActivity.class));
                            }
                        }, 0, 2000);
                    }
                } else {
                    showUpgradeDialog(obj.app_version.download_url);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                Common.showErrorTips(mContext, error);
            }
        };

        Device device = new Device();
        device.udid = udid;
        device.source = Common.getMetadata(this, "InstallChannel");

        Device.Wrap wrap = new Device.Wrap();
        wrap.device = device;

        service.init(PrefHelper.getAuthenticationToken(mContext), wrap, cb);
    }

    private class UserTask extends AsyncTask<String, Integer, Long> {
        @Override
        protected Long doInBackground(String... params) {
            RestAdapter restAdapter = new RestAdapter.Builder()
                    .setEndpoint(Global.HOST)
                    .build();
            UserService service = restAdapter.create(UserService.class);

            Callback<User.WrapUser> cb = new Callback<User.WrapUser>() {
                @Override
                public void success(User.WrapUser obj, Response response) {
                    PrefHelper.saveAuthorityUser(mContext, obj.user);
                    startActivityWithoutHistory(new Intent(mContext, PresentActivity.class));
                }

                @Override
                public void failure(RetrofitError error) {
                    Common.showErrorTips(mContext, error);
                }
            };

            Device device = new Device();
            // For SDK_INT 21 this gives Android 21.
            device.device_type = String.format("Android %s", Build.VERSION.SDK_INT);
            device.udid = udid;

            Sign.Custom auv = new Sign.Custom(device);
            // The call takes a callback, so doInBackground returns null at once, and the callback
            // saves the user and moves on when the reply comes.
            service.Anonymize(auv, cb);

            return null;
        }
    }

    private void showUpgradeDialog(final String url) {
        // Non-cancelable, so Back or a tap outside cannot dismiss it; the only button opens the
        // download URL in whichever app handles it.
        AlertDialog.Builder builder = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_LIGHT);
        builder.setMessage(getString(R.string.upgrade_app))
                .setCancelable(false)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                    }
                });
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Finishing after the start keeps this screen out of the back stack.
     */
    private void startActivityWithoutHistory(Intent intent) {
        startActivity(intent);
        finish();
    }
}
