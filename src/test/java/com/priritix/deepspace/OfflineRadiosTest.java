/*
 * Exercises offline radios end to end under Robolectric. Rows in label lists, My radios and the
 * Now page start OfflineRadioService. That service writes a cover, an owner image and each track's
 * mp3 and jpg under external storage, records rows and progress in OfflineRadioProvider, and has
 * the backend track the user's offlines. setUp signs in, fakes Wi-Fi, shares one PlayerService
 * through binding and creates the service without starting it. Tests hand started intents to the
 * service through runOfflineService, keep one screen in front through show(), and poll with
 * LocalBackend.waitUntil.
 */
package com.priritix.deepspace;

import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.priritix.deepspace.models.Radio;
import com.priritix.deepspace.models.User;
import com.priritix.deepspace.providers.OfflineRadioProvider;
import com.priritix.deepspace.service.OfflineRadioService;
import com.priritix.deepspace.service.PlayerService;
import com.priritix.deepspace.ui.activities.OfflineRadiosActivity;
import com.priritix.deepspace.ui.activities.OfflineRadiosManagerActivity;
import com.priritix.deepspace.utils.PrefHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import backend.Backend;
import com.sun.net.httpserver.HttpServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OfflineRadiosTest {

    private Backend backend;
    private Application app;
    private Backend.User me;
    private String token;
    /**
     * The one PlayerService the screens bind to, so its playback state can be asserted directly.
     */
    private PlayerService player;
    /**
     * Replaced in startResumesUnfinishedDownloads, where a new instance acts as the service after
     * a restart.
     */
    private ServiceController<OfflineRadioService> offline;
    /**
     * The folder the service writes into, with one subfolder per radio id.
     */
    private File root;
    /**
     * The screen in front; show() backgrounds it before the next one, and tearDown stops it.
     */
    private ActivityController<? extends android.app.Activity> screen;
    /**
     * AsyncTask bodies held back by the overridden executor, so a test can run only some of them.
     */
    private final List<Runnable> downloads = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        backend = LocalBackend.start();
        app = RuntimeEnvironment.getApplication();
        me = backend.register("listener", "listener@example.com", null, "secret");
        // Uses the limit the backend registered; only tests that call signIn again use a different
        // limit.
        signIn(me.offline_radios_count_limit);
        // Wi-Fi by default, so downloads start without the mobile network dialog.
        network(ConnectivityManager.TYPE_WIFI);
        player = Robolectric.setupService(PlayerService.class);
        // Any bindService to PlayerService receives this instance's binder, so activities and the
        // test share one player.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, PlayerService.class), player.onBind(null));
        // Created but not started: intents reach it only through runOfflineService.
        offline = Robolectric.buildService(OfflineRadioService.class).create();
        root = new File(Environment.getExternalStorageDirectory(), OfflineRadioService.PATH);
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager is a support-library singleton that outlives the test
        if (screen != null) screen.pause().stop();
        backend.stop();
    }

    @Test
    public void downloadRadioFromRow() throws Exception {
        // r1 is the first row of label l1.
        ListView list = openLabel("l1");
        download(list, 0);

        assertEquals(app.getString(R.string.offline_finished),
                ((TextView) list.getChildAt(0).findViewById(R.id.offline_desc)).getText().toString());
        // r1's finished row reused for r3, which is not offline: the offline button again
        View reused = list.getAdapter().getView(1, list.getChildAt(0), list);
        assertEquals(View.VISIBLE, reused.findViewById(R.id.offline).getVisibility());
        assertEquals(View.GONE, reused.findViewById(R.id.offline_finished).getVisibility());
        assertEquals("", ((TextView) reused.findViewById(R.id.offline_desc)).getText().toString());
        // The backend records r1 as the user's first offline radio, and the provider shows it
        // fully done.
        assertEquals("r1", backend.offlines(me.id).get(0).radio_id);
        assertEquals(100, progress("r1"));
        Backend.Radio r1 = backend.radio("r1");
        // Tracks can be queried with a where clause or by the radio/<id> path; both must return
        // the full track list.
        assertEquals(r1.tracks.size(), count(OfflineRadioProvider.CONTENT_TRACK_URI, "radio_id='r1'"));
        assertEquals(r1.tracks.size(), count(Uri.withAppendedPath(OfflineRadioProvider.CONTENT_TRACK_URI, "radio/r1"), null));
        assertEquals(1, count(Uri.withAppendedPath(OfflineRadioProvider.CONTENT_RADIO_URI, "1"), "radio_id='r1'"));
        // Files are laid out as <root>/<radio id>/cover.png, <owner>.png, and <tid>.mp3 plus
        // <tid>.jpg for each track.
        assertTrue(new File(root, "r1/cover.png").length() > 0);
        assertTrue(new File(root, "r1/" + r1.owner + ".png").length() > 0);
        for (String tid : r1.tracks) {
            assertTrue(new File(root, "r1/" + tid + ".mp3").length() > 0);
            assertTrue(new File(root, "r1/" + tid + ".jpg").length() > 0);
        }
        // Deleting by a track's id removes only that row, leaving one fewer for r1.
        app.getContentResolver().delete(Uri.withAppendedPath(OfflineRadioProvider.CONTENT_TRACK_URI, r1.tracks.get(0)), null, null);
        assertEquals(r1.tracks.size() - 1, count(OfflineRadioProvider.CONTENT_TRACK_URI, "radio_id='r1'"));

        // the same from a row of My radios (UserRadiosFragment, after the private radio's row)
        request("POST", "/v1/radios/r3/tmp_remix");
        request("POST", "/v1/radios/r2/tmp_remix");
        // The first of the user's radios on the server is expected at row 1.
        String mine = backend.radiosOf(me.id).get(0).id;
        PresentActivity present = (PresentActivity) show(Robolectric.buildActivity(PresentActivity.class));
        ListView my = ((UserRadiosFragment) present.mUserRadiosFragment).getListView();
        LocalBackend.waitUntil(() -> my.getChildCount() > 1);
        download(my, 1);
        assertEquals(app.getString(R.string.offline_finished),
                ((TextView) my.getChildAt(1).findViewById(R.id.offline_desc)).getText().toString());
        // It becomes the second offline radio on the server, after r1.
        assertEquals(mine, backend.offlines(me.id).get(1).radio_id);
        assertEquals(100, progress(mine));
        for (String tid : backend.radio(mine).tracks) {
            assertTrue(new File(root, mine + "/" + tid + ".mp3").length() > 0);
        }
        // its row reused for the other radio, not downloaded, offers the download again
        reused = my.getAdapter().getView(2, my.getChildAt(1), my);
        assertEquals(View.VISIBLE, reused.findViewById(R.id.offline).getVisibility());
        assertEquals(View.GONE, reused.findViewById(R.id.offline_finished).getVisibility());

        // with the private radio's row unfolded, a download from the Now page
        unfold(my, 0);
        ListView now = ((RadiosFragment) present.radiosFragment).getListView();
        LocalBackend.waitUntil(() -> now.getChildCount() > 0);
        // Whatever radio the Now page lists first is the one downloaded.
        String next = ((Radio) now.getAdapter().getItem(0)).id;
        download(now, 0);
        assertEquals(100, progress(next));
    }

    @Test
    public void offMobileNetworkDialogThenOverLimitDialog() throws Exception {
        signIn(1);
        ListView first = openLabel("l1");
        download(first, 0);
        // the same list counts that download: no second one, and r1's row is not offered again
        assertEquals(View.GONE, first.getAdapter().getView(0, null, first).findViewById(R.id.offline).getVisibility());
        // With one download already counted and a limit of 1, row 1 shows the over-limit dialog
        // instead of starting a download.
        unfold(first, 1).findViewById(R.id.offline).performClick();
        assertEquals(app.getString(R.string.offline_radios_over_limit), message(ShadowAlertDialog.getLatestAlertDialog()));
        // A fresh screen for the same label, this time on the mobile network.
        ListView list = openLabel("l1");
        network(ConnectivityManager.TYPE_MOBILE);
        unfold(list, 1).findViewById(R.id.offline).performClick();
        // On mobile the Wi-Fi warning comes first; accepting it still runs into the limit.
        assertEquals(app.getString(R.string.network_wifi), message(ShadowAlertDialog.getLatestAlertDialog()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(app.getString(R.string.offline_radios_over_limit), message(ShadowAlertDialog.getLatestAlertDialog()));
        // Neither attempt started the service, so the user still has exactly one offline radio.
        assertEquals(0, runOfflineService());
        assertEquals(1, backend.offlines(me.id).size());
        assertEquals(1, count(OfflineRadioProvider.CONTENT_RADIO_URI, null));
    }

    @Test
    public void offlineScreenPlaysLocalFilesInLoop() throws Exception {
        download(openLabel("l1"), 0);
        Backend.Radio r1 = backend.radio("r1");
        // Registers a duration for each local mp3, so the shadow media player can play and
        // complete them.
        playable("r1");
        // No active network at all, so the start screen routes to the offline list.
        network(-1);
        show(Robolectric.buildActivity(StartUpActivity.class));
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(OfflineRadiosActivity.class.getName(), next.getComponent().getClassName());
        android.app.Activity activity = show(Robolectric.buildActivity(OfflineRadiosActivity.class, next));
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        LocalBackend.waitUntil(() -> list.getChildCount() > 0);
        Radio radio = (Radio) list.getAdapter().getItem(0);
        assertEquals(r1.name, radio.name);
        // An offline radio carries its local cover path where the cover URL would be.
        assertEquals(new File(root, "r1/cover.png").getPath(), radio.cover_url);

        View row = unfold(list, 0);
        row.findViewById(R.id.radio_play).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player.getIsOffline());
        // Playback uses local files: the first track's url is its mp3 path under root.
        assertEquals(new File(root, "r1/" + r1.tracks.get(0) + ".mp3").getPath(), player.getCurrentTrack().url);
        View widget = activity.findViewById(R.id.widget);
        assertTrue(widget.isShown());
        // The widget shows the track's name from the provider's n column.
        assertEquals(trackName(r1.tracks.get(0)), ((TextView) widget.findViewById(R.id.name)).getText().toString());
        // Each pass lets one track of MEDIA_MS run to completion; after as many passes as there
        // are tracks, the player has wrapped back to the first track instead of stopping.
        for (int i = 0; i < r1.tracks.size(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Backend.MEDIA_MS + 100));
        }
        assertEquals(r1.tracks.get(0), new File(player.getCurrentTrack().url).getName().replace(".mp3", ""));
        assertFalse(player.isPaused());

        list.getChildAt(0).findViewById(R.id.radio_pause).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(player.isPaused());
        assertTrue(widget.findViewById(R.id.play).isShown());
        assertTrue(list.getChildAt(0).findViewById(R.id.radio_play).isShown());

        // The menu item leaves the offline list for PresentActivity.
        shadowOf(activity).clickMenuItem(R.id.offline_down);
        assertEquals(PresentActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void startResumesUnfinishedDownloads() throws Exception {
        // From here on, AsyncTask work is added to downloads instead of running.
        ShadowPausedAsyncTask.overrideExecutor(downloads::add);
        ListView list = openLabel("l1");
        interrupt(list, 1, 2);   // r3: 2 of its 5 tracks
        interrupt(list, 0, 3);   // r1: 3 of its 6 tracks
        interrupt(openLabel("l2"), 0, 0);   // r2: none of its 5 tracks
        // Tasks run normally again from here.
        ShadowPausedAsyncTask.overrideExecutor(null);
        // A new service instance stands in for the app after a restart; none of the interrupted
        // tasks carry over.
        offline = Robolectric.buildService(OfflineRadioService.class).create();
        // r1 had 3 of its 6 tracks done, so progress is 3 * 100 / 6 = 50.
        assertEquals(50, progress("r1"));
        assertFalse(new File(root, "r1/" + backend.radio("r1").tracks.get(5) + ".mp3").exists());
        list = openLabel("l1");
        // An unfinished radio's row shows processing instead of the offline button.
        assertEquals(app.getString(R.string.offline_processing),
                ((TextView) list.getChildAt(0).findViewById(R.id.offline_desc)).getText().toString());
        // r3 was cut off more than 90 minutes ago: its tracks are fetched afresh
        ContentValues aged = new ContentValues();
        // created_at is in seconds, so this puts it 91 minutes in the past.
        aged.put("created_at", System.currentTimeMillis() / 1000 - 91 * 60);
        app.getContentResolver().update(Uri.withAppendedPath(OfflineRadioProvider.CONTENT_RADIO_URI, "r3"), aged, null, null);
        // meanwhile r3 lost a track, r1's fourth is gone from the server and its fifth comes without a length
        backend.radio("r3").tracks.remove(0);
        List<String> r1 = backend.radio("r1").tracks;
        // This server replies with length 0, which com.sun's HttpServer sends as chunked, so no
        // Content-Length arrives.
        HttpServer chunked = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        chunked.createContext("/", ex -> { ex.sendResponseHeaders(200, 0); ex.getResponseBody().write(new byte[64]); ex.close(); });
        chunked.start();
        ContentValues url = new ContentValues();
        url.put("url", backend.url() + "/media/gone.wav");
        app.getContentResolver().update(Uri.withAppendedPath(OfflineRadioProvider.CONTENT_TRACK_URI, r1.get(3)), url, null, null);
        url.put("url", "http://127.0.0.1:" + chunked.getAddress().getPort() + "/t.wav");
        app.getContentResolver().update(Uri.withAppendedPath(OfflineRadioProvider.CONTENT_TRACK_URI, r1.get(4)), url, null, null);

        show(Robolectric.buildActivity(StartUpActivity.class));
        // Opening the start screen must issue exactly one service start, which resumes all three
        // radios.
        assertEquals(1, runOfflineService());
        // r1 ends with 5 of 6 tracks because its fourth track fails: 5 * 100 / 6 = 83 with integer
        // division. r2 and r3 complete, r3 at its new, shorter track count.
        LocalBackend.waitUntil(() -> progress("r1") == 83 && progress("r2") == 100 && progress("r3") == 100);
        chunked.stop(0);
        // The failed track keeps its row, marked as not downloaded.
        assertEquals(1, count(OfflineRadioProvider.CONTENT_TRACK_URI, "tid='" + r1.get(3) + "' AND download=0"));
        for (String id : new String[]{"r1", "r2", "r3"}) {
            List<String> all = new ArrayList<>(backend.radio(id).tracks);
            // Only r1 contains that track, so this removal changes nothing for r2 and r3.
            all.remove(r1.get(3));
            assertEquals(all.size(), count(OfflineRadioProvider.CONTENT_TRACK_URI, "radio_id='" + id + "' AND download=1"));
            for (String tid : all) assertTrue(new File(root, id + "/" + tid + ".mp3").length() > 0);
        }
    }

    @Test
    public void managerPagesPlaysDeletesAndCleans() throws Exception {
        // A limit of 30 leaves room for every offline radio below.
        signIn(30);
        ListView labels = openLabel("l1");
        download(labels, 1);
        // Fourteen remixes give the user radios of their own; each is then marked offline on the
        // server, along with r2 and r4 to r8.
        for (int i = 0; i < 14; i++) request("POST", "/v1/radios/r2/tmp_remix");
        for (Backend.Radio r : backend.radiosOf(me.id)) request("POST", "/v1/radios/" + r.id + "/offline");
        for (String id : new String[]{"r2", "r4", "r5", "r6", "r7", "r8"}) request("POST", "/v1/radios/" + id + "/offline");
        download(labels, 0);
        request("DELETE", "/v1/radios/r3/radio_offlines");   // dropped from another device
        playable("r1");

        android.app.Activity activity = show(Robolectric.buildActivity(OfflineRadiosManagerActivity.class));
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        // Opening the manager syncs with the server, and r3 leaves the provider once the server no
        // longer lists it.
        LocalBackend.waitUntil(() -> list.getChildCount() > 0 && count(OfflineRadioProvider.CONTENT_RADIO_URI, "radio_id='r3'") == 0);
        // The list shows one page of 20.
        assertEquals(20, list.getAdapter().getCount());
        // The service carries out r3's cleanup, removing its folder and track rows.
        runOfflineService();
        LocalBackend.waitUntil(() -> !new File(root, "r3").exists());
        assertEquals(0, count(OfflineRadioProvider.CONTENT_TRACK_URI, "radio_id='r3'"));

        View row = list.getChildAt(0);
        assertEquals("r1", ((Radio) list.getAdapter().getItem(0)).id);
        // r1's row shows the update label in its name field and its track count in the
        // description.
        assertEquals(app.getString(R.string.update), ((TextView) row.findViewById(R.id.name)).getText().toString());
        assertTrue(row.findViewById(R.id.icon).isShown());
        assertEquals(app.getString(R.string.offline_radio_tracks, backend.radio("r1").tracks.size()),
                ((TextView) row.findViewById(R.id.desc)).getText().toString());

        row.findViewById(R.id.icon).performClick();   // update: download it again
        // Progress replaces the icon while the download runs.
        assertTrue(row.findViewById(R.id.progress).isShown());
        assertEquals(1, runOfflineService());
        LocalBackend.waitUntil(() -> row.findViewById(R.id.icon).isShown() && progress("r1") == 100);
        assertFalse(row.findViewById(R.id.progress).isShown());
        assertEquals(app.getString(R.string.update), ((TextView) row.findViewById(R.id.name)).getText().toString());
        // Updating keeps a single radio row and replaces its tracks instead of adding more.
        assertEquals(1, count(OfflineRadioProvider.CONTENT_RADIO_URI, "radio_id='r1'"));
        assertEquals(backend.radio("r1").tracks.size(), count(OfflineRadioProvider.CONTENT_TRACK_URI, "radio_id='r1'"));

        // Play starts r1 from the manager through the shared player.
        row.findViewById(R.id.play).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("r1", player.getOfflineRadioId());
        assertFalse(player.isPaused());
        list.getChildAt(0).findViewById(R.id.pause).performClick();
        assertTrue(player.isPaused());

        // A long press asks to delete; confirming makes the service remove the files and rows and
        // makes the server drop the offline radio.
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        runOfflineService();
        LocalBackend.waitUntil(() -> !new File(root, "r1").exists() && backend.offlines(me.id).size() == 20);
        assertEquals(0, count(OfflineRadioProvider.CONTENT_RADIO_URI, "radio_id='r1'"));
        assertEquals(0, count(OfflineRadioProvider.CONTENT_TRACK_URI, "radio_id='r1'"));
        // Deleting r1 leaves 19 rows, while the server holds 20 offline radios.
        assertEquals(19, list.getAdapter().getCount());

        // Scrolling near the end loads the next page, which brings the count back to 20.
        list.setSelection(18);
        LocalBackend.waitUntil(() -> list.getAdapter().getCount() == 20);
    }

    @Test
    public void offlineScreensTurnedOrLeftEarly() throws Exception {
        download(openLabel("l1"), 0);
        // each screen turned (recreated from its saved state) as the player service connects
        show(Robolectric.buildActivity(OfflineRadiosActivity.class));
        // recreate() rebuilds the activity from saved state while the player connection may still
        // be pending; the list must fill anyway.
        ListView offline = (ListView) screen.recreate().get().findViewById(android.R.id.list);
        LocalBackend.waitUntil(() -> offline.getChildCount() > 0);
        assertEquals(backend.radio("r1").name, ((Radio) offline.getAdapter().getItem(0)).name);
        show(Robolectric.buildActivity(OfflineRadiosManagerActivity.class));
        LocalBackend.waitUntil(() -> ((ListView) screen.get().findViewById(android.R.id.list)).getChildCount() > 0);
        // The manager is recreated only after its list has rows.
        ListView manager = (ListView) screen.recreate().get().findViewById(android.R.id.list);
        LocalBackend.waitUntil(() -> manager.getChildCount() > 0);
        assertEquals(app.getString(R.string.offline_radio_tracks, backend.radio("r1").tracks.size()),
                ((TextView) manager.getChildAt(0).findViewById(R.id.desc)).getText().toString());
        assertTrue(manager.getChildAt(0).findViewById(R.id.play).isShown());

        // the manager is left before the server says r1 was dropped elsewhere
        request("DELETE", "/v1/radios/r1/radio_offlines");
        // While the manager is opened and destroyed, backend code that synchronizes on this object
        // waits, so r1's removal is only seen after the screen is gone.
        synchronized (backend) {
            show(Robolectric.buildActivity(OfflineRadiosManagerActivity.class));
            LoaderManager loaders = ((FragmentActivity) screen.get()).getSupportFragmentManager()
                    .findFragmentById(R.id.container).getLoaderManager();
            // Waits until loader 2 exists and no loader is running, so the screen is torn down
            // with its loaders settled.
            LocalBackend.waitUntil(() -> loaders.getLoader(2) != null && !loaders.hasRunningLoaders());
            screen.pause().stop().destroy();
            // Cleared so that show() and tearDown do not pause or stop a destroyed screen.
            screen = null;
        }
        // The removal still reaches the provider even though no screen is left to show it.
        LocalBackend.waitUntil(() -> count(OfflineRadioProvider.CONTENT_RADIO_URI, "radio_id='r1'") == 0);
    }

    // ---- helpers ----

    /** What another device or a person elsewhere does on the server, with this user's token. */
    private void request(String method, String path) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(backend.url() + path).openConnection();
        c.setRequestMethod(method);
        c.setRequestProperty(Backend.TOKEN_HEADER, token);
        // Each call must answer 200; the body is then closed so the connection is released.
        assertEquals(200, c.getResponseCode());
        c.getInputStream().close();
    }

    /** Android's media player here knows the downloaded files of that radio. */
    private void playable(String radioId) {
        for (String tid : backend.radio(radioId).tracks) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(new File(root, radioId + "/" + tid + ".mp3").getPath()),
                    new ShadowMediaPlayer.MediaInfo(Backend.MEDIA_MS, 0));
        }
    }

    private void signIn(int limit) {
        me.offline_radios_count_limit = limit;
        // A JSON round trip turns the backend's user, with the new limit, into the app's User
        // model.
        User user = new Gson().fromJson(new Gson().toJson(me), User.class);
        // A fresh token each time; request() uses the latest one.
        token = backend.newToken(me.id);
        PrefHelper.saveAuthority(app, user, token);
    }

    private void network(int type) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Application.CONNECTIVITY_SERVICE);
        // A negative type means no active network; any other value gives a connected network of
        // that type.
        shadowOf(cm).setActiveNetworkInfo(type < 0 ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Opens a screen; the one before it goes to the background, as when a person moves on. */
    private android.app.Activity show(ActivityController<? extends android.app.Activity> next) {
        if (screen != null) screen.pause().stop();
        screen = next.setup();
        return screen.get();
    }

    /** Explore → a label's radios (RadiosActivity with RadiosFragment). */
    private ListView openLabel(String labelId) throws Exception {
        Intent intent = new Intent(app, RadiosActivity.class)
                .putExtra(RadiosActivity.LABEL_ID, labelId).putExtra(RadiosActivity.LABEL_NAME, labelId);
        android.app.Activity activity = show(Robolectric.buildActivity(RadiosActivity.class, intent));
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        LocalBackend.waitUntil(() -> list.getChildCount() > 0);
        return list;
    }

    private View unfold(ListView list, int position) {
        // Clicking a row unfolds it, and idling runs whatever the click posted before the row is
        // read back.
        list.performItemClick(list.getChildAt(position), position, position);
        shadowOf(Looper.getMainLooper()).idle();
        return list.getChildAt(position);
    }

    /** The offline button on a row, then the app is closed: covers, avatar and the first tracks are done. */
    private void interrupt(ListView list, int position, int tracksDone) throws Exception {
        unfold(list, position).findViewById(R.id.offline).performClick();
        runOfflineService();
        String id = ((Radio) list.getAdapter().getItem(position)).id;
        int tracks = backend.radio(id).tracks.size();
        // The service queues two tasks for the radio plus two per track; for r1's 6 tracks, that
        // is 14.
        LocalBackend.waitUntil(() -> downloads.size() == 2 + 2 * tracks);
        // Runs the first 2 + 2 * tracksDone tasks (8 for r1 with 3 done); the rest are dropped, as
        // if the app were closed.
        for (Runnable download : downloads.subList(0, 2 + 2 * tracksDone)) download.run();
        downloads.clear();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The offline button on a row, then the service's downloads until the row shows finished. */
    private void download(ListView list, int position) throws Exception {
        View row = unfold(list, position);
        row.findViewById(R.id.offline).performClick();
        // The row switches to in-progress before the service has done anything.
        assertTrue(row.findViewById(R.id.offline_proceed).isShown());
        runOfflineService();
        LocalBackend.waitUntil(() -> list.getChildAt(position).findViewById(R.id.offline_finished).isShown());
    }

    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    /** Android delivers what the app started to OfflineRadioService; here the test hands it on. */
    private int runOfflineService() {
        int n = 0;
        Intent intent;
        // Drains every started service intent; intents for other services are discarded.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent().getClassName().equals(OfflineRadioService.class.getName())) {
                // Each delivered intent gets the next start id, and the count returned is how many
                // intents reached OfflineRadioService.
                offline.withIntent(intent).startCommand(0, n++);
            }
        }
        return n;
    }

    private int progress(String radioId) {
        Cursor c = app.getContentResolver().query(OfflineRadioProvider.CONTENT_RADIO_URI, null,
                "radio_id=?", new String[]{radioId}, null);
        c.moveToFirst();
        // Reads the progress column of the radio's row.
        int p = c.getInt(c.getColumnIndex("progress"));
        c.close();
        return p;
    }

    private String trackName(String tid) {
        Cursor c = app.getContentResolver().query(OfflineRadioProvider.CONTENT_TRACK_URI, null,
                "tid=?", new String[]{tid}, null);
        c.moveToFirst();
        // The track's name is kept in the provider's n column.
        String n = c.getString(c.getColumnIndex("n"));
        c.close();
        return n;
    }

    private int count(Uri uri, String where) {
        Cursor c = app.getContentResolver().query(uri, null, where, null, null);
        int n = c.getCount();
        c.close();
        return n;
    }
}
