package com.pellaTia.apptc20.programmaNuovo;

import android.app.Activity;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SearchView;

import com.pellaTia.androidAppUtils.OnRowSelectedListener;
import com.pellaTia.androidAppUtils.OnlineFinder;
import com.pellaTia.apptc20.activities.ContainerActivity;
import com.pellaTia.apptc20.commons.R;
import com.pellaTia.apptc20.fragments.BasicFragment;

import org.w3c.dom.NodeList;

import java.io.File;
import java.io.FileInputStream;

/**
 * The printed programme's menu (argument tag1): buttons to the sessions and to the people, on the
 * programme file PROGRAMMA_CARTACEO read once and kept until aggiornaParser.
 */
public class MenuProgrammaFragment extends BasicFragment {
	private static ProgrammaParserHandler parser;
	private NodeList coloriBottoni;
	private NodeList pulsanti;

	public void setColoriBottoni(NodeList coloriBottoni) {
		this.coloriBottoni = coloriBottoni;
	}

	public void setPulsanti(NodeList pulsanti) {
		this.pulsanti = pulsanti;
	}

	/** Forgets the programme read, so the next use downloads it again. */
	public static void aggiornaParser() {
		parser = null;
	}

	/** Downloads and reads the programme; null when that fails. Runs off the main thread. */
	public static ProgrammaParserHandler scaricaProgramma(Context context) {
		File f = new OnlineFinder(context) {
			File file = doInBackground("PROGRAMMA_CARTACEO");
		}.file;
		if (f == null)
			return null;
		try {
			return new ProgrammaParserHandler(new FileInputStream(f));
		} catch (Exception e) {
			ContainerActivity.handleException(e);
			return null;
		}
	}

	/** The search of the programme lists: a query opens the sessions whose title contains it. */
	public static void creaRicerca(Menu menu, final Activity activity, int coloreTesti, int coloreSfondo,
			final ProgrammaParserHandler datiProgramma, final Fragment fragment, final OnRowSelectedListener callback) {
		MenuItem item = menu.findItem(R.id.btn_search);
		SearchView sv = (SearchView) item.getActionView();
		sv.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				ListaSessioniFragment f = new ListaSessioniFragment();
				Bundle b = new Bundle();
				b.putSerializable("parser", datiProgramma);
				b.putStringArray("filtro", new String[] { null, query });
				f.setArguments(b);
				callback.onFragmentItemSelected(f, fragment.getId());
				return true;
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				return false;
			}
		});
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final LinearLayout l = new LinearLayout(getActivity());
		l.setOrientation(LinearLayout.VERTICAL);
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (parser == null)
					parser = scaricaProgramma(getActivity());
				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (parser != null) {
							l.addView(pulsante(R.string.sessioni, new ListaSessioniFragment(), "parser"));
							l.addView(pulsante(R.string.persone, new ListaPersoneFragment(), "programma"));
						}
					}
				});
			}
		}).start();
		return l;
	}

	private Button pulsante(int testo, final Fragment f, String chiave) {
		Bundle b = new Bundle();
		b.putSerializable(chiave, parser);
		b.putString("tag1", getArguments() == null ? null : getArguments().getString("tag1"));
		f.setArguments(b);
		Button bt = new Button(getActivity());
		bt.setText(testo);
		bt.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((OnRowSelectedListener) getActivity()).onFragmentItemSelected(f, getId());
			}
		});
		return bt;
	}
}
