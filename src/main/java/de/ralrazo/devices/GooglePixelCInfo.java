/*
 * Fixed values for one tablet: a 1920 by 1504 small OpenGL window, 3072 MB and a keyframe limit of
 * 270, the highest among these profiles, with IBR on and fullscreen sizing left to DeviceInfo.
 */
package de.ralrazo.devices;

public class GooglePixelCInfo extends DeviceInfo {

	public GooglePixelCInfo(int screenWidth, int screenHeight) {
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
		return "GOOGLE_PIXEL_C";
	}

	@Override
	public int getReqSmallGLWidth() {
		return 1920;
	}

	@Override
	public int getReqSmallGLHeight() {
		return 1504;
	}

	@Override
	public int getAmountOfMainMemory() {
		return 3072;
	}

	@Override
	public int getBestCaseMaxKeyframes() {
		return 270;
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
