/*
 * Robolectric tests that drive PlayerService through the app's screens against a LocalBackend
 * server. The screens covered are radio rows in PresentActivity, the mini player widget,
 * PlayerInterfaceActivity, the notification's RemoteViews, headset and phone-state broadcasts, the
 * sleep timer and offline radios. setUp starts the backend and resets static state left by earlier
 * tests. It makes ShadowMediaPlayer report every source as mediaMs long, signs a fresh user in
 * through PrefHelper, and creates one service that every bindService call receives. Robolectric
 * only records started activities and services, so the helpers build those activities from the
 * recorded intents and hand service intents to onStartCommand themselves. Time moves only when the
 * main looper is idled, and network replies are awaited with waitUntil.
 */
package com.priritix.deepspace;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.net.URL;
import java.time.Duration;
import java.util.Map;

import backend.Backend;

import com.priritix.deepspace.adapters.TrackSlideAdapter;
import com.priritix.deepspace.models.Radio;
import com.priritix.deepspace.models.Track;
import com.priritix.deepspace.models.User;
import com.priritix.deepspace.providers.OfflineRadioProvider;
import com.priritix.deepspace.receivers.MusicIntentReceiver;
import com.priritix.deepspace.service.PlayerService;
import com.priritix.deepspace.ui.activities.RedHeartModeAnimActivity;
import com.priritix.deepspace.utils.PrefHelper;

