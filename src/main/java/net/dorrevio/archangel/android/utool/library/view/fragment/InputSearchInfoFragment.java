/*
 * Shows a search-condition form built from a preference resource chosen by CardGameInfo. It keeps
 * each entry's summary text in step with its value, and moves values between the form, a search
 * Intent and SharedPreferences. onResume registers the change listener and fills all summaries,
 * and onPause unregisters it, so summaries update live only while the fragment is in the
 * foreground. setSearchdata walks the preference tree to copy values out, and putPreferenceData
 * walks it the same way to load stored values in. Every tree walk recurses into nested groups and
 * visits children from last to first.
 */
package net.dorrevio.archangel.android.utool.library.view.fragment;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;

import net.dorrevio.archangel.android.utool.library.R;
import net.dorrevio.archangel.android.utool.library.control.CardGameInfo;
import net.dorrevio.archangel.android.utool.library.control.UtoolLog;
import net.dorrevio.archangel.android.utool.library.view.MyMultiSelectListPreference;

public class InputSearchInfoFragment
	extends PreferenceFragment
	implements SharedPreferences.OnSharedPreferenceChangeListener {
    private static final boolean DEBUG = true;
	private static final String TAG = "InputSearchInfoFragment";
	//-------------------------------  member --------------------------------------------//
	protected CardGameInfo.InputSearchInfoFragmentInfo mInfo;

    //-------------------------------  function --------------------------------------------/
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

		// Must be fetched before addPreferencesFromResource, which needs the resource id it gives.
		mInfo = CardGameInfo.getInputSearchInfoFragmentInfo();

        // preference画面をリソースから読み込み
        addPreferencesFromResource(mInfo.getPreferenceView());
    }

	@Override
	public void onResume() {
        super.onResume();
        // preferenceに変更があった時に反応するためリスナー登録
        getPreferenceScreen().getSharedPreferences()
            .registerOnSharedPreferenceChangeListener(this);

        // Fills every summary on resume, because the listener did not hear changes made while
        // paused.
        refreshSummary();
	}

	@Override
	public void onPause() {
		super.onPause();
        // Pairs with the registration in onResume so no change callbacks reach a paused fragment.
        getPreferenceScreen().getSharedPreferences()
            .unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
			String key) {
		
		// Keys that are not entries on this screen give null here and are ignored.
		Preference preference = getPreferenceScreen().findPreference(key);
		if (preference == null)
			return;

		// Only the changed entry is refreshed; CheckBoxPreference has no branch here, so its
		// summary is left as it is.
		if (preference instanceof EditTextPreference) {
			EditTextPreference pref = (EditTextPreference) preference;
			pref.setSummary(pref.getText());
		} else if ( preference instanceof ListPreference ) {
            ListPreference listPref = (ListPreference)preference;
            // Shows the stored value itself, not the matching entry label.
            listPref.setSummary(listPref.getValue());
        } else if (preference instanceof MyMultiSelectListPreference){
            //  値のサマリー更新
			MyMultiSelectListPreference selectList = (MyMultiSelectListPreference)preference;
            // The summary depends on how many items are chosen: when the count equals the count of
            // entry values, the all label is shown. Otherwise the items are joined by commas, e.g.
            // selected {A, C} gives "A,C", and with none selected the loop adds nothing and the
            // fixed none-selected text is used.
            String[] data = selectList.getSelectedItems();

			// 全部選択されていない時はカンマ区切りで表示
			if (data.length != selectList.getEntryValues().length) {
	            StringBuilder summary = new StringBuilder();
				boolean isFirst = true;
				for(String item : data) {
					if(!isFirst) {
						summary.append(",");
					}
		            isFirst = false;
		            summary.append(item);
				}
				if(data.length == 0) {
					summary.append("選択なし");
				}
				selectList.setSummary(summary.toString());
			} else {
				selectList.setSummary(getString(R.string.all));
			}
        }		
	}
	
	/**
	 * Public entry point that refreshes summaries for the whole screen, applying the same
	 * per-entry rules as onSharedPreferenceChanged.
	 */
	public void refreshSummary() {
		refreshSummary(getPreferenceScreen());
	}
	
    /**
     * Recurses into each nested group; a null group, as before the screen is loaded, does nothing.
     */
    protected void refreshSummary(PreferenceGroup group) {
        if(group == null) return;

        // Walks children from the last index down to zero; each entry is set on its own, so the
        // order does not change the result.
        for (int i = group.getPreferenceCount() - 1; i >= 0; i--) {
            Preference pref = group.getPreference(i);
            if(pref == null) continue;

            if (pref instanceof PreferenceGroup) {
                refreshSummary((PreferenceGroup)pref);
            } else if ( pref instanceof EditTextPreference ) {
                EditTextPreference editPref = (EditTextPreference)pref;
                editPref.setSummary(editPref.getText());
            } else if ( pref instanceof ListPreference ) {
                ListPreference listPref = (ListPreference)pref;
                listPref.setSummary(listPref.getValue());
            } else if ( pref instanceof MyMultiSelectListPreference ) {
                //  値のサマリー更新
            	MyMultiSelectListPreference selectList = (MyMultiSelectListPreference)pref;
                // Same summary rule as in onSharedPreferenceChanged: all selected shows the all
                // label, none shows the fixed text, otherwise the items joined by commas.
                String[] data = selectList.getSelectedItems();				
                
                // 全部選択されていない時はカンマ区切りで表示
                if(data.length != selectList.getEntryValues().length) {
	            	
	                StringBuilder summary = new StringBuilder();
	                boolean isFirst = true;
	
	                for ( String item : data ) {
	
	                    if ( isFirst==false ) {
	                        summary.append(",");
	                    }
	
	                    isFirst=false;
	                    summary.append(item);
	                }
	
	                if ( data.length == 0 ) {
	                    summary.append("選択なし");
	                }
	                selectList.setSummary(summary.toString());
                } else {
                	selectList.setSummary(getString(R.string.all));
                }
            }
        }
    }
    
    /**
     * Copies every form value into the intent extras and the given editor, then clears the default
     * SharedPreferences through mInfo and commits that at once. The given editor is not committed
     * here, so the caller must commit or apply it to keep the values.
     */
    public void setSearchdata(Intent intent, SharedPreferences.Editor editor) {
		putInputData(intent, getPreferenceScreen(), editor);
		// 入力が終わったのでpreferenceから削除
		SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(getActivity()).edit();
        // Runs after putInputData, so the values are already copied before the stored preferences
        // are cleared.
        mInfo.clearPreference(e);
        e.commit();
    } 
    
    /**
     * Each entry is written under its own key to both targets. CheckBoxPreference is tested before
     * ListPreference and MyMultiSelectListPreference. A multi-select puts its selected items as a
     * String array extra, but its values as a string set in the editor.
     */
    protected void putInputData(Intent intent, PreferenceGroup group, SharedPreferences.Editor editor) {
        if(group == null) return;

        for (int i = group.getPreferenceCount() - 1; i >= 0; i--) {
            Preference pref = group.getPreference(i);
            if(pref == null) continue;

            if (pref instanceof PreferenceGroup) {
                putInputData(intent, (PreferenceGroup)pref, editor);
            } else if ( pref instanceof EditTextPreference ) {
                EditTextPreference editPref = (EditTextPreference)pref;
                intent.putExtra(editPref.getKey(), editPref.getText());
                editor.putString(editPref.getKey(), editPref.getText());
                UtoolLog.LogD(DEBUG, TAG, "key=" + editPref.getKey() + " value=" + editPref.getText());
            } else if ( pref instanceof CheckBoxPreference ) {
                CheckBoxPreference check = (CheckBoxPreference) pref;
                intent.putExtra(check.getKey(), check.isChecked());
                editor.putBoolean(check.getKey(), check.isChecked());
                UtoolLog.LogD(DEBUG, TAG, "key=" + check.getKey() + " value=" + check.isChecked());
            } else if ( pref instanceof ListPreference ) {
                ListPreference listPref = (ListPreference)pref;
                intent.putExtra(listPref.getKey(), listPref.getValue());
                editor.putString(listPref.getKey(), listPref.getValue());
                UtoolLog.LogD(DEBUG, TAG, "key=" + listPref.getKey() + " value=" + listPref.getValue());
            } else if (pref instanceof MyMultiSelectListPreference){
            	MyMultiSelectListPreference selectList = (MyMultiSelectListPreference)pref;
                intent.putExtra(selectList.getKey(), selectList.getSelectedItems());
                editor.putStringSet(selectList.getKey(), selectList.getValues());
            }
        }
    }

    /**
     * Loads values from the given SharedPreferences into every entry of the form.
     */
    public void putPreferenceData(SharedPreferences preference) {

		putPreferenceData(getPreferenceScreen(), preference);
    }
    
    /**
     * Missing keys give defaults: empty text for edit and list entries, checked for check boxes,
     * and null for a multi-select's values.
     */
    private void putPreferenceData(PreferenceGroup group, SharedPreferences preference) {

        if (group == null) return;

        for (int i = group.getPreferenceCount() - 1; i >= 0; i--) {
            Preference pref = group.getPreference(i);

            if(pref == null) continue;

            if (pref instanceof PreferenceGroup) {
                putPreferenceData((PreferenceGroup)pref, preference);
            } else if ( pref instanceof EditTextPreference ) {
                EditTextPreference editPref = (EditTextPreference)pref;
                editPref.setText(preference.getString(editPref.getKey(), ""));
            } else if ( pref instanceof CheckBoxPreference ) {
                CheckBoxPreference check = (CheckBoxPreference) pref;
                check.setChecked(preference.getBoolean(check.getKey(), true));
            } else if ( pref instanceof ListPreference ) {
                ListPreference listPref = (ListPreference)pref;
                listPref.setValue(preference.getString(listPref.getKey(), ""));
            } else if (pref instanceof MyMultiSelectListPreference){
            	MyMultiSelectListPreference selectList = (MyMultiSelectListPreference)pref;
                selectList.setValues(preference.getStringSet(selectList.getKey(),null));
            }
        }
    }
}
