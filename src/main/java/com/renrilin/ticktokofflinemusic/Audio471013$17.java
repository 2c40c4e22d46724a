package com.renrilin.ticktokofflinemusic;

/**
 * Fills the info fields for one item, closes dialog 3 and shows dialog 2 with the result.
 */
final class Audio471013$17
    implements TrackInfoCallback
{
    final Audio471013 audio;
    final AudioItem item;

    Audio471013$17(Audio471013 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        audio.removeDialog(3);
        audio.clearPendingRequest();
        audio.infoTitle = item.title;
        // A null result clears artist, album and genre so values from an earlier item are not
        // shown.
        if (trackinfo != null)
        {
            audio.infoArtist = trackinfo.artist;
            audio.infoAlbum = trackinfo.album;
            audio.infoGenre = trackinfo.genre;
        } else
        {
            audio.infoArtist = "";
            audio.infoAlbum = "";
            audio.infoGenre = "";
        }
        // Fields are set before showDialog(2) so the dialog opens with this item's data.
        audio.infoComment = "";
        audio.infoLocation = item.path;
        audio.refreshTrackInfo();
        audio.showingTrackInfo = true;
        audio.prepareInfoDialog();
        audio.showDialog(2);
    }
}
