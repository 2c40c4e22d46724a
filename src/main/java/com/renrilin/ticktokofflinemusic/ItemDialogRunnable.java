/*
 * Fills the audio object's track info from the item alone: title and description come from the
 * item, and artist, album, genre and comment are blanked. It then marks the info ready and swaps
 * dialog 3 for dialog 2.
 */
package com.renrilin.ticktokofflinemusic;

final class ItemDialogRunnable implements Runnable {
    final Audio472461 audio;
    final AudioItem item;

    ItemDialogRunnable(Audio472461 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /* (non-Javadoc)
     * @see java.lang.Runnable#run()
     */
    @Override
    public final void run() {
        audio.removeDialog(3);
        audio.cancelTrackInfoRequest();
        // Views refresh here before the info fields are set, while ItemTrackInfoCallback refreshes
        // after applying them.
        audio.refreshViews();
        audio.infoTitle = item.title;
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoGenre = "";
        audio.infoComment = "";
        audio.infoDescription = item.description;
        audio.applyTrackInfo();
        audio.trackInfoReady = true;
        audio.showDialog(2);
    }
}
