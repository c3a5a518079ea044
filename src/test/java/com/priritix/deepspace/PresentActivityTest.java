/*
 * Robolectric tests of PresentActivity's pages against a LocalBackend server: the navigation
 * drawer, location-based radios, the user's radio list with paging, likes, remix, share, play and
 * delete, the visitor profile, the gene test, the settings rows, avatar picking and upload, and
 * radio links. Each test saves a backend user's profile and token through PrefHelper, then sets up
 * a PlayerService whose binder every bindService call receives. It builds PresentActivity through
 * present(), which records the controller so tearDown can pause and stop it. Activities and
 * services are only recorded when started, so tests read the intents and build the next screen or
 * service themselves.
 */
package com.priritix.deepspace;

import android.app.Application;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.priritix.deepspace.models.Radio;
import com.priritix.deepspace.models.User;
import com.priritix.deepspace.service.PlayerService;
import com.priritix.deepspace.ui.activities.AboutActivity;
import com.priritix.deepspace.ui.activities.AccountActivity;
import com.priritix.deepspace.ui.activities.IntroAnimActivity;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PresentActivityTest {

    private Backend backend;
    private Application app;
    private String token;
    /**
     * Controllers of every PresentActivity built, in order; tearDown pauses and stops each one,
     * and radioLinkPlaysOnceBound restarts the first.
     */
    private final List<ActivityController<?>> started = new ArrayList<ActivityController<?>>();

    @Before
    public void setUp() throws Exception {
        backend = LocalBackend.start();
        app = RuntimeEnvironment.getApplication();
        // Every media source reports the backend's track length, so playback started here behaves
        // like a real track.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(Backend.MEDIA_MS, 0));
        // Location permissions are granted so the radios page may read the last known location.
        shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION,
                android.Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    @After
    public void tearDown() {
        // Pausing unregisters the activities' receivers from the LocalBroadcastManager singleton.
        for (ActivityController<?> c : started) c.pause().stop();
        backend.stop();
    }

    @Test
    public void drawerSwitchesPagesAndIntroShowsOnFirstStartOnly() {
        signIn("u1");
        bindPlayer();
        PresentActivity a = present(null);
        // The first start opens the intro screen.
        assertEquals(IntroAnimActivity.class.getName(), nextStarted(a).getComponent().getClassName());

        ListView drawer = (ListView) a.findViewById(R.id.drawer_list);
        String[] titles = a.getResources().getStringArray(R.array.app_nav_title);
        assertEquals(4, drawer.getCount());
        for (int i = 0; i < 4; i++) {
            View row = drawer.getAdapter().getView(i, null, drawer);
            assertEquals(titles[i], ((TextView) row.findViewById(R.id.text)).getText().toString());
            assertTrue(((android.widget.ImageView) row.findViewById(R.id.icon)).getDrawable() != null);
        }
        // Row 3 selects page 3 and its title and makes the toolbar a transparent colour; row 2
        // gives it a background that is not a plain colour.
        drawer.performItemClick(null, 3, 3);
        assertEquals(3, ((ViewPager) a.findViewById(R.id.present_container)).getCurrentItem());
        assertEquals(a.getResources().getStringArray(R.array.app_nav)[3], a.getSupportActionBar().getTitle());
        assertEquals(Color.TRANSPARENT, ((ColorDrawable) a.mToolbar.getBackground()).getColor());
        drawer.performItemClick(null, 2, 2);
        assertEquals(a.getResources().getStringArray(R.array.app_nav)[2], a.getSupportActionBar().getTitle());
        assertFalse(a.mToolbar.getBackground() instanceof ColorDrawable);

        IntroAnimActivity intro = Robolectric.buildActivity(IntroAnimActivity.class).setup().get();
        intro.findViewById(R.id.i_know).performClick();
        assertTrue(intro.isFinishing());
        PresentActivity again = present(null);
        Intent next = nextStarted(again);
        // After the intro is dismissed, a new start must open nothing, or something other than the
        // intro.
        assertTrue(next == null || !next.getComponent().getClassName().equals(IntroAnimActivity.class.getName()));
    }

    @Test
    public void nowRadiosByLocationAndPlay() throws Exception {
        signIn("u2");
        PlayerService service = bindPlayer();
        // No location: the request goes without one.
        RadiosFragment f = (RadiosFragment) present(null).radiosFragment;
        LocalBackend.waitUntil(() -> f.getListAdapter() != null);
        // Without a known location, the now request carries no latitude.
        assertNull(backend.lastParams("/v1/genius/now").get("latitude"));

        Location loc = new Location(LocationManager.NETWORK_PROVIDER);
        loc.setLatitude(39.9);
        loc.setLongitude(116.4);
        Bundle extras = new Bundle();
        extras.putString("city", "上海");
        extras.putString("district", "黄浦");
        loc.setExtras(extras);
        // The location carries city and district extras, and a second PresentActivity is started
        // to pick it up.
        shadowOf((LocationManager) app.getSystemService(android.content.Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.NETWORK_PROVIDER, loc);
        int dialogs = ShadowDialog.getShownDialogs().size();
        RadiosFragment g = (RadiosFragment) present(null).radiosFragment;
        LocalBackend.waitUntil(() -> g.getListAdapter() != null);
        // Loading with a location shows exactly one dialog, which is closed by the time the list
        // arrives; the latitude is sent as "39.9".
        assertEquals(dialogs + 1, ShadowDialog.getShownDialogs().size());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("39.9", backend.lastParams("/v1/genius/now").get("latitude"));
        Radio first = (Radio) g.getListAdapter().getItem(0);
        assertEquals(backend.radio("r2").name, first.name);

        ListView list = g.getListView();
        View row = g.getListAdapter().getView(0, null, list);
        list.performItemClick(row, 0, 0);
        assertEquals(View.VISIBLE, row.findViewById(R.id.detail).getVisibility());
        assertEquals(View.VISIBLE, row.findViewById(R.id.radio_play).getVisibility());
        row.findViewById(R.id.radio_play).performClick();
        // The service's radio id changes as soon as play is clicked, while the play2 request
        // arrives later.
        assertEquals("r2", service.getRadioId());
        LocalBackend.waitUntil(() -> backend.lastParams("/v1/genius/play2") != null);
        assertEquals("r2", backend.lastParams("/v1/genius/play2").get("radioid"));
    }

    @Test
    public void myRadiosRowsPagingAndActions() throws Exception {
        signIn("u1");
        PlayerService service = bindPlayer();
        // Four temporary remixes give u1 more radios than one page holds, and r5 is liked
        // beforehand.
        for (int i = 0; i < 4; i++) post("/v1/radios/r7/tmp_remix");
        post("/v1/radios/r5/toggle_like");
        PresentActivity a = present(null);
        UserRadiosFragment f = (UserRadiosFragment) a.mUserRadiosFragment;
        nextStarted(a);
        // The first page holds 9 rows: the private radio row at index 0 followed by 8 radios.
        LocalBackend.waitUntil(() -> f.getListAdapter().getCount() == 9);
        assertEquals(a.getString(R.string.private_radio_name), ((Radio) f.getListAdapter().getItem(0)).name);
        assertEquals(backend.radiosOf("u1").get(0).id, ((Radio) f.getListAdapter().getItem(1)).id);
        ListView list = f.getListView();
        // Scrolling so that the first visible row plus the visible count reaches the total asks
        // for the next page, until all of u1's radios plus the private row are listed.
        f.onScroll(list, 3, 6, 9);
        LocalBackend.waitUntil(() -> f.getListAdapter().getCount() == backend.radiosOf("u1").size() + 1);

        // Pull to refresh starts over with the first page; a pause before it arrives finds no row unfolded.
        row(f, ((Radio) f.getListAdapter().getItem(5)).id);
        // The refresh listener is read from the layout's private field by reflection, so a refresh
        // can be triggered without a swipe gesture.
        java.lang.reflect.Field listener = f.mSwipeRefresh.getClass().getDeclaredField("mListener");
        listener.setAccessible(true);
        ((android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener) listener.get(f.mSwipeRefresh)).onRefresh();
        // Sent synchronously while the refresh is still in flight, so the pause must cope with no
        // row being unfolded.
        android.support.v4.content.LocalBroadcastManager.getInstance(app).sendBroadcastSync(new Intent("com.priritix.deepspace.ACTION_PAUSE"));
        LocalBackend.waitUntil(() -> f.getListAdapter().getCount() == 9);

        // r5 (liked, someone else's): like toggle and remix.
        View liked = row(f, "r5");
        TextView count = (TextView) liked.findViewById(R.id.like_count);
        assertEquals(View.VISIBLE, liked.findViewById(R.id.is_liked).getVisibility());
        liked.findViewById(R.id.like_toggle).performClick();
        // Unliking r5 drops its count to "0" and shows the like icon, both on the unfolded row and
        // on a freshly built one, and the server drops u1 from its likers.
        LocalBackend.waitUntil(() -> count.getText().toString().equals("0"));
        assertEquals(View.VISIBLE, liked.findViewById(R.id.is_like).getVisibility());
        View again = f.getListAdapter().getView(indexOf(f, "r5"), null, list);
        assertEquals("0", ((TextView) again.findViewById(R.id.like_count)).getText().toString());
        assertEquals(View.VISIBLE, again.findViewById(R.id.is_like).getVisibility());
        assertFalse(backend.radio("r5").likers.contains("u1"));
        assertEquals(View.VISIBLE, liked.findViewById(R.id.remix).getVisibility());
        liked.findViewById(R.id.remix).performClick();
        LocalBackend.waitUntil(() -> a.getString(R.string.remix_success).equals(ShadowToast.getTextOfLatestToast()));
        // A remix becomes u1's newest radio, first in radiosOf, with remix_of set to r5.
        assertEquals("r5", backend.radiosOf("u1").get(0).remix_of);

        // Own radio: share, play, pause, delete with confirm.
        Backend.Radio own = backend.radiosOf("u1").get(1);
        View mine = row(f, own.id);
        mine.findViewById(R.id.share).performClick();
        Intent share = nextStarted(a);
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        // The share screen is told which radio to share through the radio_id extra.
        assertEquals(own.id, share.getStringExtra("radio_id"));
        mine.findViewById(R.id.radio_play).performClick();
        assertEquals(own.id, service.getRadioId());
        assertEquals(View.VISIBLE, mine.findViewById(R.id.radio_pause).getVisibility());
        mine.findViewById(R.id.radio_pause).performClick();
        assertEquals(View.VISIBLE, mine.findViewById(R.id.radio_play).getVisibility());
        // A row's view reused for the other radio shows only the buttons that radio offers.
        assertEquals(View.GONE, f.getListAdapter().getView(indexOf(f, own.id), liked, list).findViewById(R.id.remix).getVisibility());
        assertEquals(View.GONE, f.getListAdapter().getView(indexOf(f, "r5"), mine, list).findViewById(R.id.delete).getVisibility());
        mine = row(f, own.id);
        mine.findViewById(R.id.delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // Deletion is confirmed with the dialog's positive button; the radio must then be gone
        // from both the server and the list.
        LocalBackend.waitUntil(() -> backend.radio(own.id) == null && indexOf(f, own.id) < 0);
    }

    @Test
    public void visitorSeesPlaceholderName() {
        User visitor = new User();
        // A visitor is registered with no name, email, avatar or password, and has a device id
        // instead.
        visitor.id = backend.register(null, null, null, null).id;
        visitor.device_id = 7;
        PrefHelper.saveAuthority(app, visitor, backend.newToken(visitor.id));
        bindPlayer();
        PresentActivity a = present(null);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // A visitor's list holds only the private radio row, and the settings page shows the
        // visitor placeholder name.
        assertEquals(1, ((UserRadiosFragment) a.mUserRadiosFragment).getListAdapter().getCount());
        assertEquals(a.getString(R.string.visitor_username),
                ((TextView) a.mSettingsFragment.getView().findViewById(R.id.settings_username)).getText().toString());
    }

    @Test
    public void geneTestFromPrivateRadioSavesAnswers() throws Exception {
        signIn("u1");
        bindPlayer();
        PresentActivity a = present(null);
        UserRadiosFragment f = (UserRadiosFragment) a.mUserRadiosFragment;
        nextStarted(a);
        // u1 has not taken the gene test, so playing the private radio opens GeneActivity instead
        // of playing.
        f.getListAdapter().getView(0, null, f.getListView()).findViewById(R.id.radio_play).performClick();
        Intent gene = nextStarted(a);
        assertEquals(GeneActivity.class.getName(), gene.getComponent().getClassName());

        GeneActivity g = Robolectric.buildActivity(GeneActivity.class, gene).setup().get();
        // The start button may appear only after a network reply, so it is pressed and the looper
        // idled on every poll until the first subject's up button exists.
        LocalBackend.waitUntil(() -> {
            if (g.findViewById(R.id.start) != null) g.findViewById(R.id.start).performClick();
            shadowOf(android.os.Looper.getMainLooper()).idle();
            return g.findViewById(R.id.up) != null;
        });
        int n = 0;
        while (!g.isFinishing()) {
            // Answers alternate up and down, starting with up.
            View answer = g.findViewById(n % 2 == 0 ? R.id.up : R.id.down);
            answer.performClick();
            int answered = ++n;
            // A second tap on the last of the 5 subjects, before its reply closes the screen.
            if (answered == 5) answer.performClick();
            // Each answer must reach the server before the next, and the screen must either close
            // or replace the answered button.
            LocalBackend.waitUntil(() -> backend.geneAnswers("u1").size() == answered
                    && (g.isFinishing() || g.findViewById(answer.getId()) != answer));
        }
        // The answer the map yields first must be 1.
        assertEquals(Integer.valueOf(1), backend.geneAnswers("u1").values().iterator().next());
        // Finishing the test sets tasted_at both on the server and in the saved profile.
        assertTrue(backend.user("u1").tasted_at != null);
        assertTrue(PrefHelper.getUserProfile(app).tasted_at != null);
    }

    @Test
    public void profileRowsOpenTheirScreens() {
        signIn("u1");
        bindPlayer();
        PresentActivity a = present(null);
        nextStarted(a);
        View page = a.mSettingsFragment.getView();
        assertEquals(backend.user("u1").username,
                ((TextView) page.findViewById(R.id.settings_username)).getText().toString());
        // Each settings row and the screen it must start, paired by index.
        int[] rows = {R.id.settings_account, R.id.settings_quality, R.id.settings_offline_radios,
                R.id.settings_migration, R.id.settings_about};
        Class<?>[] screens = {AccountActivity.class, QualityActivity.class, OfflineRadiosManagerActivity.class,
                MigrationActivity.class, AboutActivity.class};
        for (int i = 0; i < rows.length; i++) {
            page.findViewById(rows[i]).performClick();
            assertEquals(screens[i].getName(), nextStarted(a).getComponent().getClassName());
        }
    }

    @Test
    public void pickedAvatarShowsAndUploads() throws Exception {
        signIn("u1");
        bindPlayer();
        // An 8 by 6 PNG written to a temp file; the provider reports its path in the DATA column.
        File img = File.createTempFile("avatar", ".png");
        FileOutputStream out = new FileOutputStream(img);
        android.graphics.Bitmap.createBitmap(8, 6, android.graphics.Bitmap.Config.ARGB_8888)
                .compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        ImageProvider.path = img.getAbsolutePath();
        Robolectric.setupContentProvider(ImageProvider.class, "images.test");
        shadowOf(app.getContentResolver()).registerInputStream(Uri.parse("content://images.test/1"),
                new java.io.FileInputStream(img));
        PresentActivity a = present(null);
        nextStarted(a);
        a.mSettingsFragment.getView().findViewById(R.id.settings_avatar).performClick();
        Intent pick = nextStarted(a);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        String before = backend.user("u1").avatar_url;

        // Returning the picked URI must show a preview scaled to 512 px wide, from the 8 px
        // source, in both the drawer and the settings page.
        shadowOf(a).receiveResult(pick, PresentActivity.RESULT_OK, new Intent().setData(Uri.parse("content://images.test/1")));
        // The drawer and the profile page show the 512 px wide preview.
        assertEquals(512, ((android.graphics.drawable.BitmapDrawable) a.mUserAvatar.getDrawable()).getBitmap().getWidth());
        android.widget.ImageView shown = (android.widget.ImageView) a.mSettingsFragment.getView().findViewById(R.id.settings_avatar);
        assertEquals(512, ((android.graphics.drawable.BitmapDrawable) shown.getDrawable()).getBitmap().getWidth());
        Intent upload = shadowOf(app).getNextStartedService();
        // Other services may have been started first, so recorded intents are skipped until the
        // upload service's.
        while (!upload.getComponent().getClassName().endsWith("UploadAvatarService")) {
            upload = shadowOf(app).getNextStartedService();
        }
        Robolectric.buildService(com.priritix.deepspace.account.UploadAvatarService.class, upload).create().startCommand(0, 1);
        // The upload is done once the server's avatar URL changes and matches the saved profile's.
        LocalBackend.waitUntil(() -> !before.equals(backend.user("u1").avatar_url)
                && backend.user("u1").avatar_url.equals(PrefHelper.getUserProfile(app).avatar_url));
        // A provider that gives no cursor keeps the shown avatar.
        shadowOf(a).receiveResult(pick, PresentActivity.RESULT_OK, new Intent().setData(Uri.parse("content://images.test/none")));
        assertEquals(512, ((android.graphics.drawable.BitmapDrawable) a.mUserAvatar.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void radioLinkPlaysOnceBound() throws Exception {
        signIn("u1");
        PlayerService service = bindPlayer();
        // A deepspace:radio link names radio r6, which must play once the service is bound.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("deepspace:radio:r6"));
        present(link);
        LocalBackend.waitUntil(() -> service.getCurrentRadio() != null);
        assertEquals(backend.radio("r6").name, service.getCurrentRadio().name);
        LocalBackend.waitUntil(() -> backend.lastParams("/v1/genius/play2") != null);
        assertEquals("r6", backend.lastParams("/v1/genius/play2").get("radioid"));
        // Coming back to the screen binds again and leaves the playing radio alone.
        Radio playing = service.getCurrentRadio();
        // Restarting the first controller binds again; after 1.5 s of wall time the service must
        // still hold the same Radio object.
        started.get(0).pause().stop().restart().resume();
        long later = System.currentTimeMillis() + 1500;
        LocalBackend.waitUntil(() -> System.currentTimeMillis() > later);
        assertTrue(playing == service.getCurrentRadio());
    }

    /** Serves one image with its file path in the DATA column. */
    public static class ImageProvider extends ContentProvider {
        /**
         * Image path the provider reports, set by the test before the provider is set up.
         */
        static String path;
        @Override public boolean onCreate() { return true; }
        /**
         * The URI segment "none" yields a null cursor; any other URI yields one row whose DATA
         * column is the path.
         */
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
            if (u.getLastPathSegment().equals("none")) return null;
            MatrixCursor c = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA});
            c.addRow(new Object[]{path});
            return c;
        }
        @Override public String getType(Uri uri) { return "image/png"; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private void signIn(String id) {
        Gson gson = new Gson();
        // A Gson round trip copies the backend's user into the app's User model by matching field
        // names.
        User u = gson.fromJson(gson.toJson(backend.user(id)), User.class);
        // The token is kept so post() can call the server as this user.
        token = backend.newToken(id);
        PrefHelper.saveAuthority(app, u, token);
    }

    private PlayerService bindPlayer() {
        // setupService creates and starts the service; registering its binder makes the activities
        // bind to this instance.
        PlayerService s = Robolectric.setupService(PlayerService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, PlayerService.class), s.onBind(new Intent(app, PlayerService.class)));
        return s;
    }

    private PresentActivity present(Intent intent) {
        ActivityController<PresentActivity> c = Robolectric.buildActivity(PresentActivity.class, intent).setup();
        started.add(c);
        return c.get();
    }

    private Intent nextStarted(android.app.Activity a) {
        // Consumes the next recorded intent, returning null when none is left.
        return shadowOf(a).getNextStartedActivity();
    }

    private void post(String path) throws Exception {
        // Sends an empty-body POST with the user's token header and fails unless the reply is 200.
        HttpURLConnection c = (HttpURLConnection) new URL(backend.url() + path).openConnection();
        c.setRequestMethod("POST");
        c.setRequestProperty(Backend.TOKEN_HEADER, token);
        c.setDoOutput(true);
        c.getOutputStream().close();
        assertEquals(200, c.getResponseCode());
    }

    private static int indexOf(UserRadiosFragment f, String id) {
        // Starts at 1, skipping the private radio row, and returns -1 when the id is not listed.
        for (int i = 1; i < f.getListAdapter().getCount(); i++) {
            if (id.equals(((Radio) f.getListAdapter().getItem(i)).id)) return i;
        }
        return -1;
    }

    private static View row(UserRadiosFragment f, String id) {
        int i = indexOf(f, id);
        // Builds a fresh row view and clicks it to unfold it, so its buttons can be clicked on a
        // view that is not in the list.
        View v = f.getListAdapter().getView(i, null, f.getListView());
        f.getListView().performItemClick(v, i, i);
        return v;
    }
}
