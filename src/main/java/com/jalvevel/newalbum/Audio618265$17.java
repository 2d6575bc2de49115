package com.jalvevel.newalbum;

/**
 * Fills the edit fields from the fetched track tags and opens the edit dialog.
 */
final class Audio618265$17 implements TrackInfoListener {
    final Audio618265 owner;
    final AudioItem item;

    Audio618265$17(Audio618265 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo tags) {
        // Dialog 3 is removed before dialog 2 is shown, so the two never appear together.
        owner.removeDialog(3);
        Audio618265.access$5300(owner);
        owner.editPath = item.path;
        if (tags != null) {
            owner.trackInfoTitle = tags.title;
            owner.trackInfoArtist = tags.artist;
            owner.trackInfoAlbum = tags.album;
        } else {
            owner.trackInfoTitle = "";
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
        }
        owner.editComment = "";
        owner.editName = item.name;
        Audio618265.access$5100(owner);
        // showingTrackInfo is set only after every field has been filled and before dialog 2
        // opens.
        owner.showingTrackInfo = true;
        Audio618265.access$5500(owner);
        owner.showDialog(2);
    }
}
