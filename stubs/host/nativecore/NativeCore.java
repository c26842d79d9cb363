/*
 * Records each native call of Dot3dActivity in one static list guarded by its own lock, so calls
 * made on other threads are kept in order. Tests read copies of the list through calls or callsOf
 * and empty it with clear. Void calls only record. The four calls that return give fixed answers:
 * true for key events, the first supported ABI, a fixed version string and false for tracking.
 */
package nativecore;

import android.os.Build;
import android.util.Log;

import de.ralrazo.Dot3dActivity;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the app's native Qt core: Robolectric puts it in place of the `native` methods of
 * Dot3dActivity. Each call is recorded with its arguments and logged under the tag "NativeCore";
 * the calls that return a value get a plain answer.
 */
@Implements(Dot3dActivity.class)
public class NativeCore extends ShadowActivity {

    /** One call that reached the native core. */
    public static final class Call {
        public final String name;
        public final Object[] args;

        Call(String name, Object... args) {
            this.name = name;
            this.args = args;
        }

        @Override
        public String toString() {
            String list = Arrays.toString(args);
            return name + "(" + list.substring(1, list.length() - 1) + ")";
        }
    }

    private static final List<Call> sCalls = new ArrayList<>();

    private static void record(String name, Object... args) {
        Call call = new Call(name, args);
        synchronized (sCalls) {
            sCalls.add(call);
        }
        Log.i("NativeCore", call.toString());
    }

    /** The calls so far, oldest first. */
    public static List<Call> calls() {
        synchronized (sCalls) {
            return new ArrayList<>(sCalls);
        }
    }

    /** The arguments of each call of that name, oldest first. */
    public static List<Object[]> callsOf(String name) {
        List<Object[]> found = new ArrayList<>();
        for (Call call : calls()) {
            if (call.name.equals(name)) found.add(call.args);
        }
        return found;
    }

    public static void clear() {
        synchronized (sCalls) {
            sCalls.clear();
        }
    }

    @Implementation protected static void javaGravityUpdate(float x, float y, float z) { record("javaGravityUpdate", x, y, z); }
    @Implementation protected static void writeToPlog(String msg) { record("writeToPlog", msg); }
    @Implementation protected static boolean handleDispatchedKeyEvents(int keyCode, int action, int flags, int repeatCount) {
        record("handleDispatchedKeyEvents", keyCode, action, flags, repeatCount);
        return true;
    }
    @Implementation protected static void onOsRequestsAppDestroy() { record("onOsRequestsAppDestroy"); }
    @Implementation protected static void saveState() { record("saveState"); }
    @Implementation protected static void onReceivedFileLoadIntent(String fileURL) { record("onReceivedFileLoadIntent", fileURL); }
    @Implementation protected static void onReceivedStartWithFileLoadIntent(String fileURL) { record("onReceivedStartWithFileLoadIntent", fileURL); }
    @Implementation protected static void onReceivedStartWithSaveState() { record("onReceivedStartWithSaveState"); }
    @Implementation protected static void onHaveTempFilePath(String path) { record("onHaveTempFilePath", path); }
    @Implementation protected static void onLocationUpdate(double lat, double lng, double alt, double err, boolean fromGps, int quality, int numSatellites, long timestamp) {
        record("onLocationUpdate", lat, lng, alt, err, fromGps, quality, numSatellites, timestamp);
    }
    @Implementation protected static void onGpsStatusUpdate(String status) { record("onGpsStatusUpdate", status); }
    @Implementation protected static void onJavaAppRestart() { record("onJavaAppRestart"); }
    @Implementation protected static void onJavaAppResume() { record("onJavaAppResume"); }
    @Implementation protected static void onJavaAppPause() { record("onJavaAppPause"); }
    @Implementation protected static void onJavaAppStop() { record("onJavaAppStop"); }
    @Implementation protected static void onJavaAppFocusChanged(boolean focused) { record("onJavaAppFocusChanged", focused); }
    @Implementation protected static String getCPUABI() {
        record("getCPUABI");
        return Build.SUPPORTED_ABIS[0];
    }
    @Implementation protected static String getVersionString() {
        record("getVersionString");
        return "1.0_stub_0000000";
    }
    @Implementation protected static boolean getIsTracking() {
        record("getIsTracking");
        return false;
    }
    @Implementation protected static void onJavaSensorConnected(int vendor_id, int product_id, String device_path, String serial_number, String config_path) {
        record("onJavaSensorConnected", vendor_id, product_id, device_path, serial_number, config_path);
    }
    @Implementation protected static void onJavaSensorDisconnected(int vendor_id, int product_id, String device_path) {
        record("onJavaSensorDisconnected", vendor_id, product_id, device_path);
    }
    @Implementation protected static void onReturnedFromFindFile(boolean success, String filepath) { record("onReturnedFromFindFile", success, filepath); }
    @Implementation protected static void onReturnedFromGoogleSignIn(boolean success) { record("onReturnedFromGoogleSignIn", success); }
    @Implementation protected static void onReturnedFromGoogleIdToken(String email, String displayName, String familyName, String tokenID, int returnCode, String returnMessage) {
        record("onReturnedFromGoogleIdToken", email, displayName, familyName, tokenID, returnCode, returnMessage);
    }
    @Implementation protected static void onReturnedFromAppleIdToken(String email, String displayName, String familyName, String tokenID, String authorizationCode, String returnMessage) {
        record("onReturnedFromAppleIdToken", email, displayName, familyName, tokenID, authorizationCode, returnMessage);
    }
    @Implementation protected static void setupBreakPad(String dumpPath) { record("setupBreakPad", dumpPath); }
}
