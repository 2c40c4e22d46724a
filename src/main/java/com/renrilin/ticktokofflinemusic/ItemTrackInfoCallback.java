/*
 * Takes a track-info result for one item and copies it into the audio object. Title and
 * description come from the item, and artist, album and genre come from the result. It then marks
 * the info ready, refreshes views and swaps dialog 3 for dialog 2.
 */
package com.renrilin.ticktokofflinemusic;

final class ItemTrackInfoCallback implements TrackInfoCallback {
    final Audio472461 audio;
    final AudioItem item;

    ItemTrackInfoCallback(Audio472461 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    /* (non-Javadoc)
     * @see com.renrilin.ticktokofflinemusic.TrackInfoCallback#onTrackInfo(com.renrilin.ticktokofflinemusic.TrackInfo)
     */
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        audio.removeDialog(3);
        audio.cancelTrackInfoRequest();
        audio.infoTitle = item.title;
        // A null result still completes the flow, with blank artist, album and genre rather than
        // an error.
        if (trackInfo != null) {
            audio.infoArtist = trackInfo.artist;
            audio.infoAlbum = trackInfo.album;
            audio.infoGenre = trackInfo.genre;
        } else {
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoGenre = "";
        }
        audio.infoComment = "";
        audio.infoDescription = item.description;
        audio.applyTrackInfo();
        audio.trackInfoReady = true;
        audio.refreshViews();
        audio.showDialog(2);
    }
}
