/*
 * Tests the rules the call features depend on, on their own and without a real call. A
 * CallPresenter is wired to Screen, which records endCall calls into ended. JSON messages on
 * "onEventBack" are kept as raw strings in js, so key order and exact shape are checked as well.
 * The countdown test sleeps in real time, because the countdown ends the call on its own thread.
 * Every other check moves only the main looper clock. setUp gives each test a fresh presenter and
 * listener, tearDown removes the listener and calls finilize on that presenter, and the network
 * test registers this class on EventBus only for its own run.
 */
package io.agora.openlive;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenranix.common.MessageEventManager;
import com.zenranix.common.callevent.CaptureScreenEvent;
import com.zenranix.common.callevent.NetWorkStateEvent;
import com.zenranix.common.msg.MessageEvent;
import com.zenranix.common.msg.MessageListener;
import com.zenranix.common.utils.JsonUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import io.agora.openlive.call.CallPresenter;
import io.agora.openlive.call.CallHandler;
import io.agora.openlive.call.RecordScreenPresenter;
import io.agora.openlive.call.ScreenHandler;
import io.agora.openlive.call.TimeCounter;
import io.agora.openlive.stats.LocalStatsData;
import io.agora.openlive.stats.RemoteStatsData;
import io.agora.openlive.stats.StatsManager;
import io.agora.openlive.ui.VideoGridContainer;
import io.agora.openlive.utils.FastClickUitl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules the call jobs rest on: event JSON, countdowns, call time, stats, network state, click throttle. */
@RunWith(RobolectricTestRunner.class)
public class CallRulesTest {
    /**
     * Raw JSON strings, so the exact text, including key order, is what gets compared.
     */
    private final List<String> js = new CopyOnWriteArrayList<>();
    private final MessageListener listener = event -> js.add((String) event.getData());
    /**
     * One entry per end: "js" for the plain endCall, or "<thread name> <type>" for endCall(int).
     */
    private final List<String> ended = new CopyOnWriteArrayList<>();
    /**
     * Filled by onNetwork only while the network test keeps this class registered.
     */
    private final List<Integer> networkStates = new CopyOnWriteArrayList<>();
    private CallPresenter presenter;

    /** Stands for the call screen: records what the presenter asks of it. */
    public class Screen implements CallHandler, ScreenHandler {
        public void joinCall() {
        }

        public void endCall() {
            ended.add("js");
        }

        public void endCall(int type) {
            // Records the thread as well, so the countdown test can check both that the end is
            // type 3 and that it did not run on main.
            ended.add(Thread.currentThread().getName() + " " + type);
        }

        public void GraffitiBack(String images) {
        }

        public void setVisible(boolean isVisible) {
        }

        public void startActivityForResult(Intent intent, int requestCode) {
        }
    }

    @Subscribe
    public void onNetwork(NetWorkStateEvent event) {
        networkStates.add(event.getNetworkState());
    }

    @Before
    public void setUp() {
        MessageEventManager.getMessageEventManager().addListener(listener, "onEventBack");
        presenter = new CallPresenter(new Screen());
    }

    @After
    public void tearDown() {
        MessageEventManager.getMessageEventManager().removeListener(listener);
        // Each test has its own presenter from setUp; finilize is called on it after every test.
        presenter.finilize();
    }

    @Test
    public void callbackMessagesHaveTheShapesJsReads() {
        // Types 1 to 7 all get the same duration, but only six messages arrive: type 1 alone
        // carries callDuration, 2 to 6 are bare, and 7 sends no onEventBack message.
        for (int type = 1; type <= 7; type++) {
            presenter.sendCallBackMsg(type, "00:01:02");
        }
        assertEquals("[{\"callDuration\":\"00:01:02\",\"type\":1}, {\"type\":2}, {\"type\":3}, {\"type\":4}, "
                + "{\"type\":5}, {\"type\":6}]", js.toString());
        // The image bytes go out as a Base64 string under imgData, with type 8.
        assertEquals("{\"imgData\":\"/9j/\",\"type\":8}", JsonUtil.toJson(new CaptureScreenEvent(new byte[]{-1, -40, -1})));
    }

