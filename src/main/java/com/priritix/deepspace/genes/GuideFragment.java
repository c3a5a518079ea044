/*
 * Shows the guide layout and passes a tap on its start button to the host activity, which must
 * implement onStartTestListener. The listener is fetched in onActivityCreated, after the view has
 * been built.
 */
package com.priritix.deepspace.genes;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.priritix.deepspace.R;

public class GuideFragment extends Fragment implements View.OnClickListener {

	private onStartTestListener mListener;
	public interface onStartTestListener {
		void onStartTest();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_guide, container, false);
		view.findViewById(R.id.start).setOnClickListener(this);
		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The cast throws ClassCastException if the host activity does not implement
		// onStartTestListener.
		mListener = (onStartTestListener) getActivity();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.start) {
			mListener.onStartTest();
		}
	}
}
