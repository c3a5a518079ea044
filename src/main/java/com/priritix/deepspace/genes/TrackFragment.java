/*
 * Shows one tinted track screen with up and down buttons whose taps go to the host activity
 * through onSelectorListener. newInstance stores a color string in the arguments bundle.
 * onCreateView parses that color, applies it to the background and to both button texts, and
 * starts stretch animations on the bar views. onActivityCreated then casts the activity to the
 * listener.
 */
package com.priritix.deepspace.genes;

import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;

import com.priritix.deepspace.R;

public class TrackFragment extends Fragment implements View.OnClickListener {

	private static final String BACKGROUND = "bg";
	private onSelectorListener mListener;
	public interface onSelectorListener {
		void onClickUp();
		void onClickDown();
	}
	/**
	 * color must be a string Color.parseColor accepts, such as "#RRGGBB" or a name like "red"; a
	 * bad value fails later in onCreateView with IllegalArgumentException, not here.
	 */
	public static TrackFragment newInstance(String color) {
		TrackFragment fragment = new TrackFragment();
		Bundle args = new Bundle();
		args.putString(BACKGROUND, color);
		fragment.setArguments(args);
		return fragment;
	}

	/**
	 * The framework uses this empty constructor when it recreates the fragment, and the color
	 * comes back from the saved arguments; built directly, without newInstance, getArguments() is
	 * null and onCreateView fails.
	 */
	public TrackFragment() {}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.fragment_track, container, false);
		// Example: "#FF0000" parses to 0xFFFF0000, which becomes the background and the text color
		// of both buttons.
		int c = Color.parseColor(getArguments().getString(BACKGROUND));
		layout.setBackgroundColor(c);
		((Button) layout.findViewById(R.id.up)).setTextColor(c);
		((Button) layout.findViewById(R.id.down)).setTextColor(c);
		layout.findViewById(R.id.up).setOnClickListener(this);
		layout.findViewById(R.id.down).setOnClickListener(this);

		// The two animations alternate across the bars: xxxl, xl_left and xl_right get stretch,
		// and l_left, xxl_left, l_right and xxl_right get stretch_high.
		Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.stretch);
		Animation animHigh = AnimationUtils.loadAnimation(getActivity(), R.anim.stretch_high);
		layout.findViewById(R.id.xxxl).startAnimation(anim);
		layout.findViewById(R.id.l_left).startAnimation(animHigh);
		layout.findViewById(R.id.xl_left).startAnimation(anim);
		layout.findViewById(R.id.xxl_left).startAnimation(animHigh);
		layout.findViewById(R.id.l_right).startAnimation(animHigh);
		layout.findViewById(R.id.xl_right).startAnimation(anim);
		layout.findViewById(R.id.xxl_right).startAnimation(animHigh);

		return layout;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// Throws ClassCastException if the activity does not implement onSelectorListener.
		mListener = (onSelectorListener) getActivity();
	}

	@Override
	public void onClick(View v) {
		// Clicks from any other view id are ignored.
		if (v.getId() == R.id.up) {
			mListener.onClickUp();
		} else if (v.getId() == R.id.down) {
			mListener.onClickDown();
		}
	}
}
