/*
 * Shows the preference screen built from R.xml.setting and keeps the summary of the "deck_author"
 * text preference in step with its stored text. The summary is filled once in onCreate. After
 * that, the change listener, which is registered in onResume and removed in onPause, rewrites it
 * whenever a shared preference changes while the screen is in front. The same resume/pause pair
 * attaches and detaches a click listener on the "proguram" and "illust" entries, and each of them
 * opens a fixed web address through ACTION_VIEW.
 */
package net.dorrevio.archangel.android.utool.library.view.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;

import net.dorrevio.archangel.android.utool.library.R;

public class SettingsActivity extends PreferenceActivity{
	
	private static final String AUTHOR = "deck_author";
	SharedPreferences.OnSharedPreferenceChangeListener mPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
		
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
				String key) {
			// Ignores both arguments and rereads the preference, so a change to any key, and also
			// the direct call from onCreate with nulls, refreshes the summary.
			EditTextPreference edit = (EditTextPreference)getPreferenceScreen().findPreference(AUTHOR);
			edit.setSummary("デッキ作成者名：" + edit.getText());
		}
	};

	private Preference.OnPreferenceClickListener mPreferenceClickListener = new Preference.OnPreferenceClickListener() {
		
		@Override
		public boolean onPreferenceClick(Preference preference) {
			Intent i = null;
			Uri uri = null;
			if (preference != null && preference.getKey().equals("proguram")) {
				uri = Uri.parse("https://twitter.com/sample_programmer");
				i = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(i);
			}else if (preference != null && preference.getKey().equals("illust")) {
				uri = Uri.parse("https://twitter.com/sample_illustrator");
				i = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(i);
			}

			// Returning false reports the click as not handled, so the preference's default click
			// handling still runs after the page is opened.
			return false;
		}
	};
	
    @SuppressWarnings("deprecation")
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.setting);

        // Called by hand because the listener is not registered until onResume, so the summary
        // shows the stored name as soon as the screen opens.
        mPreferenceChangeListener.onSharedPreferenceChanged(null,null);
    }


    @SuppressWarnings("deprecation")
	@Override
    protected void onResume() {
        super.onResume();
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(mPreferenceChangeListener);
        
        Preference pref = findPreference("proguram");
        if(pref != null){
        	pref.setOnPreferenceClickListener(mPreferenceClickListener);
        }
        pref = findPreference("illust");
        if(pref != null){
        	pref.setOnPreferenceClickListener(mPreferenceClickListener);
        }
    }


    @SuppressWarnings("deprecation")
	@Override
    protected void onPause() {
        super.onPause();
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(mPreferenceChangeListener);
        
        Preference pref = findPreference("proguram");
        if(pref != null){
        	pref.setOnPreferenceClickListener(null);
        }
        pref = findPreference("illust");
        if(pref != null){
        	pref.setOnPreferenceClickListener(null);
        }
    }
}
