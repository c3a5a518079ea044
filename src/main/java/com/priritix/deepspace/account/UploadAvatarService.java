/*
 * Reads the picked image into memory and uploads it under a key made from the user id and the
 * current time. After a successful upload it sends the resulting url to the user endpoint and
 * stores the user that comes back. Every path of a start command ends in stopSelf(startId), so the
 * service stops once its last outstanding command finishes. START_NOT_STICKY means an upload that
 * is killed is not redelivered.
 */
package com.priritix.deepspace.account;

import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.util.Log;

import com.priritix.deepspace.models.User;
import com.priritix.deepspace.providers.Global;
import com.priritix.deepspace.service.UserService;
import com.priritix.deepspace.utils.PrefHelper;
import com.qiniu.android.common.ServiceAddress;
import com.qiniu.android.common.Zone;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UploadManager;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Started by PresentActivity with the picked image's content Uri as data. Uploads the image to
 * Global.UPLOAD_HOST (Qiniu form upload, token = the signed-in user's put_policy), then saves the
 * new avatar_url through PUT /v1/users and in the stored profile. Nobody waits for a result.
 */
public class UploadAvatarService extends Service {

    private static String TAG = "UploadAvatarService";

    /**
     * Built once in onCreate and shared by every start command.
     */
    private UploadManager mUploadManager;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Both the main and the backup upload address point at UPLOAD_HOST. dns(null) resolves
        // the host with the system resolver like the rest of the app, not Qiniu's own DNS servers.
        ServiceAddress address = new ServiceAddress(Global.UPLOAD_HOST);
        Configuration config = new Configuration.Builder()
                .zone(new Zone(address, address))
                .dns(null)
                .build();
        mUploadManager = new UploadManager(config);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        // A null intent, or one without data, has nothing to upload.
        if (intent == null || intent.getData() == null) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }

        byte[] data;
        try {
            // The whole image is read on the calling thread before the upload begins.
            data = readImage(intent.getData());
        } catch (IOException e) {
            e.printStackTrace();
            stopSelf(startId);
            return START_NOT_STICKY;
        }

        User user = PrefHelper.getUserProfile(this);
        // For example, user id 42 at millisecond time 1234 gives avatar/42/1234.jpg; the time
        // keeps each upload's key distinct.
        String key = "avatar/" + user.id + "/" + System.currentTimeMillis() + ".jpg";
        // The completion handler runs on the main thread.
        mUploadManager.put(data, key, user.put_policy, new UpCompletionHandler() {
            @Override
            public void complete(String key, ResponseInfo info, JSONObject response) {
                if (info.isOK()) {
                    // The stored url is the same host followed by the key the upload reports.
                    updateAvatarUrl(Global.UPLOAD_HOST + "/" + key, startId);
                } else {
                    Log.e(TAG, info.toString());
                    stopSelf(startId);
                }
            }
        }, null);

        // Returns at once; the upload and the profile update finish later in their callbacks.
        return START_NOT_STICKY;
    }

    private byte[] readImage(Uri uri) throws IOException {
        InputStream in = getContentResolver().openInputStream(uri);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int count;
        try {
            // Copies in 8 KB chunks until read returns -1 at the end of the stream.
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            // The stream is closed even when a read throws, and the exception still reaches
            // onStartCommand.
            in.close();
        }
        return out.toByteArray();
    }

    private void updateAvatarUrl(String avatarUrl, final int startId) {
        // Only avatar_url is set, so the request carries just the new url.
        User user = new User();
        user.avatar_url = avatarUrl;
        User.WrapUser wu = new User.WrapUser();
        wu.user = user;

        // A new adapter for each update, pointed at the main API host rather than the upload host.
        RestAdapter restAdapter = new RestAdapter.Builder().setEndpoint(Global.HOST).build();
        UserService service = restAdapter.create(UserService.class);
        Callback<User.WrapUser> cb = new Callback<User.WrapUser>() {
            @Override
            public void success(User.WrapUser wrapUser, Response response) {
                // The returned user replaces the stored profile; the token stays as it is.
                PrefHelper.saveAuthorityUser(UploadAvatarService.this, wrapUser.user);
                stopSelf(startId);
            }

            @Override
            public void failure(RetrofitError error) {
                error.printStackTrace();
                stopSelf(startId);
            }
        };
        // Authenticated with the token stored in preferences.
        service.UpdateProfile(PrefHelper.getAuthenticationToken(this), wu, cb);
    }
}
