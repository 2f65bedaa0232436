/*
 * Turns a camera photo into colour tiles and acts on the tapped one. The take-photo button starts
 * the camera. onActivityResult shows the thumbnail and hands it to SuggestColorTask, which loads
 * the catalogue colour table and asks ColorService for colours on a background thread. It then
 * fills the grid through ColorTileAdapter. Tapping a tile calls chooseColor, whose path depends on
 * returnResult.
 */
package com.welvatix;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;

import com.welvatix.dao.ColorDAO;
import com.welvatix.service.ColorService;
import com.welvatix.service.IColorService;

import java.util.ArrayList;
import java.util.List;

/**
 * Colour search: a photo's most common colours become tiles. A tile goes back to the plant search
 * as COLOR_RESULT when RETURN_RESULT is set, else it lists the plants whose photos match it.
 */
public class ColorCaptureActivity extends WelvaTixActivity {

	/** How close, in percent, a plant photo's colour must be to the chosen tile. */
	private static final double ACCURACY = 10;

	private ImageView imgPhoto;
	private GridView gvwColors;
	/**
	 * Read once in onCreate; it decides in chooseColor whether a tapped colour goes back to the
	 * caller or opens PlantImageResultsActivity.
	 */
	private boolean returnResult;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.colorcapture);
		returnResult = getIntent().getBooleanExtra(RETURN_RESULT, false);
		imgPhoto = (ImageView) findViewById(R.id.img);
		gvwColors = (GridView) findViewById(R.id.gvwColors);

		((Button) findViewById(R.id.btnTakePhoto)).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// With no output location given, the camera returns a small thumbnail in the
				// result's "data" extra, which onActivityResult reads.
				startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), TAKE_PICTURE_MENU);
			}
		});
		gvwColors.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Each grid item is a packed ARGB int from the adapter, unboxed here.
				chooseColor((Integer) parent.getItemAtPosition(position));
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled shot or a result with no Intent does nothing, so the grid keeps its earlier
		// tiles.
		if (requestCode == TAKE_PICTURE_MENU && resultCode == RESULT_OK && data != null) {
			Bitmap photo = (Bitmap) data.getExtras().get("data");
			imgPhoto.setImageBitmap(photo);
			new SuggestColorTask().execute(photo);
		}
	}

	private void chooseColor(int color) {
		if (returnResult) {
			// The launching Intent is reused as the result, so the caller gets back its own extras
			// plus COLOR_RESULT.
			Intent intent = getIntent();
			intent.putExtra(COLOR_RESULT, color);
			setResult(RESULT_OK, intent);
			finish();
		} else {
			Intent plantImageResults = new Intent(this, PlantImageResultsActivity.class);
			// Only red, green and blue go into the nugget; alpha is dropped. For example
			// 0xFF4080C0 gives 64, 128, 192 with accuracy 10.
			plantImageResults.putExtra("COLOR_NUGGET",
					new ColorNugget(Color.red(color), Color.green(color), Color.blue(color), ACCURACY));
			startActivity(plantImageResults);
		}
	}

	/**
	 * Suggests colours off the UI thread, kept to the catalogue's colours when they can be had.
	 */
	class SuggestColorTask extends AsyncTask<Bitmap, Integer, ArrayList<Integer>> {

		@Override
		protected ArrayList<Integer> doInBackground(Bitmap... photos) {
			ColorWrapper available = null;
			try {
				// A failure to load the table is only logged, and the suggestion then runs without
				// it.
				available = new ColorDAO(ColorCaptureActivity.this).getAvailableColors();
			} catch (Exception e) {
				e.printStackTrace();
			}
			IColorService colorService = new ColorService();
			// With no table, null goes in together with false, so the service is not asked to keep
			// to catalogue colours.
			return colorService.suggestColor(photos[0], available == null ? null : available.getAvailableColors(),
					available != null);
		}

		@Override
		protected void onPostExecute(ArrayList<Integer> colors) {
			// An empty list still replaces the adapter, so tiles from an earlier photo are
			// cleared.
			if (colors.isEmpty()) {
				popup(getString(R.string.msgNoColorsFound));
			}
			gvwColors.setAdapter(new ColorTileAdapter(colors));
		}
	}

	/** One tile per colour: a view with that background. */
	class ColorTileAdapter extends ArrayAdapter<Integer> {

		ColorTileAdapter(List<Integer> colors) {
			super(ColorCaptureActivity.this, 0, colors);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View tile = convertView != null ? convertView : new View(getContext());
			// Recycled views get fresh layout params too; each tile fills its column and is 120
			// pixels high.
			tile.setLayoutParams(new GridView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 120));
			tile.setBackgroundColor(getItem(position));
			return tile;
		}
	}
}
