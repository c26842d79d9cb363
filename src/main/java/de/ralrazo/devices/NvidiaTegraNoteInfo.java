/*
 * Fixed values for a Tegra 4 device with 1024 MB, 100 keyframes and IBR; it keeps the
 * screen-derived OpenGL sizes from DeviceInfo and is the base that HpSlate7ExtremeInfo inherits
 * unchanged.
 */
package de.ralrazo.devices;

public class NvidiaTegraNoteInfo extends DeviceInfo {

	public NvidiaTegraNoteInfo(int screenWidth, int screenHeight) {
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
		return "NVIDIA_TEGRA_NOTE";
	}

	@Override
	public int getAmountOfMainMemory() {
		return 1024;
	}

	@Override
	public int getBestCaseMaxKeyframes() {
		return 100;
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
