package com.intel.realsense.librealsense;

/**
 * Stand-in for the RealSense devices-changed callback: a() on attach, b() on detach.
 */
public interface c_2 {
    void a();
    void b();
}
