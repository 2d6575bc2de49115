/*
 * Opens the track info dialog for an item whose tags were not read: it removes the progress
 * dialog, ends the info lookup, fills the owner's edit fields with the item's path and name and
 * empty tag text, then shows the dialog.
 */
package com.jalvevel.newalbum;

final class BlankTrackInfoOpener implements Runnable {
    final Audio618265 owner;
    final AudioItem item;

    BlankTrackInfoOpener(Audio618265 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(Audio618265.STATE_GETTING_TRACK_INFO);
        Audio618265.endInfoLookup(owner);
        // Here resetTrackInfoExtras runs before the fields are set, while the tag listener calls it
        // afterwards.
        Audio618265.resetTrackInfoExtras(owner);
        owner.editPath = item.path;
        owner.trackInfoTitle = "";
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.editComment = "";
        owner.editName = item.name;
        Audio618265.fillTrackInfoFromItem(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(Audio618265.STATE_TRACK_INFO);
    }
}
