/*
 * Fragment that inflates the picture grid layout and keeps its GridView, so the hosting activity
 * can attach an adapter to it.
 */
package com.welvatix;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

public class SpecimenImageGallery extends Fragment
{
    private GridView gvwSpecimenImages;
    private View rootView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Inflated without attaching to the container, because the fragment manager adds the
		// returned view; the grid stays null until this has run.
		rootView = inflater.inflate(R.layout.specimenimagesgridfragment, container, false);
		if (rootView != null)
		{
			setGvwSpecimenImages((GridView) rootView.findViewById(R.id.gvwSpecimenImages));
		}
		return rootView;
	}

	public GridView getGvwSpecimenImages() 
	{
		return gvwSpecimenImages;
	}

	public void setGvwSpecimenImages(GridView gvwSpecimenImages) {
		this.gvwSpecimenImages = gvwSpecimenImages;
	}
}
