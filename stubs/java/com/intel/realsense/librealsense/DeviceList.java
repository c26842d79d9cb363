package com.intel.realsense.librealsense;

import android.hardware.usb.UsbDevice;

import java.util.List;

/**
 * Stand-in for the RealSense device list.
 */
public class DeviceList {
    private final List<UsbDevice> mDevices;

    DeviceList(List<UsbDevice> devices) {
        mDevices = devices;
    }

    /**
     * Returns the number of devices.
     */
    public int e() {
        return mDevices.size();
    }

    /**
     * Hands each device to the consumer.
     */
    public void d(b_2 consumer) {
        for (UsbDevice device : mDevices)
            consumer.a(new Device(device));
    }
}
