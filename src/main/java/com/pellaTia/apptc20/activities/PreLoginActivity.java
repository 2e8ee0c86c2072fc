package com.pellaTia.apptc20.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Entry to an event from the app menu or a push: makes the event (extra idEvento) the current
 * one and opens it in ContainerActivity with the same extras, marked as opened from the app menu.
 */
public class PreLoginActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String idEvento = getIntent().getStringExtra("idEvento");
		getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE).edit()
				.putString("com.pellaTia.apptc20.ID_EVENTO", idEvento).commit();
		Intent i = new Intent(this, ContainerActivity.class);
		if (getIntent().getExtras() != null)
			i.putExtras(getIntent().getExtras());
		i.putExtra("eventoInMulti", true);
		startActivity(i);
		finish();
	}
}
