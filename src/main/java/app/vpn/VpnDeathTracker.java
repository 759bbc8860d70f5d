/*
 * Works out, on a later start, whether the process died while a VPN tunnel was expected up,
 * storing a death code, detail and time in the drateria_vpn_state preferences; it also trims and
 * reads the sing-box log. sweepPriorDeath reads and clears the previous run's tunnel markers,
 * rules out reboots and app updates, then takes an exit record from findExitInfoSince and stores
 * it via recordDeath. Progress is shared through static flags on DrateriaVpnService. The instance
 * methods are synchronized, so calls on one tracker never overlap.
 */
package app.vpn;

import compat.ExitInfoLoader;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;

import com.drateria.drateria.DrateriaVpnService;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import kotlin.io.CloseableKt;
import kotlin.text.StringsKt;

public final class VpnDeathTracker {

    /**
     * Detail is cut to its first 500 characters, so an 800-character trace keeps 500; commit
     * writes synchronously, and any failure is only logged, so callers never see an exception.
     */
    public final synchronized void recordDeath(Context context, String code, String detail, long timestampMs) {
        try {
            SharedPreferences.Editor ed = context
                .getSharedPreferences("drateria_vpn_state", Context.MODE_PRIVATE)
                .edit()
                .putString("death_code", code)
                .putString("death_detail", detail != null ? StringsKt.take(detail, 500) : null)
                .putLong("death_at", timestampMs);
            ed.commit();
        } catch (Throwable t) {
            Log.w("DrateriaVpn", "recordDeath(" + code + ") failed: "
                + t.getClass().getSimpleName() + ": " + t.getMessage());
        }
    }

    public static boolean isVpnRunning() {
        // Counts as running only when the service flag is set and the engine name is non-empty.
        return DrateriaVpnService.isRunning && DrateriaVpnService.activeEngine.length() > 0;
    }

    // Earliest exit record of this package's process at or after sinceMs.
    public static ApplicationExitInfo findExitInfoSince(Context context, long sinceMs) {
        try {
            ActivityManager am = context.getSystemService(ActivityManager.class);
            List<ApplicationExitInfo> all = am != null
                ? ExitInfoLoader.getHistoricalExitReasons(am, context.getPackageName())
                : null;
            List<ApplicationExitInfo> mine = new ArrayList<>();
            if (all != null) {
                for (ApplicationExitInfo e : all) {
                    if (context.getPackageName().equals(e.getProcessName())) mine.add(e);
                }
            }
            Set<Integer> skip = ExitReasons.ignoredReasons;
            List<Long> times = new ArrayList<Long>(mine.size());
            for (ApplicationExitInfo e : mine) {
                times.add(e.getTimestamp());
            }
            // Linear scan for the smallest timestamp at or after sinceMs, with the first index
            // winning ties. With times [500, 300, 900], sinceMs 250 gives index 1 (300) and
            // sinceMs 400 gives index 0 (500). sinceMs 1000 finds none, so null is returned.
            int minIndex = -1;
            int size = times.size();
            for (int i = 0; i < size; i++) {
                long t2 = times.get(i);
                if (t2 >= sinceMs) {
                    if (minIndex < 0) {
                        minIndex = i;
                    } else {
                        long min = times.get(minIndex);
                        if (t2 < min) {
                            minIndex = i;
                        }
                    }
                }
            }
            ApplicationExitInfo result = null;
            if (minIndex >= 0 && minIndex < mine.size()) {
                result = mine.get(minIndex);
            }
            return result;
        } catch (Throwable t) {
            return null;
        }
    }

