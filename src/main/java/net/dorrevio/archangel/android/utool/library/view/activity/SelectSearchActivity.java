/*
 * An Activity whose onCreate only runs the base setup and sets no content view.
 */
package net.dorrevio.archangel.android.utool.library.view.activity;

import android.app.Activity;
import android.os.Bundle;

public class SelectSearchActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	
}
