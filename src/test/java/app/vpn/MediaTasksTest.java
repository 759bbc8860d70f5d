/*
 * Robolectric tests for three runnables. RunnableTask dispatches to a set of holders,
 * MultiTaskRunnable kind 11 releases AudioTrack instances against a static executor, and
 * NetworkMonitorCallback forwards network changes to a receiver. Main-looper work runs only when
 * the test calls idle or idleFor, so each assertion sees exactly the tasks that are due.
 */
package app.vpn;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.Looper;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;

@RunWith(RobolectricTestRunner.class)
public class MediaTasksTest {
    @Test
    public void listenerDispatchSkipsReleasedHolders() {
        T.m live = new T.m("live");
        T.m released = new T.m("released");
        // With d set on the second holder, dispatch must skip it: only "live" reaches the sink and
        // only live gets c set.
        released.d = true;
        List<Object> got = new ArrayList<>();
        new RunnableTask(7, 1, new CopyOnWriteArraySet<>(List.of(live, released)), (T.k_2) got::add).run();
        assertEquals(List.of("live"), got);
        assertTrue(live.c && live.b.a.get(7));
        assertFalse(released.c);
    }

    @SuppressWarnings("deprecation")
    @Test
    public void lastAudioReleaseShutsExecutorDown() {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        // Seeds the static executor and a count of 2. The first release must leave the executor
        // running, as the loop checks, and the second must shut it down and clear the field.
        Z.x_2.s = executor;
        Z.x_2.t = 2;
        int[] released = {0};
        Handler handler = new Handler(Looper.getMainLooper());
        for (int i = 0; i < 2; i++) {
            assertFalse(executor.isShutdown());
            AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, 44100, AudioFormat.CHANNEL_OUT_STEREO,
                    AudioFormat.ENCODING_PCM_16BIT, 4096, AudioTrack.MODE_STREAM);
            new MultiTaskRunnable(track, handler, (T.n_2) () -> released[0]++, 11).run();
        }
        assertTrue(executor.isShutdown());
        assertNull(Z.x_2.s);
        // The release callbacks are posted to the main looper, so both run only after this idle.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, released[0]);
    }

    @Test
    public void receiverPostsCapabilitiesAndStatusAfterLoss() {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities wifi = ShadowNetworkCapabilities.newInstance();
        shadowOf(wifi).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        NetworkCapabilities cell = ShadowNetworkCapabilities.newInstance();
        shadowOf(cell).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        // The active network is cellular, so the status sent after a loss is "mobile".
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), cell);
        v4.b_2 receiver = new v4.b_2();
        receiver.m = new v4.a_2();
        receiver.m.m = cm;
        receiver.o = new Handler(Looper.getMainLooper());
        List<Object> got = new ArrayList<>();
        receiver.n = got::add;
        NetworkMonitorCallback callback = new NetworkMonitorCallback(1, receiver);
        Network network = ShadowNetwork.newInstance(9);
        // A wifi capability change is posted as the list ["wifi"].
        callback.onCapabilitiesChanged(network, wifi);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(List.of("wifi")), got);
        callback.onLost(network);
        // Nothing is posted at 499 ms after onLost. The status arrives at the 500 ms mark.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(499));
        assertEquals(1, got.size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(List.of("mobile"), got.get(1));
    }
}
