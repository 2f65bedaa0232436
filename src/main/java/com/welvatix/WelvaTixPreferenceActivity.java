/*
 * Settings screen built from the `preferenceslayout` XML resource; `PreferenceActivity` stores
 * changes in the default shared preferences that the other screens read.
 */
package com.welvatix;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/* Description: Settings screen for the user's preferences
 * */
public class WelvaTixPreferenceActivity extends PreferenceActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		addPreferencesFromResource(R.xml.preferenceslayout);
	}
}
