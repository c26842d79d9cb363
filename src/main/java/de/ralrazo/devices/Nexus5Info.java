/*
 * Fixed values for one device: a 1280 by 960 small OpenGL window, 2048 MB, 57 keyframes, IBR
 * support and a 170 widget width; fullscreen size is still derived from the screen by DeviceInfo.
 */
package de.ralrazo.devices;

public class Nexus5Info extends DeviceInfo {

    public Nexus5Info(int screenWidth, int screenHeight) {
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
        return "NEXUS_5";
    }

    @Override
    public int getReqSmallGLWidth() {
        return 1280;
    }

    @Override
    public int getReqSmallGLHeight() {
        return 960;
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
    
    @Override
	public int getWidgetWidth() {
		return 170;
	}

    @Override
    public boolean supportsOpenNi1() {
        return false;
    }
}
