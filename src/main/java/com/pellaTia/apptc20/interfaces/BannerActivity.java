package com.pellaTia.apptc20.interfaces;

/**
 * An activity with a sponsor banner and a drawer that full-screen fragments hide.
 */
public interface BannerActivity {
	void setSponsorVisibility(int visibility);

	void setDrawerVisibility(int visibility);

	int getSponsorVisibility();
}
