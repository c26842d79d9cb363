/*
 * Fixed values for one tablet that shares the 1945 by 1430 small OpenGL window of
 * SamsungGalaxyTabPro84Info but has 3072 MB, only 57 keyframes and IBR turned off.
 */
package de.ralrazo.devices;

public class SamsungGalaxyTabS84Info extends DeviceInfo {

	public SamsungGalaxyTabS84Info(int screenWidth, int screenHeight) {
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
		return "SAMSUNG_GALAXY_TAB_S_84";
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
		return 3072;
	}

	@Override
	public int getBestCaseMaxKeyframes() {
		return 57;
	}



	@Override
	public boolean supportsIBR() {
		return false;
	}

	@Override
	public boolean supportsOpenNi1() {
		return false;
	}
}
