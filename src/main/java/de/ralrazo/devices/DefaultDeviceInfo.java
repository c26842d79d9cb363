/*
 * Fallback profile with conservative values: 1024 MB, 57 keyframes and no IBR, with every OpenGL
 * window size derived from the screen by the DeviceInfo base class.
 */
package de.ralrazo.devices;

public class DefaultDeviceInfo extends DeviceInfo {

	public DefaultDeviceInfo(int screenWidth, int screenHeight) {
		super(screenWidth, screenHeight);
	}

	@Override
	public boolean hasTegra3() {
		return false;
	}

	@Override
	public boolean hasTegra4() {
		return false;
	}

	@Override
	public String getStringDescriptor() {
		return "UNKNOWN_DEVICE";
	}

	@Override
	public int getAmountOfMainMemory() {
		return 1024;
	}

	@Override
	public int getBestCaseMaxKeyframes() {
		return 57;
	}

	@Override
	public boolean supportsIBR() {
		return false;
	}
}
