/*
 * Fixed values for one device that keeps every OpenGL size derived from the screen by DeviceInfo;
 * for example, a 1920 by 1200 screen gives a 1512 by 1092 small window.
 */
package de.ralrazo.devices;

public class PanasonicFZB2Info extends DeviceInfo {

	
	public PanasonicFZB2Info(int screenWidth, int screenHeight) {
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
		return "FZ-B2";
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
}
