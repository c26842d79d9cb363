/*
 * Fixed values for one tablet: a 1544 by 1158 small OpenGL window, 3072 MB, 192 keyframes, IBR, a
 * 1.4 frame grid image scale and a 248 widget width.
 */
package de.ralrazo.devices;

public class SamsungGalaxyTabS28 extends DeviceInfo {

	public SamsungGalaxyTabS28(int screenWidth, int screenHeight) {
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
		return "SAMSUNG_GALAXY_TAB_S2_8";
	}

	@Override
	public int getReqSmallGLWidth() {
		return 1544;
	}

	@Override
	public int getReqSmallGLHeight() {
		return 1158;
	}

	@Override
	public int getAmountOfMainMemory() {
		return 3072;
	}

	@Override
	public int getBestCaseMaxKeyframes() {
		return 192;
	}
	
	@Override
	public float getFrameGridViewImageScale() {
		return 1.4f;
	}

	@Override
	public boolean supportsIBR() {
		return true;
	}

	@Override
	public boolean supportsOpenNi1() {
		return false;
	}
	
	@Override
	public int getWidgetWidth() {
		return 248;
	}
}
