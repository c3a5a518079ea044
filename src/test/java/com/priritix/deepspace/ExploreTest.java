/*
 * Robolectric tests of the explore flow against a local backend. They cover channels to labels to
 * radios, sharing a radio, like and remix on recycled rows, and the height of an unfolded row.
 * setUp signs in as u2 and registers a real PlayerService binder for the screens. start builds
 * activities and records their controllers, so tearDown can pause and stop them before the backend
 * stops. firstItem waits for a grid to fill, and click taps its first item and returns the intent
 * that tap started.
 */
package com.priritix.deepspace;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.priritix.deepspace.explorer.ChannelFragment;
import com.priritix.deepspace.explorer.LabelsActivity;
import com.priritix.deepspace.models.Explore;
import com.priritix.deepspace.models.Radio;
import com.priritix.deepspace.models.User;
import com.priritix.deepspace.service.PlayerService;
import com.priritix.deepspace.ui.activities.ExploreActivity;
import com.priritix.deepspace.utils.PrefHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import backend.Backend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ExploreTest {

    private Backend backend;
    private Application app;
    /**
     * Every activity built through start, in the order they were built, for tearDown to pause and
     * stop.
     */
    private final List<ActivityController<?>> started = new ArrayList<ActivityController<?>>();

    @Before
    public void setUp() throws Exception {
        backend = LocalBackend.start();
        app = RuntimeEnvironment.getApplication();
        Gson gson = new Gson();
        // The backend's user becomes the app's User through a JSON round trip. It is then saved
        // with a new token for u2, so the screens' requests run as u2.
        PrefHelper.saveAuthority(app, gson.fromJson(gson.toJson(backend.user("u2")), User.class),
                backend.newToken("u2"));
        // A started PlayerService is registered as the answer to bindService, so screens that bind
        // to it receive this instance's binder.
        PlayerService s = Robolectric.setupService(PlayerService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, PlayerService.class), s.onBind(new Intent(app, PlayerService.class)));
    }

    @After
    public void tearDown() {
        for (ActivityController<?> c : started) c.pause().stop();
        backend.stop();
    }

    @Test
    public void channelsThenLabelsThenRadios() throws Exception {
        // r3 may not be remixed, which the row-reuse check below depends on.
        backend.radio("r3").can_remix = 0;
        PresentActivity a = start(PresentActivity.class, null);
        // Pops one started intent off the queue so that click(a, channels) reads the intent the
        // channel grid starts.
        shadowOf(a).getNextStartedActivity();
        GridView channels = (GridView) a.mExploreFragment.getView().findViewById(R.id.list);
        Explore channel = firstItem(channels);
        Intent labelsIntent = click(a, channels);
        assertEquals(ExploreActivity.class.getName(), labelsIntent.getComponent().getClassName());

        // A screen left before its list arrives (no looper turn in between): the reply finds it detached.
        Robolectric.buildActivity(ExploreActivity.class, labelsIntent).create().start().resume().pause().stop().destroy();
        // The second ExploreActivity built from the same intent is the one checked: its title must
        // be the tapped channel's name, and its request must carry that channel's id.
        ExploreActivity e = start(ExploreActivity.class, labelsIntent);
        assertEquals(channel.name, e.getSupportActionBar().getTitle());
        GridView labels = (GridView) e.findViewById(R.id.list);
        Explore label = firstItem(labels);
        assertEquals(channel.id, backend.lastParams("/v1/genius/label").get("channelid"));
        Intent radiosIntent = click(e, labels);
        assertEquals(RadiosActivity.class.getName(), radiosIntent.getComponent().getClassName());

        Robolectric.buildActivity(RadiosActivity.class, radiosIntent).create().start().resume().pause().stop().destroy();
        RadiosActivity r = start(RadiosActivity.class, radiosIntent);
        assertEquals(label.name, r.getSupportActionBar().getTitle());
        RadiosFragment list = (RadiosFragment) r.getSupportFragmentManager().findFragmentById(android.R.id.content);
        // Reads items only once the fragment has a list adapter.
        LocalBackend.waitUntil(() -> list.getListAdapter() != null);
        assertEquals(label.id, backend.lastParams("/v1/genius/label/radios").get("labelid"));
        Radio radio = (Radio) list.getListAdapter().getItem(0);
        assertEquals(backend.radio(radio.id).name, radio.name);
        // r1's row, reused for r3 (no remix), hides the remix button again.
        View row = list.getListAdapter().getView(0, null, list.getListView());
        // Item 0 is r1, whose row shows the remix button; item 1 must be r3 for the reuse check.
        assertEquals(View.VISIBLE, row.findViewById(R.id.remix).getVisibility());
        assertEquals("r3", ((Radio) list.getListAdapter().getItem(1)).id);
        assertEquals(View.GONE, list.getListAdapter().getView(1, row, list.getListView()).findViewById(R.id.remix).getVisibility());

        // The older pair, hosted by a bare activity: the same channels, then the same labels.
        FragmentActivity host = start(FragmentActivity.class, null);
        // commitNow attaches the fragment at once, so its grid can be found on the next line.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, ChannelFragment.newInstance()).commitNow();
        GridView oldChannels = (GridView) host.findViewById(R.id.categories);
        // The older fragment must list the same first channel as the newer screen.
        assertEquals(channel.name, firstItem(oldChannels).name);
        Intent oldLabels = click(host, oldChannels);
        assertEquals(LabelsActivity.class.getName(), oldLabels.getComponent().getClassName());
        LabelsActivity l = start(LabelsActivity.class, oldLabels);
        assertEquals(label.name, firstItem((GridView) l.findViewById(R.id.labels)).name);
        assertEquals(RadiosActivity.class.getName(), click(l, (GridView) l.findViewById(R.id.labels)).getComponent().getClassName());
    }

    @Test
    public void shareShowsRadioAndSendsChooser() throws Exception {
        // Opened directly with label l4, which skips the channel and label screens.
        RadiosActivity r = start(RadiosActivity.class, new Intent(app, RadiosActivity.class).putExtra("label_id", "l4"));
        RadiosFragment list = (RadiosFragment) r.getSupportFragmentManager().findFragmentById(android.R.id.content);
        LocalBackend.waitUntil(() -> list.getListAdapter() != null);
        Radio radio = (Radio) list.getListAdapter().getItem(0);
        // A fresh row's share button starts the share screen, and that intent then builds
        // ShareActivity.
        list.getListAdapter().getView(0, null, list.getListView()).findViewById(R.id.share).performClick();
        Intent shareIntent = shadowOf(r).getNextStartedActivity();

        ShareActivity s = start(ShareActivity.class, shareIntent);
        String author = backend.user(backend.radio(radio.id).owner).username;
        assertEquals(radio.name, ((TextView) s.findViewById(R.id.share_radio_name)).getText().toString());
        // The author line only has to end with the owner's username, which leaves room for text
        // before it.
        assertTrue(((TextView) s.findViewById(R.id.share_radio_author)).getText().toString().endsWith(author));
        ImageView cover = (ImageView) s.findViewById(R.id.share_radio_cover);
        // The cover loads asynchronously, so the share button is pressed only after the cover is
        // set.
        LocalBackend.waitUntil(() -> cover.getDrawable() != null);
        s.findViewById(R.id.share).performClick();
        // The share button must start a chooser that wraps an ACTION_SEND whose text is
        // share_radio_text filled with the radio's name and author.
        Intent chooser = shadowOf(s).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(s.getString(R.string.share_radio_text, radio.name, author), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void likeAndRemixStayWithTheirRadio() throws Exception {
        RadiosActivity r = start(RadiosActivity.class, new Intent(app, RadiosActivity.class).putExtra("label_id", "l4"));
        RadiosFragment list = (RadiosFragment) r.getSupportFragmentManager().findFragmentById(android.R.id.content);
        LocalBackend.waitUntil(() -> list.getListAdapter() != null);
        // The r5 object is kept so the like reply can be checked on it directly.
        Radio r5 = (Radio) list.getListAdapter().getItem(0);
        View row = list.getListAdapter().getView(0, null, list.getListView());
        row.findViewById(R.id.remix).performClick();
        // The remix reaches the backend; the wait ends once u2's first radio records a source
        // radio.
        LocalBackend.waitUntil(() -> backend.radiosOf("u2").get(0).remix_of != null);
        // The row, liked and then reused for r8 before the reply lands: the reply goes to r5 alone.
        row.findViewById(R.id.like_toggle).performClick();
        list.getListAdapter().getView(1, row, list.getListView());
        LocalBackend.waitUntil(() -> r5.is_liked);
        // The reused row shows r8's own like count, not r5's new one.
        assertEquals("0", ((TextView) row.findViewById(R.id.like_count)).getText().toString());
        // Binding r5 into a new row shows its liked state: count 1 and the is_liked mark visible.
        View again = list.getListAdapter().getView(0, null, list.getListView());
        assertEquals("1", ((TextView) again.findViewById(R.id.like_count)).getText().toString());
        assertEquals(View.VISIBLE, again.findViewById(R.id.is_liked).getVisibility());
        // A remix from the reused row must target r8, the radio bound to it last.
        row.findViewById(R.id.remix).performClick();
        LocalBackend.waitUntil(() -> "r8".equals(backend.radiosOf("u2").get(0).remix_of));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void unfoldedRowGrowsToItsContent() throws Exception {
        backend.radio("r1").name = "给北京的早上准备的一段安静又明亮的清晨音乐电台";   // two lines unfolded
        RadiosActivity r = start(RadiosActivity.class, new Intent(app, RadiosActivity.class).putExtra("label_id", "l1"));
        ListView list = (ListView) r.findViewById(android.R.id.list);
        // Waits until the list has laid out its first row.
        LocalBackend.waitUntil(() -> list.getChildCount() > 0);
        View row = list.getChildAt(0);
        // Tapping the row unfolds it, and one second of looper time lets any pending animation
        // finish.
        list.performItemClick(row, 0, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // as a list measures a wrap-content row: its own width, any height
        row.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY), 0);
        // The laid-out height must equal the height the row wants with an unbounded height, so the
        // unfolded text is not cut off; a MeasureSpec of 0 is UNSPECIFIED.
        assertEquals(row.getMeasuredHeight(), row.getHeight());
    }

    /**
     * setup runs create through resume, and the controller is kept for tearDown.
     */
    private <T extends android.app.Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        started.add(c);
        return c.get();
    }

    private static Explore firstItem(GridView grid) throws Exception {
        // Waits until the grid has an adapter with at least one item.
        LocalBackend.waitUntil(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);
        return (Explore) grid.getAdapter().getItem(0);
    }

    private static Intent click(android.app.Activity a, GridView grid) {
        // Builds a fresh view for item 0 and clicks it. It then returns the intent that click
        // started, or null if there was none.
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        return shadowOf(a).getNextStartedActivity();
    }
}
