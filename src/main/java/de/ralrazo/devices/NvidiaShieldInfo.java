/*
 * Fixed values for a Tegra 4 device with the narrowest small OpenGL window of these profiles, 800
 * by 640, plus 2048 MB, 57 keyframes and IBR support.
 */
package de.ralrazo.devices;

public class NvidiaShieldInfo extends DeviceInfo {

	public NvidiaShieldInfo(int screenWidth, int screenHeight) {
		super(screenWidth, screenHeight);
	}

	@Override
	public boolean hasTegra3() {
		return false;
	}

	@Override
	public boolean hasTegra4() {
		return true;
	}

	@Override
	public String getStringDescriptor() {
		return "NVIDIA_SHIELD";
	}

	@Override
	public int getReqSmallGLWidth() {
		return 800;
	}

	@Override
	public int getReqSmallGLHeight() {
		return 640;
	}

	@Override
	public int getAmountOfMainMemory() {
		return 2048;
	}

	@Override
	public int getBestCaseMaxKeyframes() {
		return 57;
	}


	@Override
	public boolean needsStatusBarRemoved() {
		return true;
	}


	@Override
	public boolean supportsIBR() {
		return true;
	}

	@Override
	public boolean supportsOpenNi1() {
		return false;
	}
}
