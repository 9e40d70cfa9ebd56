/*
 * Passes a media lookup result for one audio item back to the owner, and for some error codes
 * shows the error on the owner's UI thread.
 */
package com.Jalteria.sholawatallahulkafipelancarrezekioffline;

import com.Jalteria.sholawatallahulkafipelancarrezekioffline.MediaResultTask.ResultListener;

class ItemResultListener implements ResultListener {
    AudioItem audioItem;
    Audioplayer_1602167122_e70dc2eb6d owner;

    ItemResultListener(Audioplayer_1602167122_e70dc2eb6d owner, AudioItem audioItem) {
        this.owner = owner;
        this.audioItem = audioItem;
    }

    @Override
    public void onResult(MediaResult mediaResult) {
        Audioplayer_1602167122_e70dc2eb6d.onMediaResult(owner, audioItem, mediaResult);
    }

    @Override
    public void onError(String error, int errorCode) {
        // Only codes -3 and -1 are shown; any other code is ignored.
        if (
            errorCode == -3 ||
            errorCode == -1) {
            owner.errorMessage = error;
            // runOnUiThread makes the dialog removal and toast in TrackInfoErrorRunnable run on
            // the UI thread, whichever thread calls onError.
            owner.runOnUiThread(new TrackInfoErrorRunnable(owner));
        }
    }
}
