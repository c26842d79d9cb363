/*
 * Fixed values tuned for layout as well as hardware: besides a 1704 by 1224 small OpenGL window,
 * 3072 MB and 150 keyframes, it narrows frame grid columns and enlarges their images.
 */
package de.ralrazo.devices;

public class LenovoPhab2ProInfo extends DeviceInfo {

	public LenovoPhab2ProInfo(int screenWidth, int screenHeight) {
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
		return "LENOVO_PHAB_2_PRO";
	}

	@Override
	public int getReqSmallGLWidth() {
		return 1704;
	}

	@Override
	public int getReqSmallGLHeight() {
		return 1224;
	}

	@Override
	public int getAmountOfMainMemory() {
		return 3072;
	}

	@Override
	public int getBestCaseMaxKeyframes() {
		return 150;
	}
	
	@Override
	public int getWidgetWidth() {
		return 280;
	}
	
	@Override
	public float getFrameGridViewImageScale() {
		return 1.6f;
	}

	@Override
	public boolean supportsIBR() {
		return true;
	}
	
	@Override
	public int getFrameGridViewColumnWidthInDP() {
		return 170;
	}

	@Override
	public boolean supportsOpenNi1() {
		return false;
	}
}