import static com.priritix.deepspace.LocalBackend.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

    /**
     * The application whose preferences, service binding and system services every test shares.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private Backend backend;
    private String uid;
    private ServiceController<PlayerService> serviceController;
    private PlayerService service;
    /**
     * The MediaPlayer created most recently, set by the create listener in setUp, so after a track
     * change it is the service's newest player.
     */
    private MediaPlayer player;
    /**
     * Length in milliseconds that every shadow media source reports. The provider lambda reads
     * this field each time a source is prepared, so a test may change it before playback starts.
     */
    private int mediaMs = Backend.MEDIA_MS;

    @Before
    public void setUp() throws Exception {
        // The backend must run before the user is registered and the token minted below.
        backend = LocalBackend.start();
        // 类的静态状态在测试之间留着：别的测试没等到的取歌请求、别的测试里还在发进度广播的服务
        ReflectionHelpers.setStaticField(PlayerService.class, "mFinishFetchTracks", true);
        // With the singleton cleared, the next getInstance builds a fresh manager, so receivers
        // left by an earlier test's service or activities no longer get this test's broadcasts.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(mediaMs, 0));
        // Every MediaPlayer the service creates replaces the field, so assertions on player follow
        // the latest track.
        ShadowMediaPlayer.setCreateListener((mp, shadow) -> player = mp);
        Backend.User u = backend.register("听众", "l@x.com", null, "secret");
        uid = u.id;
        User me = new User();
        me.id = u.id;
        me.username = u.username;
        me.avatar_url = "";
        // A non-null tasted_at lets the private radio row play at once, as the like test below
        // relies on, instead of opening the gene test first.
        me.tasted_at = "2026-12-01";
        PrefHelper.saveAuthority(app, me, backend.newToken(uid));
        // Marks the intro as seen, so PresentActivity starts no IntroAnimActivity and the next
        // started activity is the one the test triggers.
        PrefHelper.setIntroAnimState(app);
        // The service is only created, not started, and binding hands out its own binder, so every
        // activity binds to this same instance.
        serviceController = Robolectric.buildService(PlayerService.class).create();
        service = serviceController.get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, PlayerService.class), service.onBind(null));
    }

    @After
    public void tearDown() {
        serviceController.destroy();
        backend.stop();
    }

    @Test
    public void playRadioFromRowShowsMiniPlayerAndGoesOnThroughTheQueue() throws Exception {
        // The stored quality preference must reach the server as the bitrate of the play request,
        // which lastBitrate reads back.
        PrefHelper.setAcoustics(app, "low");
        PresentActivity present = Robolectric.buildActivity(PresentActivity.class).setup().get();
        Radio radio = playRow(present, 0);
        Backend.Radio held = backend.radio(radio.id);
        assertEquals("low", backend.lastBitrate(uid));
        assertEquals(held.tracks.get(0), service.getCurrentTrack().tid);
        assertMiniPlayer(present, service.getCurrentTrack(), true);
        // Number of position timer threads alive while the first track plays, the ceiling checked
        // at the end.
        long timers = timers();

        // 收起这一行后，暂停广播不再找展开的行
        ListView list = listOf(present, RadiosFragment.class);
        list.performItemClick(list.getChildAt(0), 0, 0);
        View widget = present.findViewById(R.id.widget);
        widget.findViewById(R.id.pause).performClick();
        // Pause takes effect through broadcasts that only run when the main looper idles.
        idle();
        assertFalse(player.isPlaying());
        assertMiniPlayer(present, service.getCurrentTrack(), false);
        widget.findViewById(R.id.play).performClick();
        idle();
        assertTrue(player.isPlaying());
        assertMiniPlayer(present, service.getCurrentTrack(), true);

        // 一批 4 首，放完第 4 首时第二批已经取到
        for (int k = 1; k <= 4; k++) {
            // The finished track's id is taken before it ends, because report k-1 must name it.
            // For k = 1 the track ending is held.tracks[0] and the one expected next is
            // held.tracks[1]; for k = 4 it is held.tracks[4], the first track of the second batch.
            // auto "0" marks a natural end.
            String finished = service.getCurrentTrack().tid;
            finishTrack(held.tracks.get(k));
            Map<String, String> report = report(k - 1);
            assertEquals(finished, report.get("trackid"));
            assertEquals(radio.id, report.get("radioid"));
            assertEquals("0", report.get("auto"));
            assertMiniPlayer(present, service.getCurrentTrack(), true);
        }
        // 每首歌的进度计时器换掉上一首的，不越积越多
        waitUntil(() -> timers() <= timers);
    }

    @Test
    public void likeOnPlayerScreenThenPrivateRadioSwitchesBetweenExploreAndHeartMode() throws Exception {
        PresentActivity present = Robolectric.buildActivity(PresentActivity.class).setup().get();
        playRow(present, 0);
        // Kept final so the lambda can poll the first screen; it is the same controller as screen
        // throughout the loop.
        final ActivityController<PlayerInterfaceActivity> first = openPlayerScreen(present);
        ActivityController<PlayerInterfaceActivity> screen = first;
        String tid = service.getCurrentTrack().tid;
        // 第一次喜欢时放红心模式动画，之后不再放
        for (int i = 0; i < 3; i++) {
            // The clicks go like, unlike, like again (i = 0, 1, 2), so the track ends up liked and
            // the animation is expected only on i = 0.
            boolean like = i != 1;
            screen.get().findViewById(R.id.like_toggle).performClick();
            waitUntil(() -> first.get().findViewById(R.id.like).isShown() == like);
            assertEquals(like, backend.likedTracks(uid).contains(tid));
            assertEquals(!like, screen.get().findViewById(R.id.unlike).isShown());
            Intent anim = shadowOf(screen.get()).getNextStartedActivity();
            assertEquals(i == 0, anim != null && anim.getComponent().getClassName()
                    .equals(RedHeartModeAnimActivity.class.getName()));
            if (i == 0) {
                RedHeartModeAnimActivity shown = Robolectric.buildActivity(RedHeartModeAnimActivity.class, anim).setup().get();
                shown.findViewById(R.id.i_know).performClick();
                assertTrue(shown.isFinishing());
            }
        }
        // The player screen is stopped before the present screen's lists are used again.
        screen.pause().stop();

        // 私人电台：个人混合列表，喜欢的歌在前
        ListView mine = listOf(present, UserRadiosFragment.class);
        playRow(mine, 0);
        assertEquals(uid, backend.lastParams("/v1/genius/radio/personal2").get("uid"));
        // The private radio has no radio id, and since the current track was liked above it is
        // played first.
        assertNull(service.getRadioId());
        assertEquals(tid, service.getCurrentTrack().tid);

        screen = openPlayerScreen(present);
        View explore = screen.get().findViewById(R.id.explore_mode);
        View heart = screen.get().findViewById(R.id.heart_mode);
        assertTrue(explore.isShown());
        assertFalse(heart.isShown());
        Track before = service.getCurrentTrack();
        // Explore mode switches to heart mode, which fetches from /v1/genius/favorite, so the new
        // track must be one the user liked.
        explore.performClick();
        waitForNewTrack(before);
        assertTrue(heart.isShown());
        assertFalse(explore.isShown());
        assertEquals(uid, backend.lastParams("/v1/genius/favorite").get("uid"));
        assertTrue(backend.likedTracks(uid).contains(service.getCurrentTrack().tid));
        before = service.getCurrentTrack();
        heart.performClick();
        waitForNewTrack(before);
        assertTrue(explore.isShown());
        assertFalse(service.isHeartMode());
    }

    @Test
    public void playerScreenShowsPagesCoverAndProgressSwipesToNextAndShares() throws Exception {
        PresentActivity present = Robolectric.buildActivity(PresentActivity.class).setup().get();
        Radio radio = playRow(present, 0);
        PlayerInterfaceActivity screen = openPlayerScreen(present).get();
        // Both labels are a string resource prefix followed by the radio's name or its author's
        // username.
        assertEquals(screen.getString(R.string.from_radio) + radio.name, text(screen, R.id.radio_name));
        assertEquals(screen.getString(R.string.radio_author) + radio.user.username, text(screen, R.id.username));
        Track current = service.getCurrentTrack();
        Track next = service.getNextTrack();
        ViewPager pager = (ViewPager) screen.findViewById(R.id.pager);
        assertPages(pager, current, next);

        // 背景是当前歌曲封面的模糊图
        Bitmap cover = BitmapFactory.decodeStream(new URL(current.pic).openStream());
        ImageView background = (ImageView) screen.findViewById(R.id.background);
        waitUntil(() -> ((BitmapDrawable) background.getDrawable()).getBitmap().getPixel(0, 0) == cover.getPixel(0, 0));

        // 当前页的方形进度条跟着播放位置走
        SquareSeekBar bar = (SquareSeekBar) page(pager, 0).findViewById(R.id.track_seek_bar);
        // Progress must be proportional to position: three quarters over one quarter should give
        // 3, within 0.2 for stroke rounding.
        float quarter = progressAt(bar, mediaMs / 4);
        assertTrue(quarter > 0);
        assertEquals(3f, progressAt(bar, mediaMs * 3 / 4) / quarter, 0.2f);

        // No idle is needed here, since the on-screen buttons pause and play the player directly.
        screen.findViewById(R.id.pause).performClick();
        assertFalse(player.isPlaying());
        assertTrue(screen.findViewById(R.id.play).isShown());
        screen.findViewById(R.id.play).performClick();
        assertTrue(player.isPlaying());
        assertTrue(screen.findViewById(R.id.pause).isShown());

        // 滑到下一页就放下一首；“下一首”按钮走同样的翻页
        pager.setCurrentItem(1);
        waitForNewTrack(current);
        assertEquals(next.tid, service.getCurrentTrack().tid);
        assertEquals("1", report(0).get("auto"));
        assertPages(pager, service.getCurrentTrack(), service.getNextTrack());
        current = service.getCurrentTrack();
        next = service.getNextTrack();
        screen.findViewById(R.id.next).performClick();
        waitForNewTrack(current);
        assertEquals(next.tid, service.getCurrentTrack().tid);
        assertPages(pager, service.getCurrentTrack(), service.getNextTrack());

        screen.findViewById(R.id.share).performClick();
        Intent share = shadowOf(screen).getNextStartedActivity();
        ShareActivity shown = Robolectric.buildActivity(ShareActivity.class, share).setup().get();
        assertEquals(radio.name, text(shown, R.id.share_radio_name));
    }

    @Test
    public void notificationButtonsReachTheServiceThroughItsIntentFilter() throws Exception {
        PresentActivity present = Robolectric.buildActivity(PresentActivity.class).setup().get();
        playRow(present, 0);
        // The notification's title shows the current track's name.
        assertEquals(service.getCurrentTrack().n, text(notification(), R.id.audio_name));
        tap(R.id.pause);
        assertFalse(player.isPlaying());
        assertMiniPlayer(present, service.getCurrentTrack(), false);
        // Views built from RemoteViews are not attached to a window, so visibility is checked
        // rather than isShown.
        assertEquals(View.VISIBLE, notification().findViewById(R.id.play).getVisibility());
        tap(R.id.play);
        assertTrue(player.isPlaying());
        assertMiniPlayer(present, service.getCurrentTrack(), true);

        Track before = service.getCurrentTrack();
        tap(R.id.next);
        waitForNewTrack(before);
        assertEquals(before.tid, report(0).get("trackid"));
        assertEquals("1", report(0).get("auto"));
        assertEquals(service.getCurrentTrack().n, text(notification(), R.id.audio_name));
        assertMiniPlayer(present, service.getCurrentTrack(), true);

        // 下一首的地址打不开：它不放，再点下一首放后面那首
        Track broken = service.getNextTrack();
        // EMULATE makes calls in a wrong state behave as a real player would instead of throwing.
        // The registered IOException makes setting the broken track's URL fail, so it becomes
        // current but never plays.
        shadowOf(player).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        ShadowMediaPlayer.addException(DataSource.toDataSource(broken.url), new IOException());
        tap(R.id.next);
        // The same Track object is expected, because a failed load leaves the current track in
        // place.
        assertEquals(broken, service.getCurrentTrack());
        assertFalse(player.isPlaying());
        Track after = service.getNextTrack();
        tap(R.id.next);
        waitForNewTrack(broken);
        assertEquals(after.tid, service.getCurrentTrack().tid);

        String tid = service.getCurrentTrack().tid;
        // The unlike button shows while the track is not liked, so tapping it likes the track; the
        // like button then undoes it.
        tap(R.id.unlike);
        waitUntil(() -> backend.likedTracks(uid).contains(tid));
        assertEquals(View.VISIBLE, notification().findViewById(R.id.like).getVisibility());
        tap(R.id.like);
        waitUntil(() -> !backend.likedTracks(uid).contains(tid));
        assertEquals(View.VISIBLE, notification().findViewById(R.id.unlike).getVisibility());

        // 暂停广播经 MusicIntentReceiver 交给服务
        new MusicIntentReceiver().onReceive(app, new Intent(PlayerService.ACTION_PAUSE));
        // The receiver's start intent is only recorded, so it must be delivered by hand before the
        // player is checked.
        deliverStartedServices();
        assertFalse(player.isPlaying());

        tap(R.id.cancel);
        assertFalse(player.isPlaying());
        // Cancel pauses playback and removes notification 1, and the widget follows with its play
        // button.
        assertNull(shadowOf(notificationManager()).getNotification(1));
        assertMiniPlayer(present, service.getCurrentTrack(), false);
    }

    @Test
    public void sleepTimerPausesWhenTimeIsUpAndNoneClearsIt() throws Exception {
        // One-hour tracks keep any track from ending during the 25 minutes idled below, so only
        // the timer can pause playback.
        mediaMs = 3600000;
        PresentActivity present = Robolectric.buildActivity(PresentActivity.class).setup().get();
        playRow(present, 0);
        RadioTimerActivity timer = openTimer(present);
        assertTrue(timer.findViewById(R.id.none_option).isShown());
        // Each pair is an option button and its check mark; clicking one must show only its own
        // mark. fifteen comes last, so a 15-minute timer stays set.
        int[][] options = {{R.id.thirty, R.id.thirty_option}, {R.id.one_hour, R.id.one_hour_option},
                {R.id.two_hours, R.id.two_hours_option}, {R.id.fifteen, R.id.fifteen_option}};
        for (int[] option : options) {
            timer.findViewById(option[0]).performClick();
            for (int[] other : options) {
                assertEquals(other == option, timer.findViewById(other[1]).isShown());
            }
        }
        assertFalse(timer.findViewById(R.id.none_option).isShown());

        // 换台后从新电台算起，前一个电台的停止不再作数
        playRow(present, 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        playRow(present, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(14));
        assertTrue(player.isPlaying());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        assertFalse(player.isPlaying());
        assertMiniPlayer(present, service.getCurrentTrack(), false);

        timer = openTimer(present);
        // Reopening the timer screen shows the stored fifteen-minute choice; choosing none must
        // let playback run past 15 minutes.
        assertTrue(timer.findViewById(R.id.fifteen_option).isShown());
        timer.findViewById(R.id.none).performClick();
        assertTrue(timer.findViewById(R.id.none_option).isShown());
        playRow(present, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(16));
        assertTrue(player.isPlaying());
    }

    @Test
    public void headsetButtonTogglesOrSkipsAndAPhoneCallPauses() throws Exception {
        PresentActivity present = Robolectric.buildActivity(PresentActivity.class).setup().get();
        playRow(present, 0);
        // One press toggles play and pause, and two presses in a row skip to the next track.
        pressHeadset(1);
        assertFalse(player.isPlaying());
        assertMiniPlayer(present, service.getCurrentTrack(), false);
        pressHeadset(1);
        assertTrue(player.isPlaying());
        Track before = service.getCurrentTrack();
        pressHeadset(2);
        waitForNewTrack(before);
        assertEquals(before.tid, report(0).get("trackid"));

        TelephonyManager phone = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // Going off hook pauses playback, and returning to idle resumes it, each after the main
        // looper runs the state change.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        idle();
        assertFalse(player.isPlaying());
        assertMiniPlayer(present, service.getCurrentTrack(), false);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        idle();
        assertTrue(player.isPlaying());
    }

    @Test
    public void playerScreenWithNoTrackYetGoesBackToPresent() throws Exception {
        // The play request fails once with status 500, so the fetch finishes without any track for
        // the player screen to show.
        backend.failNext("/v1/genius/play2", 500);
        Radio radio = new Radio();
        radio.id = "r1";
        service.playRadio(radio);
        waitUntil(() -> ReflectionHelpers.<Boolean>getStaticField(PlayerService.class, "mFinishFetchTracks"));
        PlayerInterfaceActivity screen = Robolectric.buildActivity(PlayerInterfaceActivity.class).setup().get();
        idle();
        // With no current track the player screen closes itself and starts PresentActivity.
        assertTrue(screen.isFinishing());
        assertEquals(PresentActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void offlineRadioStartsFromItsFirstTrackAndAnAbsentOneChangesNothing() throws Exception {
        // Radio a has three tracks and b has one; each track's name equals its tid.
        store("a", "a1", "a2", "a3");
        store("b", "b1");
        service.playOfflineRadioThroughId("a");
        // After moving two tracks into a, switching to b must still start at b1 rather than at the
        // same position. The unknown id "gone" must leave b1 playing.
        service.nextTrack();
        service.nextTrack();
        service.playOfflineRadioThroughId("b");
        assertEquals("b1", service.getCurrentTrack().n);
        service.playOfflineRadioThroughId("gone");
        assertEquals("b1", service.getCurrentTrack().n);
    }

    // ---- helpers ----

    /** Rows the offline download leaves in the provider for a radio and its tracks. */
    private void store(String radioId, String... tids) {
        // The radio row and then one row per track go into the offline provider; n is the tid so
        // names can be compared directly.
        ContentValues radio = new ContentValues();
        radio.put("radio_id", radioId);
        app.getContentResolver().insert(OfflineRadioProvider.CONTENT_RADIO_URI, radio);
        for (String tid : tids) {
            ContentValues track = new ContentValues();
            track.put("radio_id", radioId);
            track.put("tid", tid);
            track.put("n", tid);
            app.getContentResolver().insert(OfflineRadioProvider.CONTENT_TRACK_URI, track);
        }
    }

    /** Live position timer threads (java.util.Timer names them Timer-N). */
    private static long timers() {
        // Counts every thread in the JVM whose name starts with "Timer-", not only the service's.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().startsWith("Timer-")).count();
    }

    /** The k-th /v1/genius/next report the server got (it is sent without waiting). */
    private Map<String, String> report(int k) throws Exception {
        // The report is sent without waiting, so this polls until more than k have arrived; k
        // counts from 0 over all reports since setUp.
        waitUntil(() -> backend.nextReports().size() > k);
        return backend.nextReports().get(k);
    }

    private void waitForNewTrack(Track before) throws Exception {
        // Tracks are compared by reference, so any new Track object counts as a change; isPrepared
        // also requires the player to be ready.
        waitUntil(() -> service.getCurrentTrack() != before && service.isPrepared());
    }

    private ActivityController<PlayerInterfaceActivity> openPlayerScreen(PresentActivity present) {
        // Clicking the widget only records the intent, so the screen is built from it here; idling
        // lets its service binding complete.
        present.findViewById(R.id.widget).performClick();
        Intent i = shadowOf(present).getNextStartedActivity();
        assertEquals(PlayerInterfaceActivity.class.getName(), i.getComponent().getClassName());
        ActivityController<PlayerInterfaceActivity> c = Robolectric.buildActivity(PlayerInterfaceActivity.class, i).setup();
        idle();
        return c;
    }

    private RadioTimerActivity openTimer(PresentActivity present) {
        ActivityController<PlayerInterfaceActivity> screen = openPlayerScreen(present);
        screen.get().findViewById(R.id.timer).performClick();
        Intent i = shadowOf(screen.get()).getNextStartedActivity();
        // The player screen is stopped before the timer screen is built.
        screen.pause().stop();
        return Robolectric.buildActivity(RadioTimerActivity.class, i).setup().get();
    }

    private View page(ViewPager pager, int i) {
        // The adapter's items are fragments, and a page is a fragment's view.
        return ((TrackSlideAdapter) pager.getAdapter()).getItem(i).getView();
    }

    private void assertPages(ViewPager pager, Track current, Track next) {
        // The pager must be back on item 0 and hold exactly two pages: the current track, then the
        // next.
        assertEquals(0, pager.getCurrentItem());
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(current.n, ((TextView) page(pager, 0).findViewById(R.id.track_name)).getText().toString());
        assertEquals(next.n, ((TextView) page(pager, 1).findViewById(R.id.track_name)).getText().toString());
    }

    /** Moves playback to that position and returns the bar's progress after two position broadcasts. */
    private float progressAt(SquareSeekBar bar, int position) throws Exception {
        // The position is set before the receiver is registered, and two ticks are awaited, so at
        // least one broadcast is produced wholly after the change.
        shadowOf(player).setCurrentPosition(position);
        // A one-element array, because the anonymous receiver can only change a captured array,
        // not a local int.
        int[] ticks = new int[1];
        BroadcastReceiver counter = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                ticks[0]++;
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(counter, new IntentFilter(PlayerService.CHANGE_AUDIO_CURRENT_POSITION));
        waitUntil(() -> ticks[0] >= 2);
        LocalBroadcastManager.getInstance(app).unregisterReceiver(counter);
        return progressLength(bar);
    }

    /** Length of the progress strokes the bar draws (its second four lines). */
    private float progressLength(SquareSeekBar bar) {
        // sum[1] counts drawLine calls and sum[0] totals the lengths of every call after the
        // fourth. Horizontal or vertical strokes have a length of |dx| + |dy|.
        float[] sum = new float[2];
        // A bare Canvas with only drawLine overridden records the lines and draws nothing.
        bar.draw(new Canvas() {
            @Override
            public void drawLine(float x1, float y1, float x2, float y2, Paint paint) {
                if (sum[1]++ >= 4) sum[0] += Math.abs(x2 - x1) + Math.abs(y2 - y1);
            }
        });
        return sum[0];
    }

    private NotificationManager notificationManager() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private View notification() {
        // The player notification is looked up under id 1, the same id cancel is checked against.
        Notification n = shadowOf(notificationManager()).getNotification(1);
        // 通知栏替 app 发出按钮的 PendingIntent
        return n.contentView.apply(app, new FrameLayout(app), (view, pending, response) -> {
            try {
                pending.send();
            } catch (PendingIntent.CanceledException e) {
                throw new AssertionError(e);
            }
            return true;
        });
    }

    /** Taps a notification button; its PendingIntent starts the service by action. */
    private void tap(int id) throws Exception {
        // The views are rebuilt from the latest notification on every tap, so they reflect its
        // current state.
        notification().findViewById(id).performClick();
        deliverStartedServices();
    }

    private void pressHeadset(int times) throws Exception {
        for (int i = 0; i < times; i++) {
            // Each press is an ACTION_UP headset-hook key event, broadcast only within the app's
            // package.
            Intent press = new Intent(Intent.ACTION_MEDIA_BUTTON).setPackage(app.getPackageName())
                    .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK));
            app.sendBroadcast(press);
            idle();
        }
        // Moving the clock 800 ms after the last press lets any delayed handling of the press
        // count run before the service intents are delivered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(800));
        deliverStartedServices();
    }

    /** Hands each intent started for PlayerService (resolved as Android would) to the running service. */
    private void deliverStartedServices() {
        Intent i;
        // Drains every recorded service start. Only intents that the package manager resolves to
        // PlayerService through the manifest reach the running service; all others are dropped.
        while ((i = shadowOf(app).getNextStartedService()) != null) {
            ResolveInfo r = app.getPackageManager().resolveService(i, 0);
            if (r != null && r.serviceInfo.name.equals(PlayerService.class.getName())) {
                service.onStartCommand(i, 0, 1);
            }
        }
        idle();
    }

    private static String text(android.app.Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private Radio playRow(PresentActivity present, int position) throws Exception {
        ListView list = listOf(present, RadiosFragment.class);
        // The list fills after a network reply, so this waits until the wanted row exists.
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() > position);
        playRow(list, position);
        return (Radio) list.getAdapter().getItem(position);
    }

    /** Taps the row to unfold it, then its play button. */
    private void playRow(ListView list, int position) throws Exception {
        // Measuring and laying out at 2000 by 2000 gives the list child views to click; the child
        // index is counted from the first visible position.
        int spec = View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY);
        list.measure(spec, spec);
        list.layout(0, 0, 2000, 2000);
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        // A folded row hides its play button, so the row is clicked to unfold it first.
        if (row.findViewById(R.id.radio_play).getVisibility() != View.VISIBLE) {
            list.performItemClick(row, position, list.getAdapter().getItemId(position));
            idle();
        }
        Track before = service.getCurrentTrack();
        row.findViewById(R.id.radio_play).performClick();
        waitForNewTrack(before);
    }

    private ListView listOf(PresentActivity present, Class<?> type) {
        for (Fragment f : present.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                // Returns the list of the first fragment of that class on the present screen,
                // failing the test if none is shown.
                return ((ListFragment) f).getListView();
            }
        }
        throw new AssertionError(type + " not shown");
    }

    /** Lets the current track play to its end, then waits for the expected next one to be playing. */
    private void finishTrack(String nextTid) throws Exception {
        // 一首歌总比一次取歌请求长：先等在途的请求回来
        waitUntil(() -> ReflectionHelpers.<Boolean>getStaticField(PlayerService.class, "mFinishFetchTracks"));
        // Advancing the clock by a whole track length lets the shadow player complete and the
        // service move to the next track.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(mediaMs));
        waitUntil(() -> nextTid.equals(service.getCurrentTrack().tid) && service.isPrepared());
    }

    private void assertMiniPlayer(PresentActivity present, Track track, boolean playing) {
        View widget = present.findViewById(R.id.widget);
        assertTrue(widget.isShown());
        assertEquals(track.n, ((TextView) widget.findViewById(R.id.name)).getText().toString());
        assertEquals(track.atn, ((TextView) widget.findViewById(R.id.artists)).getText().toString());
        // A playing widget shows pause and hides play, and the reverse when paused.
        assertEquals(playing, widget.findViewById(R.id.pause).isShown());
        assertEquals(!playing, widget.findViewById(R.id.play).isShown());
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
