package com.pellaTia.apptc20.datafetch;

import com.pellaTia.apptc20.drawerLeft.Sezione;

/**
 * Told by CentraleNotificheDatiCambiati that the server's data of a section changed.
 */
public interface SezioneCambiataListener {
	void onSezioneCambiata(Sezione.TipoSezione tipo);
}
