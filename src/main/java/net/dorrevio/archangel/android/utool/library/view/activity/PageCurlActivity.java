/*
 * Opens a screen whose whole content is the activity_page_curl layout, with no extras, state or
 * callbacks handled here.
 */
package net.dorrevio.archangel.android.utool.library.view.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import net.dorrevio.archangel.android.utool.library.R;

public class PageCurlActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_page_curl);
    }
}
