/*
 * Loads a bookmark's cover art on its own thread. run fetches the raw bytes from the bookmark's
 * catalog content and decodes them into an image. While not cancelled, it saves the bytes through
 * the owner's tag store, puts the image on the bookmark and in the "{idart}" canvas parameter, and
 * then calls the owner's cancelCover. cancel can come from another thread, so each step rechecks
 * the volatile flag.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class CoverArtLoader extends Thread {
    private final TrackScreen owner;
    private CatalogList track;
    private Bookmark tag;
    private volatile boolean cancelled;

    public CoverArtLoader(TrackScreen owner, Bookmark tag) {
        super();
        this.owner = owner;
        this.tag = tag;
        this.track = this.tag.content;
        this.cancelled = false;
    }
    public final void run() {
        try {
            byte[] raw = track.getCoverData();
            if (raw == null) {
                return;
            }
            Image img;
            img = Image.createImage(raw, 0, raw.length);

            if (cancelled == false) {
                owner.source.saveCoverArt(tag, raw);
            }
            if (cancelled == false) {
                tag.thumbnail = img;
                BaseScreen.mainCanvas.setStringParam(
                        "{idart}", img);
            }
            if (cancelled == false) {
                owner.cancelCover();
            }
        } catch (Throwable t) {
            // Any failure, including a decode error from createImage, ends up here before the
            // bookmark is touched, so the bookmark keeps no thumbnail.
            BaseScreen.app.logError(this, "thread failed to load cover art: " + t
                    + "; " + t.getMessage());
            t.printStackTrace();
        }
    }

    public final void cancel() {
        cancelled = true;
        CatalogList.cancelPending();
    }
}
