/*
 * Fixed values for a Tegra 4 device, so hasTegra3or4 in DeviceInfo returns true for it; it sets a
 * 1132 by 1008 small OpenGL window, 1024 MB, 57 keyframes and IBR support.
 */
package de.ralrazo.devices;

public class HpSlate8ProInfo extends DeviceInfo {

	public HpSlate8ProInfo(int screenWidth, int screenHeight) {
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
		return "HP_SLATE_8_PRO";
	}

	@Override
	public int getReqSmallGLWidth() {
		return 1132;
	}

	@Override
	public int getReqSmallGLHeight() {
		return 1008;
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
		return true;
	}

	@Override
	public boolean supportsOpenNi1() {
		return false;
	}
}
