/*
 * Lists plants matching a colour from the launching intent, then loads their pictures in the
 * background. `onCreate` reads the `ColorNugget` extra and starts `PlantSearchTask`. That task's
 * `doInBackground` asks the service for colour matches, and its `onPostExecute` installs a
 * `PlantArrayAdapter`, or a single placeholder row with id -1 when nothing matched. For real
 * results, a plain thread running `PopulatePicturesTask` passes every picture to the service and
 * then messages `handler`, which makes the list redraw so each row shows its first loaded bitmap.
 * Tapping the placeholder cancels the screen, and tapping a plant opens its details page in
 * `WebViewActivity`.
 */
package com.welvatix;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.welvatix.dto.PictureDTO;
import com.welvatix.dto.Plant;
import com.welvatix.dto.PlantParcelable;
import com.welvatix.service.IPlantService;
import com.welvatix.service.PlantService;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/* Description: Show results of a plant color search, with pictures
 */
public class PlantImageResultsActivity extends ListActivity {
	private ColorNugget colorNugget;
	IPlantService plantService;
	/**
	 * Created with the activity, so `handleMessage` runs on that thread and may touch the list;
	 * the picture thread only sends it an empty message.
	 */
	Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			
			((BaseAdapter)getListView().getAdapter()).notifyDataSetChanged();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		colorNugget = (ColorNugget) getIntent().getSerializableExtra(
				"COLOR_NUGGET");
		plantService = new PlantService(this);
	
		// Only failures in starting the task land here; search errors are reported later by
		// `onPostExecute`.
		try {
			PlantSearchTask pst = new PlantSearchTask();
			pst.execute(colorNugget);
		} catch (Exception e) {
			Toast.makeText(
					this,
					getString(R.string.msgUnableToReturnPlants)
							+ e.getMessage(), Toast.LENGTH_LONG).show();
		}
		
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {

		Plant plant = (Plant) getListAdapter().getItem(position);

		// An id of -1 marks the no-results placeholder, so tapping it returns `RESULT_CANCELED`
		// with the launching intent.
		if (plant.getId() == -1) {
			Intent intent = getIntent();
			setResult(RESULT_CANCELED, intent);
			finish();
		} 
		else {
			// got a result so show results
			navigatePlantDetails(plant);
			
		}
	}

	private void navigatePlantDetails(Plant plant) {
		// Example: a plant id of 42 gives `PERL_URL` followed by
		// "viewplantdetails.pl?plant_ID=42&source=mobile".
		String plantResult = WelvaTixActivity.PERL_URL
				+ "viewplantdetails.pl?plant_ID=" + plant.getPlantId()
				+ "&source=mobile";

		Bundle extra = new Bundle();
		extra.putString(WelvaTixActivity.PLANT_RESULT_URL, plantResult);

		Intent webViewDetails = new Intent(this, WebViewActivity.class);
		webViewDetails.putExtras(extra);

		startActivity(webViewDetails);
	}

	/**
	 * Runs on its own thread, and `allPlants` must be set before `run()` starts. The list given to
	 * it is the one the adapter shows, so pictures loaded here are seen by `getView` once the
	 * redraw is requested.
	 */
	class PopulatePicturesTask implements Runnable {
		List<PlantParcelable> allPlants;
		
		public List<PlantParcelable> getAllPlants() {
			return allPlants;
		}

		public void setAllPlants(List<PlantParcelable> allPlants) {
			this.allPlants = allPlants;
		}

		@Override
		public void run() {
			for (PlantParcelable plant : allPlants)
			{
				List<PictureDTO> allPictures = plant.getAllPictures();
				for (PictureDTO pictureDTO : allPictures)
				{
					// Pictures are handled one at a time, and the redraw below waits until every
					// plant's pictures have been through the service.
					plantService.populatePicture(pictureDTO);
				}
			}
		// tell the list to redraw with the loaded pictures
			handler.sendEmptyMessage(0);
		}
	}

