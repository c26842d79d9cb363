package de.ralrazo.devices;

/**
 * Per-device settings. Subclasses override the fixed values, while window sizes default to offsets
 * from the screen size given at construction.
 */
public abstract class DeviceInfo {

	protected int mScreenWidth;
	protected int mScreenHeight;

	
	public DeviceInfo(int screenWidth, int screenHeight) {
		mScreenWidth = screenWidth;
		mScreenHeight = screenHeight;
	}

	/**
	 * Returns a device specific descriptor
	 */
	public abstract String getStringDescriptor();

	/**
	 * Returns the required minimum OpenGL width for a big window
	 */
	public int getReqFullscreenGLWidth() {
		return mScreenWidth;
	}

	/**
	 * Returns the required minimum OpenGL height for a big window
	 */
	public int getReqFullscreenGLHeight() {
		// Leaves 32 rows off the screen height, so a height of 1200 gives 1168.
		return mScreenHeight - 32;
	}

	/**
	 * Returns the required minimum OpenGL width for a "small" window
	 */
	public int getReqSmallGLWidth() {
		// Neither subtraction is clamped. A 1920 by 1200 screen gives 1512 by 1092, but a width
		// under 408 gives a negative value.
		return mScreenWidth - 408;
	}

	/**
	 * Returns the required minimum OpenGL height for a "small" window
	 */
	public int getReqSmallGLHeight() {
		return mScreenHeight - 108;
	}

	public abstract boolean hasTegra3();

	public abstract boolean hasTegra4();
	
	/**
	 * Returns true, if this device has a Tegra3 or Tegra4 chip
	 */
	public boolean hasTegra3or4() {
		// This is false unless a subclass sets one of the two flags.
		return hasTegra3() || hasTegra4();
	}

	/**
	 * Returns the screen width of this device
	 */
	public int getScreenWidth() {
		return mScreenWidth;
	}

	/**
	 * Returns the screen height of this device
	 */
	public int getScreenHeight() {
		return mScreenHeight;
	}

	/**
	 * Returns the amount of main (RAM) memory of this device (in megabytes)
	 */
	public abstract int getAmountOfMainMemory();

	/**
	 * Returns the best case maximum number of keyframes for this device
	 */
	public abstract int getBestCaseMaxKeyframes();
	
	/**
	 * Returns whether the current device supports IBR or not
	 */
	public abstract boolean supportsIBR();

	/** Returns the gyroscope rotation transform for this device **/
	public int[][] getGyroRotationTransform() {
		// Returns a new array on each call, so a caller can change it without affecting later
		// calls. This matrix flips the x axis only.
		return new int[][] { { -1, 0, 0 }, { 0, 1, 0 }, { 0, 0, 1 } };
	}
	
	public boolean needsStatusBarRemoved() {
		return false;
	}
	
	/**
	 * Get the width of a frame grid view column in DP, if the device
	 * declares it as different from the standard 200dp
	 */
	public int getFrameGridViewColumnWidthInDP() {
		return 200;
	}
	
	/**
	 * Return the widget width for this device, or -1 if it sets none
	 */
	public int getWidgetWidth() {
		// -1 means no width is set, so callers must check for it before using the value.
		return -1;
	}
	
	/**
	 * Return a floating point factor that the image in the frame
	 * grid view should be scaled with
	 */
	public float getFrameGridViewImageScale() {
		return 0.89f;
	}
	
	/**
	 * Return whether on the device, OpenNI 1 should be supported or not
	 */
	public boolean supportsOpenNi1() {
		return false;
	}
}
