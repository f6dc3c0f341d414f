/*
 * Makes the base fragment usable as it is by giving InitializeView an empty body.
 */
package net.dorrevio.archangel.android.utool.library.control;

/**
 * 画面固有の初期化を持たない、イベント共有のみのFragment
 */
public class SimpleControllerFragment extends CardGameControllerFragment {

	@Override
	public void InitializeView() {
	}

}
