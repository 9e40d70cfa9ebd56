/*
 * Fills the owner's info fields from fetched track info for one item and shows info dialog 2,
 * taking the title and description from the item and using empty strings when no track info
 * arrived.
 */
package com.Jalteria.sholawatallahulkafipelancarrezekioffline;

class ItemTrackInfoListener implements TrackInfoListener {
    Audioplayer_1602167122_e70dc2eb6d owner;
    AudioItem audioItem;

    ItemTrackInfoListener(
        Audioplayer_1602167122_e70dc2eb6d owner, AudioItem audioItem) {
        this.owner = owner;
        this.audioItem = audioItem;
    }

    @Override
    public void onTrackInfo(TrackInfo trackInfo) {
        owner.removeDialog(3);
        Audioplayer_1602167122_e70dc2eb6d.clearMediaResultTask(owner);
        owner.infoTitle = audioItem.title;
        // A null trackInfo leaves artist, album and genre as empty strings, not null, for
        // composeInfoText.
        if (trackInfo != null) {
            owner.infoArtist = trackInfo.artist;
            owner.infoAlbum = trackInfo.album;
            owner.infoGenre = trackInfo.genre;
        } else {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoGenre = "";
        }
        owner.infoComment = "";
        owner.infoDescription = audioItem.description;
        Audioplayer_1602167122_e70dc2eb6d.composeInfoText(owner);
        owner.trackInfoShown = true;
        // Unlike in ItemRunnable, the old info dialog is removed only after the text is composed,
        // just before dialog 2 is shown.
        Audioplayer_1602167122_e70dc2eb6d.removeInfoDialog(owner);
        owner.showDialog(2);
    }
}
