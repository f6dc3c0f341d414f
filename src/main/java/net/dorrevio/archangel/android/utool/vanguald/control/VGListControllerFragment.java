/*
 * Card list controller whose InitializeView override is empty, so this game adds no view setup of
 * its own.
 */
package net.dorrevio.archangel.android.utool.vanguald.control;

import net.dorrevio.archangel.android.utool.library.control.CardGameListControllerFragment;

/**
 * カード一覧表示フラグメント
 */
public class VGListControllerFragment extends CardGameListControllerFragment {
    @Override
    public void InitializeView() {
    }
}
