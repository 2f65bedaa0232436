/*
 * Abstract base for plant form screens. `onCreate` creates the plant service and calls the
 * abstract `setContentView()` so the subclass installs its layout. It then looks up the category
 * spinner and the three checkboxes and fills the spinner from the service's category list. Any
 * subclass layout must therefore contain those view ids, because the lookups run straight after
 * the layout is set.
 */
package com.welvatix;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.welvatix.service.IPlantService;
import com.welvatix.service.PlantService;

/* Description: Base form for plant screens; subclasses supply the layout
 * */
public abstract class PlantBaseActivity extends WelvaTixActivity {
protected static final int HELP_MENU = 10;
	protected AutoCompleteTextView acpGenus;
	protected EditText txtSpecies;
	protected EditText txtCommonName;
	protected Spinner spnCategories;
	protected CheckBox cbkNativePlant;
	protected CheckBox cbkRecommended;
	protected CheckBox cbkEdible;
	IPlantService plantService;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		plantService = new PlantService(this);
		
		// Must come before the `findViewById` calls below, since they search the layout this
		// installs.
		this.setContentView();

		spnCategories = (Spinner) findViewById(R.id.spnCategories);
		cbkNativePlant = (CheckBox) findViewById(R.id.cbkNative);
		cbkRecommended = (CheckBox) findViewById(R.id.cbkRecommended);
		cbkEdible = (CheckBox) findViewById(R.id.cbkEdible);
		
		initComponents();
	}
	
	protected  abstract void setContentView();
	
	protected void initComponents()
	{
		String[] allCategories = plantService.getAllCategories();

		// The spinner shows exactly the strings the service returns, in the same order.
		spnCategories.setAdapter(new ArrayAdapter(this, android.R.layout.simple_spinner_item, allCategories));
	}
	
	}
