/*
 * Fixed values for one tablet: a 1400 by 1024 small OpenGL window, 2048 MB, 125 keyframes and IBR
 * support, with fullscreen size and gyro transform coming from DeviceInfo.
 */
package de.ralrazo.devices;

public class SamsungGalaxyTabA6 extends DeviceInfo {

	public SamsungGalaxyTabA6(int screenWidth, int screenHeight) {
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
		return "SAMSUNG_GALAXY_TAB_A6";
	}

	@Override
	public int getReqSmallGLWidth() {
		return 1400;
	}

	@Override
	public int getReqSmallGLHeight() {
		return 1024;
	}

	@Override
	public int getAmountOfMainMemory() {
		return 2048;
	}

	@Override
	public int getBestCaseMaxKeyframes() {
		return 125;
	}
	
	@Override
	public float getFrameGridViewImageScale() {
		return 1.1f;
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
