package com.intel.realsense.librealsense;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the RealSense library's context, a device's library that is not rebuilt here; the
 * app calls it by its obfuscated names. Its devices are the attached Intel USB devices, and USB
 * attach and detach broadcasts of those reach the devices-changed callback.
 */
public class RsContext {
    static final int INTEL_VENDOR_ID = 0x8086;

    private static Context sContext;

    public static void init(Context context) {
        sContext = context.getApplicationContext();
    }

    /**
     * Sets the devices-changed callback: a() on attach, b() on detach.
     */
    public void h(final c_2 callback) {
        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        sContext.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (device == null || device.getVendorId() != INTEL_VENDOR_ID)
                    return;
                if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(intent.getAction()))
                    callback.a();
                else
                    callback.b();
            }
        }, filter);
    }

    /**
     * Queries the attached devices.
     */
    public DeviceList d() {
        UsbManager usbManager = (UsbManager) sContext.getSystemService(Context.USB_SERVICE);
        List<UsbDevice> devices = new ArrayList<>();
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            if (device.getVendorId() == INTEL_VENDOR_ID)
                devices.add(device);
        }
        return new DeviceList(devices);
    }
}
