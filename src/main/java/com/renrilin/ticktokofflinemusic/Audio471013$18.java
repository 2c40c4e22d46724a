package com.renrilin.ticktokofflinemusic;

/**
 * Shows dialog 2 with only the item's title and location; the other fields are emptied so an
 * earlier track's values do not remain.
 */
final class Audio471013$18
    implements Runnable
{
    final Audio471013 audio;
    final AudioItem item;

    Audio471013$18(Audio471013 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.clearPendingRequest();
        audio.prepareInfoDialog();
        audio.infoTitle = item.title;
        audio.infoArtist = "";
        audio.infoAlbum = "";
        audio.infoGenre = "";
        audio.infoComment = "";
        audio.infoLocation = item.path;
        audio.refreshTrackInfo();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }
}
