/*
 * Builds a VideoView with playback controls as the whole view, points it at the indirizzo argument
 * and starts it at once.
 */
package com.pellaTia.apptc20.fragments;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.MediaController;
import android.widget.VideoView;

/**
 * Plays the video at the argument "indirizzo".
 */
public class PlayerFragment extends BasicFragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		VideoView video = new VideoView(getActivity());
		video.setMediaController(new MediaController(getActivity()));
		// Without arguments, getArguments() is null and this throws.
		video.setVideoURI(Uri.parse(getArguments().getString("indirizzo")));
		video.start();
		return video;
	}
}