	class PlantArrayAdapter extends ArrayAdapter<PlantParcelable> {
		private final Context context;
		private final ArrayList<PlantParcelable> values;

		public PlantArrayAdapter(Context context, ArrayList<PlantParcelable> values) {
			super(context, R.layout.rowlayout, values);
			this.context = context;
			this.values = values;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LayoutInflater inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// A fresh row is inflated on every call, ignoring `convertView`, so each redraw
			// rebuilds rows from the current bitmaps.
			View rowView = inflater.inflate(R.layout.rowlayout, parent, false);
			TextView textView = (TextView) rowView.findViewById(R.id.label);
			ImageView imageView = (ImageView) rowView.findViewById(R.id.icon);
			textView.setText(values.get(position).toString());
			// show the first picture that has been loaded

			List<PictureDTO> allPictures = values.get(position).getAllPictures();
			// The first picture with a non-null bitmap becomes the icon; if none is loaded yet,
			// the icon stays as inflated.
			for (PictureDTO pictureDTO : allPictures)
			{
				if (pictureDTO.getBitmap() != null)
				{
					imageView.setImageBitmap(pictureDTO.getBitmap());
					break;
				}
			}
			return rowView;
		}
	}
	
	class PlantSearchTask extends AsyncTask<ColorNugget, Integer, Collection<PlantParcelable>> {
		/**
		 * Set on the background thread when the search throws, and read in `onPostExecute`, which
		 * runs after `doInBackground` has returned.
		 */
		private Exception error;

		@Override
		protected void onPostExecute(Collection<PlantParcelable> allPlants) {
			PlantParcelable pp;
			if (error != null) {
				Toast.makeText(PlantImageResultsActivity.this,
						getString(R.string.msgUnableToReturnPlants) + error.getMessage(), Toast.LENGTH_LONG).show();
			}
			
		    if (allPlants.size() ==0)	
		    {
			
				ArrayList<PlantParcelable> noPlants = new ArrayList<PlantParcelable>();
				// The placeholder carries the no-results message in its genus and id -1, which
				// `onListItemClick` checks for.
				pp = new PlantParcelable();
				pp.setGenus(getString(R.string.msgNoResultsFound));
				pp.setSpecies("");
				pp.setCultivar("");
				pp.setCommon("");
				pp.setId(-1);
				noPlants.add(pp);
				
				ArrayList<PlantParcelable> values = new ArrayList<PlantParcelable>(noPlants);
				setListAdapter(new PlantArrayAdapter(PlantImageResultsActivity.this, values));
			}
		    else
		    {
		    	ArrayList<PlantParcelable> values = new ArrayList<PlantParcelable>(allPlants);
				setListAdapter(new PlantArrayAdapter(PlantImageResultsActivity.this, values));
				
				Toast.makeText(
						PlantImageResultsActivity.this,
						getString(R.string.loading_images),Toast.LENGTH_LONG).show();
				
				// Pictures are loaded only for real results, after the adapter is in place so the
				// redraw has rows to update.
				PopulatePicturesTask populatePictures = new PopulatePicturesTask();
				
				populatePictures.setAllPlants(values);
				
				Thread t = new Thread(populatePictures);
				t.start();
			}
		}

		@Override
		protected Collection<PlantParcelable> doInBackground(ColorNugget... params) {

			Collection<PlantParcelable> allPlants = new ArrayList<PlantParcelable>();
			// If the search throws, the empty list is returned and the no-results row is shown
			// with the error.
			try {
				// Uses the outer `colorNugget` field rather than `params`, so it searches the
				// colour read in `onCreate`.
				allPlants = plantService.findColorMatch(colorNugget.getRed(), colorNugget.getGreen(), colorNugget.getBlue(), colorNugget.getAccuracy());
			} catch (Exception e) {
				e.printStackTrace();
				error = e;
			}
			return allPlants;
		}
	}
}
