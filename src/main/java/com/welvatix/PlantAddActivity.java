/*
 * Lets the user enter a new plant and hands it back to the calling activity. onCreate fills the
 * genus autocomplete and category spinner from the plant service and may prefill the name fields
 * from a NEW_PLANT extra. A button toggles a table of advanced ratings and soil options. save
 * copies every field into a Plant, saves it through the service on the UI thread, and on success
 * returns it as the POPULATED_PLANT extra with RESULT_OK before finishing.
 */
package com.welvatix;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TableLayout;

import com.welvatix.dto.Plant;
import com.welvatix.service.IPlantService;
import com.welvatix.service.PlantService;

import java.util.ArrayList;

public class PlantAddActivity extends WelvaTixActivity{

    protected Spinner spnCategories;

    protected AutoCompleteTextView acpGenus;
    protected EditText txtSpecies;
    protected EditText txtCommonName;
    private EditText txtCultivar;
    protected CheckBox cbkNativePlant;
    protected CheckBox cbkRecommended;
    protected CheckBox cbkEdible;

    private Button btnShowAdvanced;
    private TableLayout tblAdvanced;
    private RatingBar ratAvailability;
    private RatingBar ratDeepShade;
    private RatingBar ratDeerResistance;
    private RatingBar ratFullSun;
    private RatingBar ratPartShade;
    private RatingBar ratSustainability;
    private CheckBox cbkDrySoil;
    private CheckBox cbkWetSoil;
    private CheckBox cbkWinterInterest;
    private EditText txtMaxHeight;
    private EditText txtMinHeight;
    private EditText txtFamily;

