/*
 * Activity with no behaviour of its own: onCreate only defers to the framework and sets no layout.
 */
package net.dorrevio.archangel.android.utool.library.view.activity;

import android.app.Activity;
import android.os.Bundle;

/**
 * ソートリスト用Activity。<br>
 * 現状は独自の処理を持たない
 *
 */
public class SortListActivity extends Activity {

   @Override
   protected void onCreate(Bundle savedInstanceState) {
       super.onCreate(savedInstanceState);
   }
}
