package com.jalvevel.newalbum;

/**
 * Fills the edit fields from the fetched track tags and opens the edit dialog.
 */
final class TrackInfoOpener implements TrackInfoListener {
    final Audio618265 owner;
    final AudioItem item;

    TrackInfoOpener(Audio618265 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo tags) {
        // The progress dialog is removed before the track info dialog is shown, so the two never
        // appear together.
        owner.removeDialog(Audio618265.STATE_GETTING_TRACK_INFO);
        Audio618265.endInfoLookup(owner);
        // The path and name come from the item, not from the tags.
        owner.editPath = item.path;
        if (tags != null) {
            owner.trackInfoTitle = tags.title;
            owner.trackInfoArtist = tags.artist;
            owner.trackInfoAlbum = tags.album;
        } else {
            // With no tags, the fields are empty rather than null.
            owner.trackInfoTitle = "";
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
        }
        owner.editComment = "";
        owner.editName = item.name;
        // Runs after the tag and edit fields are set, so it sees their new values.
        Audio618265.fillTrackInfoFromItem(owner);
        // showingTrackInfo is set only after every field has been filled and before the dialog
        // opens.
        owner.showingTrackInfo = true;
        Audio618265.resetTrackInfoExtras(owner);
        owner.showDialog(Audio618265.STATE_TRACK_INFO);
    }
}
