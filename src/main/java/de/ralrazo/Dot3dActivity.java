/*
 * Bridges a Qt-hosted 3D scanning app on Android to its native code. Android callbacks for
 * lifecycle events, sensors, USB depth cameras, location, sign-in and file pickers are passed on
 * through static native methods. Native code in turn calls the public and package-private methods
 * here to start sensors, pick files, send email and start sign-in. Entry points that may run off
 * the UI thread post a Runnable with runOnUiThread and block on wait/notify or a Semaphore until
 * the UI thread has produced the result. Permission requests run one at a time, coordinated
 * through mPermissionSyncBarrier and its two flags. onCreate builds the analytics handles, wake
 * lock, driver files, rotation table and sensor handles that later calls rely on.
 */
package de.ralrazo;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.MediaStore;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.WindowManager;
import android.webkit.MimeTypeMap;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.tasks.Task;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.database.FirebaseDatabase;
import com.intel.realsense.librealsense.Device;
import com.intel.realsense.librealsense.DeviceList;
import com.intel.realsense.librealsense.RsContext;
import com.intel.realsense.librealsense.c_2;

import de.ralrazo.devices.ArdbegInfo;
import de.ralrazo.devices.AsusZenPad3_80;
import de.ralrazo.devices.DefaultDeviceInfo;
import de.ralrazo.devices.DeviceInfo;
import de.ralrazo.devices.GooglePixelCInfo;
import de.ralrazo.devices.HpSlate7ExtremeInfo;
import de.ralrazo.devices.HpSlate8ProInfo;
import de.ralrazo.devices.HuaweiMediaPadM38;
import de.ralrazo.devices.LenovoPhab2ProInfo;
import de.ralrazo.devices.Nexus10Info;
import de.ralrazo.devices.Nexus5Info;
import de.ralrazo.devices.Nexus7Info;
import de.ralrazo.devices.NvidiaShieldInfo;
import de.ralrazo.devices.NvidiaShieldTabletInfo;
import de.ralrazo.devices.NvidiaTegraNoteInfo;
import de.ralrazo.devices.PanasonicFZB2Info;
import de.ralrazo.devices.SamsungGalaxyTabA6;
import de.ralrazo.devices.SamsungGalaxyTabE8;
import de.ralrazo.devices.SamsungGalaxyTabPro84Info;
import de.ralrazo.devices.SamsungGalaxyTabS2;
import de.ralrazo.devices.SamsungGalaxyTabS28;
import de.ralrazo.devices.SamsungGalaxyTabS84Info;
import de.ralrazo.dot3d.internaldev.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.URI;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.regex.Pattern;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.qtproject.qt5.android.bindings.QtActivity;

import ru.bartwell.exfilepicker.data.ExFilePickerResult;

/**
 * Registers itself as the SensorEventListener for both the gyroscope and the gravity sensor;
 * onSensorChanged tells the two apart by comparing event.sensor with the cached Sensor objects.
 */
public class Dot3dActivity extends QtActivity implements SensorEventListener
{

    /**
     * Request codes passed to startActivityForResult or to the folder picker; they must stay
     * distinct, because onActivityResult picks a branch only by comparing against these values,
     * and an unknown code makes it return without any native callback.
     */
    private static final int GOOGLESIGNIN_REQUEST_CODE = 3757;
    private static final int PHOTO_REQUEST_CODE = 3758;
    private static final int FILE_REQUEST_CODE = 3759;
    private static final int FOLDER_REQUEST_CODE = 3760;
    private static final int RC_SIGN_IN = 3761;
    private static final int APPLESIGNIN_REQUEST_CODE = 3762;

    /**
     * Positions in the string array that GoogleSignInActivity returns under its EXTRA_DATA_TAG;
     * onActivityResult and the two getGoogleSignIn getters read mSignInData through these indexes,
     * so they must match the order of that array.
     */
    static final int googleSignInDataIndex_email = 0;
    static final int googleSignInDataIndex_uid = 1;
    static final int googleSignInDataIndex_displayName = 2;
    static final int googleSignInDataIndex_provider = 3;

    private static final String TAG = "Dot3dActivity";

    /**
     * Set once by the static initializer from the result of loading the Tango client library,
     * before any instance exists; it guards the Tango calls in onCreate, onResume and onPause and
     * is returned by haveGoogleTango.
     */
    private static boolean sUsingTango;

    private static final boolean sEnableRealSense = true;

    /**
     * Gate checked by every GAEvent overload and by GAScreen; GAEnable keeps it in step with the
     * Firebase collection switch, while GASetDeviceId and GAInitialize do not read it.
     */
    boolean mEnableGA = false;

    /**
     * Static handle set in onCreate; GAInitialize needs it to build mTrackerGA, so setPlRelease
     * must not run before onCreate.
     */
    private static GoogleAnalytics sAnalytics;
    /**
     * Built only by GAInitialize, which setPlRelease calls; the GA helpers dereference it, so
     * setPlRelease has to run before events, screens or device ids are sent.
     */
    Tracker mTrackerGA;

    private FirebaseAnalytics mFirebaseAnalytics;


    /**
     * Absolute path of the Dot3DTemp folder under the app cache dir; set in onCreate, handed to
     * native code, and emptied by onDestroy and removeTempFiles.
     */
    private String mTempDirPath;

    /**
     * Bound to the main looper; startLocationUpdates registers mLocationCallback with it from the
     * UI thread.
     */
    private UnifiedLocationManager mLocationManager = new UnifiedLocationManager(Looper.getMainLooper());

    /**
     * Created by setupRealSenseUSBConnection after RsContext.init; setRealSenseDevice queries it
     * for the device list.
     */
    private RsContext mRsContext;
    // These are for the single currently supported connected RealSense device
    private String mConnectedRealSenseDeviceIdentifier;
    /**
     * Serial number and parsed product id of the tracked camera; setRealSenseDevice sets both
     * before reporting a connection, and the detach callback reports them and then resets them to
     * null and 0.
     */
    private int mConnectedRealSenseProductID;

    /**
     * Forwards location fixes and GPS state from UnifiedLocationManager to native code; the two
     * failure callbacks map to the status strings disabled and access_denied.
     */
    UnifiedLocationManager.LocationUpdateCallback mLocationCallback = new UnifiedLocationManager.LocationUpdateCallback() {
        @Override
        public void onCallbackTriggered(UnifiedLocationManager.FinalLocationInfo final_location) {
            // Only the final location picked by FinalLocationInfo is forwarded, with the GPS flag,
            // quality and satellite count taken from the wrapper rather than from the location
            // itself.
            UnifiedLocationManager.LocationInfo loc = final_location.getFinalLocation();
            onLocationUpdate(loc.latitude, loc.longitude, loc.altitude, loc.hrms, final_location.isGpsLocation, final_location.quality, final_location.noOfSatellites, loc.timestamp);
        }

        @Override
        public void onGpsDisabled() {
            onGpsStatusUpdate("disabled");
        }

        @Override
        public void onInitializeFailed() {
            onGpsStatusUpdate("access_denied");
        }
    };

    /**
     * Partial wake lock created in onCreate; wakeLock and wakeUnLock check isHeld before acting,
     * because the lock is reference counted by default and releasing a lock that is not held
     * throws.
     */
    private PowerManager.WakeLock wakeLock = null;

    // Flag and condition variable for permissions check;
    // external permissions are required, we should quit if
    // they are not granted
    private final Object mPermissionSyncBarrier = new Object();
    /**
     * Set true by whichever side finishes a permission step, either onRequestPermissionsResult or
     * PermissionRequestTask.execute, and reset to false by waitForPermissions after each wait.
     */
    private boolean mPermissionSyncFlag = false;
    /**
     * Result of the latest permission step; each PermissionRequestTask.execute and each
     * onRequestPermissionsResult clears it first, so it reflects only the permission currently
     * being requested.
     */
    private boolean mPermissionsWereGranted = false;

    /**
     * Chooses the release or the internal tracker configuration in GAInitialize.
     */
    boolean mPlRelease = false;
    /**
     * Passed as the CLOUD_DEV extra to AppleSignInActivity by tryAppleSignIn.
     */
    boolean mCloudDev = false;

    /**
     * Placeholders that stay in place until setDot3dInfo stores the real values on the UI thread.
     */
    private String mActivationKey = "Activation Key Not Set";
    private String mCalibrationFilePath = "Calibration File Path Not Set";

    /**
     * Created in onCreate only when sUsingTango is true; onResume and onPause use it under the
     * same guard.
     */
    TangoConnectionManager mTangoConnectionManager = null;
    private ServiceConnection mTangoServiceConnection = null;

    /**
     * Both paths are fixed at class initialisation from the external storage root; crash dumps go
     * into a per-commit subfolder built by getVersionedCrashDumpDir, and the cached dir is passed
     * to PTools.filePathFromUri when intent URIs are resolved and is emptied by quitApp.
     */
    private static final String NATIVE_CRASH_DUMP_DIR_BASE = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Dot3d/Log/CrashDumps";
    private static final String CACHED_FILE_STORAGE_DIR = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Dot3d/Cached";

    /**
     * Replaced by each send method on the UI thread; it holds the chooser intent being assembled.
     */
    EmailComposer mEmail = null;

    private FirebaseAuth mFirebaseAuth = null;

    /**
     * Checked once in onCreate through PTools.isPackageInstalled for a fixed package name and
     * returned by the getter below.
     */
    private boolean mIsInfipointsInstalled = false;


    /**
     * Shown by sendUserRegistrationData only while null and cleared by dismissProgressDialog, so
     * at most one registration dialog is tracked at a time.
     */
    private ProgressDialog mProgressDialog = null;
    /**
     * String array from GoogleSignInActivity, indexed by the googleSignInDataIndex constants; null
     * before a result arrives and reset to null at the start of each Google or Apple sign-in
     * attempt, which makes the getters return empty strings meanwhile.
     */
    private String[] mSignInData = null;

    // For OpenNI 2 support
    private UsbConnectionManager mUsbConnectionManager = null;
    /**
     * Connection and raw file descriptor of the USB sensor opened in the OpenNI connect callback;
     * the descriptor stays -1 until a device has been opened.
     */
    private UsbDeviceConnection mSensorUsbDeviceConnection = null;
    private int mSensorFileDescriptor  = -1;
    /**
     * Passed to PTools.createFauxSysfsUSB for devices whose vendor id differs from vendorIdIntel,
     * and written as the last field of usbfd.txt.
     */
    public final static String fauxSysfsUSBDir = Environment.getExternalStorageDirectory().getAbsolutePath() + "/DpUSB";
    /**
     * Set in onCreate to niDrivers under the app files dir; receives the OpenNI ini files and
     * driver libraries copied from the assets.
     */
    private String mOpenNiDriverDir = null;
    /**
     * Result of setupNiDriverFiles in onCreate; false on unsupported CPU ABIs or after any copy or
     * edit failure, and then setupUSBSensorConnections skips the OpenNI connection.
     */
    private boolean mSupportsOpenNi = false;

    /**
     * Default depth limit in millimetres, used by setupNiDriverFiles when no OpenNI2MaxDepth
     * preference exists; 4100 becomes a MaxDepth of 4633 in PS1080.ini.
     */
    public static float primesenseLargestOkDepth = 4100.0f;

    // For Gyro
    private Sensor mGyroscope = null;
    private Sensor mGravity = null;
    /**
     * Last transformed samples; overwritten on each sensor event on the UI thread, and the gravity
     * values are also pushed to native code each time.
     */
    private float[] mGyroscopeValues = new float[3];
    private float[] mGravityValues = new float[3];
    /**
     * Registration flags, so repeated start calls do not register a listener twice; startGravity
     * and startGyro register only while the matching flag is false.
     */
    private boolean mGravityIsStarted = false;
    private boolean mGyroIsStarted = false;
    /**
     * Counts gyro events since the last startGyro registration; onSensorChanged zeroes the first
     * two events.
     */
    private int mGyroscopeCounter = 0;


    // For rotating the sensor data depending on device
    private DeviceInfo mDeviceUsed = null;

    // For detecting changes in phone/tablet orientation
    private Point mFullSize = null;
    /**
     * Last display rotation seen by the orientation poller; onSensorChanged negates X and Y of
     * both sensors while it equals ROTATION_270.
     */
    private int mDeviceOrientation = Surface.ROTATION_90;

    // Orientation changed action
    private Runnable mOrientationCheckRunnable = new OrientationCheckTask();
    /**
     * Run by OrientationCheckTask when the rotation differs from the stored one; onCreate sets it
     * to re-read the rotation.
     */
    private Runnable mOrientationChangedRunnable = null;

    /**
     * Main-looper handler that carries the two-second OrientationCheckTask chain; onResume starts
     * the chain and onPause removes it.
     */
    private Handler mScreenOrientationDetectorHandler = new Handler(Looper.getMainLooper());

