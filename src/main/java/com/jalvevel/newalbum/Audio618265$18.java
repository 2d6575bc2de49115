package com.jalvevel.newalbum;

/**
 * Fallback that opens the edit dialog with blank tags, keeping only the path and name.
 */
final class Audio618265$18 implements Runnable {
    final Audio618265 owner;
    final AudioItem item;

    Audio618265$18(Audio618265 audio, AudioItem audioItem) {
        owner = audio;
        item = audioItem;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Audio618265.access$5300(owner);
        // Here access$5500 runs before the fields are set, while the tag listener calls it
        // afterwards.
        Audio618265.access$5500(owner);
        owner.editPath = item.path;
        owner.trackInfoTitle = "";
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.editComment = "";
        owner.editName = item.name;
        Audio618265.access$5100(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
