package com.pellaTia.apptc20.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

/**
 * A place on the map: its name and coordinates (arguments Titolo, lat, lon); a tap hands the
 * position to the device's map app.
 */
public class LuoghiMappaFragment extends MULTISchedaFragment {

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		final String geo = "geo:" + getArguments().getString("lat") + "," + getArguments().getString("lon");
		mostra(view, getArguments().getString("Titolo"), geo, (String) null);
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(geo)));
			}
		});
	}
}
