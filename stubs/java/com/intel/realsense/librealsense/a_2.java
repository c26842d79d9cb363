package com.intel.realsense.librealsense;

/**
 * Stand-in for the RealSense camera info keys.
 */
public enum a_2 {
    NAME,
    SERIAL_NUMBER,
    PRODUCT_ID
}
