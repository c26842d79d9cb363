/*
 * Fixed hardware and layout values for one tablet: a 1472 by 1272 small OpenGL window, 2048 MB,
 * 120 keyframes and IBR support, while fullscreen size and gyro transform stay with the DeviceInfo
 * defaults.
 */
package de.ralrazo.devices;

public class AsusZenPad3_80 extends DeviceInfo {

	public AsusZenPad3_80(int screenWidth, int screenHeight) {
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
		return "HUAWEI_MEDIA_PAD_M3_8";
	}

	@Override
	public int getReqSmallGLWidth() {
		return 1472;
	}

	@Override
	public int getReqSmallGLHeight() {
		return 1272;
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
	public int getWidgetWidth() {
		return 284;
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
}
