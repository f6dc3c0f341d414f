/*
 * Base for tournament tabs, where updateEvent passes the event id, message and object unchanged to
 * updateList.
 */
package net.dorrevio.archangel.android.utool.library.view.fragment;

import android.app.Fragment;

public abstract class TournamentTabFragment extends Fragment {
    abstract protected void updateList(int eventID, String msg, Object object);
    public void updateEvent(int eventID, String msg, Object object) {
        updateList(eventID, msg, object);
    }
}
