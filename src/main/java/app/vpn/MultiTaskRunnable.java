/*
 * Packs many unrelated deferred jobs into one Runnable class: the constructor stores an integer
 * kind plus three untyped argument slots, and run() switches on kind, casts the slots to the types
 * that job expects and runs it. Kinds 0 to 7 forward to static methods of the VPN service, the
 * tunnel engine and the main activity; kinds 8 and 9 read or set Crashlytics collection and
 * complete a TaskCompletionSource; the remaining kinds do media and messaging work. Each caller
 * must pair the kind with arguments of the matching types, or run() fails with a
 * ClassCastException.
 */
package app.vpn;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.FirebaseApp;

import com.google.android.gms.tasks.TaskCompletionSource;

import Q.N_2;
import Q.Q_2;

import X.S_2;

import io.flutter.plugin.common.MethodChannel;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioTrack;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.ParcelFileDescriptor;

import com.drateria.drateria.DrateriaVpnService;
import com.drateria.drateria.DrateriaXrayEngine;
import com.drateria.drateria.MainActivity;

import io.nekohasekai.libbox.CommandServer;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import s2.F_2;
import s2.I;
import s2.a0_2;

/**
 * Runnable shared by several posted tasks; {@code kind} selects the task.
 */
public final class MultiTaskRunnable implements Runnable {
    /**
     * Chooses the branch in run(): 0 to 12 have explicit cases and any other value falls to the
     * default branch.
     */
    public final int kind;
    /**
     * The three slots have no fixed meaning; each branch casts them differently, e.g. kind 1 reads
     * first as a String and third as a ParcelFileDescriptor, while kind 7 reads first and second
     * as Strings.
     */
    public final Object first;
    public final Object second;
    public final Object third;

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                DrateriaVpnService.runOnDestroyCleanup((CommandServer) this.first, (DrateriaXrayEngine) this.second, (ParcelFileDescriptor) this.third);
                return;
            case 1:
                // The engine is stored in second but passed last, matching the slots filled by the
                // three-argument constructor that sets kind 1.
                DrateriaXrayEngine.runTunnelPump((String) this.first, (ParcelFileDescriptor) this.third, (DrateriaXrayEngine) this.second);
                return;
            case 2:
                MainActivity.saveKeepaliveHosts((String) this.first, (MainActivity) this.second, (MethodChannel.Result) this.third);
                return;
            case 3:
                MainActivity.listInstalledApps((PackageManager) this.first, (MainActivity) this.second, (MethodChannel.Result) this.third);
                return;
            case 4:
                MainActivity.listNetworks((ConnectivityManager) this.first, (MainActivity) this.second, (MethodChannel.Result) this.third);
                return;
            case 5:
                MainActivity.readTailOrList((File) this.first, (MainActivity) this.second, (MethodChannel.Result) this.third);
                return;
            case 6:
                MainActivity.replyWithList((kotlin.jvm.internal.Ref.ObjectRef) this.first, (MethodChannel.Result) this.second, (List) this.third);
                return;
            case 7:
                MainActivity.probeTcp((String) this.first, (String) this.second, (MethodChannel.Result) this.third);
                return;
            case 8: {
                try {
                    // The map is created before checkNotDeleted, so a deleted app makes that call
                    // throw and the catch completes the task with the exception instead of a
                    // result.
                    M4.a_2 result = new M4.a_2(0);
                    ((FirebaseApp) this.third).checkNotDeleted();
                    // Only the default app gets the collection flag; for any other app the task
                    // completes with an empty map.
                    if (((FirebaseApp) this.third).getName().equals("[DEFAULT]")) {
                        result.put("isCrashlyticsCollectionEnabled", Q4.b_2.a((Q4.b_2) this.first, FirebaseApp.getInstance()));
                    }
                    ((TaskCompletionSource) this.second).setResult(result);
                } catch (Exception e) {
                    ((TaskCompletionSource) this.second).setException(e);
                }
                return;
            }
            case 9: {
                Q4.b_2 plugin = (Q4.b_2) this.first;
                Map<String, Object> map = (Map<String, Object>) this.second;
                TaskCompletionSource taskSource = (TaskCompletionSource) this.third;
                try {
                    Object enabled = map.get("enabled");
                    // A missing "enabled" entry throws here and is reported through setException.
                    enabled.getClass();
                    // A non-Boolean value fails the cast with ClassCastException, which the catch
                    // also reports through setException.
                    FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled((Boolean) enabled);
                    M4.a_2 result = new M4.a_2(0);
                    // The reply is computed by the same helper as kind 8, after the new setting
                    // has been applied.
                    result.put("isCrashlyticsCollectionEnabled", Q4.b_2.a(plugin, FirebaseApp.getInstance()));
                    taskSource.setResult(result);
                } catch (Exception exception) {
                    taskSource.setException(exception);
                }
                return;
            }
            case 10: {
                S_2 s = (S_2) this.first;
                F_2 f2 = (F_2) this.second;
                n0.C_2 mediaPeriodId = (n0.C_2) this.third;
                Y.e_2 analytics = s.c;
                // The list from f2.f() always replaces builder.b; only a non-empty list also sets
                // builder.e to its first entry and builder.f_3 to mediaPeriodId, so an empty list
                // leaves e and f_3 as they were.
                a0_2 audioFormats = f2.f();
                E2.o_2 builder = analytics.d;
                N_2 state = analytics.g;
                state.getClass();
                builder.getClass();
                builder.b = I.t(audioFormats);
                if (!audioFormats.isEmpty()) {
                    builder.e = (n0.C_2) audioFormats.get(0);
                    mediaPeriodId.getClass();
                    builder.f_3 = mediaPeriodId;
                }
                // builder.d is filled only while it is null, so a value set by an earlier run is
                // kept.
                if (builder.d == null) {
                    builder.d = E2.o_2.f(state, (I) builder.b, (n0.C_2) builder.e, (Q_2) builder.a);
                }
                builder.l(((X.C_2) state).y());
                return;
            }
            case 11: {
                AudioTrack track = (AudioTrack) this.first;
                Handler eventHandler = (Handler) this.second;
                T.n_2 eventDispatcher = (T.n_2) this.third;
                try {
                    // The finally block still posts the event and updates the counter when flush
                    // or release throws.
                    track.flush();
                    track.release();
                } finally {
                    // The event is posted only while the handler's looper thread is alive.
                    if (eventHandler.getLooper().getThread().isAlive()) {
                        eventHandler.post(new B4.j_2(17, eventDispatcher));
                    }
                    // The decrement and the check happen under one lock; with two pending
                    // releases, the first leaves t at 1 and only the second shuts down the
                    // executor in s and sets s to null.
                    synchronized (Z.x_2.r) {
                        if (--Z.x_2.t == 0) {
                            ExecutorService executor = Z.x_2.s;
                            executor.getClass();
                            executor.shutdown();
                            Z.x_2.s = null;
                        }
                    }
                }
                return;
            }
            case 12: {
                j0.q_2 loadInfo = (j0.q_2) ((j0.f_2) this.first).o.n;
                j0.s_2 mediaPeriod = loadInfo.d;
                loadInfo.c = (String) this.second;
                j0.I context = ((j0.e_2) this.third).C();
                // When C() returns null no entry is added and H is left unchanged, but h() is
                // still called.
                if (context != null) {
                    j0.e_2 dataChannel = (j0.e_2) this.third;
                    mediaPeriod.p.u.o.put(dataChannel.j(), context);
                    mediaPeriod.H = true;
                }
                mediaPeriod.h();
                return;
            }
            default: {
                // Any kind above 12 lands here, so the slots must hold the messaging object, an
                // Intent and a TaskCompletionSource.
                w3.g_2 messaging = (w3.g_2) this.first;
                Intent intent = (Intent) this.second;
                TaskCompletionSource taskSource = (TaskCompletionSource) this.third;
                try {
                    messaging.b(intent);
                } finally {
                    // setResult(null) always runs; an exception from messaging.b still propagates
                    // after it.
                    taskSource.setResult(null);
                }
                return;
            }
        }
    }

    /**
     * General constructor; kind comes last, after the three slot values.
     */
    public MultiTaskRunnable(Object first, Object second, Object third, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    /**
     * Fixes kind to 1 and fills the slots that case 1 reads: the String in first, the engine in
     * second and the descriptor in third.
     */
    public MultiTaskRunnable(String first, ParcelFileDescriptor third, DrateriaXrayEngine second) {
        this.kind = 1;
        this.first = first;
        this.third = third;
        this.second = second;
    }

}
