/*
 * Lists the specimens of the plant passed in the POPULATED_PLANT extra and hands the user's choice
 * back to the caller. onCreate reads the saved credentials and starts SpecimenSearchTask, which
 * fills the plant's specimens through plantService off the UI thread. onPostExecute then shows a
 * list headed by an "Add a New Specimen" row. Every exit sets RESULT_OK on the launching intent
 * with the plant, plus SELECTED_SPECIMEN when an existing specimen was picked, and then finishes.
 * A plant with no specimens skips the list and returns at once, as if adding a new one.
 */
package com.welvatix;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.welvatix.dto.PictureDTO;
import com.welvatix.dto.Plant;
import com.welvatix.dto.SpecimenDTO;
import com.welvatix.service.IPlantService;
import com.welvatix.service.PlantService;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SpecimenResultsActivity extends ListActivity 
{
	private String userName;
	private String password;
    private Plant plant;
    private IPlantService plantService;
    /**
     * Name of the sentinel row placed first in the list; onListItemClick recognises that row by
     * this name.
     */
    private static final String ADD_NEW_SPECIMEN = "Add a New Specimen";
    
	public void onCreate(Bundle data) 
	{
		super.onCreate(data);
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		userName = sharedPreferences.getString(getString(R.string.prefUserName), "NoUserName");
		password = sharedPreferences.getString(getString(R.string.prefPassword), "NoPassword");
		// Requires the launching intent to carry extras; the deserialized plant is later returned
		// to the caller.
		plant = (Plant) getIntent().getExtras().getSerializable("POPULATED_PLANT");
		plantService = new PlantService(this);
		// The catch covers only starting the task; failures inside the search are reported by
		// onPostExecute.
		try
		{
			SpecimenSearchTask sst = new SpecimenSearchTask();
			SearchNugget sn = new SearchNugget();
			sn.plant = plant;
			sn.userName = userName;
			sn.password = password;
			sst.execute(sn);
		}
		catch (Exception e)
		{
			Toast.makeText(this, getString(R.string.lblUnableToPopulateSpecimen), Toast.LENGTH_LONG).show();
			e.printStackTrace();
		}
	}
	
	/**
	 * Rows are matched by name, so a specimen named exactly "Add a New Specimen" also starts a new
	 * one. Any other row, including one with a null name, is returned as SELECTED_SPECIMEN.
	 */
	protected void onListItemClick(ListView l, View v, int position, long id) 
	{
		SpecimenDTO specimen = (SpecimenDTO) getListAdapter().getItem(position);
		if (specimen.getName() != null)
		{
			if (specimen.getName().equals(ADD_NEW_SPECIMEN))
			{
				addNewSpecimen();
			}
			else
			{
				Bundle bundle = new Bundle();
				bundle.putSerializable("POPULATED_PLANT",plant);
				bundle.putSerializable("SELECTED_SPECIMEN",specimen);
				// putExtras adds to the launching intent's extras, so the caller also gets back
				// whatever it sent.
				Intent intent = getIntent();
				intent.putExtras(bundle);
				setResult(RESULT_OK,intent);
				finish();
			}
		}
		else
		{
			Bundle bundle = new Bundle();
			bundle.putSerializable("POPULATED_PLANT",plant);
			bundle.putSerializable("SELECTED_SPECIMEN",specimen);
			Intent intent = getIntent();
			intent.putExtras(bundle);
			setResult(RESULT_OK,intent);
			finish();
		}
	}
	
	/**
	 * Returns the plant without SELECTED_SPECIMEN, and that absence marks the choice to add a new
	 * specimen.
	 */
	private void addNewSpecimen()
	{
		Bundle bundle = new Bundle();
		bundle.putSerializable("POPULATED_PLANT",plant);
		Intent intent = getIntent();
		intent.putExtras(bundle);
		setResult(RESULT_OK,intent);
		finish();
	}
    
	/**
	 * Carries the plant and credentials as the single parameter type the task accepts.
	 */
	class SearchNugget
	{
		public Plant plant;
		public String userName;
		public String password;
	}
	
	class SpecimenSearchTask extends AsyncTask<SearchNugget, Integer, Plant> 
	{
		private Exception error;

		@Override
		protected void onPostExecute(Plant plant) 
		{
			List<SpecimenDTO> specimens = new ArrayList<SpecimenDTO>();
			// The error is shown, but the list is still built from whatever specimens the plant
			// holds.
			if (error != null)
			{
				Toast.makeText(SpecimenResultsActivity.this, getString(R.string.msgUnableToFindSpecimensForPlant) + error.getMessage(), Toast.LENGTH_LONG).show();
			}
			if (plant == null || plant.getSpecimens() == null || plant.getSpecimens().size() == 0)
			{
				addNewSpecimen();
			}
			else
			{
				// A plant with two specimens yields three rows: the sentinel, then both specimens.
				// ArrayAdapter labels each row with SpecimenDTO.toString().
				SpecimenDTO addNewSpecimen = new SpecimenDTO();
				addNewSpecimen.setName(ADD_NEW_SPECIMEN);
				specimens.add(addNewSpecimen);
				specimens.addAll(plant.getSpecimens());
				if (specimens == null || specimens.size() == 0)
				{
					Toast.makeText(SpecimenResultsActivity.this, getString(R.string.msgNoSpecimensExist), Toast.LENGTH_LONG).show();
				}
				setListAdapter(
						new ArrayAdapter<SpecimenDTO> (
								SpecimenResultsActivity.this,
								android.R.layout.simple_list_item_1,
								specimens ));
			}
		}

		@Override
		protected Plant doInBackground(SearchNugget... params) 
		{
			// A failure is kept for onPostExecute to show. The same plant object is returned either
			// way, and onPostExecute decides from whatever specimens it holds.
			try
			{
				plantService.populateSpecimens(params[0].plant, params[0].userName, params[0].password);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				error = e;
			}
			return params[0].plant;
		}
	}
	/**
	 * Fills rows from the plants array by position. It reuses a recycled row view when one is
	 * passed and otherwise inflates plantpicturesresults.
	 */
	private class PlantAdapter extends ArrayAdapter<Plant> 
	{
		private Plant[] plants;

		public PlantAdapter(Context context, int textViewResourceId, Plant[] plants) 
		{
			super(context, textViewResourceId, plants);
			this.plants = plants;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			View v = convertView;
			if (v == null) 
			{
				LayoutInflater vi = (LayoutInflater)
						getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.plantpicturesresults, null);
			}
			Plant item = plants[position];
			if (item != null) 
			{
				ImageView iv = (ImageView) v.findViewById(R.id.img);
				if (iv != null)
				{
					List<PictureDTO> allPictures = item.getAllPictures();
					Iterator<PictureDTO> iterator = allPictures.iterator();
					if (iterator.hasNext())
					{
						PictureDTO picture = iterator.next();
					}
				}
			}
			return v;
		}
	}	
	

}
