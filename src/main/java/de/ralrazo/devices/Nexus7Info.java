/*
 * Covers two hardware generations with one class: the constructor classifies the device once by
 * screen width, and the Tegra flag, descriptor and small OpenGL size all branch on that stored
 * flag, while memory and keyframes are shared.
 */
package de.ralrazo.devices;

public class Nexus7Info extends DeviceInfo {

	private boolean is2013model = false;

	public Nexus7Info(int screenWidth, int screenHeight) {
		super(screenWidth, screenHeight);

		// Using a threshold on the width, we detect if the 2013 model is
		// running or the old one
		if (screenWidth > 1500)
			is2013model = true;
	}

	@Override
	public boolean hasTegra3() {
		// So only the older model reports Tegra 3, and hasTegra3or4 returns true only for it.
		return (!is2013model);
	}

	@Override
	public boolean hasTegra4() {
		return false;
	}

	@Override
	public String getStringDescriptor() {
		if (is2013model) {
			return "NEXUS_7_2013";
		} else {
			return "NEXUS_7";
		}
	}

	@Override
	public int getReqSmallGLWidth() {
		if (is2013model) {
			return 1280;
		} else {
			return 872;
		}
	}

	@Override
	public int getReqSmallGLHeight() {
		if (is2013model) {
			return 960;
		} else {
			return 628;
		}
	}

	@Override
	public int getAmountOfMainMemory() {
		return 1024;
	}

	@Override
	public int getBestCaseMaxKeyframes() {
		return 140;
	}

	@Override
	public boolean supportsIBR() {
		return true;
	}

	@Override
	public boolean supportsOpenNi1() {
		return true;
	}
}
