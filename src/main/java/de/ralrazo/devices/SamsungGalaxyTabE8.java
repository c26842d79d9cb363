/*
 * Fixed values for one tablet: 1536 MB, 120 keyframes, no IBR, and an 872 by 628 small OpenGL
 * window, the same size that the older Nexus7Info branch uses.
 */
package de.ralrazo.devices;

public class SamsungGalaxyTabE8 extends DeviceInfo {

	public SamsungGalaxyTabE8(int screenWidth, int screenHeight) {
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
		return "SAMSUNG_GALAXY_TAB_E8";
	}

	@Override
	public int getReqSmallGLWidth() {
		return 872;
	}

	@Override
	public int getReqSmallGLHeight() {
		return 628;
	}

	@Override
	public int getAmountOfMainMemory() {
		// 1536 MB sits between the 1024 and 2048 used by other profiles.
		return 1536;
	}

	@Override
	public int getBestCaseMaxKeyframes() {
		return 120;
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
