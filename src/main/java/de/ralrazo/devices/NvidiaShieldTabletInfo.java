/*
 * Fixed values for one tablet: a 1304 by 952 small OpenGL window, 2048 MB, 162 keyframes and IBR;
 * unlike the other Nvidia profiles here it reports neither Tegra flag, so hasTegra3or4 returns
 * false.
 */
package de.ralrazo.devices;

public class NvidiaShieldTabletInfo extends DeviceInfo {

	public NvidiaShieldTabletInfo(int screenWidth, int screenHeight) {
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
		return "NVIDIA_SHIELD_TABLET";
	}

	@Override
	public int getReqSmallGLWidth() {
		return 1304;
	}

	@Override
	public int getReqSmallGLHeight() {
		return 952;
	}

	@Override
	public int getAmountOfMainMemory() {
		return 2048;
	}

	@Override
	public int getBestCaseMaxKeyframes() {
		return 162;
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
