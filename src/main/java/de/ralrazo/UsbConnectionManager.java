/*
 * Tracks one supported USB device: it finds the device among those attached, obtains USB
 * permission through a broadcast PendingIntent, and reports connection, disconnection and denied
 * permission to an OnConnectionChangedAction. The constructor registers a receiver for attach,
 * detach and the permission result, and closeConnections unregisters it.
 * setConnectionChangedAction must be called before tryConnectToDevice or any USB event, because
 * the listener is invoked without a null check. Devices are recognised purely by vendor and
 * product id through the static helpers.
 */
package de.ralrazo;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;

import java.util.Iterator;

public class UsbConnectionManager {
    /**
     * Vendor ids accepted by identifyDevice; the product ids are compared only after a vendor
     * match.
     */
    public static final int vendorIdPrimesense = 0x1D27;
    public static final int vendorIdOrbbec = 0x2BC5;
    public static final int vendorIdIntel = 0x8086;
    public static final int productIdXtion = 0x600;
    public static final int productIdAstra = 0x401;
    public static final int productIdCarmine108 = 0x601;
    public static final int productIdCarmine109 = 0x609;

    /**
     * These are checked only by isSupportedRealsenseDevice, and only the ones named in its switch.
     */
    public static final int productIdIntelRealSenseD400 = 0xAD1;
    public static final int productIdIntelRealSenseD400_mm = 0xB00;
    public static final int productIdIntelRealSenseD410 = 0xAD2;
    public static final int productIdIntelRealSenseD410_mm = 0xAFF;
    public static final int productIdIntelRealSenseD415 = 0xAD3;
    public static final int productIdIntelRealSenseD420 = 0xAF6;
    public static final int productIdIntelRealSenseD420_mm = 0xAFE;
    public static final int productIdIntelRealSenseD430_mm_RGB = 0xB01;
    public static final int productIdIntelRealSenseD430 = 0xAD4;
    public static final int productIdIntelRealSenseD430_mm = 0xAD5;
    public static final int productIdIntelRealSenseD435 = 0xB07;
    public static final int productIdIntelRealSenseD435i = 0xB3A;
    public static final int productIdIntelRealSenseD460 = 0xB03;
    public static final int productIdIntelRealSenseD455 = 0xB5C;
    public static final int productIdIntelRealSenseL515_PR = 0xB3D;
    public static final int productIdIntelRealSenseL515 = 0xB64;
    public static final int productIdIntelRealSenseD405 = 0xB0C;



    /**
     * Set on connection, and by tryConnectToDevice while permission may still be pending. It is
     * cleared when this same device detaches.
     */
    private UsbDevice mSensorUsbDevice;
    private UsbManager mUsbm;
    private PendingIntent mUsbPermissionIntent;
    /**
     * Kept so that closeConnections unregisters from the same context the receiver was registered
     * with.
     */
    Context mContext;

    private OnConnectionChangedAction mConnectedAction;
    /**
     * The same string is used for the PendingIntent and for the receiver filter, so the permission
     * answer comes back to mUsbReceiver.
     */
    private final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";