    IPlantService plantService;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.addplantsuggested);

        plantService = new PlantService(this);
        Button btnSave = (Button)findViewById(R.id.btnSave);
        btnSave.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                save();
            }
        });

        spnCategories = (Spinner)findViewById(R.id.spnCategories);

        acpGenus = (AutoCompleteTextView)findViewById(R.id.acpGenus);
      txtSpecies = (EditText)findViewById(R.id.txtSpecies);
        txtCommonName = (EditText)findViewById(R.id.txtCommonName);
        cbkNativePlant = (CheckBox)findViewById(R.id.cbkNative);
        cbkRecommended = (CheckBox)findViewById(R.id.cbkRecommended);
        cbkEdible = (CheckBox)findViewById(R.id.cbkEdible);

        // Both service calls run synchronously on the UI thread while the screen is being built.
        ArrayList<String> allNames = plantService.getAllNames();
        ArrayAdapter<String> genusAdapter = new ArrayAdapter<String>(this,android.R.layout.simple_dropdown_item_1line,allNames);
        acpGenus.setAdapter(genusAdapter);

        String [] allCategories = plantService.getAllCategories();
        ArrayAdapter categoryAdapter = new ArrayAdapter(this,android.R.layout.simple_spinner_item,allCategories);
        spnCategories.setAdapter(categoryAdapter);

        // advanced options
        btnShowAdvanced = (Button)findViewById(R.id.btnShowAdvanced);
        btnShowAdvanced.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                toggleVisible();
            }
        });

        tblAdvanced = (TableLayout)findViewById(R.id.tblAdvanced);
        ratAvailability = (RatingBar)findViewById(R.id.ratAvailability);
        ratDeepShade = (RatingBar)findViewById(R.id.ratDeepShade);
        ratDeerResistance = (RatingBar)findViewById(R.id.ratDeerResistance);
        ratFullSun = (RatingBar) findViewById(R.id.ratFullSun);
        ratPartShade = (RatingBar)findViewById(R.id.ratPartShade);

        ratSustainability = (RatingBar)findViewById(R.id.ratSustainability);
        cbkDrySoil = (CheckBox)findViewById(R.id.cbkDrySoil);
        cbkWetSoil = (CheckBox)findViewById(R.id.cbkWetSoil);
        cbkWinterInterest = (CheckBox)findViewById(R.id.cbkWinterInterest);
        txtMaxHeight = (EditText)findViewById(R.id.txtMaxHeight);
        txtMinHeight = (EditText)findViewById(R.id.txtMinHeight);
        txtCultivar = (EditText)findViewById(R.id.txtCultivar);
        txtFamily = (EditText)findViewById(R.id.txtFamily);

       // The extra is optional; when present, only genus, species, cultivar and common name are
       // prefilled, and the advanced fields keep their layout defaults.
       Plant newPlant = (Plant) this.getIntent().getSerializableExtra("NEW_PLANT");

       if(newPlant != null)
       {
            acpGenus.setText(newPlant.getGenus());
            txtSpecies.setText(newPlant.getSpecies());
            txtCultivar.setText(newPlant.getCultivar());
            txtCommonName.setText(newPlant.getCommon());
       }

    }

    /**
     * Only GONE counts as hidden: a table that is VISIBLE or INVISIBLE is set to GONE, and the
     * popup appears only when the table is being shown.
     */
    protected void toggleVisible(){
        // advanced options
        if(tblAdvanced.getVisibility() == View.GONE){
            tblAdvanced.setVisibility(View.VISIBLE);
            popup(getString(R.string.msgAdvancedPlantDetails));
        }else{
            tblAdvanced.setVisibility(View.GONE);
        }
    }


    private void save(){
        Plant plant = new Plant();
        plant.setGenus(acpGenus.getText().toString());
        plant.setSpecies(txtSpecies.getText().toString());
        plant.setCommon(txtCommonName.getText().toString());
        plant.setCultivar(txtCultivar.getText().toString());
        plant.setNativePlant(cbkNativePlant.isChecked());
        plant.setRecommended(cbkRecommended.isChecked());
        plant.setEdible(cbkEdible.isChecked());
        // getSelectedItem returns null when the spinner has no items, so saving needs at least one
        // category loaded.
        plant.setCategory(spnCategories.getSelectedItem().toString());
        // Id 0 is set explicitly before the plant is passed to the service.
        plant.setPlantId(0);
        plant.setFamily(txtFamily.getText().toString());
        plant.setCategory(spnCategories.getSelectedItem().toString());

        // advanced items

        plant.setAvailability(ratAvailability.getRating());
        plant.setDeepShade(ratDeepShade.getRating());
        plant.setDeerResistance(ratDeerResistance.getRating());
        plant.setFullSun(ratFullSun.getRating());
        plant.setPartShade(ratPartShade.getRating());
        plant.setSustainability(ratSustainability.getRating());
        plant.setDrySoil(cbkDrySoil.isChecked());
        plant.setWetSoil(cbkWetSoil.isChecked());
        plant.setWinterInterest(cbkWinterInterest.isChecked());


        int maxHeight;
        try {
            // Both heights share one try block: a max height of "12a" throws before the min height
            // is read, so a valid min of "3" is skipped too. An empty field leaves that height at
            // the Plant's default.
            if (txtMaxHeight.getText().toString().length() > 0) {
                maxHeight = Integer.parseInt(txtMaxHeight.getText().toString());
                plant.setMaxHeight(maxHeight);
            }
            if (txtMinHeight.getText().toString().length() > 0) {
                int minHeight = Integer.parseInt(txtMinHeight.getText().toString());
                plant.setMinHeight(minHeight);
            }
        }catch(Exception e){
            // unparseable heights are ignored.
        }

        // A failed save shows a popup and keeps the form open; nothing is returned.
        try {
            plantService.save(plant);
        } catch (Exception e) {
            e.printStackTrace();
            popup(getString(R.string.msgErrorSavingPlant) + e.getMessage());
            return;
        }

        String userName = null;
        String password = null;
        try{
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            userName = sharedPreferences.getString(getString(R.string.prefUserName),"NoUserName");
            password = sharedPreferences.getString(getString(R.string.prefPassword),"NoPassword");
        }catch(Exception e){
            // do nothing.
        }


        Bundle bundle = new Bundle();
        bundle.putSerializable("POPULATED_PLANT",plant);
        // The launching intent is reused, so its original extras, including any NEW_PLANT, go back
        // to the caller alongside POPULATED_PLANT.
        Intent intent = this.getIntent();
        intent.putExtras(bundle);
        // RESULT_OK is set only after plantService.save returned without throwing.
        setResult(RESULT_OK, intent);
        finish();
        popup(getString(R.string.msgPlantSavd));
    }
}
