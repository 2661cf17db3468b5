package com.ixvomex.dalexapps;

final class Audioplayer_1601629486_ca48f79ab6$18 implements Runnable {
    final Audioplayer_1601629486_ca48f79ab6 owner;
    final AudioItem item;

    Audioplayer_1601629486_ca48f79ab6$18(Audioplayer_1601629486_ca48f79ab6 audioActivity, AudioItem item) {
        this.owner = audioActivity;
        this.item = item;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.owner.removeDialog(3);
        Audioplayer_1601629486_ca48f79ab6.access$5300(this.owner);
        Audioplayer_1601629486_ca48f79ab6.access$5500(this.owner);
        this.owner.trackInfoTitle = this.item.title;
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoGenre = "";
        this.owner.trackInfoComment = "";
        this.owner.trackInfoLocation = this.item.location;
        Audioplayer_1601629486_ca48f79ab6.access$5100(this.owner);
        this.owner.trackInfoReady = true;
        this.owner.showDialog(2);
    }
}
