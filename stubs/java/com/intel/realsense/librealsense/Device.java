package com.intel.realsense.librealsense;

import android.hardware.usb.UsbDevice;

/**
 * Stand-in for a RealSense device, answering from its USB device.
 */
public class Device {
    private final UsbDevice mUsbDevice;

    Device(UsbDevice usbDevice) {
        mUsbDevice = usbDevice;
    }

    /**
     * Returns the camera info; the product id is four hex digits, as the library gives it.
     */
    public String c(a_2 info) {
        switch (info) {
            case PRODUCT_ID:
                return String.format("%04X", mUsbDevice.getProductId());
            case NAME:
                return mUsbDevice.getProductName();
            default:
                return mUsbDevice.getSerialNumber();
        }
    }
}
