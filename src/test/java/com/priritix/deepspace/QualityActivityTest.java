/*
 * Drives the quality screen under Robolectric against a local backend that is started before and
 * stopped after the test. It stores a signed-in user with online and offline acoustics, then
 * checks that each row highlights the stored choice. It clicks through both rows and checks that
 * the preferences and highlights follow each click. It then starts playback and an offline
 * download and checks the bitrate each backend request carried.
 */
package com.priritix.deepspace;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import com.google.gson.Gson;
import com.priritix.deepspace.models.Radio;
import com.priritix.deepspace.models.User;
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
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import backend.Backend;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class QualityActivityTest {

    private Backend backend;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        backend = LocalBackend.start();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void choicesAreHighlightedStoredAndSentWithTheNextRequests() throws Exception {
        Backend.User u = backend.register("quality", "quality@example.com", null, "secret1");
        User me = new User();
        me.id = u.id;
        me.username = u.username;
        me.is_vip = false;
        // The profile and acoustics are stored before the activity is built, because the screen
        // shows them as soon as it is set up: "normal" is index 2 of values and "low" is index 1,
        // which the next two checks expect.
        PrefHelper.saveAuthority(app, me, backend.newToken(u.id));
        PrefHelper.setAcoustics(app, "normal");
        PrefHelper.setOfflineAcoustics(app, "low");

        QualityActivity a = Robolectric.buildActivity(QualityActivity.class).setup().get();
        int[] online = {R.id.auto, R.id.sq, R.id.mq, R.id.hq};
        int[] offline = {R.id.offline_auto, R.id.offline_sq, R.id.offline_mq, R.id.offline_hq};
        String[] values = {"mini", "low", "normal", "high"};
        assertHighlighted(a, online, 2);
        assertHighlighted(a, offline, 1);
        // The rows are walked in opposite directions so the two preferences always differ: at i =
        // 0 online becomes "mini" and offline "high", and at i = 3 the reverse.
        for (int i = 0; i < 4; i++) {
            a.findViewById(online[i]).performClick();
            a.findViewById(offline[3 - i]).performClick();
            assertEquals(values[i], PrefHelper.getAcoustics(app));
            assertEquals(values[3 - i], PrefHelper.getOfflineAcoustics(app));
            assertHighlighted(a, online, i);
            assertHighlighted(a, offline, 3 - i);
        }
        // After the loop the offline choice is index 0, "mini"; clicking sq (online index 1) sets
        // the online choice to "low", so the two requests below must carry different values.
        a.findViewById(R.id.sq).performClick();

        Radio radio = new Radio();
        radio.id = "r1";
        radio.user = me;
        for (String tid : backend.radio(radio.id).tracks) {
            // Every track URL the player will load is registered with the shadow media player,
            // with duration Backend.MEDIA_MS and no preparation delay, so playback can prepare
            // without real media.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(backend.url() + "/media/" + tid + ".wav"),
                    new ShadowMediaPlayer.MediaInfo(Backend.MEDIA_MS, 0));
        }
        Robolectric.buildService(PlayerService.class).create().get().playRadio(radio);
        // Playback reaches the backend asynchronously, so the test waits for a recorded bitrate
        // before comparing it.
        LocalBackend.waitUntil(() -> backend.lastBitrate(u.id) != null);
        assertEquals("low", backend.lastBitrate(u.id));

        Intent download = new Intent(app, OfflineRadioService.class)
                .putExtra(OfflineRadioService.OFFLINE_RADIO, new Gson().toJson(radio));
        // The radio travels as JSON in the intent extra, and startCommand delivers that intent to
        // the freshly created service.
        Robolectric.buildService(OfflineRadioService.class, download).create().startCommand(0, 1);
        LocalBackend.waitUntil(() -> backend.lastOfflineBitrate(u.id) != null);
        assertEquals("mini", backend.lastOfflineBitrate(u.id));
    }

    /** Only the view at index `on` of the row carries the highlight (white text on blue). */
    private void assertHighlighted(QualityActivity a, int[] row, int on) {
        int white = a.getResources().getColor(R.color.white);
        for (int i = 0; i < row.length; i++) {
            assertEquals(i == on, ((TextView) a.findViewById(row[i])).getCurrentTextColor() == white);
        }
    }
}
