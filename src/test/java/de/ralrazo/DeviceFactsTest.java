/*
 * Sets device facts in Robolectric's shadows (package info, installer, memory, accounts, telephony
 * ids and ANDROID_ID), then launches Dot3dActivity and checks what each getter reports. The device
 * serial is rebuilt here from SHA-1 hashes, so its exact format is pinned down. Other checks cover
 * the fallbacks when ids are missing or the phone-state permission is denied, account email
 * filtering, installer detection, and httpGet against a local HttpServer.
 */
package de.ralrazo;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.ActivityManager;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.sun.net.httpserver.HttpServer;

import nativecore.NativeCore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DeviceFactsTest {

    /**
     * URL-safe Base64 of the 20-byte SHA-1 has 28 characters, the last being one '=' pad, so chars
     * up to 27 keep only digest characters.
     */
    private static String hash(String text, int chars) throws Exception {
        byte[] sha1 = MessageDigest.getInstance("SHA-1").digest(text.getBytes(StandardCharsets.UTF_8));
        return Base64.getUrlEncoder().encodeToString(sha1).substring(0, chars);
    }

    /**
     * Five hashes joined by '-': serial and phone id at 10 characters; ANDROID_ID, SIM serial and
     * device+manufacturer+model at 7. That gives 41 + 4 = 45 characters.
     */
    private static String expectedSerial(String phone, String android, String sim) throws Exception {
        return hash(Build.SERIAL, 10) + "-" + hash(phone, 10) + "-" + hash(android, 7) + "-" + hash(sim, 7) + "-"
                + hash(Build.DEVICE + Build.MANUFACTURER + Build.MODEL, 7);
    }

    @Test
    public void factsComeFromTheDevice() throws Exception {
        Context context = Host.context();
        // Installed so that isInfipointsInstalled finds it.
        shadowOf(context.getPackageManager()).addPackage("jp.elysium.InfiPoints");
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).versionName = "2.5";
        context.getPackageManager().setInstallerPackageName(context.getPackageName(), "com.android.vending");
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 512 and 2048 shifted left by 20 are those counts of MiB in bytes. The memory getters are
        // expected to report 512 and 2048.
        memory.availMem = 512L << 20;
        memory.totalMem = 2048L << 20;
        shadowOf(context.getSystemService(ActivityManager.class)).setMemoryInfo(memory);
        shadowOf(AccountManager.get(context)).addAccount(new Account("a@b.de", "com.google"));
        // The phone id, SIM serial and ANDROID_ID set here feed the second, fourth and third
        // hashes.
        shadowOf(context.getSystemService(TelephonyManager.class)).setDeviceId("353");
        shadowOf(context.getSystemService(TelephonyManager.class)).setSimSerialNumber("8949");
        Settings.Secure.putString(context.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        Dot3dActivity activity = Host.launch();

        String serial = (String) Host.call(activity, "getDeviceSerial");
        assertEquals(expectedSerial("353", "a1b2c3", "8949"), serial);
        // A second call must give the same serial.
        assertEquals(serial, Host.call(activity, "getDeviceSerial"));
        // Without the phone-state permission, the phone id and SIM serial are both replaced by
        // "B16B00B5", while ANDROID_ID is still used.
        shadowOf(context.getSystemService(TelephonyManager.class)).setReadPhoneStatePermission(false);
        assertEquals(expectedSerial("B16B00B5", "a1b2c3", "B16B00B5"), Host.call(activity, "getDeviceSerial"));
        assertEquals(512L, Host.offMain(activity::getDeviceAvailableMemory).longValue());
        assertEquals(2048L, Host.offMain(activity::getDeviceTotalMemory).longValue());
        assertEquals(Build.MANUFACTURER + " " + Build.MODEL + ", Android " + Build.VERSION.RELEASE, activity.getPlatformInfoString());
        assertEquals("/a@b.de", Host.call(activity, "getDeviceAccountEmails"));
        assertEquals(true, Host.call(activity, "wasInstalledThroughPlayStore"));
        assertTrue(activity.isInfipointsInstalled());
        assertTrue(activity.haveGoogleTango());
        // Fixed at class load: the first test's storage
        String cached = activity.getCachedStorageDir();
        assertTrue(cached, cached.endsWith("/Dot3d/Cached"));
        // The crash dump dir sits beside Cached: Cached is replaced by Log/CrashDumps/0000000.
        assertEquals(cached.replace("Cached", "Log/CrashDumps/0000000"), Host.call(activity, "getVersionedCrashDumpDir"));
        assertEquals("2.5", Dot3dActivity.getAppVersion(context));
    }

    @Test
    public void buildSerialReplacesMissingIdsAndNoEmailOrOtherInstallerGivesNothing() throws Exception {
        // Build.SERIAL becomes R58M. No telephony ids or ANDROID_ID are set, so three hashes use
        // the "B16B00B5" fallback.
        ShadowBuild.setSerial("R58M");
        Context context = Host.context();
        // An installer other than com.android.vending makes wasInstalledThroughPlayStore false.
        context.getPackageManager().setInstallerPackageName(context.getPackageName(), "com.other.store");
        Dot3dActivity activity = Host.launch();

        assertEquals(expectedSerial("B16B00B5", "B16B00B5", "B16B00B5"), Host.call(activity, "getDeviceSerial"));
        assertEquals("", Host.call(activity, "getDeviceAccountEmails"));
        // An account name without '@' is not reported, so the result stays "".
        shadowOf(AccountManager.get(context)).addAccount(new Account("nick", "com.google"));
        assertEquals("", Host.call(activity, "getDeviceAccountEmails"));
        assertEquals(false, Host.call(activity, "wasInstalledThroughPlayStore"));
    }

    @Test
    public void httpGetGivesTheBodyAndEmptyWhenRefused() throws Exception {
        Dot3dActivity activity = Host.launch();
        // Port 0 lets the system pick a free port, which is read back through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // Content length 9 matches the 9 UTF-8 bytes of the body.
            exchange.sendResponseHeaders(200, 9);
            exchange.getResponseBody().write("dot3d 4.2".getBytes(StandardCharsets.UTF_8));
            exchange.close();
        });
        server.start();
        String url = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + server.getAddress().getPort() + "/v";
        try {
            assertEquals("dot3d 4.2", Host.offMain(() -> activity.httpGet(url)));
        } finally {
            server.stop(0);
        }
        // Clears recorded calls, so the first writeToPlog entry is the httpGet failure. The
        // stopped server refuses the connection, and httpGet returns "".
        NativeCore.clear();
        assertEquals("", Host.offMain(() -> activity.httpGet(url)));
        String log = (String) NativeCore.callsOf("writeToPlog").get(0)[0];
        assertTrue(log, log.startsWith("Dot3D Activity: httpGet: Exception: "));
    }
}