    @Test
    public void aListenerMayLeaveInItsCallbackAndTheOthersStillHear() {
        final MessageEventManager manager = MessageEventManager.getMessageEventManager();
        // Two listeners that each remove themselves inside their callback.
        for (int i = 0; i < 2; i++) {
            manager.addListener(new MessageListener() {
                public void onChange(MessageEvent event) {
                    manager.removeListener(this);
                }
            }, "onEventBack");
        }
        presenter.sendCallBackMsg(2, null);
        presenter.sendCallBackMsg(5, null);
        // Each message reaches the test's listener exactly once, even though other listeners left
        // the list in the middle of dispatch.
        assertEquals("[{\"type\":2}, {\"type\":5}]", js.toString());
    }

    @Test
    public void recordServiceBindsAgainAfterAnUnbind() {
        System.setProperty("robolectric.bindRealServices", "true");
        RecordScreenPresenter record = new RecordScreenPresenter(new Screen());
        // Two rounds of bind, wait 100 ms, expect exactly one bound connection, then unbind. The
        // second round shows an unbind leaves the presenter able to bind again, with no stale
        // connection left over.
        for (int i = 0; i < 2; i++) {
            record.bindRecordService();
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            assertEquals("bind " + i, 1, shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().size());
            record.unBindRecordService();
        }
        record.destroy();
        // Cleared here because this class's tearDown does not clear it.
        System.clearProperty("robolectric.bindRealServices");
    }

    @Test
    public void countdownEndsTheCallOnItsThreadOnceAndNetworkStateStartsOrStopsIt() throws Exception {
        // The 60 s call is ignored while the 2 s countdown runs, since replacing it would leave
        // nothing ended after 2.5 s; the one end is type 3, off the main thread.
        presenter.startCountTimer(2);
        presenter.startCountTimer(60);
        Thread.sleep(2500);
        assertEquals(1, ended.size());
        assertTrue(ended.get(0), ended.get(0).endsWith(" 3") && !ended.get(0).startsWith("main"));

        // -1 starts a countdown through the presenter's EventBus subscription, so the following
        // startCountTimer(2) is ignored and nothing more ends within 2.5 s.
        EventBus.getDefault().post(new NetWorkStateEvent(-1));
        presenter.startCountTimer(2);
        Thread.sleep(2500);
        assertEquals("no network started a countdown, the new one is ignored", 1, ended.size());
        // Network state 1 stops that countdown, so a new 2 s countdown runs and ends, giving the
        // second entry.
        EventBus.getDefault().post(new NetWorkStateEvent(1));
        presenter.startCountTimer(2);
        Thread.sleep(2500);
        assertEquals("back online stopped it", 2, ended.size());
    }

    @Test
    public void callTimeCountsFromTheFirstTick() {
        TextView view = new TextView(RuntimeEnvironment.getApplication());
        TimeCounter counter = new TimeCounter(view);
        counter.startTime();
        // Before the first tick the call time is the empty string.
        assertEquals("", counter.getCallTime());
        // 3726 s of looper time shows 01:02:05, that is 3725 s: the first tick counts as zero.
        ShadowLooper.idleMainLooper(3726, TimeUnit.SECONDS);
        assertEquals("01:02:05", view.getText().toString());
        counter.stopTime();
        // After stopTime, ten more seconds leave the time unchanged.
        ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
        assertEquals("01:02:05", counter.getCallTime());
    }

