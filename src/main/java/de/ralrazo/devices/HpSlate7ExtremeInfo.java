package de.ralrazo.devices;

/**
 * Inherits everything, including the descriptor NVIDIA_TEGRA_NOTE and the Tegra4 flag.
 */
public class HpSlate7ExtremeInfo extends NvidiaTegraNoteInfo  {
	
	public HpSlate7ExtremeInfo(int screenWidth, int screenHeight) {
		super(screenWidth, screenHeight);
	}	
	
	//just refer to the Nvidia Tegra Note class
}
