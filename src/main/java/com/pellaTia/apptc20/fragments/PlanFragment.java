package com.pellaTia.apptc20.fragments;

/**
 * A place's plan: its image (argument url) full width.
 */
public class PlanFragment extends MULTISchedaFragment {
}
