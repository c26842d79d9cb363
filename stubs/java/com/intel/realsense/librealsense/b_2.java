package com.intel.realsense.librealsense;

/**
 * Stand-in for the RealSense device consumer.
 */
public interface b_2 {
    void a(Device device);
}