    /**
     * Each branch is independent, runs under a lock on the receiver itself, and logs any exception
     * instead of rethrowing it.
     */
    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            PLog.i("USB event: " + action);

            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                synchronized (this) {
                    try {
                        UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                        // Unsupported devices are ignored. A supported device that already has
                        // permission connects at once; otherwise the answer arrives later as
                        // ACTION_USB_PERMISSION.
                        boolean deviceSupported = device != null && isSupported(device);
                        if(deviceSupported) {
                            if (mUsbm.hasPermission(device)) {
                                mSensorUsbDevice = device;
                                mConnectedAction.onConnection(mSensorUsbDevice);
                            } else {
                                mUsbm.requestPermission(device, mUsbPermissionIntent);
                            }
                        }
                    } catch (Exception e) {
                        Log.e("PurpleRay USB Error", "RuntimeException in mUsbReceiver: " + e.toString());
                    }
                }
            }
            if (ACTION_USB_PERMISSION.equals(action)) {
                synchronized (this) {
                    try {
                        UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                        boolean deviceSupported = device != null && isSupported(device);
                        if (deviceSupported) {
                            // If permission was granted, connects to the device named in the
                            // intent. If it was denied, notifies only when findSupportedSensor
                            // still sees a supported device attached.
                            if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                                if (device != null) {
                                    PLog.i("Have USB permission from user. Running init.");
                                    mSensorUsbDevice = device;
                                    mConnectedAction.onConnection(mSensorUsbDevice);
                                }
                            } else {
                                UsbDevice currDevice = findSupportedSensor();
                                if (currDevice != null) {
                                    mConnectedAction.onPermissionDenied();
                                }
                            }
                        }
                    } catch (Exception e) {
                        Log.e("PurpleRay USB Error", "RuntimeException in mUsbReceiver: " + e.toString());
                    }
                }
            }
            if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                synchronized (this) {
                    try {
                        UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                        boolean deviceSupported = device != null && isSupported(device);
                        if (deviceSupported) {
                            // Only the device held as connected, matched by its device path name,
                            // triggers a disconnection; another supported device detaching is
                            // ignored.
                            if (mSensorUsbDevice != null && device.getDeviceName().equals(mSensorUsbDevice.getDeviceName())) {

                                mSensorUsbDevice = null;
                                mConnectedAction.onDisconnection(device);
                            }
                        }
                    } catch (Exception e) {
                        Log.e("PurpleRay USB Error", "RuntimeException in mUsbReceiver: " + e.toString());
                    }
                }
            }

        }
    };

    /**
     * Must be paired with closeConnections. The receiver is registered on the caller's context,
     * which is kept in mContext.
     */
    public UsbConnectionManager(Context context) {
        mUsbm = (UsbManager) context.getSystemService(Context.USB_SERVICE);

        // Uses request code 0 and no flags. The intent carries ACTION_USB_PERMISSION, so the
        // system's answer is delivered to the receiver registered below.
        mUsbPermissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), 0);
        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(ACTION_USB_PERMISSION);
        context.registerReceiver(mUsbReceiver, filter);
        mContext = context;
    }

    /**
     * Returns the first supported device in the device map's iteration order, or null, logging
     * each device examined on the way.
     */
    private UsbDevice findSupportedSensor() {
        Iterator<UsbDevice> it = mUsbm.getDeviceList().values().iterator();
        while (it.hasNext()) {
            UsbDevice device = it.next();
            PLog.i("Found USB device, path: "+device.getDeviceName() +
                    ", vendor: " + device.getVendorId() +
                    ", product: " + device.getProductId() +
                    ", id: " + device.getDeviceId() +
                    ", int. ct: " + device.getInterfaceCount() + ", summary: " + device.toString());
            if (isSupported(device)) return device;
        }
        return null; // sensor not found
    }

    /**
     * For a listed vendor with product 0x401, returns 0x401; any unlisted vendor gives -1 whatever
     * the product.
     */
    public static int identifyDevice(int vendorId, int productId) {
        if ((vendorId == vendorIdPrimesense || vendorId == vendorIdOrbbec || vendorId== vendorIdIntel)) {
            return productId;
        } else {
            return -1;
        }
    }

    private int identifyUsbSensor(UsbDevice device) {
        return identifyDevice(device.getVendorId(), device.getProductId());
    }

    /**
     * Vendor and product are not paired: any of the three vendors with any of the four product
     * constants passes. -1 never matches.
     */
    public static boolean isSupportedDevice(int vendorId, int productId){
        int sensorId = identifyDevice(vendorId, productId);
        return sensorId == productIdAstra || sensorId == productIdCarmine109
                || sensorId == productIdXtion || sensorId == productIdCarmine108;
    }

    /**
     * Requires the third vendor constant and one of the eleven ids in the switch. The _mm
     * constants and the other unlisted ones fall through to false.
     */
    public static boolean isSupportedRealsenseDevice(int vendorId, int productId){

        if(vendorId != vendorIdIntel) {
            return false;
        }

        switch (productId){
            case productIdIntelRealSenseD430:
            case productIdIntelRealSenseD400:
            case productIdIntelRealSenseD410:
            case productIdIntelRealSenseD415:
            case productIdIntelRealSenseD420:
            case productIdIntelRealSenseD435:
            case productIdIntelRealSenseD435i:
            case productIdIntelRealSenseD455:
            case productIdIntelRealSenseL515_PR:
            case productIdIntelRealSenseL515:
            case productIdIntelRealSenseD405:
                return true;
        }

        return false;
    }

    /**
     * Stops all USB event handling. A second call makes unregisterReceiver throw
     * IllegalArgumentException.
     */
    public void closeConnections() {
        mContext.unregisterReceiver(mUsbReceiver);
    }

    public UsbDevice getConnectedDevice() {
        return mSensorUsbDevice;
    }

    public String getConnectedDeviceName() {
        if (mSensorUsbDevice != null) {
            return mSensorUsbDevice.getDeviceName();
        }
        return "unknown";
    }

    /**
     * Delegates to isSupportedDevice, so the receiver and findSupportedSensor accept only its four
     * product ids.
     */
    public boolean isSupported(UsbDevice device) {
        int vendor = device.getVendorId();
        int product = device.getProductId();
        return isSupportedDevice(vendor, product);
    }

    /**
     * Holds the first supported device immediately. It connects if permission exists; otherwise it
     * asks, and the receiver completes the connection. Returns true whenever a device was found,
     * even with permission still pending.
     */
    public boolean tryConnectToDevice() {
        UsbDevice device = findSupportedSensor();
        if (device != null) {
            mSensorUsbDevice = device;
            if (mUsbm.hasPermission(device)) {
                mConnectedAction.onConnection(mSensorUsbDevice);
            } else {
                mUsbm.requestPermission(mSensorUsbDevice, mUsbPermissionIntent);
            }
        } else {
            PLog.e("UsbConnectionManager.tryConnectToDevice: Sensor not supported!");
        }
        return device != null;
    }

    public void setConnectionChangedAction(OnConnectionChangedAction action){
        mConnectedAction = action;
    }

    /**
     * Broadcast-driven calls run on the main thread, since the receiver is registered without a
     * handler; calls from tryConnectToDevice run on the caller's thread.
     */
    public interface OnConnectionChangedAction{
        void onConnection(UsbDevice device);
        void onDisconnection(UsbDevice device);
        void onPermissionDenied();
    }
}
