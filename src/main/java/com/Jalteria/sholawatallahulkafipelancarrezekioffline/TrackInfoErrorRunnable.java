/*
 * Removes dialog 3 on the owner and shows a long toast saying the track info could not be fetched;
 * ItemResultListener posts it to the UI thread.
 */
package com.Jalteria.sholawatallahulkafipelancarrezekioffline;

import android.widget.Toast;

class TrackInfoErrorRunnable implements Runnable {
    Audioplayer_1602167122_e70dc2eb6d owner;

    TrackInfoErrorRunnable(Audioplayer_1602167122_e70dc2eb6d owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        owner.removeDialog(3);
        Toast.makeText(owner,
            R.string.unable_to_get_track_info,
            Toast.LENGTH_LONG).show();
    }
}
