/*
 * Fixed values for one tablet that goes beyond window sizes: it reserves more height in
 * fullscreen, swaps the gyroscope axes, enables OpenNI 1 and disables IBR.
 */
package de.ralrazo.devices;

public class Nexus10Info extends DeviceInfo {

	public Nexus10Info(int screenWidth, int screenHeight) {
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
		return "NEXUS_10";
	}

	@Override
	public int getReqSmallGLWidth() {
		return 1780;
	}

	@Override
	public int getReqSmallGLHeight() {
		return 1340;
	}

	@Override
	public int getReqFullscreenGLHeight() {
		return mScreenHeight-64;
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
		return false;
	}

	@Override
	public int[][] getGyroRotationTransform() {
		return new int[][] { { 0, -1, 0 }, { -1, 0, 0 }, { 0, 0, 1 } };
	}

	@Override
	public boolean supportsOpenNi1() {
		return true;
	}
}
