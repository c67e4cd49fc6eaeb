/*
 * Base fragment that injects its layout through xUtils and then calls the no-argument onCreateView
 * hook, so subclasses can work with views that are already injected.
 */
package com.Zenvevia.GodoxPhoto.activitys.base;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.xutils.x;

public abstract class BaseFragment extends Fragment {
	protected BaseFrameActivity context;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The cast requires the host to be a BaseFrameActivity, otherwise it throws
		// ClassCastException.
		context = (BaseFrameActivity) getActivity();
		View view = x.view().inject(this, inflater, container);
		onCreateView();
		return view;
	}
	
	public void onCreateView() {
		
	}
	


}
