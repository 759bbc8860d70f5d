package app.vpn;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TrafficStallDetectorTest {
    private static TrafficSnapshot s(long fromTun, long toTun) {
        return new TrafficSnapshot(fromTun, 0, toTun, 0);
    }

    @Test
    public void stallRules() {
        TrafficStallDetector d = new TrafficStallDetector();
        assertFalse(d.isStalled(0, s(50, 10)));        // first sample baselines
        assertFalse(d.isStalled(1000, s(55, 10)));     // timing starts, baseline 50
        assertFalse(d.isStalled(31000, s(69, 10)));    // 30 s, but only 19 packets
        assertTrue(d.isStalled(32000, s(70, 10)));
        assertEquals(20, 70 - d.stallBaselinePackets); // what the watchdog reports
        assertFalse(d.isStalled(34000, s(90, 9)));     // any toTun change clears it
        assertEquals(-1, d.stallStartMs);
        assertFalse(d.isStalled(90000, s(200, 9)));    // timing restarts, baseline 90
        assertFalse(d.isStalled(119999, s(230, 9)));   // 140 packets, window not over
        assertTrue(d.isStalled(120000, s(231, 9)));
    }
}
