/*
 * Shows info dialog 2 for one audio item, filled from the item's own title and description, with
 * artist, album, genre and comment left empty.
 */
package com.Jalteria.sholawatallahulkafipelancarrezekioffline;

class ItemRunnable implements Runnable {
    Audioplayer_1602167122_e70dc2eb6d owner;
    AudioItem audioItem;

    ItemRunnable(Audioplayer_1602167122_e70dc2eb6d owner, AudioItem audioItem) {
        this.owner = owner;
        this.audioItem = audioItem;
    }

    @Override
    public void run() {
        owner.removeDialog(3);
        Audioplayer_1602167122_e70dc2eb6d.clearMediaResultTask(owner);
        Audioplayer_1602167122_e70dc2eb6d.removeInfoDialog(owner);
        owner.infoTitle = audioItem.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoGenre = "";
        owner.infoComment = "";
        owner.infoDescription = audioItem.description;
        // composeInfoText reads the fields set just above, so it must run after them and before
        // dialog 2 is shown.
        Audioplayer_1602167122_e70dc2eb6d.composeInfoText(owner);
        owner.trackInfoShown = true;
        owner.showDialog(2);
    }

}
