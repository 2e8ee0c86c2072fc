/*
 * Builds a person's detail from the programme parser in the arguments. For each role the person
 * holds, it adds one line per session held in that role, then the count of the person's talks. It
 * passes name, text, local photo path and photo URL to mostra.
 */
package com.pellaTia.apptc20.programmaNuovo;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.pellaTia.apptc20.fragments.MULTISchedaFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * A person of the programme (arguments parser, idPersona): name, photo, roles and talks.
 */
public class DettaglioPersonaFragment extends MULTISchedaFragment {

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		ProgrammaParserHandler parser = (ProgrammaParserHandler) getArguments().get("parser");
		HashMap<String, Object> p = (HashMap<String, Object>) parser.getPersone().get(getArguments().getString("idPersona"));
		StringBuilder testo = new StringBuilder();
		// tipipersone maps a role (the ruolo attribute) to session ids, and each id is looked up
		// in getSessioni for its title. For example, role "chair" with sessions 3 and 7 gives two
		// lines, "chair: <title of 3>" and "chair: <title of 7>".
		for (Map.Entry<String, ArrayList<String>> e : ((HashMap<String, ArrayList<String>>) p.get("tipipersone")).entrySet())
			for (String s : e.getValue())
				testo.append(e.getKey()).append(": ")
						.append(((HashMap<String, Object>) parser.getSessioni().get(s)).get("_TITOLO")).append("<br/>");
		// relazioni holds the Ids of the talks whose _ID_RELATORE is this person, so this is the
		// number of talks given.
		testo.append(((ArrayList<String>) p.get("relazioni")).size()).append(" interventi");
		mostra(view, p.get("_NOME") + " " + p.get("_COGNOME"), testo.toString(), percorsoFoto(getActivity(), p), (String) p.get("_URL_FOTO"));
	}

	/** The local copy of a person's photo, where the people list keeps it. */
	static String percorsoFoto(Context context, HashMap<String, Object> persona) {
		// The path is the files dir, then the current event id from preferences, then
		// "PROGRAMMAimg_" plus the person's Id. SessioneDettaglioFragment passes this same path
		// for a talk's speaker.
		return context.getFilesDir().getAbsolutePath() + File.separator
				+ context.getSharedPreferences("com.pellaTia.apptc20", Context.MODE_PRIVATE).getString("com.pellaTia.apptc20.ID_EVENTO", "")
				+ File.separator + "PROGRAMMAimg_" + persona.get("Id");
	}
}
