/*
 * Supplies fixed hardware and layout values for one device, replacing the screen-derived small
 * OpenGL size of DeviceInfo with 1280 by 960; fullscreen size, gyro transform and frame grid
 * values still come from the DeviceInfo defaults.
 */
package de.ralrazo.devices;

public class ArdbegInfo extends DeviceInfo {

	public ArdbegInfo(int screenWidth, int screenHeight) {
		super(screenWidth, screenHeight);
	}

	@Override
	public int getReqSmallGLHeight() {
		return 960;
	}

	@Override
	public int getReqSmallGLWidth() {
		return 1280;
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
		return "ARDBEG";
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
	public boolean supportsIBR() {
		return true;
	}

	@Override
	public boolean supportsOpenNi1() {
		return false;
	}
}
