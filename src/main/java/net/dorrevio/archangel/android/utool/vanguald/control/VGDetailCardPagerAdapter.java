/*
 * Supplies the shared card-detail pager with this game's detail page. Each time the base adapter
 * asks for a page fragment, a new VGDetailCardFragment is created and returned.
 */
package net.dorrevio.archangel.android.utool.vanguald.control;

import net.dorrevio.archangel.android.utool.library.control.DetailCardPagerAdapter;
import net.dorrevio.archangel.android.utool.library.view.fragment.DetailCardFragment;
import net.dorrevio.archangel.android.utool.vanguald.view.fragment.VGDetailCardFragment;

/**
 * VG のPager Adapter
 */
public class VGDetailCardPagerAdapter extends DetailCardPagerAdapter {

    @Override
    protected DetailCardFragment getDetailCardGameFragment() {
        return new VGDetailCardFragment();
    }

}
