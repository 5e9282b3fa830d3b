/*
 * Runs a settings menu as a state machine on the inherited state field: setScreen switches state
 * and does its setup, paint draws that state's views, and the key and command handlers move
 * between states. State 0 is the menu itself, whose entries toggle settings, start an upgrade
 * check or move to state 1. From state 1 the left soft command goes through state 2, which stops
 * the recorder and resets the app, to state 3. The upgrade check runs a background task from state
 * 4 that moves to state 5 or 6, or reports an error. Toggled settings are saved once, in leave.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class MenuScreen extends BaseScreen 
{
    private Widget menuFrame;
    private MenuList menu;
    /**
     * Set by any settings toggle and cleared on each entry, so leave saves the settings at most
     * once per visit and only when something changed.
     */
    private boolean settingsChanged;
    
    private Widget waitView;
    private Widget optionsView;
    private Widget progressView;
    private Widget resultView;
    private Widget finishView;
    private Widget hintView;
    private Widget doneView;
    private Widget errorView;
    private BackgroundTask upgradeCheck;
    
    public final void setScreen(int screenId) {
        // state is set before the switch so that paint and tick see the new state; case 2 later
        // overwrites it.
        state = screenId;
        
        switch (state) {
            case 0:
                setTitle((short) 17158);
                // Every return to state 0 re-reads the settings into the menu labels, which is how
                // a toggle becomes visible.
                refreshSettings();
                break;
            case 4:
                setTitle((short) 17185);
                canvas.setStringParam("{progress-info}", app.getString((short) 16449));
                progressView.prepare(canvas.cache);
                // The progress text is filled in before the view is prepared and before
                // startProgress; tick then drives advanceProgress while the state stays 4.
                startProgress();
                break;
            case 5:
                setTitle((short) 17186);
                break;
            case 6:
                setTitle((short) 17186);
                break;
            case 7:
                setTitle((short) 17159);
                resultView.prepare(canvas.cache);
                break;
            case 2:
                setTitle((short) 0);
                canvas.repaint();
                
                // Stop the recorder and reset the application state.
                //
                app.recorder.stop();
                app.reset();
                
                // State 2 is only passed through: after the recorder stops and the app resets, the
                // screen settles in state 3, whose options view paint draws.
                state = 3;
                break;
            default:
                break;
        }
        canvas.repaint();
    }
    
    public final void enter()
        throws IOException 
    {
        super.setTitle((short) 17158);
        
        waitView = canvas.loadResourceCached((short) 5639);
        optionsView = canvas.loadResourceCached((short) 5640);
        
        progressView = canvas.loadResource((short) 4229);
        resultView = canvas.loadResource((short) 4864);
        finishView = canvas.loadResource((short) 4104);
        hintView = canvas.loadResource((short) 4098);
        doneView = canvas.loadResource((short) 5641);
        errorView = canvas.loadResource((short) 5642);
        
        menuFrame = canvas.loadResourceCached((short) 5632);
        menu = menuFrame.getMenu();
        
        settingsChanged = false;
        
        // Hide the menu entries that do not apply.
        //
        if (!app.isLicensed()) {
            menu.removeItem((short) 5634);
        }
        // Entry 5633 is always removed, and 5634 only when the app is not licensed, before
        // setScreen(0) lays the menu out.
        menu.removeItem((short) 5633);

        setScreen(0);
    }
    
    public final void leave() {
        if (settingsChanged) {
            app.settings.save();
        }
    }
    
    public final float getDelay() {
        // Only state 4 asks for a nonzero delay, matching tick, which only advances the progress
        // display in state 4.
        switch (state) {
            case 4:
                return 3.f;

            default:
                return 0.f;
        }
    }
    
    public final void tick(long currentTime) {
        switch (state) {
            case 4:
                advanceProgress();
                break;
            default:
                break;
        }
    }
    
    public final void paint(Graphics g)
    {   
        titleBar.draw(g, canvas.cache);
        
        switch (state) {
            case 0:
                headerBar.draw(g, canvas.cache);
                footerBar.draw(g, canvas.cache);
            
                menuFrame.draw(g, canvas.cache);
                // Arrows show whether entries exist above or below the focused one; for example
                // focus 0 of 3 entries shows only the down arrow.
                drawScrollArrows(g, menu.focusIndex > 0, menu.focusIndex < (menu.getItemCount() - 1));                
                break;
            case 1:
                waitView.draw(g, canvas.cache);
                footerBar.draw(g, canvas.cache);
                break;
            case 2:
                break;
            case 3:
                optionsView.draw(g, canvas.cache);
                statusBar.draw(g, canvas.cache);
                break;
            case 4:
                drawProgress(g);
                progressView.draw(g, canvas.cache);
                break;
            case 5:
                statusBar.draw(g, canvas.cache);
                doneView.draw(g, canvas.cache);
                break;
            case 6:
                errorView.draw(g, canvas.cache);
                hintView.draw(g, canvas.cache);
                finishView.draw(g, canvas.cache);
                break;
            case 7:                
                resultView.draw(g, canvas.cache);
                statusBar.draw(g, canvas.cache);
                break;
            default:
                break;
        }        
    }
    
    public final boolean handleKey(int keyCode, int gameAction) 
    {        
        // KEY_NUM6 is swallowed; the other digits and the star key go to the base handler before
        // any state logic, while '#' is not in that range and continues below.
        if (keyCode == Canvas.KEY_NUM6) {
            return true;
        }
        else if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9 || keyCode == Canvas.KEY_STAR) {
            return super.handleKey(keyCode, gameAction);
        }        
        // Right soft and back keys act as the back command 16641 in every state.
        if (keyCode == canvas.rightSoftKey || keyCode == canvas.backKey) {
            return handleCommand(0, 0, (short) 16641);
        }
                
        switch (state) {
            case 0:
                if (keyCode == canvas.leftSoftKey) {
                    // In the menu, the left soft key acts like FIRE and so selects the focused
                    // entry.
                    gameAction = Canvas.FIRE;
                }
                if (gameAction == Canvas.FIRE || gameAction == Canvas.DOWN || gameAction == Canvas.UP) {
                    if (menu.handleCommand(gameAction)) {
                        canvas.repaint();
                    }
                    if (gameAction == Canvas.FIRE) {
                        // After the menu handles FIRE, its focused key is dispatched as a command
                        // id, so selecting an entry runs the same switch as a direct command.
                        short code = menu.getFocusedKey();
                        handleCommand(0, 0, code);
                    }
                    return true;
                }
                break;
            default:
                // Outside the menu the left soft key is sent as command 16642, which each state's
                // branch in handleCommand interprets.
                if (keyCode == canvas.leftSoftKey) {
                    return handleCommand(0, 0, (short) 16642);
                }
                break;
        }
        return false;
    }

    public final boolean handleCommand(int keyCode, int gameAction, short id) 
    {
        SettingsStore s = app.settings;

        if (id == 16641) {
            canvas.dismiss((short) 16641);            

            // State 0 goes to the main menu; states 1 and 6 return to state 0, and 5 also clears
            // the upgrade info first; in states 2, 3, 4 and 7 the command is only dismissed and
            // consumed.
            switch (state) {
                case 0:
                    app.showMainMenu();
                    break;
                case 1:
                case 6:
                    setScreen(0);
                    break;
                case 5:
                    app.registration.clearUpgradeInfo();
                    setScreen(0);
                    break;
                default:
                    break;
            }
            return true;
        }
        
        switch (state) {
            case 0:
                if (id == 16642) {
                    // 16642 stands for the focused entry, so a left soft press and a direct
                    // selection reach the same case below with the entry's own id.
                    id = menu.getFocusedKey();
                }
                canvas.setShortParam(id, null);
                
                menu.focusByKey(id);
            
                canvas.dismiss((short) 16642);
            
                switch (id) {
                    case 5633:                
                        s.toggleSound();
                        settingsChanged = true;
                        setScreen(0);
                        return true;
                    case 5634:
                        s.toggleVibrate();
                        settingsChanged = true;
                        // Vibrate gets an app.pause(250) after toggling, unlike the other
                        // settings.
                        app.pause(250);
                        setScreen(0);
                        return true;
                    case 5635:
                        s.toggleHints();
                        settingsChanged = true;
                        setScreen(0);
                        return true;
                    case 5636:
                        // startUpgradeCheck switches to state 4 itself, so no setScreen call is
                        // needed here.
                        startUpgradeCheck();
                        return true;
                    case 5637:
                        setScreen(1);
                        return true;
                    case 5638:
                        app.openRegistration();
                        return true;
                    default:
                        break;
                }
                // Ids matching no entry fall to the tail below; since 16642 was replaced by the
                // focused key, the tail's 16642 check only fires if that key is itself 16642, and
                // otherwise super.handleCommand gets the id.
                break;
                
            case 5:
                if (id == 16642) {
                    canvas.dismiss((short) 16642);
                    setScreen(0);
                    return true;
                }
                return super.handleCommand(keyCode, gameAction, id);
                
            case 6:
                if (id == 16642) {
                    canvas.dismiss((short) 16642);
                    // The menu comes first, so its title does not replace the message screen's.
                    setScreen(0);
                    app.showDialog(app.registration.upgradeUrl, // url
                                             (short) 16898, // message
                                             3);
                    // upgradeUrl has already been passed to showDialog by the time the info is
                    // cleared.
                    app.registration.clearUpgradeInfo();
                    return true;
                }
                return super.handleCommand(keyCode, gameAction, id);

            case 1:
                // State 1 handles nothing here; the tail below turns its command 16642 into state
                // 2 and hands other ids to super.
                break;

            case 3:
            case 7:
                if (id == 16642) {
                    canvas.dismiss((short) 16642);
                    setScreen(0);
                    return true;
                }
                return super.handleCommand(keyCode, gameAction, id);
                
            default:
                return super.handleCommand(keyCode, gameAction, id);
        }
        
        // Reached only from states 0 and 1, since every other branch returns.
        if (id == 16642) {
            canvas.dismiss((short) 16642);
            setScreen(2);
            
            return true;
        }
        return super.handleCommand(keyCode, gameAction, id);
    }

    private void refreshSettings() {
        SettingsStore s = app.settings;
        // Sound and vibration share one pair of strings, 16398 and 16399, while the hints setting
        // uses the pair 16392 and 16393.
        canvas.setStringParam("{sound-setting}", app.getString(
                s.soundOn ? (short) 16398 : (short) 16399));
        canvas.setStringParam("{vibration-setting}", app.getString(
                s.vibrateOn ? (short) 16398 : (short) 16399));
        canvas.setStringParam("{tagonstart-setting}", app.getString(
                s.showHints ? (short) 16392 : (short) 16393));
        // The menu is laid out again only after all three parameters hold their new strings.
        menu.layout();
    }
    
    private void startUpgradeCheck() {
        // State 4 is entered before the task starts, so the progress view is showing while
        // register runs.
        setScreen(4);

        upgradeCheck = new BackgroundTask() {
            public final int getCode() {
                return 7;
            }
            public final int getPeriod() {
                return -1;
            }
            public final void execute() {
                RegistrationManager registration = app.registration;
                
                try {
                    registration.register();

                    // On failure the screen stays in state 4 and the error goes to showError, with
                    // the message id chosen by whether ErrorCodes counts the code as recoverable.
                    if (registration.hasError) {
                        app.log(this, "failed upgrade check [ " + registration.errorCode + 
                                " ] [ " + registration.errorMessage + " ]");
                        
                        int errorCode = registration.errorCode;
                        int messageId = ErrorCodes.isRecoverable(errorCode) ?
                                16899 :
                                16908;
                        String message = app.getString((short) messageId);
                                
                        app.showError(message, errorCode, 14);
                        return;
                    }
                    // Without an error the result picks the next state: 6 when an upgrade is
                    // available, 5 otherwise.
                    if (registration.upgradeAvailable) {
                        setScreen(6);
                        return;
                    }
                    setScreen(5);                
                }
                catch (Throwable ex) {
                    // Any throwable from registration or from setScreen goes to handleError rather
                    // than escaping the task.
                    handleError(ex, (short) 0);                
                }
            }
        };
        upgradeCheck.start();
    }    
}