    public final synchronized void sweepPriorDeath(Context context) {
        // The static flag is set before any work, so the sweep runs at most once per process, even
        // if it later throws or returns early.
        if (DrateriaVpnService.priorDeathSwept) {
            return;
        }
        DrateriaVpnService.priorDeathSwept = true;
        try {
            SharedPreferences sp = context
                .getSharedPreferences("drateria_vpn_state", Context.MODE_PRIVATE);
            if (!sp.getBoolean("tunnel_expected", false)) {
                return;
            }
            DrateriaVpnService.priorTunnelWasUp = true;
            long tunnelUpAt = sp.getLong("tunnel_up_at", 0L);
            int  recordedBoot = sp.getInt("tunnel_boot", -1);
            // The markers are cleared before the analysis, so the same prior run is never judged
            // twice, even when a later step fails.
            sp.edit()
                .putBoolean("tunnel_expected", false)
                .remove("tunnel_up_at")
                .remove("tunnel_boot")
                .commit();
            // An already stored death code is kept and not overwritten by this sweep.
            if (sp.getString("death_code", null) != null) {
                return;
            }
            long lastUpdate = 0L;
            // lastUpdate stays 0 if the lookup fails, which cannot pass the update test because
            // tunnelUpAt is positive by then.
            try {
                lastUpdate = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).lastUpdateTime;
            } catch (Throwable ignored) {
            }
            Set<Integer> ignoredReasons = ExitReasons.ignoredReasons;
            int currentBoot = -1;
            try {
                currentBoot = Settings.Global.getInt(context.getContentResolver(),
                    Settings.Global.BOOT_COUNT, -1);
            } catch (Throwable ignored) {
            }
            // Wall-clock time of the current boot.
            long bootAt = System.currentTimeMillis() - SystemClock.elapsedRealtime();
            // A reboot is assumed if both boot counts are known and differ, such as recorded 12
            // and current 13, or if the tunnel came up before the current boot's wall-clock start;
            // a count of -1 leaves only the time test.
            boolean bootChanged = (recordedBoot >= 0 && currentBoot >= 0 && currentBoot != recordedBoot)
                || (tunnelUpAt > 0 && tunnelUpAt < bootAt);
            // Reboots and app updates end the process too; they are not reported.
            String bail = bootChanged ? "перезагрузка"
                : tunnelUpAt <= 0 ? "нет времени подъёма туннеля"
                : lastUpdate >= tunnelUpAt ? "обновление приложения" : null;
            if (bail != null) {
                Log.i("DrateriaVpn", "туннель был поднят, процесс завершён: " + bail + " — не отчёт");
                return;
            }
            ApplicationExitInfo exit = null;
            // Exit records exist only from API 30 (R); older versions always take the process_gone
            // path with exit_reason=unknown.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                exit = findExitInfoSince(context, tunnelUpAt);
            }
            if (exit == null) {
                String reason = "exit_reason="
                    + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? "none" : "unknown")
                    + " api=" + Build.VERSION.SDK_INT;
                recordDeath(context, "process_gone", reason, 0L);
                DrateriaVpnService.priorDeathFound = true;
                Log.i("DrateriaVpn", "туннель был поднят, процесс пропал: process_gone ("
                    + reason + ")");
                return;
            }
            String desc = ExitReasons.describe(exit.getReason());
            int reason = exit.getReason();
            // Reasons in ExitReasons.ignoredReasons end with only a log line and no stored death.
            if (ignoredReasons.contains(reason)) {
                Log.i("DrateriaVpn", "процесс завершён: " + desc + " — не отчёт");
                return;
            }
            long at = exit.getTimestamp();
            String detail = "exit_reason=" + desc
                + " status=" + exit.getStatus()
                + " importance=" + exit.getImportance();
            recordDeath(context, "process_killed", detail, at);
            DrateriaVpnService.priorDeathFound = true;
            Log.i("DrateriaVpn", "туннель был поднят, процесс умер: process_killed ("
                + detail + ")");
        } catch (Throwable t) {
            Log.w("DrateriaVpn", "sweepPriorDeath: " + t.getClass().getSimpleName() + ": " + t.getMessage());
        }
    }

    // Once the log exceeds 1 MiB, keeps its last 256 KiB, starting after the first line break.
    public final synchronized void trimLog(File filesDir) {
        File f = new File(filesDir, "data/sing-box.log");
        try {
            long len = f.length();
            if (len <= 1048576L) return;
            RandomAccessFile raf = new RandomAccessFile(f, "rw");
            try {
                byte[] buf = new byte[262144];
                // The file exceeds 1 MiB here, so this offset is always positive and exactly the
                // last 262144 bytes are read.
                raf.seek(len - 262144L);
                raf.readFully(buf);
                int cut = -1;
                for (int i = 0; i < 262144; i++) {
                    if ((byte)'\n' == buf[i]) {
                        cut = i;
                        break;
                    }
                }
                // The partial first line is dropped. With the first newline at index 99, start is
                // 100, and 262044 bytes are written at the file's start before truncating to that
                // length. With no newline, or one only in the last byte, all 262144 bytes are
                // kept.
                int start = (cut >= 0 && cut < 262144 - 1) ? cut + 1 : 0;
                raf.seek(0);
                raf.write(buf, start, 262144 - start);
                raf.setLength(262144 - start);
            } catch (Throwable t) {
                try {
                    throw t;
                } finally {
                    CloseableKt.closeFinally(raf, t);
                }
            }
            raf.close();
            Log.i("DrateriaVpn", "sing-box.log trimmed: " + len + " → " + f.length() + " bytes");
        } catch (Throwable t) {
            Log.w("DrateriaVpn", "sing-box.log trim failed: "
                + t.getClass().getSimpleName() + ": " + t.getMessage());
        }
    }

    /**
     * Returns the last n bytes decoded as UTF-8, or the whole file when it is shorter; length 1000
     * and n 300 start at offset 700. A cut inside a multi-byte character decodes as a replacement
     * character, and I/O errors reach the caller after the file is closed.
     */
    public final synchronized String readTail(File f, long n) throws IOException {
        RandomAccessFile raf = new RandomAccessFile(f, "r");
        String text;
        try {
            long len = raf.length();
            long start = len > n ? len - n : 0L;
            raf.seek(start);
            byte[] buf = new byte[(int)(len - start)];
            raf.readFully(buf);
            text = new String(buf, StandardCharsets.UTF_8);
        } catch (Throwable t) {
            try {
                throw t;
            } finally {
                CloseableKt.closeFinally(raf, t);
            }
        }
        raf.close();
        return text;
    }
}