    /**
     * Set while a caller of startGravity or startGyro waits for the first sample; onSensorChanged
     * clears it and releases the matching semaphore once, so later samples add no permits.
     */
    private boolean mWaitForFirstGravityResult = false;
    private boolean mWaitForFirstGyroResult = false;
    /**
     * Both start with zero permits, so acquire blocks until the UI thread or the first sensor
     * sample releases one.
     */
    private Semaphore mWaitForFirstGravityResultSemaphore = new Semaphore(0);
    private Semaphore mWaitForFirstGyroResultSemaphore = new Semaphore(0);

    /**
     * Opens a folder picker or a document picker on the UI thread and returns at once; the chosen
     * path reaches native code later through onActivityResult and onReturnedFromFindFile.
     */
    public void findDataFile(final String extraDescription
            , final boolean selectFolder
            , final boolean createFile
            , final String initialPath
            , final String suggestedName
            , String debugDesc)
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Folders go through the e.a.a.a_2 picker, set up by the calls below with
                // DIRECTORIES handed to b and initialPath handed to c, and its result is read back
                // under FOLDER_REQUEST_CODE; files go through the system document UI instead.
                if(selectFolder)
                {
                    e.a.a.a_2 folderPicker = new e.a.a.a_2();
                    folderPicker.a(true);
                    folderPicker.d(true);
                    folderPicker.b(e.a.a.a_2.a_3.DIRECTORIES);
                    folderPicker.c(initialPath);

                    folderPicker.e(Dot3dActivity.this, FOLDER_REQUEST_CODE);
                }
                else
                {
                    Intent intent;
                    // createFile opens the create-document UI with suggestedName as the proposed
                    // title; otherwise only openable documents are offered.
                    if(createFile)
                    {
                        intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
                        intent.putExtra(Intent.EXTRA_TITLE, suggestedName);
                    }
                    else
                    {
                        intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                        intent.addCategory(Intent.CATEGORY_OPENABLE);
                    }

                    // Any MIME type is accepted and extraDescription becomes the chooser title;
                    // the result comes back under FILE_REQUEST_CODE.
                    intent.setType("*/*");
                    startActivityForResult(Intent.createChooser(intent, extraDescription), FILE_REQUEST_CODE);
                }
            }
        });
    }

    /**
     * Opens an image picker over external media on the UI thread; the path of the picked image
     * reaches native code through onActivityResult with PHOTO_REQUEST_CODE.
     */
    public void findImageFile()
    {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Intent imageIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                imageIntent.setType("image/*");
                String chooserTitle = "Select image file to add.";
                Intent chooserIntent = Intent.createChooser(imageIntent,chooserTitle);
                startActivityForResult(chooserIntent, PHOTO_REQUEST_CODE);
            }
        });
    }

    /**
     * Exposes the external cached-file folder path to native code.
     */
    public String getCachedStorageDir() {
        return CACHED_FILE_STORAGE_DIR;
    }

    public Context getContext() {
        return this;
    }

    /**
     * Returns available memory in MiB by running MemoryInfoTask on the UI thread and waiting for
     * its notify, e.g. 3221225472 available bytes give 3072; returns 0 if the wait is interrupted.
     */
    public long getDeviceAvailableMemory() {
        long memory = 0;
        MemoryInfoTask memInfo = new MemoryInfoTask();
        // The caller takes the task's monitor before posting it, so the UI thread's notify cannot
        // run until wait has released the monitor, and the wake-up cannot be lost; the caller must
        // be a thread other than the UI thread, since it blocks until the UI thread has run the
        // task.
        synchronized (memInfo) {
            runOnUiThread(memInfo);
            try {
                memInfo.wait();
                memory = memInfo.availableMemory;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        };
        return memory;
    }

    /**
     * Same handshake as getDeviceAvailableMemory, returning total memory in MiB.
     */
    public long getDeviceTotalMemory() {
        long memory = 0;
        MemoryInfoTask memInfo = new MemoryInfoTask();
        synchronized (memInfo) {
            runOnUiThread(memInfo);
            try {
                memInfo.wait();
                memory = memInfo.totalMemory;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        };
        return memory;
    }

    /**
     * Resolves a launch or new intent to a local file path, or returns null when it does not
     * qualify; ACTION_VIEW and the custom SENDDATA action have dedicated branches, and any other
     * intent with data falls through to the last branch.
     */
    public String getFilePathFromIntent(Intent intent) {
        String path = null;
        // An octet-stream VIEW intent is resolved through PTools.filePathFromUri with the cached
        // dir, with no extension check.
        if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getType() != null && intent.getData() != null && intent.getType().equals("application/octet-stream") && intent.getData().getEncodedPath() != null) {
            path = PTools.filePathFromUri(intent.getData(), CACHED_FILE_STORAGE_DIR, this);
        } else if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null && intent.getData().getScheme().equals("file")) {
            // For file URIs the path is used directly, but only when the file name has the dp
            // extension; other names leave path null.
            String fileName = PTools.getFileNameFromFileUri(intent.getData());

            if(PTools.doesFileNameHaveExtension(fileName, "dp"))
                path = intent.getData().getPath();
        }
        else if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null && intent.getData().getScheme().equals("http") && intent.getData().getEncodedPath() != null) {
            // http links are not handled here
        }
        else if ("de.ralrazo.SENDDATA".equals(intent.getAction()) && intent.hasExtra("shared_file_path")) {
            // The SENDDATA action carries a plain path in the shared_file_path extra, which is
            // returned as is.
            Log.i(TAG, "getFilePathFromIntent4");
            path = intent.getStringExtra("shared_file_path");
        }
        else if (intent.getData() != null) {
            // Fallback for any other intent with data: the URI is resolved through the cached dir,
            // and the result is kept only for dp file names.
            Log.i(TAG, "getFilePathFromIntent5");
            String fileName = PTools.getFileNameFromFileUri(intent.getData());
            String tempPath = PTools.filePathFromUri(intent.getData(), CACHED_FILE_STORAGE_DIR, this);
            if(PTools.doesFileNameHaveExtension(fileName, "dp"))
                path = tempPath;
        }
        return path;
    }

    /**
     * Returns an empty string until a successful GOOGLESIGNIN_REQUEST_CODE result has filled
     * mSignInData.
     */
    String getGoogleSignInDisplayName() {
        if(mSignInData != null)
            return mSignInData[googleSignInDataIndex_displayName];
        else
            return new String("");
    }

    /**
     * Same rule as the display-name getter, for the email slot.
     */
    String getGoogleSignInEmail() {
        if(mSignInData != null)
            return mSignInData[googleSignInDataIndex_email];
        else
            return new String("");
    }

    /**
     * Builds text of the form manufacturer model, Android release; a model X1 from maker M on
     * release 10 gives M X1, Android 10.
     */
    public String getPlatformInfoString() {
        String platformInfo = new String(android.os.Build.MANUFACTURER
                + " " + android.os.Build.MODEL
                + ", "
                + "Android "
                + android.os.Build.VERSION.RELEASE);

        return platformInfo;
    }

    /**
     * Implemented in the loaded native library; onSensorChanged calls javaGravityUpdate on every
     * gravity event, and writeToPlog appends lines to the native log.
     */
    public native static void javaGravityUpdate(float x, float y, float z);
    public native static void writeToPlog(String msg);

    static {

        // Runs at class initialisation, before onCreate, so sUsingTango is settled for the whole
        // process; a load failure only disables the Tango paths.
        if (TangoConnectionManager.loadTangoSharedLibrary() == TangoConnectionManager.TANGO_LIBRARY_NOT_FOUND) {
            Log.e("TangoJNINative", "Unable to load libtango_client_api.so. No Tango capabilities will be available.");
            sUsingTango = false;
        } else {
            Log.i("TangoJNINative", "Successfully loaded libtango_client_api.so");
            sUsingTango = true;
        }
    }

    /**
     * Native handler for volume key events; its return value is returned by dispatchKeyEvent as
     * the consumed flag.
     */
    public native static boolean handleDispatchedKeyEvents(int keyCode, int action, int flags, int repeatCount);

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        final int keyCode = event.getKeyCode();
        // Only volume up and down bypass the normal dispatch; the action, flags and repeat count
        // go to native code so it can tell presses, releases and repeats apart.
        boolean volumeKeyDown = keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN;

        if(!volumeKeyDown) {
            return super.dispatchKeyEvent(event);
        }

        return handleDispatchedKeyEvents(keyCode, event.getAction(), event.getFlags(), event.getRepeatCount());
    }

    /**
     * Native callbacks for lifecycle, intents, location, sensor connect and disconnect, and
     * sign-in results; the Java side calls them from the matching Android callbacks below, mostly
     * on the UI thread.
     */
    public native static void onOsRequestsAppDestroy();
    public native static void saveState();
    public native static void onReceivedFileLoadIntent(String fileURL);
    public native static void onReceivedStartWithFileLoadIntent(String fileURL);
    public native static void onReceivedStartWithSaveState();
    public native static void onHaveTempFilePath(String path);
    public native static void onLocationUpdate(double lat, double lng, double alt, double err, boolean fromGps, int quality, int numSatellites, long timestamp);
    public native static void onGpsStatusUpdate(String status);
    public native static void onJavaAppRestart();
    public native static void onJavaAppResume();
    public native static void onJavaAppPause();
    public native static void onJavaAppStop();
    public native static void onJavaAppFocusChanged(boolean focused);
    public native static String getCPUABI();
    public native static String getVersionString();
    public native static boolean getIsTracking();
    public native static void onJavaSensorConnected(int vendor_id, int product_id, String device_path, String serial_number, String config_path);
    public native static void onJavaSensorDisconnected(int vendor_id, int product_id, String device_path);

    public native static void onReturnedFromFindFile(
                      boolean success
                    , String filepath);
    public native static void onReturnedFromGoogleSignIn(boolean success);
    public native static void onReturnedFromGoogleIdToken(
            String email, String displayName, String familyName, String tokenID, int returnCode, String returnMessage);
    public native static void onReturnedFromAppleIdToken(
            String email, String displayName, String familyName, String tokenID, String authorizationCode, String returnMessage);

    /**
     * Completes one permission step: it counts as granted only when requestCode is 0 or 1 and
     * every entry of grantResults is granted, and an empty array counts as denied. For any code
     * the barrier flag is set and waiters are woken, so waitForPermissions can move on.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        mPermissionsWereGranted = false;
        if (requestCode == 0 || requestCode == 1) {
            if(grantResults.length > 0) {
                boolean denied = false;
                for (int i = 0; i < grantResults.length; ++i) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        denied = true;
                        break;
                    }
                }

                if (!denied) {
                    mPermissionsWereGranted = true;
                }
            }
        }
        synchronized (mPermissionSyncBarrier) {
            mPermissionSyncFlag = true;
            mPermissionSyncBarrier.notifyAll();
        }
    }

    void openLocationSettings() {
        mLocationManager.openLocationSettings(this);
    }

    /**
     * Starts location updates on the UI thread with the given accuracy mode; fixes arrive through
     * mLocationCallback.
     */
    void startLocationUpdates(final int accuracyMode) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mLocationManager.startLocationUpdate(Dot3dActivity.this, accuracyMode, mLocationCallback);
            }
        });
    }

    /**
     * Stops updates directly on the calling thread, without posting to the UI thread.
     */
    void stopLocationUpdates() {
        mLocationManager.stopLocationUpdate(true);
    }

    /**
     * Requests the storage permissions, plus phone state when the serial cannot be read, one at a
     * time with request code 0; each waitForPermissions call blocks until that permission is
     * settled.
     */
    private void obtainBasePermissions() {
        ArrayList<String> permission_collection = new ArrayList<>();

        permission_collection.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        permission_collection.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        // also get our phone state permission to access the serial if possible
        if (Build.SERIAL == null || Build.SERIAL.equals("") || Build.SERIAL.equals("unknown")) {
            // READ_PHONE_STATE is added only when Build.SERIAL is null, empty or unknown.
            permission_collection.add(Manifest.permission.READ_PHONE_STATE);
        }

        for (String permission : permission_collection) {
            PermissionRequestTask task = new PermissionRequestTask(Dot3dActivity.this,
                    permission,
                    0);
            waitForPermissions(task);
        }
    }

    /**
     * Requests camera and fine location as asked, with request code 1; returns at once when all
     * three flags are false.
     */
    private void obtainSpecificPermissions(boolean requestAccounts, boolean requestCamera, boolean requestGPS) {

        if(!requestAccounts && !requestCamera && !requestGPS) {
            PLog.i("No specific permissions were requested, returning.");
            return;
        }

        ArrayList<String> permission_collection = new ArrayList<>();

        if (requestCamera) {
            permission_collection.add(Manifest.permission.CAMERA);
        }

        if (requestGPS) {
            permission_collection.add(Manifest.permission.ACCESS_FINE_LOCATION);
        }

        for (String permission : permission_collection) {
            PermissionRequestTask task = new PermissionRequestTask(Dot3dActivity.this,
                    permission,
                    1);
            waitForPermissions(task);
        }
    }

    /**
     * Two-phase wait: first until the task has run on the UI thread and notified, then until the
     * barrier flag shows the permission was settled, either by execute directly or by
     * onRequestPermissionsResult after the system dialog. It must be called off the UI thread.
     */
    private void waitForPermissions(PermissionRequestTask task) {

        // Monitor taken before posting, so the task's notify cannot come before wait.
        synchronized (task) {
            runOnUiThread(task);
            try {
                task.wait();
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
        }

        // Loops because wait can wake spuriously; only the flag proves the step finished. When the
        // explainer dialog is shown, this wait lasts until Continue leads to the real request and
        // its result arrives.
        synchronized(mPermissionSyncBarrier) {
            while(!mPermissionSyncFlag) {
                try {
                    mPermissionSyncBarrier.wait();
                } catch (InterruptedException e2) {
                    e2.printStackTrace();
                }
            }
        }

        // Reset so the next permission starts from a clear flag.
        mPermissionSyncFlag = false;

        // A denial shows a non-cancelable dialog whose single button calls quitApp, which ends the
        // process.
        if(!mPermissionsWereGranted) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder builder;
                    // Material alert theme on Lollipop and later, the default dialog theme before
                    // that.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        builder = new AlertDialog.Builder(Dot3dActivity.this, android.R.style.Theme_Material_Dialog_Alert);
                    } else {
                        builder = new AlertDialog.Builder(Dot3dActivity.this);
                    }
                    builder.setTitle("Permissions Required")
                            .setMessage("Dot3D cannot continue without the required permissions.")
                            .setPositiveButton("Quit", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    quitApp();
                                }
                            })
                            .setCancelable(false)
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();
                }
            });

            // Keeps the calling thread parked while the Quit dialog is up; the flag is set again
            // only by another permission step.
            synchronized(mPermissionSyncBarrier) {
                while(!mPermissionSyncFlag) {
                    try {
                        mPermissionSyncBarrier.wait();
                    } catch (InterruptedException e2) {
                        e2.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Blocks until PlayStoreCheckTask has run on the UI thread; returns false when the wait is
     * interrupted.
     */
    private boolean wasInstalledThroughPlayStore() {
        boolean result = false;
        PlayStoreCheckTask task = new PlayStoreCheckTask(getContext());
        synchronized(task) {
            runOnUiThread(task);
            try {
                task.wait();
                result = task.installedFromPlayStore;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

        };

        return result;
    }

    /**
     * Returns the slash-prefixed name list from AccountEmailTask, or an empty string when there
     * are no accounts or no matching names.
     */
    private String getDeviceAccountEmails() {
        String result = "";
        AccountEmailTask task = new AccountEmailTask(getContext());
        synchronized(task) {
            runOnUiThread(task);
            try {
                task.wait();
                if(task.emailList != null && !task.emailList.isEmpty()) {
                    result = new String(task.emailList);
                }

            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        return result;
    }

    /**
     * Runs DeviceUID on the UI thread and blocks in waitForResult before reading mDeviceID.
     */
    private String getDeviceSerial() {
        String result;
        DeviceUID task = new DeviceUID(this);
        runOnUiThread(task);
        task.waitForResult();

        result = task.mDeviceID;

        return result;
    }

    /**
     * Appends the tag from getCommitSha to the crash dump base path, so each build writes to its
     * own folder, e.g. the base path followed by /abc1234.
     */
    private String getVersionedCrashDumpDir() {
        String path;
        String versionString = getCommitSha();
        path = NATIVE_CRASH_DUMP_DIR_BASE + "/" + versionString;

        return path;
    }


    /**
     * Takes the text after the last underscore of the native version string, e.g. 2.1.0_abc1234
     * gives abc1234, and a string without underscores is returned whole; only a string that splits
     * into nothing, such as one made only of underscores, keeps the default.
     */
    private String getCommitSha() {
        String result = getVersionString();
        String[] splitResult = result.split("_");
        String sha = "xxxxxxx";
        if(splitResult != null && splitResult.length > 0) {
            sha = splitResult[splitResult.length -1];
        }

        return sha;
    }

    /**
     * Finishes every activity of this task's affinity, hands the given intent to startActivity and
     * then ends the process with System.exit.
     */
    public void handleNoTaskRootPunkBehavior(Intent intent) {
        finishAffinity();
        startActivity(intent);
        System.exit(0);
    }

    public boolean isInfipointsInstalled() {
        return mIsInfipointsInstalled;
    }

    public boolean haveGoogleTango() {
        return sUsingTango;
    }

    /**
     * Performs a blocking HTTP GET with the legacy Apache client and joins the body lines without
     * separators, so a body of lines a and b returns ab. Any Throwable is logged and yields an
     * empty string, the same as an empty body. Android refuses networking on the main thread, so
     * callers must be off the UI thread.
     */
    public String httpGet(String url) {
        try {
            HttpClient client = new DefaultHttpClient();
            HttpRequestBase request = new HttpGet();
            request.setURI(new URI(url));
            InputStream content = client.execute(request).getEntity().getContent();
            StringBuilder builder = new StringBuilder();
            BufferedReader reader = new BufferedReader(new InputStreamReader(content));
            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line);
            }
            return builder.toString();
        } catch (Throwable e) {
            writeToPlog("Dot3D Activity: httpGet: Exception: " + e.toString() + ";" + e.getMessage());
            return "";
        }
    }

    /**
     * Native set-up of crash dumping into dumpPath.
     */
    public static native void setupBreakPad(String dumpPath);

    /**
     * Copies the OpenNI ini files and the ABI-specific driver libraries into mOpenNiDriverDir,
     * then edits both ini files; returns false at the first copy or edit failure, leaving any
     * files copied so far in place.
     */
    private boolean setupOpenNI2DriverFiles(int numMaxDepth) {
        String ndDirPath = mOpenNiDriverDir;
        // Created before copying, since FileOutputStream needs the folder to exist.
        makeOpenNIDriverDirectory(ndDirPath);
        ArrayList<String> fileList = new ArrayList<>();
        fileList.add("OpenNI.ini");
        fileList.add("PS1080.ini");

        if(!copyFromAssetsToDir(fileList, "openNiFiles", ndDirPath)) {
            Log.e("Purpleray", "An error occured during copying necessary files.");
            PTools.toast("An error occured during copying necessary files.", this);
            return false;
        }

        // fileList is reused for the libraries, so from here on it names only the three .so files,
        // which is what the permission loop at the end goes over.
        fileList.clear();
        fileList.add("libOniFile.so");
        fileList.add("libPS1080.so");
        fileList.add("libPSLink.so");

        // Libraries come from an ABI folder in the assets: CPU_ABI before Lollipop, otherwise the
        // first supported ABI, e.g. openNiFiles/armeabi-v7a.
        if(!copyFromAssetsToDir(fileList, Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP ? "openNiFiles/"+ Build.CPU_ABI : "openNiFiles/"+ Build.SUPPORTED_ABIS[0], ndDirPath)) {
            Log.e("Purpleray", "An error occured during copying necessary files.");
            PTools.toast("An error occured during copying necessary files.", this);
            return false;
        }

        // Let's modify MaxDepth in PS1080.ini
        String PS1080filePath = ndDirPath + "/PS1080.ini";
        // The cutoff written to the config file is 13% above the requested depth
        float fMaxDepth = 1.13f * numMaxDepth;
        try {
            // Rounded to whole millimetres: 4100 gives 4633 and 3000 gives 3390.
            int roundedMaxDepth = Math.round(fMaxDepth);
            PLog.i("Cutoff depth in the config file will be set to " + roundedMaxDepth + " mm.");
            if(!OpenNI2ConfigFileEditor.modifyIntegerField(PS1080filePath, "MaxDepth", roundedMaxDepth))
                Log.e("Purpleray", "Couldn't replace variable in " + PS1080filePath);
            // The requested depth, not the enlarged cutoff, is stored in metres, e.g. 4100 becomes
            // 4.1; setupNiDriverFiles scales it back on the next start.
            SharedPreferences Pref = getPreferences(MODE_PRIVATE);
            Pref.edit().putFloat("OpenNI2MaxDepth", numMaxDepth / 1000.0f).commit();
        }
        catch(IOException e)
        {
            Log.e("Purpleray", "An IOException occurred while modifiying PS1080.ini");
            PTools.toast("Could not modify Primesense config file.", this);
            return false;
        }
        String openNiFilePath = ndDirPath + "/OpenNI.ini";
        // Replace ${AUTO_ANDROID_DIR} to the actual directory
        try {
            // The backslashes escape $, { and }, which are regex metacharacters, so the literal
            // placeholder text is what gets matched.
            FileContentReplacer.replaceInFile(openNiFilePath, openNiFilePath, "\\$\\{AUTO_ANDROID_DIR\\}", ndDirPath);
            // Lowers verbosity from 3 to 0 and switches console and file logging on.
            FileContentReplacer.replaceInFile(openNiFilePath, openNiFilePath, "Verbosity\\=3", "Verbosity=0");
            FileContentReplacer.replaceInFile(openNiFilePath, openNiFilePath, "LogToConsole\\=0", "LogToConsole=1");
            FileContentReplacer.replaceInFile(openNiFilePath, openNiFilePath, "LogToFile\\=0", "LogToFile=1");
        }
        catch(IOException e)
        {
            Log.e("Purpleray", "An IOException occurred while modifying OpenNI.ini");
            PTools.toast("Could not modify Primesense config file.", this);
            return false;
        }


        // Set permissions on the driver libraries
        for(String file: fileList)
        {
            // Only the three driver libraries get these permissions, since the ini names were
            // cleared from fileList above.
            PTools.setPermissions666(ndDirPath, file);
        }

        return true;
    }

    /**
     * Runs FirebaseSignInHandler on the UI thread and blocks until it notifies, returning its
     * signInSuccessful flag; returns false when interrupted.
     */
    private boolean tryUserFirebaseEmailPWSignIn() {
        FirebaseSignInHandler handler = new FirebaseSignInHandler(mFirebaseAuth, this);
        boolean result = false;
        synchronized(handler) {
            runOnUiThread(handler);
            try {
                handler.wait();
                result = handler.signInSuccessful;
            } catch (InterruptedException e) {
                e.printStackTrace();

            }
        };

        return result;
    }

    /**
     * Reads versionName from the package manager; falls back to 1.0 if the package cannot be
     * found.
     */
    static String getAppVersion(Context context) {
        String versionName;
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            PLog.e("No app version found");
            versionName = "1.0";
        }

        return versionName;
    }

    /**
     * Keeps the GA gate and the Firebase collection switch in step.
     */
    private void GAEnable (boolean enable)
    {
        mEnableGA = enable;
        mFirebaseAnalytics.setAnalyticsCollectionEnabled(enable);
    }

    /**
     * Shorthand that reuses category as both action and label, e.g. category Scan with value 1
     * sends Scan, Scan, Scan, 1.
     */
    private void GAEvent(String category, int value)
    {
        if(!mEnableGA) return;
        String action = category;
        String label = category;
        GAEvent(category, action, label, value);

        return;
    }

    /**
     * Reuses action as the label.
     */
    private void GAEvent(String category, String action, int value)
    {
        if(!mEnableGA) return;
        String label = action;

        GAEvent(category, action, label, value);

        return;
    }

    /**
     * Sends the same event to both backends: a GA event hit and a Firebase event named by category
     * with Action, Label and Value parameters.
     */
    private void GAEvent(String category, String action, String label, int value)
    {
        if(!mEnableGA) return;

        HitBuilders.EventBuilder eventTracker = new HitBuilders.EventBuilder();
        mTrackerGA.send(eventTracker.setCategory(category).setAction(action).setLabel(label).setValue(value).build());

        Bundle FirebaseBundle = new Bundle();
        FirebaseBundle.putString("Action", action);
        FirebaseBundle.putString("Label", label);
        FirebaseBundle.putInt("Value", value);
        mFirebaseAnalytics.logEvent(category, FirebaseBundle);

        return;
    }

    /**
     * Turns each map entry into its own event, with the key as action and the stringified value as
     * label; mode=fast and count=3 yield events (category, mode, fast) and (category, count, 3),
     * both with the same value. Null values and empty strings are skipped; Integer and Boolean are
     * stringified, and other types are logged and skipped.
     */
    private void GAEvent(String category, Map parameters, int value)
    {
        if(!mEnableGA) return;

        for(Object key1 : parameters.keySet())
        {
            // Keys are cast to String, so a map with non-String keys throws ClassCastException
            // here.
            String key = (String) key1;

            Object valueObject =  parameters.get(key);
            if(valueObject == null) continue;
            String textValue;

            if(valueObject instanceof String) {
                textValue = (String)valueObject;
                if(textValue.length() == 0) continue;
            }
            else if(valueObject instanceof Integer) {
                textValue = String.valueOf((int)valueObject);
                if(textValue.length() == 0) continue;
            }
            else if(valueObject instanceof Boolean) {
                textValue = String.valueOf((boolean)valueObject);
                if(textValue.length() == 0) continue;
            }
            else {
                String unknownMsg = String.format("%s : Non-supported data type[%s] is passed", key, valueObject.getClass().getName());
                PLog.e(unknownMsg);
                continue;
            }
            GAEvent(category, key, textValue, value);
        }

        return;
    }

    /**
     * Builds mTrackerGA from the release or internal tracker XML according to mPlRelease, with
     * advertising id collection and automatic activity tracking off; needs sAnalytics from
     * onCreate.
     */
    private void GAInitialize()
    {
        int googleAnalyticsTrackerXmlId;
        if(mPlRelease)
        {
            googleAnalyticsTrackerXmlId = R.xml.global_tracker_release;
        }
        else
        {
            googleAnalyticsTrackerXmlId = R.xml.global_tracker_internal;
        }

        mTrackerGA = sAnalytics.newTracker(googleAnalyticsTrackerXmlId);
        mTrackerGA.enableAdvertisingIdCollection(false);
        mTrackerGA.enableAutoActivityTracking(false);
    }

    /**
     * Encodes a rating as category UserRating_ plus the name and action Star_ plus the count, with
     * the email as label and the star count as value, e.g. name Scan with 4 stars gives
     * UserRating_Scan and Star_4.
     */
    private void GARating(String ratingName, int numStars, String email)
    {
        String ratingCategory = "UserRating_" + ratingName;
        String ratingAction = "Star_" + numStars;

        GAEvent(ratingCategory, ratingAction, email, numStars);
    }

    /**
     * Sends a GA screen view and a Firebase screen_view event, using screenName for both
     * screen_name and screen_class.
     */
    private void GAScreen(String screenName)
    {
        if(!mEnableGA) return;

        mTrackerGA.setScreenName(screenName);
        mTrackerGA.send(new HitBuilders.ScreenViewBuilder().build());

        Bundle FirebaseBundle = new Bundle();
        FirebaseBundle.putString("screen_name", screenName);
        FirebaseBundle.putString("screen_class", screenName);
        mFirebaseAnalytics.logEvent("screen_view", FirebaseBundle);

        return;
    }

    /**
     * Uses one id as both GA client id and Firebase user id; mEnableGA is not consulted.
     */
    private void GASetDeviceId(String deviceId)
    {
        mTrackerGA.setClientId(deviceId);
        mFirebaseAnalytics.setUserId(deviceId);

        return;
    }

    /**
     * Reports the Android release as action and the device model as label, with value 1.
     */
    private void GASystemInformation()
    {
        String category = "SystemInformation";
        String action = "Android "+ Build.VERSION.RELEASE;
        String label = Build.MODEL;

        GAEvent(category, action, label, 1);

        return;
    }

    private void setCloudDev(boolean cloudDev) {
        mCloudDev = cloudDev;
    }

    /**
     * Also rebuilds the tracker, so this flag must be set before any GA event is sent.
     */
    private void setPlRelease(boolean plRelease) {
        mPlRelease = plRelease;
        GAInitialize();
    }

    /**
     * Switches Crashlytics collection and stores the choice in the AnalyticsTurnedOn preference on
     * the UI thread; mEnableGA and Firebase analytics are left as they are.
     */
    private void turnAnalyticsOnOrOff(final boolean turnOn) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PLog.i("USER TURNING ANALYTICS ON/OFF: " + turnOn);
                FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(turnOn);
                getPreferences(MODE_PRIVATE).edit().putBoolean("AnalyticsTurnedOn", turnOn).commit();
            }
        });
    }

    /**
     * Copies each named asset from inputDir to the same name in outputDir; returns false at the
     * first failure, leaving earlier files copied, and true only when every file was copied.
     * Streams are closed in finally for each file.
     */
    private boolean copyFromAssetsToDir(ArrayList<String> fileList, String inputDir, String outputDir) {
        AssetManager assetManager = getResources().getAssets();
        InputStream in = null;
        OutputStream out = null;
        for (String s : fileList) {
            String curFile = s;
            try {
                in = assetManager.open(inputDir + "/" + s);
                out = new FileOutputStream(outputDir + "/" + s);
                PTools.copyStreams(in, out);
                out.flush();
                Log.i(TAG, curFile + " copyFromAssetsToDir success.");
            } catch (IOException e) {
                e.printStackTrace();
                Log.i(TAG, curFile + " copy from \"" + inputDir + "\" to \"" + outputDir + "\", copyFromAssetsToDir fail.");
                return false;
            } finally {
                try {
                    if (in != null)
                        in.close();
                } catch (IOException e) {
                    Log.i(TAG, curFile + " copy from \"" + inputDir + "\" to \"" + outputDir + "\", copyFromAssetsToDir fail.");
                    e.printStackTrace();
                }
                try {
                    if (out != null)
                        out.close();
                } catch (IOException e) {
                    Log.i(TAG, curFile + " copy from \"" + inputDir + "\" to \"" + outputDir + "\", copyFromAssetsToDir fail.");
                    e.printStackTrace();
                }
            }
        }
        return true;
    }

    /**
     * Checks that one of the supported ABIs is armeabi-v7a or x86, then sets up the driver files
     * with the stored depth or the default; returns false without touching any files on other
     * CPUs.
     */
    private boolean setupNiDriverFiles() {
        boolean CPUArchSupported = false;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            for(int i = 0; i < Build.SUPPORTED_ABIS.length; ++i) {
                if(!CPUArchSupported && (Build.SUPPORTED_ABIS[i].equals("armeabi-v7a") || Build.SUPPORTED_ABIS[i].equals("x86"))) {
                    CPUArchSupported = true;
                }
            }
        }
        else
        {
            if("armeabi-v7a".equals(Build.CPU_ABI) || "x86".equals(Build.CPU_ABI))
                CPUArchSupported = true;
        }

        if(!CPUArchSupported)
        {
            Log.e(TAG, "OpenNI driver for this platform not supported.");
            return false;
        }
        // The cast truncates the default to an int; 4100.0f stays 4100.
        int maxDepth = (int) primesenseLargestOkDepth;
        // A stored preference of 4.1 metres is scaled back to 4100 mm, with Math.round absorbing
        // float error such as 4099.9998.
        boolean openNI2_OK = setupOpenNI2DriverFiles(getPreferences(MODE_PRIVATE).contains("OpenNI2MaxDepth") ?
                                    Math.round(getPreferences(MODE_PRIVATE).getFloat("OpenNI2MaxDepth", primesenseLargestOkDepth / 1000.0f) * 1000.0f) :
                                    maxDepth);

        return openNI2_OK;
    }

    /**
     * Creates the driver folder when missing and opens it to read, write and execute for all
     * users, since ownerOnly false extends each flag beyond the owner; a creation failure is
     * reported by toast and log, and the permission calls still run.
     */
    private void makeOpenNIDriverDirectory(String ndDirPath) {

        File driverDirectory = new File(ndDirPath);

        if(!driverDirectory.isDirectory()) {
            if(!driverDirectory.mkdir()) {
                PTools.toast("makeOpenNIDriverDirectory(): Can't create directory!", this);
                Log.e("ERROR", "makeOpenNIDriverDirectory(): Can't create directory!");
            }
        }

        driverDirectory.setExecutable(true, false);
        driverDirectory.setWritable(true, false);
        driverDirectory.setReadable(true, false);
    }

    /**
     * Registers the gravity listener on the UI thread and blocks the caller until the first
     * gravity sample arrives, or releases it at once when the listener is already running or the
     * device lacks an accelerometer or gyroscope.
     */
    void startGravity() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // No new registration means no first sample to wait for, so the waiting caller is
                // released here.
                if(mGravityIsStarted) {
                    mWaitForFirstGravityResult = false;
                    mWaitForFirstGravityResultSemaphore.release(); // Allow someone to read gravity without complicated checks
                    return;
                }
                if(getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER) && getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_GYROSCOPE)) {
                    mWaitForFirstGravityResult = true;

                    PLog.i("Starting Gravity Sensor");
                    SensorManager sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
                    // Sampling period of 30000 µs, about 33 Hz, with up to 15000 µs of batching
                    // delay.
                    sensorManager.registerListener(Dot3dActivity.this, mGravity, 30000, 15000);
                    mGravityIsStarted = true;
                }
                else {
                    PLog.i("No accelerometer or gyro present, skip start up!");
                    mWaitForFirstGravityResult = false;
                    mWaitForFirstGravityResultSemaphore.release(); // Release the waiting caller anyway
                }
            }
        });

        // Released after the first gravity callback
        try {
            // Any exception, interruption included, ends the wait silently, so the caller may go
            // on before a sample exists.
            mWaitForFirstGravityResultSemaphore.acquire();
        } catch (Exception e) {
        }
    }

    /**
     * Unregisters on the UI thread without waiting; clearing the flag lets a later startGravity
     * register again.
     */
    void stopGravity() {
        PLog.i("stopGravity()");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PLog.i("Stopping Gravity Sensor");
                SensorManager sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
                sensorManager.unregisterListener(Dot3dActivity.this, mGravity);
                mGravityIsStarted = false;
            }
        });
    }

    void wakeUnLock() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Releases only while held, because releasing an unheld lock throws.
                if(wakeLock.isHeld()) {
                    wakeLock.release();
                }
            }
        });
    }

    void wakeLock() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Acquires only when not held, so repeated calls keep the reference count at one
                // and a single release frees it.
                if(!wakeLock.isHeld()) {
                    wakeLock.acquire();
                }
            }
        });
    }

    /**
     * Creates UsbConnectionManager with the callbacks below, then tries to connect to a device
     * that is already attached; the result is only logged.
     */
    void setupOpenNISensorUSBConnection() {

        mUsbConnectionManager = new UsbConnectionManager(this);
        mUsbConnectionManager.setConnectionChangedAction(new UsbConnectionManager.OnConnectionChangedAction() {
            @Override
            public void onConnection(final UsbDevice connectedDevice) {
                PLog.i("mUsbConnectionManager onConnection");

                // Connection handling runs 500 ms later through a Handler created on the thread
                // that delivered onConnection.
                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                        if (connectedDevice == null) {
                            PLog.e("onHaveUsbPermission() called without USB device or without permissions. This shouldn't happen. Was there a rapid connect/disconnect?");
                            return;
                        }
                        int vendor_id = connectedDevice.getVendorId();
                        int product_id = connectedDevice.getProductId();
                        int device_id = connectedDevice.getDeviceId();

                        // Opening can throw if the device vanished before this delayed run;
                        // nothing is then reported to native code.
                        try {
                            UsbManager manager = (UsbManager) getSystemService(Context.USB_SERVICE);
                            mSensorUsbDeviceConnection = manager.openDevice(connectedDevice);
                            mSensorFileDescriptor = mSensorUsbDeviceConnection.getFileDescriptor();
                        } catch (Exception e) {
                            PLog.e("Could not open USB file. Has it been disconnected?");
                            return;
                        }

                        PLog.i("Sensor FD: " + mSensorFileDescriptor);
                        PLog.i("Sensor Name: " + connectedDevice.getDeviceName());

                        // The configuration count is logged only above API level 21.
                        if (Build.VERSION.SDK_INT > 21) {
                            PLog.i("Config count: " + connectedDevice.getConfigurationCount());
                        }

                        // Devices whose vendor id differs from vendorIdIntel get the faux sysfs
                        // data and a usbfd.txt line of vendor id, product id, descriptor and
                        // directory, e.g. 1234 5678 42 followed by the directory; a write failure
                        // is only logged, and the connect report still goes out.
                        if (vendor_id != UsbConnectionManager.vendorIdIntel) {
                            try {
                                PTools.createFauxSysfsUSB(fauxSysfsUSBDir, connectedDevice, mSensorUsbDeviceConnection, 1);
                                String path = Environment.getExternalStorageDirectory().getPath();
                                FileWriter textFileWriter = new FileWriter(path + "/usbfd.txt");
                                PrintWriter textFilePrinter = new PrintWriter(textFileWriter);
                                textFilePrinter.printf("%d %d %d %s%n", vendor_id, product_id, mSensorFileDescriptor, fauxSysfsUSBDir);
                                textFilePrinter.close();

                            } catch (IOException e) {
                                PLog.i("Couldn't create usbfd file. USB sensor driver will likely fail.");
                            }
                        }
                        // Copied into finals for the inner Runnable; the device id string serves
                        // as device path, and onDisconnection builds it the same way so native
                        // code can match the two.
                        final int fv_id = vendor_id;
                        final int fp_id = product_id;
                        final String device_name = "" + device_id;

                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The config path points at the edited OpenNI.ini in the driver
                                // folder.
                                onJavaSensorConnected(fv_id, fp_id, device_name, "", mOpenNiDriverDir + "/OpenNI.ini");
                            }
                        });
                    }
                };

                new Handler().postDelayed(runnable, 500);
            }

        // Reports the detached device with the same vendor id, product id and id string that the
        // connect callback used.
        @Override
        public void onDisconnection(final UsbDevice device) {
            PLog.i("mUsbConnectionManager onDisconnection");
            final int fv_id = device.getVendorId();
            final int fp_id = device.getProductId();
            final String device_name = "" + device.getDeviceId();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onJavaSensorDisconnected(fv_id, fp_id, device_name);
                }
            });
        }

            @Override
            public void onPermissionDenied() {
                PLog.i("mUsbConnectionManager::onPermissionDenied");
            }
        });

        final boolean haveConnection = mUsbConnectionManager.tryConnectToDevice();

        PLog.i(haveConnection ? "Have Connection" : "Don't have Connection");
    }

    /**
     * Initialises librealsense with the application context, registers a c_2 callback through h,
     * and then checks for cameras that were attached before registration.
     */
    void setupRealSenseUSBConnection() {
        RsContext.init(getApplicationContext());
        mRsContext = new RsContext();
        mRsContext.h(new c_2() {
            // Body of a: logs and schedules setRealSenseDevice 500 ms later through a Handler
            // created on the calling thread.
            @Override
            public void a() {
                PLog.i("setupRealSenseUSBConnection() onDeviceAttach");

                Runnable runnable = new Runnable() {
                    @Override
                    public void run() {
                       setRealSenseDevice();
                    }
                };

                new Handler().postDelayed(runnable, 500);

            }
            // Body of b: on the UI thread, reports the stored camera as disconnected and clears
            // its identity so a new camera can be accepted.
            @Override
            public void b() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mConnectedRealSenseDeviceIdentifier != null)
                            onJavaSensorDisconnected(UsbConnectionManager.vendorIdIntel, mConnectedRealSenseProductID, mConnectedRealSenseDeviceIdentifier);
                        else
                            PLog.e("onDeviceDetach() called but no camera ID was set!");
                        mConnectedRealSenseDeviceIdentifier = null;
                        mConnectedRealSenseProductID = 0;
                    }
                });
            }
        });

    // Immediate check for cameras present before the callback existed; setRealSenseDevice runs
    // only when e returns a positive value.
    DeviceList devices = mRsContext.d();
    if (devices.e() > 0)
        setRealSenseDevice();
    else
        PLog.i("RealSense: queryDevices() hasn't found any devices!");
}

    /**
     * Polls d up to 10 times with a 300 ms sleep after each empty result, so it can block its
     * thread for up to 3 seconds, then passes the list's devices to the b_2 body below.
     */
    private void setRealSenseDevice()
    {
        DeviceList devices = null;

        int nDevices = 0;
        int attempts = 0;

        // The loop ends on the first non-empty result; a device that appears on the third poll
        // ends it after 600 ms of sleep.
        while(nDevices <= 0 && attempts < 10) {
            devices = mRsContext.d();
            nDevices = devices.e();
            ++attempts;

            if(nDevices <= 0) {
                try {
                    PLog.i("No RS Devices yet. Trying again shortly.");
                    Thread.sleep(300);
                }
                catch(InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        if(nDevices <= 0) {
            PLog.i("setRealSenseDevice(): Device Count is 0!");
            return;
        }
        devices.d(new com.intel.realsense.librealsense.b_2() {
            @Override public void a(Device d) {

                // One camera is tracked at a time; later devices are ignored until b clears the
                // identifier.
                if(mConnectedRealSenseDeviceIdentifier != null) {
                    PLog.i("RealSense onDevice(): Already have " + mConnectedRealSenseDeviceIdentifier);
                    return;
                }

                String product_id_string = d.c(com.intel.realsense.librealsense.a_2.PRODUCT_ID);
                String camera_name = d.c(com.intel.realsense.librealsense.a_2.NAME);
                String serial_number = d.c(com.intel.realsense.librealsense.a_2.SERIAL_NUMBER);
                PLog.i("Connected Camera " + camera_name + ", " + product_id_string + ", " + serial_number);

                // The product id is hex text, e.g. 0ABC parses to 2748; non-hex text throws
                // NumberFormatException out of this callback.
                final int product_id = Integer.parseInt(product_id_string, 16);

                if(!UsbConnectionManager.isSupportedRealsenseDevice(UsbConnectionManager.vendorIdIntel, product_id)) {
                    PLog.e("Connected Camera " + camera_name + ", " + product_id + " is not supported!");
                }
                else
                {
                    // The identity is stored before the native report is posted, so a detach
                    // arriving in between can already report it.
                    mConnectedRealSenseDeviceIdentifier = serial_number;
                    mConnectedRealSenseProductID = product_id;

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The serial number is passed as both device path and serial, matching
                            // the identifier the detach callback sends.
                            onJavaSensorConnected(UsbConnectionManager.vendorIdIntel, product_id, mConnectedRealSenseDeviceIdentifier, mConnectedRealSenseDeviceIdentifier, "");
                        }
                    });

                }
            }
        });
    }

    /**
     * Runs both set-ups on the UI thread: OpenNI only when its driver files were prepared in
     * onCreate, librealsense on every call.
     */
    public void setupUSBSensorConnections() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(mSupportsOpenNi) {
                    setupOpenNISensorUSBConnection();
                }
                setupRealSenseUSBConnection();
            }
        });
    }

    /**
     * Unregisters the gyroscope on the UI thread without waiting.
     */
    public void stopGyro() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                SensorManager sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
                sensorManager.unregisterListener(Dot3dActivity.this, mGyroscope);
                mGyroIsStarted = false;
            }
        });
    }

    /**
     * Mirrors startGravity for the gyroscope, requiring only the gyroscope feature; the caller is
     * released by the third gyro event, since the first two are zeroed and do not release the
     * semaphore.
     */
    public void startGyro() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(mGyroIsStarted) {
                    mWaitForFirstGyroResult = false;
                    mWaitForFirstGyroResultSemaphore.release(); // Allow someone to read the gyro without complicated checks
                    return;
                }

                if(getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_GYROSCOPE)) {
                    mWaitForFirstGyroResult = true;

                    SensorManager sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
                    // Sampling period of 30000 µs, with no batching delay given.
                    sensorManager.registerListener(Dot3dActivity.this, mGyroscope, 30000);
                    // Counter reset with each new registration, so the two zeroed samples apply
                    // again after a restart.
                    mGyroscopeCounter = 0;
                    mGyroIsStarted = true;
                }
                else {
                    PLog.i("No gyroscope present, skip start up!");
                    mWaitForFirstGyroResult = false;
                    mWaitForFirstGyroResultSemaphore.release(); // Release the waiting caller anyway
                }
            }
        });

        // Released after the first gyro callback
        try {
            mWaitForFirstGyroResultSemaphore.acquire();
        } catch (Exception e) {
        }
    }

    /**
     * The semaphore makes the call synchronous, returning only after the UI thread has applied the
     * orientation; on the UI thread itself runOnUiThread runs the task inline, so the permit is
     * already there and acquire does not block.
     */
    void lockScreenOrientationLandscape() {
        final Semaphore done = new Semaphore(0);
        runOnUiThread(new Runnable() {
            @Override
            @SuppressLint("SourceLockedOrientationActivity")
            public void run() {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                done.release();
            }
        });
        try {
            done.acquire();
        } catch (Exception e) {
        }
    }

    /**
     * Same handshake as the landscape lock.
     */
    void lockScreenOrientationPortrait() {
        final Semaphore done = new Semaphore(0);
        runOnUiThread(new Runnable() {
            @Override
            @SuppressLint("SourceLockedOrientationActivity")
            public void run() {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                done.release();
            }
        });
        try {
            done.acquire();
        } catch (Exception e) {
        }
    }

    /**
     * Hands orientation back to the sensor with the same handshake.
     */
    void unlockScreenOrientation() {
        final Semaphore done = new Semaphore(0);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                done.release();
            }
        });
        try {
            done.acquire();
        } catch (Exception e) {
        }
    }

    /**
     * Accuracy changes are ignored.
     */
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * Dispatches results by request code; each branch ends in one native callback, except the
     * fallback for unknown codes, which returns without one.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // ID-token flow: success reports return code 0 and an empty message; an ApiException
        // reports empty strings together with its status code and status text.
        if (requestCode == RC_SIGN_IN) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                GoogleSignInAccount account = task.getResult(ApiException.class);
                String email = account.getEmail();
                String displayName = account.getGivenName();
                String familyName = account.getFamilyName();
                final String idToken = account.getIdToken();

                onReturnedFromGoogleIdToken(email, displayName, familyName, idToken, 0, "");

            } catch (ApiException e) {
                String statusMessage = CommonStatusCodes.getStatusCodeString(e.getStatusCode());

                onReturnedFromGoogleIdToken("", "", "", "", e.getStatusCode(), statusMessage );
            }

        }
        else if(requestCode == GOOGLESIGNIN_REQUEST_CODE)
        {
            // Result from GoogleSignInActivity: on RESULT_OK its data array replaces mSignInData,
            // native code receives only the boolean, and details are read later through the
            // getters.
            boolean signInResult = resultCode == Activity.RESULT_OK;

            String debugMsg = "";

            if(signInResult) {
                String[] returnData = data.getStringArrayExtra(GoogleSignInActivity.EXTRA_DATA_TAG);
                mSignInData = returnData;

                debugMsg = "Received the following sign in data: \n"
                        + mSignInData[googleSignInDataIndex_email] + "\n"
                        + mSignInData[googleSignInDataIndex_uid] + "\n"
                        + mSignInData[googleSignInDataIndex_displayName] + "\n"
                        + mSignInData[googleSignInDataIndex_provider];
            }
            else
            {
                debugMsg = "Google sign in was cancelled!";
            }

            Log.i(TAG, debugMsg);

            onReturnedFromGoogleSignIn(signInResult);

            Log.i(TAG, "onActivityResult release lock.");
        }
        else if(requestCode == APPLESIGNIN_REQUEST_CODE) {

            // Result from AppleSignInActivity, an eight-string array ordered email, first name,
            // last name, access token, refresh token, ID token, nonce, error message; email,
            // names, ID token, nonce and message are passed to native code, and a cancelled run
            // sends empty fields with a cancellation message.
            boolean signInResult = resultCode == Activity.RESULT_OK;

            String email = "";
            String firstName = "";
            String lastName = "";
            String accessToken = "";
            String idToken = "";
            String nonce = "";
            String refreshToken = "";

            String errorMsg = "";

            if(signInResult) {
                String[] returnData = data.getStringArrayExtra(AppleSignInActivity.EXTRA_DATA_TAG);

                email = returnData[0];
                firstName = returnData[1];
                lastName = returnData[2];
                accessToken = returnData[3];
                refreshToken = returnData[4];
                idToken = returnData[5];
                nonce = returnData[6];
                errorMsg = returnData[7];
            }
            else
            {
                errorMsg = "Apple sign in was cancelled!";
            }

            onReturnedFromAppleIdToken(email, firstName, lastName, idToken, nonce, errorMsg);

            Log.i(TAG, "onActivityResult release lock.");
        }
        else {
            // Photo, file and folder pickers share one native callback; a non-OK result sends
            // false with an empty path.
            String pathFound = "";
            boolean result = false;
            if (requestCode == PHOTO_REQUEST_CODE) {
                result = resultCode == Activity.RESULT_OK;

                if(result) {
                    pathFound = PathUtil.getPath(this, data.getData());
                }
            } else if (requestCode == FILE_REQUEST_CODE) {
                result = resultCode == Activity.RESULT_OK;

                if(result) {
                    Uri uri = data.getData();

                    // A null path, or one that does not exist on disk, triggers the remote copy
                    // below, named by the document's display name.
                    pathFound = PathUtil.getPath(this, uri);
                    // If we can't get a local path, try to download the file.
                    if(pathFound == null || !new File(pathFound).exists()) {
                        pathFound = PathUtil.downloadFromRemote(this, uri, PathUtil.getDisplayName(this, uri));
                        // Download failed? Then we have no file to found.
                        if(pathFound.isEmpty())
                            result = false;
                    }
                }
            } else if (requestCode == FOLDER_REQUEST_CODE) {
                result = resultCode == Activity.RESULT_OK;

                if (result) {
                    ExFilePickerResult res = ExFilePickerResult.getFromIntent(data);
                    if (res != null && res.a() > 0) {
                        // Joins res.i() with the first entry of res.g() when res.a() is positive;
                        // otherwise the path stays empty while result stays true.
                        pathFound = res.i() + (String) res.g().get(0);
                    }
                }

            } else {
                return;
            }

            onReturnedFromFindFile(result, pathFound);
        }
    }

    /**
     * Shows an image in another app through a FileProvider URI with read access granted; the
     * authority is the package name plus .fileprovider and must match the provider in the
     * manifest.
     */
    void openViewImageIntentForFile(final String filePath) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                File file = new File(filePath);
                Uri uri = FileProvider.getUriForFile(Dot3dActivity.this, getPackageName() + ".fileprovider", file);
                Intent intent = new Intent();
                intent.setAction(android.content.Intent.ACTION_VIEW);
                intent.setDataAndType(uri, "image/*");
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                Dot3dActivity.this.startActivity(intent);
            }
        });
    }

    /**
     * UI-thread task that fills both fields in MiB by dividing bytes by 1048576, then notifies a
     * waiter; a failure is rethrown as RuntimeException before the notify step.
     */
    private class MemoryInfoTask implements Runnable {
        long totalMemory = 0;
        long availableMemory = 0;

        @Override
        public void run() {
            try {
                ActivityManager.MemoryInfo memInfo = new ActivityManager.MemoryInfo();
                ActivityManager manager = (ActivityManager) Dot3dActivity.this.getSystemService(Context.ACTIVITY_SERVICE);
                manager.getMemoryInfo(memInfo);
                availableMemory = memInfo.availMem / 1048576L;
                totalMemory = memInfo.totalMem / 1048576L;
            } catch (Exception e) {
                throw new RuntimeException("Cannot get memory info!");
            }

            synchronized(this) {
                this.notify();
            }
        }
    }

    /**
     * Sets up in a fixed order: analytics, screen-on flag and wake lock, the task-root check,
     * start-intent and saved-state notices, temp dir, Tango, Firebase, OpenNI driver files, device
     * rotation table, sensor handles and the proj database.
     */
    @SuppressLint("InvalidWakeLockTag")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sAnalytics = GoogleAnalytics.getInstance(this);
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        // Add this to prevent app to turn off screen while not touched
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        // Created before the task-root check, so the field is set before the early return.
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Dot3D WakeLock");

        // An instance that is not the task root relaunches through handleNoTaskRootPunkBehavior,
        // which ends the process, so nothing below runs for it.
        if (!isTaskRoot()) {
            Log.e(TAG, "OnCreate(): We're not task root!");
            // There should only be one displayed Dot3D activity, finish all Dot3D activities in the task.
            handleNoTaskRootPunkBehavior(getIntent());
            return;
        }
        else {
            // Runs MemoryInfoTask inline on this thread just for logging.
            printMemoryInfo();
        }

        mIsInfipointsInstalled = PTools.isPackageInstalled("jp.elysium.InfiPoints", getPackageManager());

        // The cached dir is created before intents are resolved, since getFilePathFromIntent hands
        // it to PTools.filePathFromUri.
        File directory = new File(CACHED_FILE_STORAGE_DIR);
        directory.mkdirs();

        // A launch intent with an action is resolved to a file path and forwarded only when a path
        // was found.
        Intent startIntent = getIntent();
        if (startIntent != null && startIntent.getAction() != null) {
            String path = getFilePathFromIntent(startIntent);
            if(path != null) { // We don't want to call functions with null in case user adds some error handling in the native method.
                onReceivedStartWithFileLoadIntent(path);
            }
        }

        // A non-null bundle means the activity is being recreated, and native code is told to
        // restore its saved state.
        if (savedInstanceState != null) {
            onReceivedStartWithSaveState();
        }

        // Temp folder in the app cache; native code receives its path only after it has been
        // created.
        mTempDirPath = getApplicationContext().getCacheDir().getAbsolutePath() + "/Dot3DTemp";
        File tempDirFile = new File(mTempDirPath);
        tempDirFile.mkdirs();
        onHaveTempFilePath(mTempDirPath);

        if(sUsingTango)
        {
            mTangoServiceConnection = new ServiceConnection() {
                @Override
                public void onServiceDisconnected(ComponentName name) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Tango is reported with vendor and product 0 and the fixed path
                            // TangoDevice, for both connect and disconnect.
                            onJavaSensorDisconnected(0,0, "TangoDevice");
                        }
                    });
                }

                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                    TangoConnectionManager.onTangoServiceConnected(service);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            onJavaSensorConnected(0, 0,"TangoDevice","","");
                        }
                    });
                }
            };

            TangoConnectionManager.tangoOnCreate(this);
            mTangoConnectionManager = new TangoConnectionManager(mTangoServiceConnection);
        }
        else {
            PLog.i("Not using Tango");
        }

        mFirebaseAuth = FirebaseAuth.getInstance();

        // Firebase requires persistence to be enabled before the database is used in any other
        // way, which is why this runs during onCreate.
        FirebaseDatabase.getInstance().setPersistenceEnabled(true);

        mOpenNiDriverDir = getApplicationContext().getFilesDir() + "/niDrivers";
        // Prepares the OpenNI files on every start, overwriting the earlier copies, so the stored
        // depth preference is written to PS1080.ini again each time.
        mSupportsOpenNi = setupNiDriverFiles();

        // Device Orientation Check.
        mOrientationChangedRunnable = new Runnable() {
            @Override
            public void run() {
                mDeviceOrientation = getWindowManager().getDefaultDisplay().getRotation();
            }
        };

        // The screen size at start-up is passed to the device info constructor chosen by model
        // name.
        Point screenDimensions = new Point();
        getWindowManager().getDefaultDisplay().getSize(screenDimensions);
        mFullSize = screenDimensions;
        // Matching tests substrings of Build.MODEL in order, so the SHIELD Tablet test must stay
        // before the plain SHIELD test; a model matching none of them gets DefaultDeviceInfo.
        String model = Build.MODEL;
        // Nexus 7
        if (model.contains("Nexus 7")) {
            mDeviceUsed = new Nexus7Info(mFullSize.x, mFullSize.y);
        }
        // Nexus 10
        else if (model.contains("Nexus 10")) {
            mDeviceUsed = new Nexus10Info(mFullSize.x, mFullSize.y);
        }
        // Nvidia Shield Tablet
        else if(model.contains("SHIELD Tablet")) {
            mDeviceUsed = new NvidiaShieldTabletInfo(mFullSize.x, mFullSize.y);
        }
        // Nvidia Shield
        else if(model.contains("SHIELD")) {
            mDeviceUsed = new NvidiaShieldInfo(mFullSize.x, mFullSize.y);
        }
        else if(model.contains("TegraNote")) {
            mDeviceUsed = new NvidiaTegraNoteInfo(mFullSize.x, mFullSize.y);
        }
        else if(model.contains("HP Slate7 Extreme")) {
            mDeviceUsed = new HpSlate7ExtremeInfo(mFullSize.x, mFullSize.y);
        }
        else if(model.contains("HP Slate 8 Pro")) {
            mDeviceUsed = new HpSlate8ProInfo(mFullSize.x, mFullSize.y);
        }
        else if(model.contains("Nexus 5")) {
            mDeviceUsed = new Nexus5Info(mFullSize.x, mFullSize.y);
        }
        else if(model.contains("SM-T320")) {
            mDeviceUsed = new SamsungGalaxyTabPro84Info(mFullSize.x, mFullSize.y);
        }
        else if(model.contains("ardbeg")) {
            mDeviceUsed = new ArdbegInfo(mFullSize.x, mFullSize.y);
        }
        else if(model.contains("SM-T700")) {
            mDeviceUsed = new SamsungGalaxyTabS84Info(mFullSize.x, mFullSize.y);
        } else if (model.contains("FZ-B2B")) {
            mDeviceUsed = new PanasonicFZB2Info(mFullSize.x, mFullSize.y);
        }else if (model.contains("SM-T813") || model.contains("SM-T819")) {
            mDeviceUsed = new SamsungGalaxyTabS2(mFullSize.x, mFullSize.y);
        }else if (model.contains("SM-T713") || model.contains("SM-T719")) {
            mDeviceUsed = new SamsungGalaxyTabS28(mFullSize.x, mFullSize.y);
        }else if (model.contains("SM-T580")) {
            mDeviceUsed = new SamsungGalaxyTabA6(mFullSize.x, mFullSize.y);
        } else if(model.contains("SM-T377")) {
            mDeviceUsed = new SamsungGalaxyTabE8(mFullSize.x, mFullSize.y);
        } else if(model.contains("PB2-690M")) {
            mDeviceUsed = new LenovoPhab2ProInfo(mFullSize.x, mFullSize.y);
        } else if(model.contains("Pixel C")) {
            mDeviceUsed = new GooglePixelCInfo(mFullSize.x, mFullSize.y);
        } else if(model.contains("BTV-DL09")) {
            mDeviceUsed = new HuaweiMediaPadM38(mFullSize.x, mFullSize.y);
        } else if(model.contains("P008")) {
            mDeviceUsed = new AsusZenPad3_80(mFullSize.x, mFullSize.y);
        }

        else{
            mDeviceUsed = new DefaultDeviceInfo(mFullSize.x, mFullSize.y);
        }
        SensorManager sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        // getDefaultSensor returns null on devices without that sensor type; startGyro and
        // startGravity check the system features before registering.
        mGyroscope = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);

        mGravity = sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);

        // Installs the proj database from the assets into Dot3D/proj_db on external storage.
        String projDbPath = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Dot3D/proj_db/";
        PathUtil.installProjDbFromAssets(getAssets(), projDbPath);
    }

    /**
     * Releases the wake lock, empties the temp folder, closes USB connections and tells native
     * code before removing the task on Lollipop and later.
     */
    @Override
    protected void onDestroy() {
        if(wakeLock.isHeld()) {
            wakeLock.release();
        }
        PathUtil.deleteFolderContents(this.getApplicationContext(), mTempDirPath);
        // Disconnect from device
        if(mUsbConnectionManager != null) {
            mUsbConnectionManager.closeConnections();
        }
        writeToPlog("Android: Destroy");

        onOsRequestsAppDestroy();

        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP){
            finishAndRemoveTask();
        }
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        writeToPlog("Android: onLowMemory.");
        super.onLowMemory();
    }

    /**
     * A new intent reaching an instance that is not the task root relaunches as in onCreate;
     * intents with neither data nor a shared_file_path extra are ignored, and the rest load the
     * resolved path or show a toast when it is null or empty.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        if (!isTaskRoot()) {
            // There should only be one displayed Dot3D activity, finish all Dot3D activities in the task.
            Log.e(TAG, "onNewIntent(): We're not task root!");
            handleNoTaskRootPunkBehavior(intent);
            return;
        }

        if(intent.getData() == null && !intent.hasExtra("shared_file_path"))
           return;

        String path = getFilePathFromIntent(intent);
        if( path != null && !path.isEmpty())
            onReceivedFileLoadIntent(path);
        else
            PTools.toast("The requested file could not be loaded in Dot3D", Dot3dActivity.this);
    }

    /**
     * Saves native state before pausing, unbinds Tango only while native code reports tracking,
     * and stops orientation polling by removing the pending check.
     */
    @Override
    protected void onPause() {
        writeToPlog("Android: Pause.");
        saveState();
        if(sUsingTango) {
            TangoConnectionManager.tangoOnPause();
            if(getIsTracking()) {
                mTangoConnectionManager.unbindTangoService(this);
            }
        }

        // We stop tracking device flips here too
        mScreenOrientationDetectorHandler.removeCallbacks(mOrientationCheckRunnable);

        super.onPause();
        onJavaAppPause();
    }

    @Override
    protected void onRestart() {
        writeToPlog("Android: Restart.");
        onJavaAppRestart();
        super.onRestart();
    }

    /**
     * Binds Tango when it is available and restarts orientation polling; post runs the first check
     * on a later turn of the main loop, and the task then reposts itself every two seconds.
     */
    @Override
    protected void onResume() {
        writeToPlog("Android: Resume.");
        if(sUsingTango) {
            mTangoConnectionManager.bindTangoService(this);
        }

        // We start tracking the device orientation here
        mScreenOrientationDetectorHandler.post(mOrientationCheckRunnable);

        super.onResume();
        onJavaAppResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        writeToPlog("onSaveInstanceState.");
    }

    /**
     * Lets native code start a media scan of a saved path on the UI thread.
     */
    public void onSavedFileNative(final String path) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                updateFileSystem(path);
            }
        });
    }

    /**
     * Maps gyro and gravity samples into the app's axes and releases start callers that wait for a
     * first sample.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        Sensor sensor = event.sensor;
        if (sensor == mGyroscope) {
            // The first two gyro samples are reported as zero
            if (mGyroscopeCounter < 2) {
                mGyroscopeValues[0] = 0.0f;
                mGyroscopeValues[1] = 0.0f;
                mGyroscopeValues[2] = 0.0f;
            } else {
                if(mDeviceUsed != null) {

                    // The 3x3 integer matrix from the model-specific DeviceInfo remaps raw axes;
                    // rows (0,1,0), (1,0,0), (0,0,1) turn raw (1,2,3) into (2,1,3), and
                    // ROTATION_270 then gives (-2,-1,3).
                    int[][] orientations = mDeviceUsed.getGyroRotationTransform();

                    mGyroscopeValues[0] = (orientations[0][0] * event.values[0] + orientations[0][1] * event.values[1] + orientations[0][2] * event.values[2]);
                    mGyroscopeValues[1] = (orientations[1][0] * event.values[0] + orientations[1][1] * event.values[1] + orientations[1][2] * event.values[2]);
                    mGyroscopeValues[2] = (orientations[2][0] * event.values[0] + orientations[2][1] * event.values[1] + orientations[2][2] * event.values[2]);

                    if(mDeviceOrientation == Surface.ROTATION_270) {
                        // Flip X and Y
                        mGyroscopeValues[0] = -mGyroscopeValues[0];
                        mGyroscopeValues[1] = -mGyroscopeValues[1];

                    }
                }
                else {
                    // Samples that arrive before mDeviceUsed exists leave the previous values in
                    // place.
                    PLog.e("Getting gyro feed but do not know device yet");
                }

                if(mWaitForFirstGyroResult) { // If we're waiting for the first gyro result
                    mWaitForFirstGyroResult = false; //Mark this feed as processed
                    mWaitForFirstGyroResultSemaphore.release(); //Release the lock
                }
            }
            // Counts every event, zeroed ones included, so the third event is the first one
            // transformed.
            mGyroscopeCounter++;

        } else if (sensor == mGravity) {
            // Gravity swaps X and Y, so raw (1, 9.8, 0.2) becomes (9.8, 1, 0.2), and (-9.8, -1,
            // 0.2) in ROTATION_270.
            mGravityValues[0] = event.values[1];
            mGravityValues[1] = event.values[0];
            mGravityValues[2] = event.values[2];


            if(mDeviceOrientation == Surface.ROTATION_270) {
                // Flip X/Y
                mGravityValues[0] = -mGravityValues[0];
                mGravityValues[1] = -mGravityValues[1];
            }

            javaGravityUpdate(mGravityValues[0], mGravityValues[1], mGravityValues[2]); // Need to send the value every cycle

            if(mWaitForFirstGravityResult) { // If we're waiting for the first gravity result
                mWaitForFirstGravityResult = false; //Mark this feed as processed
                mWaitForFirstGravityResultSemaphore.release(); //Release the lock
            }
        }
    }

    @Override
    protected void onStart() {
        Log.i(TAG, "onStart BuildSDK: "+Build.VERSION.SDK_INT);
        writeToPlog("Android: Start.");
        super.onStart();
    }

    @Override
    protected void onStop() {
        writeToPlog("Android: Stop.");
        onJavaAppStop();
        super.onStop();
    }

    @Override
    public void onTrimMemory(int level) {
        writeToPlog("Android: onTrimMemory " + level + ".");
        super.onTrimMemory(level);
    }

    /**
     * On gaining focus the last orientation requested is landscape, and losing focus hands
     * orientation back to the sensor; native code is told of the change after the request.
     */
    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if(hasFocus) {
            boolean isNvidiaShieldTablet = Build.MANUFACTURER.toUpperCase().contains("NVIDIA")
                    && Build.MODEL.toUpperCase().contains("SHIELD");

            if(isNvidiaShieldTablet) {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            }

            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }

        onJavaAppFocusChanged(hasFocus);
    }

    /**
     * Opens a file in another app through a FileProvider URI, typing it from the text after the
     * last dot, e.g. model.obj gives obj; with no dot the whole path is looked up, and an unknown
     * extension yields a null MIME type.
     */
    public void openFileExternally(String filePath) {

        String ext = filePath.substring(filePath.lastIndexOf('.') + 1);
        String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);

        File file = new File(filePath);

        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.setDataAndType(FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".fileprovider", file), mime);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        startActivity(intent);
    }

    /**
     * Shows the privacy notice once per install, keyed by the HaveShownPP preference, which is
     * written as soon as the dialog is shown, whether or not OK is pressed.
     */
    void showPrivacyPolicyDialogForFirstTime() {
        // Only show the dialog once.
        SharedPreferences pref = getPreferences(MODE_PRIVATE);
        if(pref.getBoolean("HaveShownPP", false))
            return;

        String text =
                "PointWorks is committed to protecting your private information.\n" +
                "You can find a link to our privacy policy below and in the Settings --> About dialog.\n\n" +
                "https://www.pointworks.example/privacypolicy.html";
        final SpannableString s = new SpannableString(text);

        // Linkify turns the URL in the text into a clickable span.
        int linkMask = Linkify.ALL;
        Linkify.addLinks(s, linkMask);

        AlertDialog d = new AlertDialog.Builder(this)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setMessage(s)
                .create();
        // Links respond only after a LinkMovementMethod is set on the message view, and that view
        // is looked up after show() has built the dialog.
        d.show();

        ((TextView)d.findViewById(android.R.id.message)).setMovementMethod(LinkMovementMethod.getInstance());

        // Save key to shared preferences
        pref.edit().putBoolean("HaveShownPP",true).commit();
    }

    /**
     * UI-thread wrapper for native callers.
     */
    private void showPrivacyPolicyDlgIfNecessary() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showPrivacyPolicyDialogForFirstTime();
            }
        });
    }

    /**
     * On the UI thread, empties the cached dir, finishes the task and then ends the process with
     * System.exit.
     */
    public void quitApp() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Log.i("Dot3dActivity", "Quit App Requested!");
                PTools.deleteFolderContent(new File(CACHED_FILE_STORAGE_DIR));

                if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP){
                    finishAndRemoveTask();
                }
                else {
                    finishAffinity();
                };

                System.exit(0);
            }
        });
    }

    public void removeTempFiles() {
        PathUtil.deleteFolderContents(this.getApplicationContext(), mTempDirPath);
    }

    /**
     * Emails only the last path of a newline-separated list, e.g. a.png and b.png give b.png; an
     * empty list string sends nothing.
     */
    public void sendLatestScreenShot(String screenShotPaths) {
        final String[] pathList = screenShotPaths.split("\n");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(pathList.length > 0 && pathList[pathList.length - 1].length() > 0) {
                    mEmail = new EmailComposer(false);
                    mEmail.setSubject("PointWorks Scan Data");
                    mEmail.setBody("Hi,\n\nPlease see attached for an image of a PointWorks 3D scan, sent from Dot3D on Android. For more information on PointWorks handheld 3D scanning, please visit https://www.pointworks.example.\n\nThank you!");
                    mEmail.addAttachment(pathList[pathList.length - 1], Dot3dActivity.this);
                    mEmail.send(Dot3dActivity.this);
                }
            }
        });
    }

    /**
     * Emails every non-empty path, using the multi-send action when the split gives more than one
     * entry.
     */
    public void sendAllScreenShots(String screenShotPaths) {
        final String[] pathList = screenShotPaths.split("\n");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mEmail = new EmailComposer(pathList.length > 1);
                mEmail.setSubject("PointWorks Scan Data");
                mEmail.setBody("Hi,\n\nPlease see attached for images of a PointWorks 3D scan, sent from Dot3D on Android. For more information on PointWorks handheld 3D scanning, please visit https://www.pointworks.example.\n\nThank you!");

                for(int i = 0; i < pathList.length; ++i) {
                    if(pathList[i].length() > 0) {
                        mEmail.addAttachment(pathList[i], Dot3dActivity.this);
                    }
                }
                mEmail.send(Dot3dActivity.this);
            }
        });
    }

    /**
     * Emails one dp file with a fixed message, on the UI thread.
     */
    public void sendDpFile(final String dpFilePath) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mEmail = new EmailComposer(false);
                mEmail.setSubject("PointWorks Scan Data");
                mEmail.setBody("Hi,\n\nPlease see attached for a PointWorks .DP point cloud file, sent from Dot3D on Android. If you haven't done so already, you will also want to download Dot3D to have a look at the data on Windows or Android:\n\nDot3D Edit Direct Download for Windows/Android: https://www.pointworks.example/dot3ddl\nActivate with free 14-day trial license: https://www.pointworks.example/dot3dlic\n\nDot3D View on Google Play for Android: https://www.pointworks.example/dot3dview (free viewer, no export)\n\nFor more information on PointWorks handheld 3D scanning, please visit https://www.pointworks.example.\n\nThank you!");
                mEmail.addAttachment(dpFilePath, Dot3dActivity.this);
                mEmail.send(Dot3dActivity.this);
            }
        });
    }

    /**
     * Same assembly as sendAllScreenShots, for dp files.
     */
    public void sendDpFiles(String dpFilePaths) {
        final String[] pathList = dpFilePaths.split("\n");
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mEmail = new EmailComposer(pathList.length > 1);
                mEmail.setSubject("PointWorks Scan Data");
                mEmail.setBody("Hi,\n\nPlease see attached for PointWorks .DP point cloud files, sent from Dot3D on Android. If you haven't done so already, you will also want to download Dot3D to have a look at the data on Windows or Android:\n\nDot3D Edit Direct Download for Windows/Android: https://www.pointworks.example/dot3ddl\nActivate with free 30-day trial license: https://www.pointworks.example/dot3dlic\n\nDot3D View on Google Play for Android: https://www.pointworks.example/dot3dview (free viewer, no export)\n\nFor more information on PointWorks handheld 3D scanning, please visit https://www.pointworks.example.\n\nThank you!");
                for(int i = 0; i < pathList.length; ++i) {
                    if(pathList[i].length() > 0) {
                        mEmail.addAttachment(pathList[i], Dot3dActivity.this);
                    }
                }
                mEmail.send(Dot3dActivity.this);
            }
        });
    }

    private void addEmailFileAttachment(String filePath) {
    }

    /**
     * Starts an activity for a custom action with the raw file path in the point_data_path extra,
     * on the UI thread.
     */
    public void sendToInfipoints(final String filePath) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                File file = new File(filePath);
                Uri path = FileProvider.getUriForFile(Dot3dActivity.this, getPackageName() + ".fileprovider", file);
                String action = "android.intent.action.infipoints.CREATEPRIMITIVES";
                Intent intent = null;
                String Extra_PTS_PATH = "point_data_path";
                intent = new Intent(action);
                intent.putExtra(Extra_PTS_PATH, filePath);
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivity(intent);
            }
        });
    }

    /**
     * Launches the target package with the file path extra, or opens its store page through a
     * market URI when the package has no launch intent; NEW_TASK is added in both cases.
     */
    public void sendToPlatinumStairlifts(final String filePath) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final String packageName = "cloud.vertx.platinum";
                Intent intent = getPackageManager().getLaunchIntentForPackage(packageName);
                if (intent == null) {
                    intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse("market://details?id=" + packageName));
                }
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("point_data_path", filePath);
                startActivity(intent);
            }
        });
    }

    // Send a registration to the cloud.
    // Returns a value to indicate whether or not we were successful in sending the registration.
    boolean sendUserRegistrationData(final String data) {
        // Blocking call for a caller off the UI thread: shows a progress dialog, signs in
        // synchronously, sends the data, then reports on the UI thread and returns true only for
        // RESULT_SUCCESS.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(mProgressDialog == null)
                    mProgressDialog = ProgressDialog.show(Dot3dActivity.this, "Registering...", "Thank you for letting us know more about you.\n\nPlease wait.", true, false);

            }
        });

        boolean result = false;

        // Try to user sign in to Firebase
        boolean signedIn = tryUserFirebaseEmailPWSignIn();

        // A failed sign-in skips sending, shows a toast, logs and closes the dialog, leaving
        // result false.
        if(!signedIn) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    PTools.toast("Could not sign in as a user. Please check your internet connection.", Dot3dActivity.this);
                    writeToPlog("sendUserRegistrationData(): Could not sign in user or no internet!");
                    dismissProgressDialog();

                }
            });
        }
        else {

            FirebaseDot3dUserManager manager = new FirebaseDot3dUserManager(mFirebaseAuth, this);
            // sendRegData returns one of the FirebaseDot3dUserManager result codes, mapped below
            // to a toast and a log line.
            final int regResult = manager.sendRegData(data);

            result = regResult == FirebaseDot3dUserManager.RESULT_SUCCESS;

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String logStr;
                    if(regResult == FirebaseDot3dUserManager.RESULT_SUCCESS) {
                        logStr = "sendUserRegistrationData(): Successfully signed-in and registered user " + mFirebaseAuth.getCurrentUser().getUid();
                    }
                    else {
                        if(regResult == FirebaseDot3dUserManager.RESULT_FAIL_NO_INTERNET)
                        {
                            PTools.toast("No internet connection. Please connect to the internet and try again.", Dot3dActivity.this);
                            logStr = "sendUserRegistrationData(): RESULT_FAIL_NO_INTERNET!";
                        }
                        else {
                            PTools.toast("An error happened while trying to register the user. Please try again.", Dot3dActivity.this);
                            if (regResult == FirebaseDot3dUserManager.RESULT_FAIL_NO_SIGNED_IN_USER) {
                                logStr = "sendUserRegistrationData(): RESULT_FAIL_NO_SIGNED_IN_USER!";
                            } else if (regResult == FirebaseDot3dUserManager.RESULT_FAIL_DATABASE_WRITE) {
                                logStr = "sendUserRegistrationData(): RESULT_FAIL_DATABASE_WRITE!";
                            } else {
                                logStr = "sendUserRegistrationData(): RESULT_FAIL_OTHER_REASON!";
                            }
                        }
                    }
                    writeToPlog(logStr);
                    dismissProgressDialog();
                }
            });
        }

        return result;
    }

    /**
     * Must run on the UI thread; clearing the field lets the next registration show a fresh
     * dialog.
     */
    private void dismissProgressDialog() {
        if(mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
            mProgressDialog = null;
        }
    }

    /**
     * Starts AppleSignInActivity on the UI thread with the cloud-dev flag and returns true at
     * once; the outcome arrives in onActivityResult.
     */
    boolean tryAppleSignIn() {
        final Intent intentApple = new Intent(Dot3dActivity.this, AppleSignInActivity.class);
        intentApple.putExtra("CLOUD_DEV", mCloudDev);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mSignInData = null;
                startActivityForResult(intentApple, APPLESIGNIN_REQUEST_CODE);

            }
        });

        return true;
    }

    private GoogleSignInClient mGoogleSignInClient;

    /**
     * Requests an ID token and email: an account still reported by getLastSignedInAccount goes
     * straight to native code with code 0, otherwise the sign-in UI opens and its result arrives
     * under RC_SIGN_IN; returns true in both cases.
     */
    boolean tryGetGoogleIdToken() {
        // Build GoogleSignInOptions requesting an ID token for the client Id
        GoogleSignInOptions googleSignInOptions = new GoogleSignInOptions.Builder(
                GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com")
                .requestEmail()
                .build();

        mGoogleSignInClient = GoogleSignIn.getClient(this, googleSignInOptions);
        mGoogleSignInClient.signOut(); // Clear the prior stored sign in from Play Services.
        GoogleSignInAccount account = GoogleSignIn.getLastSignedInAccount(Dot3dActivity.this);
        if (account != null) {
            // The user has already signed in...
            String email = account.getEmail();
            String displayName = account.getGivenName();
            String familyName = account.getFamilyName();
            final String idToken = account.getIdToken();

            onReturnedFromGoogleIdToken(email, displayName, familyName, idToken, 0, "");
        }
        else
        {
            Intent signInIntent = mGoogleSignInClient.getSignInIntent();
            startActivityForResult(signInIntent, RC_SIGN_IN);
        }

        return true;
    }

    /**
     * Starts GoogleSignInActivity with the silentMode flag and returns true at once; mSignInData
     * is cleared on the UI thread just before the launch.
     */
    boolean tryUserGoogleSignIn(final boolean silentMode) {
        final Intent intent = new Intent(Dot3dActivity.this, GoogleSignInActivity.class);
        Log.i(TAG, "tryUserGoogleSignIn silent: " + silentMode);
        intent.putExtra("silentMode", silentMode);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mSignInData = null;
                startActivityForResult(intent, GOOGLESIGNIN_REQUEST_CODE);

            }
        });

        return true;
    }

    /**
     * Stores both values on the UI thread, so a read right after this call may still see the
     * placeholders.
     */
    public void setDot3dInfo(final String key, final String filePath) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mActivationKey = key;
                mCalibrationFilePath = filePath;
                PLog.i("Set Activation Key, calib. file path: "+filePath);
            }
        });
    }

    /**
     * Replaces every /sdcard in the path with the absolute external storage root, throws
     * RuntimeException if the result does not exist, and asks the media scanner to index it with
     * the MIME string folder or file.
     */
    public void updateFileSystem(String file_folder) {

        String path =  new String(file_folder).replace("/sdcard", Environment.getExternalStorageDirectory().getAbsolutePath());
        File scan_file = new File(path);
        if (!scan_file.exists())
            throw new RuntimeException("updateFileSystem(): Could not find the file or folder provided!");

        MediaScannerConnection.OnScanCompletedListener onScanListener = new MediaScannerConnection.OnScanCompletedListener() {
            @Override
            public void onScanCompleted(String path, Uri uri) {
                Log.i("ExternalStorage", "Scanned " + path + ":");
                Log.i("ExternalStorage", "-> uri=" + uri);
            }
        };
        if (scan_file.isDirectory())
            MediaScannerConnection.scanFile(this, new String[]{path}, new String[]{"folder"}, onScanListener);
        else
            MediaScannerConnection.scanFile(this, new String[]{path}, new String[]{"file"}, onScanListener);
    }



    /**
     * Collects FileProvider URIs and sends them through a chooser; the action is fixed at
     * construction by sendMultiple.
     */
    private static class EmailComposer {
        Intent intent = null;
        ArrayList<Uri> attachments = null;

        public EmailComposer(boolean sendMultiple) {
            intent = sendMultiple ?
                    new Intent(Intent.ACTION_SEND_MULTIPLE) :
                    new Intent(android.content.Intent.ACTION_SEND);
            intent.setType("text/plain");
            attachments = new ArrayList<>();
        }

        /**
         * Does nothing without attachments; one attachment on a single-send intent goes as one
         * EXTRA_STREAM Uri, and every other case, including one attachment on a multi-send intent,
         * goes as an ArrayList.
         */
        public void send(Context context) {
            if(attachments.isEmpty()) {
                return;
            }

            if(attachments.size() < 2 && !Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
                Uri uri = attachments.get(0);
                intent.putExtra(Intent.EXTRA_STREAM, uri);
            }
            else {
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, attachments);
            }

            // setFlags replaces any earlier flags; the read grant lets the receiving app open the
            // URIs.
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(Intent.createChooser(intent, "Send..."));
        }

        /**
         * Missing or unreadable files are skipped without notice, so send may end with nothing to
         * send.
         */
        public void addAttachment(String path, Context context) {
            File file = new File(path);
            if (file.exists() && file.canRead()) {
                Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
                attachments.add(uri);
            }
        }

        public void setSubject(String subject) {
            intent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        }

        public void setBody(String body) {
            intent.putExtra(android.content.Intent.EXTRA_TEXT, body);
        }
    }

    /**
     * Base for UI-thread tasks used with wait/notify: the caller holds the task's monitor, posts
     * it and waits, and run executes the subclass work and then notifies; an exception from
     * execute is rethrown as RuntimeException before the notify.
     */
    private abstract class AsyncTaskBase implements Runnable {
        protected Context context = null;

        public AsyncTaskBase(Context context) {
            this.context = context;
        }

        protected abstract void execute();

        @Override
        public void run() {
            try {
                execute();
            }
            catch(Exception e) {
                throw new RuntimeException("AsyncStuffBase could not complete task!");
            }
            synchronized (this)
            {
                this.notify();
            }
        }
    }

    /**
     * Collects account names that match the email pattern, each prefixed with a slash, so two
     * matching accounts give two slash-led names; emailList stays null with no accounts and is
     * empty when none match.
     */
    private class AccountEmailTask extends AsyncTaskBase {
        String emailList = null;

        public AccountEmailTask(Context context) {
            super(context);
        }

        @Override
        protected void execute() {
            emailList = null;
            final Pattern emailPattern = Patterns.EMAIL_ADDRESS;
            Account [] accountList = AccountManager.get(context).getAccounts();
            if(accountList.length > 0) {
                emailList = "";
                for(Account account: accountList) {
                    if(emailPattern.matcher(account.name).matches()) {
                        emailList += "/" + account.name;
                    }
                }
            }
        }
    }

    /**
     * True only when the installer package name equals com.android.vending; a null installer name
     * counts as false.
     */
    private class PlayStoreCheckTask extends AsyncTaskBase {
        boolean installedFromPlayStore = false;

        public PlayStoreCheckTask(Context context) {
            super(context);
        }

        @Override
        protected void execute() {
            final String apkInstallerPackageName = context.getPackageManager().getInstallerPackageName(context.getPackageName());
            installedFromPlayStore = false;
            if (apkInstallerPackageName != null && apkInstallerPackageName.equals("com.android.vending"))
            {
                installedFromPlayStore = true;
            }
        }
    }

    /**
     * One permission request as a UI task, possibly split into two steps by an explainer dialog;
     * it settles the barrier itself or leaves that to onRequestPermissionsResult.
     */
    private class PermissionRequestTask extends AsyncTaskBase {

        private Activity activity = null;
        private String permission = null;
        private int requestCode = -1;
        /**
         * Marks that the explainer was just shown, so the execute called from Continue goes
         * straight to the request.
         */
        private boolean explainerShown = false;

        public PermissionRequestTask(Activity activity, String permission, int requestCode) {
            super(activity);
            this.activity = activity;
            this.permission = permission;
            this.requestCode = requestCode;
        }

        /**
         * Picks a title and text for known permissions, with a generic text naming the permission
         * otherwise; the dialog cannot be cancelled, and Continue records the preference and calls
         * execute again.
         */
        private void showPermissionExplainer() {
            String title = "Permission required";
            String description = "Dot3D needs your permission " + permission + " to operate.";
            if(permission.equals(Manifest.permission.CAMERA)) {
                title = "Permission to access the device camera";
                description = "To create new 3D scans Dot3D needs your permission to access your device's camera.\n\nPlease grant this permission to Dot3D in the following dialog.";
            }
            else if(permission.equals(Manifest.permission.GET_ACCOUNTS)) {
                title = "Permission to access your Google Accounts";
                description = "Dot3D needs your permission to access your Google Accounts." +
                              " This is required to pre-populate the email-address field when you register your copy of Dot3D with PointWorks.\n\n" +
                              "Dot3D will NOT read, store or send any account or contact information other than your Google account's email address.";
            }
            else if(permission.equals(Manifest.permission.ACCESS_COARSE_LOCATION) || permission.equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
                title = "Permission to access location information";
                description = "Dot3D needs your permission to access information about the device's current location.\n" +
                              "This feature is required to geo-locate new scans that you take with Dot3D.\n\n" +
                              "Please grant this permission to Dot3D in the following dialog.";
            }
            else if(permission.equals(Manifest.permission.READ_EXTERNAL_STORAGE)) {
                title = "Permission to read from storage";
                description = "To read existing 3D scans Dot3D requires read-access to your device common storage.\n\nPlease grant this permission to Dot3D in the following dialog.";
            }
            else if(permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                title = "Permission to write to storage";
                description = "To write 3D scans to your device's common storage Dot3D needs write-access permission.\n\nPlease grant this permission to Dot3D in the following dialog.";
            }
            else if(permission.equals(Manifest.permission.READ_PHONE_STATE)) {
                title = "Permission to read Phone State";
                description = "Dot3D needs your permission to read your device's phone state.\n" +
                        "This access will allow Dot3D to read certain device identifiers which the Dot3D licensing system requires.\n\n" +
                        "Dot3D will NOT make or manage any phone calls or access your contacts list.";
            }

            explainerShown = true;

            AlertDialog.Builder builder;
            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP){
                builder = new AlertDialog.Builder(Dot3dActivity.this, android.R.style.Theme_Material_Dialog_Alert);
            }
            else {
                builder = new AlertDialog.Builder(Dot3dActivity.this);
            }
            builder.setTitle(title)
                    .setMessage(description)
                    .setPositiveButton("Continue", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // One key per permission, e.g.
                            // HaveShownPermissionExplainer_android.permission.CAMERA.
                            SharedPreferences pref = getPreferences(MODE_PRIVATE);
                            pref.edit().putBoolean("HaveShownPermissionExplainer_" + permission, true).commit();

                            // Call back in
                            execute();
                        }
                    })
                    .setCancelable(false)
                    .setIcon(android.R.drawable.ic_dialog_info)
                    .show();

        }

        @Override
        protected void execute() {
            // Cleared first, so a grant left over from an earlier permission is not reused.
            mPermissionsWereGranted = false;

            // Already granted: settles at once under the barrier lock, with no dialog.
            if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED) {
                //Triggers condition
                synchronized (mPermissionSyncBarrier) {
                    mPermissionsWereGranted = true;
                    mPermissionSyncFlag = true;
                    mPermissionSyncBarrier.notifyAll();
                }
                return;
            }

            if(!explainerShown) {
                // Stored per permission and combined with the rationale check below.
                boolean haveShownExplainer = getPreferences(MODE_PRIVATE).getBoolean("HaveShownPermissionExplainer_"+permission, false);

                // Skip the explainer only if it was shown before and the system does not ask for a rationale
                boolean skipExplainer = ActivityCompat.shouldShowRequestPermissionRationale(activity, permission) ? false : haveShownExplainer;

                Runnable showExplainerRunnable = new Runnable() {
                    @Override
                    public void run() {
                        showPermissionExplainer();
                    }
                };

                // Returning here leaves the barrier unset, so waitForPermissions keeps waiting
                // until Continue leads to the real request and its result.
                if(!skipExplainer) {
                    activity.runOnUiThread(showExplainerRunnable);
                    return;
                }
            }

            String [] permissionArrayString = { permission };
            // Reset so a later execute on this task evaluates the explainer again.
            explainerShown = false;
            // The answer arrives in onRequestPermissionsResult with this request code, 0 or 1.
            ActivityCompat.requestPermissions(activity, permissionArrayString, requestCode);
        }
    }

    /**
     * Calls run directly instead of posting it, since onCreate is already on the UI thread; the
     * notify inside has no waiter.
     */
    private void printMemoryInfo() {
        MemoryInfoTask memInfo = new MemoryInfoTask();
        memInfo.run();

        PLog.i("============ MEMORY INFO ============");
        PLog.i("   MemInfo Available: " + memInfo.availableMemory);
        PLog.i("   MemInfo Total: " + memInfo.totalMemory);
    }

    // Polls the display rotation every two seconds and runs the orientation changed action on change.
    private class OrientationCheckTask implements Runnable {
        @Override
        public void run() {
            // Runs the changed action only when the rotation differs from the stored one, then
            // stores the new rotation either way.
            int currentDeviceOrientation = getWindowManager().getDefaultDisplay().getRotation();
            if(currentDeviceOrientation != mDeviceOrientation) {
                mOrientationChangedRunnable.run();
            }

            mDeviceOrientation = currentDeviceOrientation;
            // Reposting from inside run keeps a single chain going until onPause removes it.
            mScreenOrientationDetectorHandler.postDelayed(this, 2 * 1000);
        }
    }
}
