package com.priritix.deepspace;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.priritix.deepspace.models.User;
import com.priritix.deepspace.providers.OfflineRadioProvider;
import com.priritix.deepspace.service.OfflineRadioService;
import com.priritix.deepspace.service.PlayerService;
import com.priritix.deepspace.utils.PrefHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;

import backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OfflineRadiosTest {

    private Backend backend;
    private Application app;
    private Backend.User me;
    private PlayerService player;
    private ServiceController<OfflineRadioService> offline;
    private File root;

    @Before
    public void setUp() throws Exception {
        backend = LocalBackend.start();
        app = RuntimeEnvironment.getApplication();
        me = backend.register("listener", "listener@example.com", null, "secret");
        User user = new User();
        user.id = me.id;
        user.username = me.username;
        user.offline_radios_count_limit = me.offline_radios_count_limit;
        PrefHelper.saveAuthority(app, user, backend.newToken(me.id));
        network(ConnectivityManager.TYPE_WIFI);
        player = Robolectric.setupService(PlayerService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, PlayerService.class), player.onBind(null));
        offline = Robolectric.buildService(OfflineRadioService.class).create();
        root = new File(Environment.getExternalStorageDirectory(), OfflineRadioService.PATH);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void downloadRadioFromRow() throws Exception {
        ListView list = openLabel("l1");
        View row = unfold(list, 0);
        row.findViewById(R.id.offline).performClick();
        assertTrue(row.findViewById(R.id.offline_proceed).isShown());
        runOfflineService();
        LocalBackend.waitUntil(() -> list.getChildAt(0).findViewById(R.id.offline_finished).isShown());

        assertEquals(app.getString(R.string.offline_finished),
                ((TextView) list.getChildAt(0).findViewById(R.id.offline_desc)).getText().toString());
        assertEquals("r1", backend.offlines(me.id).get(0).radio_id);
        assertEquals(100, progress("r1"));
        Backend.Radio r1 = backend.radio("r1");
        assertEquals(r1.tracks.size(), count(OfflineRadioProvider.CONTENT_TRACK_URI, "radio_id='r1'"));
        assertTrue(new File(root, "r1/cover.png").length() > 0);
        assertTrue(new File(root, "r1/" + r1.owner + ".png").length() > 0);
        for (String tid : r1.tracks) {
            assertTrue(new File(root, "r1/" + tid + ".mp3").length() > 0);
            assertTrue(new File(root, "r1/" + tid + ".jpg").length() > 0);
        }
    }

    // ---- helpers ----

    private void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Application.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Explore → a label's radios (RadiosActivity with RadiosFragment). */
    private ListView openLabel(String labelId) throws Exception {
        Intent intent = new Intent(app, RadiosActivity.class)
                .putExtra(RadiosActivity.LABEL_ID, labelId).putExtra(RadiosActivity.LABEL_NAME, labelId);
        RadiosActivity activity = Robolectric.buildActivity(RadiosActivity.class, intent).setup().get();
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        LocalBackend.waitUntil(() -> list.getChildCount() > 0);
        return list;
    }

    private View unfold(ListView list, int position) {
        list.performItemClick(list.getChildAt(position), position, position);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return list.getChildAt(position);
    }

    /** Android delivers what the app started to OfflineRadioService; here the test hands it on. */
    private void runOfflineService() {
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(OfflineRadioService.class.getName())) {
                offline.withIntent(intent).startCommand(0, 0);
            }
        }
    }

    private int progress(String radioId) {
        Cursor c = app.getContentResolver().query(OfflineRadioProvider.CONTENT_RADIO_URI, null,
                "radio_id=?", new String[]{radioId}, null);
        c.moveToFirst();
        int p = c.getInt(c.getColumnIndex("progress"));
        c.close();
        return p;
    }

    private int count(android.net.Uri uri, String where) {
        Cursor c = app.getContentResolver().query(uri, null, where, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }
}
