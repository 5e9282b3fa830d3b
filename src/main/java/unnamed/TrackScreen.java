/*
 * Shows one bookmark's catalog content: a scrolling title table, cover art and an action menu
 * whose items call app methods on the bookmark's content. setTrack must follow init; it binds the
 * bookmark and sets a mode from its lock flag and source, and that mode picks the title frames
 * that update rotates. inDetail, inTrack and singleItem choose what paint draws and how keys and
 * commands act. Cover art comes from the bookmark's image, from the tag store, or from a
 * CoverArtLoader thread that calls cancelCover when it finishes.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TrackScreen extends BaseScreen {
    private Widget titleBar;
    private Widget coverBar;
    private Widget controlsBar;
    private Widget helpBar;
    private Widget trackHint;
    private Widget progressBar;
    private Widget pauseBar;
    private Bookmark tag;
    TagStore source;
    private CoverArtLoader coverLoader;
    private MenuList playlist;
    private TableLayout scroller;
    private boolean singleItem;
    private boolean inTrack;
    private boolean inDetail;
    /**
     * 0 for a locked bookmark, 1 when the source is app.tagStore, 2 otherwise; only setMode sets
     * it.
     */
    private int mode;
    /**
     * Each array lists the title lines to rotate through. The entry 31128 is drawn as titleText;
     * any other entry is passed to setTitle.
     */
    private static final short[] FRAMES_FULL = { 16389,
            31128, 16395, };
    private static final short[] FRAMES_SHORT = { 31128,
            16395, };
    private static final short[] FRAMES_MIN = { 16395, };
    /**
     * Stays null until setTrack calls setMode, so update and showCurrentLine depend on setTrack
     * having run.
     */
    private short[] frames;
    /**
     * Number of update calls each title line stays up. FRAMES_FULL has three entries, so its cycle
     * repeats every 60 calls.
     */
    private final static short ANIM_SCROLL = 20;
    private int tick;
    private int frameIndex;
    private String titleText;

    /**
     * Resets the view flags and the loader reference but leaves tag and source alone, which
     * restoreState relies on to rebind the same bookmark.
     */
    public final void init() throws IOException {
        setTitle((short) 0);
        coverLoader = null;

        pauseBar = mainCanvas.loadResource((short) 4105);
        trackHint = mainCanvas.loadResource((short) 4101);

        inTrack = false;
        inDetail = false;

        // load view specific widgets
        progressBar = mainCanvas.loadResourceCached((short) 5153);
        controlsBar = mainCanvas
                .loadResource((short) 4107);
        helpBar = mainCanvas.loadResource((short) 4108);

        titleBar = mainCanvas.loadResourceCached((short) 5121);
        scroller = titleBar.getTable();
        scroller.scrollPause = 10;
        scroller.scrollStep = 2;

        coverBar = mainCanvas.loadResourceCached((short) 5122);
        playlist = coverBar.getMenu();
    }

    /**
     * Only flags the running loader; the field is cleared when the loader reaches cancelCover.
     */
    public final void cancelLoader() {
        if (coverLoader != null) {
            coverLoader.cancel();
        }
    }

    /** Back on this screen (init built its widgets anew): the tag again, and a cancelled cover. */
    public final void restoreState() {
        if (tag != null) {
            setTrack(source, tag);
            startCoverLoad();
        }
    }

    /**
     * Needs tag set by setTrack. Nothing starts if the bookmark already has an image or its
     * content reports cover type "none"; otherwise a new loader thread replaces the field and
     * starts.
     */
    public final void startCoverLoad() {
        Image img = tag.thumbnail;
        if (img != null) {
            return;
        }

        CatalogList t = tag.content;
        String type = t.getCoverType();
        if (type.equals("none")) {
            return;
        }

        // start the cover art download
        coverLoader = new CoverArtLoader(this, tag);
        coverLoader.start();
    }

    public final float getScrollSpeed() {
        return 10F;
    }

    /**
     * Rotation counts calls to update; the delta argument is not used.
     */
    public final void update(long delta) {
        // scroller
        if (scroller.scrolling) {
            scroller.updateScroll();
        }

        // rotate title lines
        if (frames.length > 1) {
            tick++;
            if (tick >= ANIM_SCROLL) {
                tick = 0;
                frameIndex++;
                if (frameIndex >= frames.length) {
                    frameIndex = 0;
                }
                showCurrentLine();
            }
        }
    }

    public final void paint(Graphics g) {
        background.draw(g, mainCanvas.cache);
        titleBar.draw(g, mainCanvas.cache);

        // Three layouts: the detail view; the view before the track list (topBar plus the hint
        // when the menu has items); and the track list with cover menu and arrows.
        if (inDetail) {
            progressBar.draw(g, mainCanvas.cache);
            controlsBar.draw(g, mainCanvas.cache);
            helpBar.draw(g, mainCanvas.cache);
            return;
        }

        if (inTrack == false) {
            topBar.draw(g, mainCanvas.cache);
            int count = playlist.getItemCount();
            if (count > 0) {
                trackHint.draw(g, mainCanvas.cache);
            }
            return;
        }

        // (all other cases: show track list and arrows)
        if (singleItem) {
            // A single-item bookmark gets pauseBar where the others get topBar.
            pauseBar.draw(g, mainCanvas.cache);
        } else {
            topBar.draw(g, mainCanvas.cache);
        }

        coverBar.draw(g, mainCanvas.cache);
        bottomBar.draw(g, mainCanvas.cache);
        BaseScreen.drawArrows(g, (playlist.focusIndex > 0),
                (playlist.focusIndex < playlist.getItemCount() - 1));
    }

    public final boolean onKeyPressed(int keyCode, int action) {
        // Digit and star keys skip this screen's handling entirely.
        if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9
                || keyCode == Canvas.KEY_STAR) {
            // number keys and * go to the default handling
            return super.onKeyPressed(keyCode, action);
        }
        if (keyCode == mainCanvas.rightSoftKey
                || keyCode == mainCanvas.backKey) {
            onCommand(0, 0, (short) 16641);
            return true;
        }
        // Menu navigation works only inside the track list outside the detail view. Elsewhere the
        // left soft key sends 16642, whose meaning depends on the current view.
        if (!inDetail && inTrack) {
            if (keyCode == mainCanvas.leftSoftKey) {
                // left soft key acts as fire
                action = Canvas.FIRE;
            }

            if (action == Canvas.UP || action == Canvas.DOWN
                    || action == Canvas.FIRE) {
                boolean focusChanged = playlist.handleCommand(action);
                if (focusChanged) {
                    mainCanvas.requestRepaint();
                }
                if (action == Canvas.FIRE) {
                    onCommand(0, 0, playlist.getFocusedKey());
                }
                return true;
            }
        } else if (keyCode == mainCanvas.leftSoftKey) {
            onCommand(0, 0, (short) 16642);
            return true;
        }

        return super.onKeyPressed(keyCode, action);
    }

    public final boolean onCommand(int keyCode, int action, short cmd) {
        switch (cmd) {
        // Back leaves the detail view first and shows the rotating title again. From the track
        // list, a single-item bookmark in mode 1 or 2 falls back to the view before the list;
        // every other case calls app.goBack.
        case 16641: {
            mainCanvas.dismiss(cmd);
            if (inDetail) {
                inDetail = false;
                showCurrentLine();
            } else {
                if (mode == 0 || inTrack == false) {
                    app.goBack();
                } else if (singleItem) {
                    inTrack = false;
                    mainCanvas.requestRepaint();
                } else {
                    app.goBack();
                }
            }
            return true;
        }
        // In the detail view this deletes the bookmark from app.tagStore and goes back. Before the
        // track list it enters the list only when the menu has items, yet still reports handled.
        // Inside the list it becomes the focused item's key, which the second switch handles.
        case 16642:
            if (inDetail) {
                mainCanvas.dismiss(cmd);
                app.tagStore.deleteTag(tag);
                app.goBack();
                return true;
            } else if (inTrack == false) {
                int count = playlist.getItemCount();
                if (count > 0) {
                    mainCanvas.dismiss(cmd);
                    inTrack = true;
                    mainCanvas.requestRepaint();
                }
                return true;
            } else {
                cmd = playlist.getFocusedKey();
            }
        }

        switch (cmd) {
        case 5123:
        case 5124:
        case 5125:
        case 5127:
        case 5126:
            // Focuses the matching menu item first, so a command that arrives by key code also
            // moves the menu focus.
            playlist.focusByKey(cmd);
            mainCanvas.dismiss((short) 16642);
            switch (cmd) {
            case 5123:
                app.playCatalog(tag.content);
                break;
            case 5124:
                app.addCatalog(tag.content);
                break;
            case 5125:
                app.addCatalogId(tag.content.catalogId);
                break;
            case 5126:
                app.showDetails(tag.content);
                break;
            case 5127:
                mainCanvas
                        .setShortParam(
                                (short) 5127,
                                null);
                // Enters the detail view after clearing that canvas parameter; showCurrentLine
                // then puts up the fixed detail title.
                inDetail = true;
                showCurrentLine();
                break;
            }
            return true;
        }

        // Unmatched commands, including the focused key when it is none of the five, go to
        // BaseScreen.
        return super.onCommand(keyCode, action, cmd);
    }

    /**
     * The loader calls this from its own thread after success; clearing the field stops
     * cancelLoader from flagging a finished loader.
     */
    public final void cancelCover() {
        mainCanvas.requestRepaint();
        coverLoader = null;
    }

    /**
     * Image order: the bookmark's image; else bytes from source.loadCoverArt, decoded and stored
     * on the bookmark. A decode failure is logged and the screen carries on without art.
     */
    public final void setTrack(TagStore source, Bookmark tag) {
        if (tag == null) {
            throw new Error("invalid tag (null)");
        }
        if (tag.content == null) {
            throw new Error("invalid tag track (null)");
        }

        this.tag = tag;
        this.source = source;

        CatalogList track = tag.content;

        Image img = this.tag.thumbnail;
        if (img != null) {
            mainCanvas.setStringParam("{idart}", img);
        } else {
            byte[] raw;
            raw = source.loadCoverArt(tag);
            if (raw != null) {
                try {
                    img = Image.createImage(raw, 0, raw.length);
                    tag.thumbnail = img;
                    mainCanvas.setStringParam(
                            "{idart}", img);
                } catch (Exception e) {
                    app.logError(this, "failed to decode cover art: "
                            + e.getClass().getName());
                    e.printStackTrace();
                }
            }
        }

        // This text replaces entry 31128 when the title lines rotate.
        titleText = app.getString((short) 16396) + " - " + this.tag.getLabel();
        // Drops menu entries that cannot act: 5123 when the content has no tracks, 5126 when it
        // has no cover image.
        if (track.getTrackCount() == 0) {
            playlist.removeItem((short) 5123);
        }
        if (track.getCoverImage() == null) {
            playlist.removeItem((short) 5126);
        }

        // A locked bookmark opens straight into the track list in mode 0 without entry 5127.
        // Bookmarks from app.tagStore keep 5127 in mode 1, and other sources lose it in mode 2.
        if (tag.locked) {
            inTrack = true;
            setMode(0);
            playlist.removeItem((short) 5127);
        } else if (source == app.tagStore) {
            setMode(1);
        } else {
            setMode(2);
            playlist.removeItem((short) 5127);
        }
        bindTrack(track, scroller, null, false);
        // With owner state 0 the menu sits at the top; otherwise it is offset to row 2 of the
        // title table and the track list opens at once.
        singleItem = (playlist.owner.state == 0);
        if (singleItem) {
            MainCanvas.positionTop(playlist);
        } else {
            // position the menu at row 2
            int off = scroller.getRowY(2);
            playlist.setItemOffset(off);
            inTrack = true;
        }
    }

    private void showCurrentLine() {
        if (inDetail) {
            setTitle((short) 17170);
            return;
        }
        // frameIndex always stays inside frames, because update wraps it and setFrames resets it
        // to 0.
        short frame = frames[frameIndex];
        if (frame == 31128) {
            setHeaderText(titleText);
        } else {
            setTitle(frame);
        }
    }

    private void setMode(int mode) {
        this.mode = mode;
        if (mode == 0) {
            setFrames(FRAMES_FULL);
        } else if (mode == 1) {
            setFrames(FRAMES_SHORT);
        } else {
            setFrames(FRAMES_MIN);
        }
    }

    /**
     * Switching frame sets restarts the rotation at its first line and shows it right away.
     */
    private void setFrames(short[] frames) {
        this.frames = frames;
        tick = 0;
        frameIndex = 0;
        showCurrentLine();
    }
}
