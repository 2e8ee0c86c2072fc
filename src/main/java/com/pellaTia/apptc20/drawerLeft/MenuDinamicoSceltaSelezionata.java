package com.pellaTia.apptc20.drawerLeft;

import android.app.Fragment;

/**
 * Told of the fragment that a menu choice opens.
 */
public interface MenuDinamicoSceltaSelezionata {
	void onSceltoFrammento(Fragment fragment);
}
