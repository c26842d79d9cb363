/*
 * Fixed values for one tablet: a 1792 by 1392 small OpenGL window, 4096 MB, 180 keyframes, a 272
 * widget width, a 1.4 frame grid image scale and IBR support, with other values from DeviceInfo.
 */
package de.ralrazo.devices;

public class HuaweiMediaPadM38 extends DeviceInfo {

	public HuaweiMediaPadM38(int screenWidth, int screenHeight) {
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
		return 1792;
	}

	@Override
	public int getReqSmallGLHeight() {
		return 1392;
	}

	@Override
	public int getAmountOfMainMemory() {
		return 4096;
	}

	@Override
	public int getBestCaseMaxKeyframes() {
		return 180;
	}
	
	@Override
	public int getWidgetWidth() {
		return 272;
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
