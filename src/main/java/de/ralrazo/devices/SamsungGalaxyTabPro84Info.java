/*
 * Fixed values for one tablet: a 1945 by 1430 small OpenGL window shared with
 * SamsungGalaxyTabS84Info, 2048 MB, 120 keyframes and IBR support; the frame grid and widget use
 * DeviceInfo defaults.
 */
package de.ralrazo.devices;

public class SamsungGalaxyTabPro84Info extends DeviceInfo {

	public SamsungGalaxyTabPro84Info(int screenWidth, int screenHeight) {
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
		return "SAMSUNG_GALAXY_TAB_PRO_84";
	}

	@Override
	public int getReqSmallGLWidth() {
		return 1945;
	}

	@Override
	public int getReqSmallGLHeight() {
		return 1430;
	}

	@Override
	public int getAmountOfMainMemory() {
		return 2048;
	}

	@Override
	public int getBestCaseMaxKeyframes() {
		return 120;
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
