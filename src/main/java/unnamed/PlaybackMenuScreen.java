/*
 * A menu screen with two views toggled by detailView. The menu view draws a title widget and hint
 * and moves focus through that widget's menu list. The detail view draws a list widget and steps
 * selectedIndex over its rows, with a scroll bar and arrows. Keys are turned into command codes
 * and sent to onCommand, which switches views, opens the selected profile entry or settings, or
 * shows the main menu. init must run before paint or key handling, since it loads every widget
 * these use.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Menu screen with a scrollable text view.
 */
public class PlaybackMenuScreen extends BaseScreen {
    private Widget titleBar;
    private Widget hint;
    private Widget listBar;
    private Widget scrollBar;
    private MenuList playlist;
    private boolean detailView;
    private int selectedIndex;
    private int itemCount;

    public final void init() throws IOException {
        setTitle((short) 17153);
        detailView = false;
        titleBar = mainCanvas.loadResourceCached((short) 4224);
        hint = mainCanvas.loadResourceCached((short) 4369);
        playlist = titleBar.getMenu();
        MainCanvas.positionTop(playlist);

        listBar = mainCanvas.loadResource((short) 4227);
        scrollBar = mainCanvas.loadResource((short) 5381);
        // itemCount is the row count of the detail list, and setScrollRange(0, itemCount) starts
        // the scroll indicator at the first row.
        itemCount = BaseScreen.countRows(listBar);
        selectedIndex = 0;
        BaseScreen.setScrollRange(selectedIndex, itemCount);
    }

    public final void paint(Graphics g) {
        background.draw(g, mainCanvas.cache);
        if (detailView) {
            hintBar.draw(g, mainCanvas.cache);
            listBar.draw(g, mainCanvas.cache);
            // The scroll bar and arrows appear only when there is more than one row. The up arrow
            // shows when not on the first row and the down arrow when not on the last: with
            // itemCount 3 and selectedIndex 0, only the down arrow is drawn.
            if (itemCount > 1) {
                scrollBar.draw(g, mainCanvas.cache);
                BaseScreen.drawArrows(g, (selectedIndex > 0),
                        (selectedIndex < itemCount - 1));
            }
        } else {
            bottomBar.draw(g, mainCanvas.cache);
            titleBar.draw(g, mainCanvas.cache);
            hint.draw(g, mainCanvas.cache);
        }
    }

    public final boolean onKeyPressed(int keyCode, int action) {
        if (!detailView) {
            // Right soft and back keys issue 16641, which in the menu view dismisses and shows the
            // main menu.
            if (keyCode == mainCanvas.rightSoftKey
                    || keyCode == mainCanvas.backKey) {
                onCommand(0, 0, (short) 16641);
                return true;
            }
            if (keyCode == mainCanvas.leftSoftKey) {
                // left soft key acts as fire
                action = Canvas.FIRE;
            }

            if (action == Canvas.UP || action == Canvas.DOWN
                    || action == Canvas.FIRE) {
                // The menu list moves its own focus and reports whether it changed, so a repaint
                // is asked for only then. FIRE then runs the focused item's key as a command.
                boolean focusChanged = playlist.handleCommand(action);
                if (focusChanged) {
                    mainCanvas.requestRepaint();
                }
                if (action == Canvas.FIRE) {
                    onCommand(0, 0, playlist.getFocusedKey());
                }
                return true;
            }
        } else {
            // detail view
            if (keyCode == mainCanvas.leftSoftKey) {
                // In the detail view, the left soft key sends 16642, the command that returns to
                // the menu view.
                onCommand(0, 0, (short) 16642);
                return true;
            }

            // Up and down are clamped to 0..itemCount - 1. At either end nothing changes and the
            // method returns false, so the caller sees the key as unhandled.
            if (action == Canvas.UP) {
                if (selectedIndex > 0) {
                    selectedIndex--;
                    BaseScreen.setScrollRange(selectedIndex, itemCount);
                    mainCanvas.requestRepaint();
                    return true;
                }
            } else if (action == Canvas.DOWN) {
                if (selectedIndex < itemCount - 1) {
                    selectedIndex++;
                    BaseScreen.setScrollRange(selectedIndex, itemCount);
                    mainCanvas.requestRepaint();
                    return true;
                }
            }
        }

        return false;
    }

    public final boolean onCommand(int keyCode, int action, short cmd) {
        boolean handled = true;

        if (!detailView) {
            switch (cmd) {
            // On success the early return skips openSettings. Otherwise openSettings runs, and
            // handled stays true either way.
            case 4225:
                mainCanvas.dismiss((short) 16642);
                app.profile.refresh();
                if (app.tryOpen(app.profile.selectedId)) {
                    return true;
                }
                openSettings();
                break;
                
            case 4226:
                mainCanvas.dismiss((short) 16642);
                // Entering the detail view resets neither selectedIndex nor the scroll range, so
                // it reopens at the row last shown.
                detailView = true;
                BaseScreen.setTitle((short) 17154);
                mainCanvas.requestRepaint();
                break;
                
            case 16641:
                mainCanvas.dismiss(cmd);
                app.showMainMenu();
                break;
            default:
                handled = false;
            }
        } else {
            // Only 16642 is handled in the detail view, so menu commands arriving there report
            // false.
            switch (cmd) {
            case 16642:
                mainCanvas.dismiss(cmd);
                detailView = false;
                BaseScreen.setTitle((short) 17153);
                mainCanvas.requestRepaint();
                break;
            default:
                handled = false;
            }
        }

        return handled;
    }

    public static boolean openSettings() {
        // When not logged in, the sign-in screen is created, started and false is returned.
        // Otherwise the logged-in or login screen is shown and true is returned.
        if (app.session.loggedIn == false) {
            // not logged in yet
            SignInScreen s = (SignInScreen) mainCanvas.createScreen(SignInScreen.class);
            mainCanvas.switchScreen(s, true);
            s.signIn();
            return false;
        }

        if (app.profile.active) {
            app.showLoggedIn();
        } else {
            app.showLogin();
        }
        return true;
    }
}