    @Test
    public void statsKeepOneEntryPerUserAndShowTheirText() {
        StatsManager stats = new StatsManager();
        stats.addUserStats(0, true);
        stats.addUserStats(1001, false);
        assertTrue(stats.getStatsData(0) instanceof LocalStatsData);
        assertTrue(stats.getStatsData(1001) instanceof RemoteStatsData);
        // A uid that was never added gives null.
        assertNull(stats.getStatsData(7));
        List<String> qualities = new ArrayList<>();
        // Codes 1 to 6 run from Excellent to Down; 0 and 7 both give Unknown.
        for (int quality = 0; quality <= 7; quality++) qualities.add(stats.qualityToString(quality));
        assertEquals("[Unknown, Excellent, Good, Poor, Bad, Very bad, Down, Unknown]", qualities.toString());

        LocalStatsData local = (LocalStatsData) stats.getStatsData(0);
        local.setWidth(640);
        local.setHeight(360);
        local.setFramerate(15);
        local.setCpuApp(12.5);
        local.setSendQuality("Good");
        assertTrue(local.toString(), local.toString().startsWith("640x360 15fps\n"));
        // Fields never set show defaults: total CPU 0.0% and receive quality "-".
        assertTrue(local.toString(), local.toString().contains("CPU app/total: 12.5%/0.0%\nQuality send/recv: Good/-"));
    }

    private static String overlay(ViewGroup grid, int child) {
        return ((TextView) ((ViewGroup) grid.getChildAt(child)).getChildAt(1)).getText().toString();
    }

    @Test
    public void connectionGridKeepsTwoCellsTheSmallOneOnTopEachWithItsOwnStats() {
        StatsManager stats = new StatsManager();
        stats.enableStats(true);
        for (String screen : new String[]{"normal", "large"}) {
            // "+" adds the size qualifier to the current configuration, so the same layout rules
            // are checked for normal and large screens.
            RuntimeEnvironment.setQualifiers("+" + screen);
            VideoGridContainer grid = new VideoGridContainer(RuntimeEnvironment.getApplication());
            grid.setStatsManager(stats, 2);
            // The local user 0 and remote users 7 and 8 are added, but the grid keeps two cells:
            // remote 7 full size at index 0 and the local user at index 1, drawn on top.
            for (int uid : new int[]{0, 7, 8}) grid.addUserVideoSurface(uid, new SurfaceView(grid.getContext()), uid == 0);
            // run is called directly, so the cells are laid out without going through the looper.
            grid.run();
            assertEquals(screen, 2, grid.getChildCount());
            assertEquals(screen, ViewGroup.LayoutParams.MATCH_PARENT, grid.getChildAt(0).getLayoutParams().width);
            // Each cell's second child shows the stats text of its own user.
            assertEquals(screen, stats.getStatsData(7).toString(), overlay(grid, 0));
            assertEquals(screen, stats.getStatsData(0).toString(), overlay(grid, 1));
            grid.removeUserVideo(7, false);
            // Even after 7 is removed, cell 0 keeps full width.
            assertEquals(screen + ": the full grid took no third user", ViewGroup.LayoutParams.MATCH_PARENT,
                    grid.getChildAt(0).getLayoutParams().width);
        }
    }

    @Test
    public void networkReceiverPostsTheNetworkTypeOrMinusOne() {
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        EventBus.getDefault().register(this);
        // TYPE_WIFI is the constant 1, which is the first state posted.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
        // No active network must be reported as -1.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
        EventBus.getDefault().unregister(this);
        assertEquals("[1, -1]", networkStates.toString());
    }

    @Test
    public void captureClicksAreLetThroughOncePerSecond() {
        // The last click is set 1000 ms before the clock's start, and the clock is then moved 1 s:
        // the first call is let through (true), and an immediate second one is refused.
        ReflectionHelpers.setStaticField(FastClickUitl.class, "lastClickTime", -1000L);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(FastClickUitl.isFastClick());
        assertFalse(FastClickUitl.isFastClick());
        ShadowLooper.idleMainLooper(999, TimeUnit.MILLISECONDS);
        // 999 ms later it is still refused; one more millisecond, making the full 1000, lets it
        // through.
        assertFalse(FastClickUitl.isFastClick());
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        assertTrue(FastClickUitl.isFastClick());
    }
}
