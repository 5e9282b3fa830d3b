/*
 * Runs the subscription flow as a numbered state machine: it loads the account, shows the
 * subscription status and plans, lets the user pick a plan and an action, and then subscribes or
 * unsubscribes. setState enters each state by loading text parameters, attaching a view and
 * sometimes starting a background task, while paint, handleKey and tick switch on the same state
 * number. The three background tasks call the service, retry once after a wait, and move the
 * screen on with setState from their own thread. The fields written by the account task (plans,
 * activeSubscription, accountData) decide which views and soft-key actions are offered in state 2.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class SubscriptionScreen extends BaseScreen {

    private Widget accountInfoView;
    private Widget accountDetailView;
    private Widget plansPageView;
    private Widget plansListView;
    private Widget subscribedView;
    private Widget optionMenuView;
    /**
     * Menu taken from optionMenuView. State 3 refills it with one item per plan, keyed 31744 plus
     * the plan's index.
     */
    private MenuList optionMenu;
    private Widget planDetailView;
    private Widget planDescView;
    private Widget pageIndicator;
    private Widget leftButton;
    private Widget rightButton;
    private Widget confirmView;
    private Widget subscribeResultView;
    private Widget unsubscribePromptView;
    private Widget unsubscribeResultView;
    private Widget planMenuView;
    /**
     * Menu taken from planMenuView and used in state 4. handleCommand treats keys 5669 to 5671 as
     * its entries and refocuses it on the chosen one, so that focus is still there when the screen
     * returns to state 4.
     */
    private MenuList planMenu;

    /**
     * Kept so that back in state 0 can cancel the account fetch. The subscribe and unsubscribe
     * tasks are stored but not cancelled here.
     */
    private BackgroundTask accountThread;
    private BackgroundTask subscribeThread;
    private BackgroundTask unsubscribeThread;
    /**
     * Written only by the account task. The subscribe and unsubscribe tasks use a local result
     * instead.
     */
    private ServiceResponse lastResult;

    /**
     * Set from findSubscription(16) on each account load and null when none is found. Paint and
     * key handling in state 2 branch on it first.
     */
    private FeedEntry activeSubscription;
    private FeedEntry pendingSubscription;
    /**
     * True only when activeSubscription.link equals "SUB", ignoring case. It is not reset when no
     * subscription is found, so it is read only when activeSubscription is non-null.
     */
    private boolean hasSubscription;
    private BillingInfo accountData;
    /**
     * May be null after a load. States 3 and 4 call plans.size() without a check, and they are
     * only reached from state 2 through the branch where plans is non-null.
     */
    private Vector plans;
    /**
     * Must be set before entering state 4, because states 4, 5 and 7 dereference it. handleCommand
     * sets it either from the single plan or from the menu key index.
     */
    private FeedEntry selectedPlan;
    /**
     * Shared by states 2, 5 and 6: each resets pageIndex to 0 and recounts pages for its own view
     * on entry. The UP/DOWN handlers keep pageIndex within 0 to pageCount - 1.
     */
    private int pageCount;
    private int pageIndex;

    /**
     * Loads every view once per screen and pulls the two menus out of their views. Because it ends
     * in setState(0), the account fetch starts as soon as the screen is initialised.
     */
    public final void initScreen() throws IOException {
        setTitle((short) 0);

        selectedPlan = null;

        accountInfoView = canvas.loadResource((short) 4864);
        accountDetailView = canvas.loadResource((short) 4229);
        plansPageView = canvas.loadResource((short) 5665);
        plansListView = canvas.loadResource((short) 5666);
        subscribedView = canvas.loadResource((short) 5667);
        planDetailView = canvas.loadResourceCached((short) 5672);
        planDescView = canvas.loadResourceCached((short) 5673);
        pageIndicator = canvas.loadResource((short) 5381);
        optionMenuView = canvas.loadResourceCached((short) 5676);
        optionMenu = optionMenuView.getMenu();
        leftButton = canvas.loadResource((short) 4107);
        rightButton = canvas.loadResource((short) 4108);
        confirmView = canvas.loadResource((short) 5674);
        subscribeResultView = canvas.loadResource((short) 5675);
        unsubscribePromptView = canvas.loadResource((short) 5677);
        unsubscribeResultView = canvas.loadResource((short) 5678);
        planMenuView = canvas.loadResourceCached((short) 5668);
        planMenu = planMenuView.getMenu();

        // Positions the plan menu before any state draws it. State 4 later paints it without
        // repositioning.
        mainCanvas.positionTop(planMenu);
        setState(0);
    }

    /**
     * Stores the new state before entering it, so a background task that calls setState again from
     * inside a case sees the current value. Every path ends in canvas.flush(), including state 15,
     * which only hands control to the main menu.
     */
    public final void setState(int state) {
        this.state = state;
        switch (state) {
        case 0:
            setTitle((short) 17178);
            // The progress text is set before showProgress, so the progress view has its wording
            // when it first appears.
            canvas.setStringParam("{progress-info}",
                                  midlet.getString((short) 16402));
            showProgress();
            // The task reports 1 as its resume state and 15 as its failure state. State 15 returns
            // to the main menu.
            accountThread = new BackgroundTask() {
                public int getResumeState() { return 1; }
                public int getFailureState() { return 15; }

                public void execute() {
                    StringBuffer buf = new StringBuffer();

                    try {
                        // Fetches the account, and on error tries at most one more time. A fatal
                        // error code exits at once, and the retry happens only if
                        // midlet.canRetry() allows it.
                        lastResult = midlet.service.fetchAccount();
                        if (lastResult.isError()) {
                            midlet.logFailure(
                                this, "failed acc-get #1: "
                                + lastResult.getErrorMessage());
                            // A cancel during the failed first call stops the task here, so back
                            // in state 0 never leads on to handleFailure or setState.
                            if (cancelled) return;
                            if (ErrorCodes.isFatal(lastResult.getErrorCode())) {
                                midlet.exitCurrent();
                                return;
                            }
                            if (midlet.canRetry()) {
                                // If the 10-second wait returns false, the task ends without
                                // retrying or reporting.
                                if (!midlet.waitSeconds(10)) return;
                                if (cancelled) return;
                                lastResult = midlet.service.fetchAccount();
                            }
                        }
                        // Reached either with the first result, when it succeeded or no retry was
                        // allowed, or with the retry's result. Any remaining error goes to
                        // handleFailure, and the task stops before touching the screen fields.
                        if (lastResult.isError()) {
                            midlet.logFailure(
                                this, "failed acc-get #2: "
                                + lastResult.getErrorMessage());
                            handleFailure(lastResult);
                            return;
                        }
                        if (cancelled) return;
                        // complete() runs before the text is built and before setState(2). The
                        // fields and the {accountinfo} parameter are filled only after it.
                        complete();

                        // The first item of the response becomes the pending subscription, and an
                        // empty response clears it. Its details are shown only when no active
                        // subscription exists.
                        if (lastResult.size() > 0) {
                            pendingSubscription = lastResult.getItem(0);
                        }
                        else {
                            pendingSubscription = null;
                        }

                        // Both lookups use 16. plans can come back null, which hides the plan list
                        // and disables the left soft key in state 2.
                        plans = lastResult.findPending(16);
                        activeSubscription = lastResult.findSubscription(16);

                        if (activeSubscription != null) {
                            // Each optional field (tag, title, author, published) adds a labelled
                            // line only when it is non-null. The block ends with an extra newline
                            // so that the billing section starts after a blank line.
                            hasSubscription = "SUB".equalsIgnoreCase(activeSubscription.link);
                            buf.append(midlet.getString((short) 16400));
                            buf.append(' ');
                            buf.append(activeSubscription.guid);
                            buf.append("\n");
                            if (activeSubscription.tag != null) {
                                buf.append(midlet.getString((short) 16428));
                                buf.append(' ');
                                buf.append(activeSubscription.tag);
                                buf.append("\n");
                            }
                            if (activeSubscription.title != null) {
                                buf.append(midlet.getString((short) 16431));
                                buf.append(' ');
                                buf.append(activeSubscription.title);
                                buf.append("\n");
                            }
                            if (activeSubscription.author != null) {
                                buf.append(midlet.getString((short) 16439));
                                buf.append(' ');
                                buf.append(activeSubscription.author);
                                buf.append("\n");
                            }
                            if (activeSubscription.published != null) {
                                buf.append(midlet.getString((short) 16443));
                                buf.append(' ');
                                buf.append(DateFormatter.formatDate(
                                               activeSubscription.published,
                                               midlet));
                                buf.append("\n");
                            }
                            buf.append("\n");
                        }
                        else {
                            // With no active subscription the text starts with a fixed notice and
                            // a blank line, followed by the pending subscription's details when
                            // there is one.
                            buf.append(midlet.getString((short) 16429));
                            buf.append("\n\n");
                            if (pendingSubscription != null) {
                                buf.append(midlet.getString((short) 16445));
                                buf.append(' ');
                                buf.append(pendingSubscription.guid);
                                buf.append("\n");
                                if (pendingSubscription.title != null) {
                                    buf.append(midlet.getString((short) 16431));
                                    buf.append(' ');
                                    buf.append(pendingSubscription.title);
                                    buf.append("\n");
                                }
                                if (pendingSubscription.author != null) {
                                    buf.append(midlet.getString((short) 16439));
                                    buf.append(' ');
                                    buf.append(pendingSubscription.author);
                                    buf.append("\n");
                                }
                                if (pendingSubscription.published != null) {
                                    buf.append(midlet.getString((short) 16446));
                                    buf.append(' ');
                                    buf.append(DateFormatter.formatDate(
                                                   pendingSubscription.published,
                                                   midlet));
                                    buf.append("\n");
                                }
                                buf.append("\n");
                            }
                        }

                        // Billing data is parsed with "500". When it is absent, a fixed line takes
                        // the place of the plan name and due date.
                        accountData = lastResult.parseBilling("500");
                        if (accountData != null) {
                            buf.append(midlet.getString((short) 16444));
                            buf.append(' ');
                            buf.append(accountData.planName);
                            buf.append("\n");
                            if (accountData.dueDate != null) {
                                buf.append(midlet.getString((short) 16443));
                                buf.append(' ');
                                buf.append(DateFormatter.formatDate(
                                               accountData.dueDate, midlet));
                                buf.append("\n");
                            }
                            buf.append("\n");
                        }
                        else {
                            buf.append(midlet.getString((short) 16427));
                            buf.append("\n\n");
                        }

                        // When there is neither a subscription nor billing data, a heading and a
                        // blank line are inserted before everything else. The second insert at 0
                        // puts the heading ahead of the "\n\n".
                        if (activeSubscription == null
                            && accountData == null) {
                            buf.insert(0, "\n\n");
                            buf.insert(0, midlet.getString((short) 16441));
                        }

                        // trim() drops the trailing blank lines that each section appends. For
                        // example, "A\n\nB\n\n" becomes "A\n\nB".
                        canvas.setStringParam("{accountinfo}",
                                              buf.toString().trim());
                        // Switches straight to the plans page from the task's thread, skipping
                        // state 1.
                        setState(2);
                    }
                    catch (Throwable err) { reportError(err, (short) 16915); }
                }
            };
            accountThread.start();
            break;

        case 1:
            // Entered as the account task's resume state and shows the account view under its own
            // title.
            accountInfoView.attachTo(canvas.cache);
            setTitle((short) 17159);
            break;

        case 2:
            setTitle((short) 17178);
            // Pages are counted only after the view is attached, presumably because they depend on
            // the attached text. With 3 pages the indicator shows the first, and only DOWN is
            // active.
            plansPageView.attachTo(canvas.cache);
            pageCount = countPages(plansPageView);
            pageIndex = 0;
            setPageInfo(pageIndex, pageCount);
            break;

        case 3:
            // Rebuilds the list each time, so returning here from state 4 reflects the current
            // plans. For example, the third plan gets key 31746, and handleCommand maps it back to
            // index 2.
            setHeaderText(midlet.getString((short) 17183));
            optionMenu.clearItems();
            // each plan's menu key is 31744 plus its index in the list
            for (int i = 0; i < plans.size(); i++) {
                FeedEntry plan = (FeedEntry)plans.elementAt(i);
                optionMenu.addItem(plan.guid + "  " + plan.tag,
                                   (short)(31744 + i));
            }
            break;

        case 4:
            setHeaderText(midlet.getString((short) 17182));
            // Fills the name and price parameters that the plan menu view shows for the selected
            // plan.
            canvas.setStringParam("{sub-price}", selectedPlan.tag);
            canvas.setStringParam("{sub-name}", selectedPlan.guid);
            break;

        case 5:
            setTitle((short) 17180);
            // The description parameter has to be set before attaching, because pages are counted
            // from the attached view.
            canvas.setStringParam("{sub-desc}", selectedPlan.description);
            planDescView.attachTo(canvas.cache);
            pageCount = countPages(planDescView);
            pageIndex = 0;
            setPageInfo(pageIndex, pageCount);
            break;

        case 6:
            setTitle((short) 17179);
            // Works the same way as state 5 but uses the detail view, with no parameter set first.
            planDetailView.attachTo(canvas.cache);
            pageCount = countPages(planDetailView);
            pageIndex = 0;
            setPageInfo(pageIndex, pageCount);
            break;

        case 7:
            setTitle((short) 0);
            canvas.setStringParam("{progress-info}",
                                  midlet.getString((short) 16430));
            showProgress();
            // Subscribes to selectedPlan.level. The task reports 8 as its resume state and 2 as
            // its failure state.
            subscribeThread = new BackgroundTask() {
                public int getResumeState() { return 8; }
                public int getFailureState() { return 2; }

                public void execute() {
                    try {
                        ServiceResponse result = midlet.service.subscribe(
                            selectedPlan.level);
                        if (result.isError()) {
                            midlet.logFailure(
                                this, "failed subscribe #1: "
                                + result.getErrorMessage());
                            if (cancelled) return;
                            // Unlike the account fetch, this path has no fatal-code check. An
                            // error retries once after 10 seconds when retry is allowed.
                            if (midlet.canRetry()) {
                                if (!midlet.waitSeconds(10)) return;
                                if (cancelled) return;
                                result = midlet.service.subscribe(
                                    selectedPlan.level);
                            }
                        }
                        if (result.isError()) {
                            midlet.logFailure(
                                this, "failed subscribe #2: "
                                + result.getErrorMessage());
                            handleFailure(result);
                            return;
                        }
                        // On success it goes to state 9 to show the result. Left soft there
                        // returns to state 0, which reloads the account.
                        complete();
                        setState(9);
                    }
                    catch (Throwable err) { reportError(err, (short) 16916); }
                }
            };
            subscribeThread.start();
            break;

        case 8:
        case 11:
            // States 8 and 11 are the resume states of the subscribe and unsubscribe tasks and
            // show the same account view as state 1.
            accountInfoView.attachTo(canvas.cache);
            setTitle((short) 17159);
            break;

        case 9:
            setTitle((short) 0);
            subscribeResultView.attachTo(canvas.cache);
            break;

        case 10:
            setTitle((short) 0);
            canvas.setStringParam("{progress-info}",
                                  midlet.getString((short) 16432));
            showProgress();
            // The task reports 11 as its resume state and 2 as its failure state. On success it
            // goes to state 12.
            unsubscribeThread = new BackgroundTask() {
                public int getResumeState() { return 11; }
                public int getFailureState() { return 2; }

                public void execute() {
                    try {
                        ServiceResponse result = midlet.service.unsubscribe();
                        if (result.isError()) {
                            midlet.logFailure(
                                this, "failed unsubscribe #1: "
                                + result.getErrorMessage());
                            if (cancelled) return;
                            if (midlet.canRetry()) {
                                // The unsubscribe retry waits 14 seconds, while the other two
                                // tasks wait 10.
                                if (!midlet.waitSeconds(14)) return;
                                if (cancelled) return;
                                result = midlet.service.unsubscribe();
                            }
                        }
                        if (result.isError()) {
                            midlet.logFailure(
                                this, "failed unsubscribe #2: "
                                + result.getErrorMessage());
                            handleFailure(result);
                            return;
                        }
                        complete();
                        setState(12);
                    }
                    catch (Throwable err) { reportError(err, (short) 16917); }
                }
            };
            unsubscribeThread.start();
            break;

        case 12:
            setTitle((short) 0);
            unsubscribeResultView.attachTo(canvas.cache);
            break;

        case 13:
            // States 13 and 14 share one header text, each attaching its own confirmation view.
            // The left soft key confirms and back cancels.
            setHeaderText(midlet.getString((short) 17181));
            confirmView.attachTo(canvas.cache);
            break;

        case 14:
            setHeaderText(midlet.getString((short) 17181));
            unsubscribePromptView.attachTo(canvas.cache);
            break;

        case 15:
            // Reached as the account task's failure state.
            midlet.goToMainMenu();
            break;
        }
        canvas.flush();
    }

    /**
     * The three states that run a background task tick every 3. All other states return 0.
     */
    public final float getTickInterval() {
        switch (state) {
        case 0:
        case 7:
        case 10:
            return 3;
        }
        return 0;
    }

    /**
     * Each task state polls the same way through pollTick. No other state does work on a tick.
     */
    public final void tick(long elapsed) {
        switch (state) {
        case 0:
            pollTick();
            break;

        case 7:
            pollTick();
            break;

        case 10:
            pollTick();
            break;
        }
    }

    /**
     * The backdrop is drawn first in every state, and each case then draws its views over it.
     */
    public final void paint(Graphics g) {
        backdrop.paint(g, canvas.cache);

        switch (state) {
        case 0:
            drawProgress(g);
            accountDetailView.paint(g, canvas.cache);
            progressBar.paint(g, canvas.cache);
            break;

        case 1:
        case 8:
        case 11:
            accountInfoView.paint(g, canvas.cache);
            header.paint(g, canvas.cache);
            break;

        case 2:
            plansPageView.paint(g, canvas.cache);
            leftKeyHint.paint(g, canvas.cache);
            // These branches match the left soft key rules in handleKey: the subscribed view
            // appears only for an active "SUB" subscription, and the plan list only when there is
            // no active subscription and plans is non-null.
            if (activeSubscription != null) {
                if (hasSubscription) {
                    subscribedView.paint(g, canvas.cache);
                }
            }
            else if (plans != null)
                plansListView.paint(g, canvas.cache);

            // Arrows and indicator appear only with two or more pages. Each arrow is shown only
            // when there is a page in that direction.
            if (pageCount > 1) {
                pageIndicator.paint(g, canvas.cache);
                drawPageArrows(g, pageIndex > 0, pageIndex < pageCount - 1);
            }
            break;

        case 3:
            leftKeyHint.paint(g, canvas.cache);
            rightKeyHint.paint(g, canvas.cache);
            optionMenuView.paint(g, canvas.cache);
            break;

        case 4:
            planMenuView.paint(g, canvas.cache);
            leftKeyHint.paint(g, canvas.cache);
            rightKeyHint.paint(g, canvas.cache);
            // Here the arrows follow the menu focus instead of page numbers. For example, with
            // focus on item 0 of 3, only the down arrow is shown.
            drawPageArrows(
                g, planMenu.focusIndex > 0,
                planMenu.focusIndex < planMenu.getItemCount() - 1);
            break;

        case 5:
            header.paint(g, canvas.cache);
            planDescView.paint(g, canvas.cache);
            if (pageCount > 1) {
                pageIndicator.paint(g, canvas.cache);
                drawPageArrows(g, pageIndex > 0, pageIndex < pageCount - 1);
            }
            break;

        case 6:
            header.paint(g, canvas.cache);
            planDetailView.paint(g, canvas.cache);
            if (pageCount > 1) {
                pageIndicator.paint(g, canvas.cache);
                drawPageArrows(g, pageIndex > 0, pageIndex < pageCount - 1);
            }
            break;

        case 7:
        case 10:
            drawProgress(g);
            accountDetailView.paint(g, canvas.cache);
            break;

        case 9:
            header.paint(g, canvas.cache);
            subscribeResultView.paint(g, canvas.cache);
            break;

        case 12:
            header.paint(g, canvas.cache);
            unsubscribeResultView.paint(g, canvas.cache);
            break;

        case 13:
            confirmView.paint(g, canvas.cache);
            leftButton.paint(g, canvas.cache);
            rightButton.paint(g, canvas.cache);
            break;

        case 14:
            unsubscribePromptView.paint(g, canvas.cache);
            leftButton.paint(g, canvas.cache);
            rightButton.paint(g, canvas.cache);
            break;
        }
    }

    /**
     * Number keys other than '6', and '*', go to the base class. The right soft key and back key
     * both become command 16641. Any other key is handled by the current state.
     */
    public final boolean handleKey(int key, int gameAction) {
        // the '6' key is swallowed on this screen
        if (key == '6') return true;
        else if (key < '0' || key > '9') {
            if (key == '*') return super.handleKey(key, gameAction);
            else if (key != canvas.rightSoftKey && key != canvas.backKey) {
                // Returns false whenever a state does not consume the key, including an UP or DOWN
                // press at the first or last page.
                switch (state) {
                case 2:
                    // An active subscription whose link is not "SUB" leaves the left soft key
                    // unhandled here, just as paint then draws no subscribed view.
                    if (activeSubscription != null) {
                        if (hasSubscription) {
                            if (key == canvas.leftSoftKey)
                                return handleCommand(0, 0, (short) 16642);
                        }
                    }
                    else if (plans != null) {
                        if (key == canvas.leftSoftKey)
                            return handleCommand(0, 0, (short) 16642);
                    }
                    // For example, with 2 pages and pageIndex 1, DOWN is not consumed and the key
                    // falls through to return false.
                    if (gameAction == Canvas.UP) {
                        if (pageIndex > 0) {
                            --pageIndex;
                            setPageInfo(pageIndex, pageCount);
                            canvas.flush();
                            return true;
                        }
                    }
                    else if (gameAction == Canvas.DOWN) {
                        if (pageIndex < pageCount - 1) {
                            ++pageIndex;
                            setPageInfo(pageIndex, pageCount);
                            canvas.flush();
                            return true;
                        }
                    }
                    break;

                case 3:
                    // The left soft key is turned into FIRE, so it selects the focused item like the
                    // select key.
                    if (key == canvas.leftSoftKey) gameAction = Canvas.FIRE;
                    // Returns true for any of the three actions, even when the menu did not
                    // change, so they never reach the base class in this state.
                    if (gameAction == Canvas.FIRE
                        || gameAction == Canvas.DOWN
                        || gameAction == Canvas.UP) {
                        if (optionMenu.handleCommand(gameAction)) canvas.flush();
                        // Only FIRE acts on the focused key. DOWN and UP only move the menu focus.
                        if (gameAction == Canvas.FIRE)
                            handleCommand(0, 0, optionMenu.getFocusedKey());
                        return true;
                    }
                    break;

                case 4:
                    // Uses the same mapping as state 3, but for the plan action menu. FIRE
                    // dispatches keys 5669 to 5671.
                    if (key == canvas.leftSoftKey) gameAction = Canvas.FIRE;
                    if (gameAction == Canvas.FIRE
                        || gameAction == Canvas.DOWN
                        || gameAction == Canvas.UP) {
                        if (planMenu.handleCommand(gameAction)) canvas.flush();
                        if (gameAction == Canvas.FIRE)
                            handleCommand(0, 0, planMenu.getFocusedKey());
                        return true;
                    }
                    break;

                // In the description and detail pages, the left soft key returns to the plan
                // action menu, and UP/DOWN page through the text.
                case 5:
                case 6:
                    if (key == canvas.leftSoftKey)
                        return handleCommand(0, 0, (short) 16642);
                    if (gameAction == Canvas.UP) {
                        if (pageIndex > 0) {
                            --pageIndex;
                            setPageInfo(pageIndex, pageCount);
                            canvas.flush();
                            return true;
                        }
                    }
                    else if (gameAction == Canvas.DOWN) {
                        if (pageIndex < pageCount - 1) {
                            ++pageIndex;
                            setPageInfo(pageIndex, pageCount);
                            canvas.flush();
                            return true;
                        }
                    }
                    break;

                default:
                    // States with no case of their own still treat the left soft key as 16642,
                    // which handleCommand routes by state.
                    if (key == canvas.leftSoftKey)
                        return handleCommand(0, 0, (short) 16642);
                    break;
                }
                return false;
            }
            else return handleCommand(0, 0, (short) 16641);
        }
        else return super.handleKey(key, gameAction);
    }

    /**
     * 16641 is the back command and 16642 the left soft or confirm command. Menu keys are also
     * routed here from handleKey. Anything not matched falls to the base class.
     */
    public final boolean handleCommand(int key, int type, short id) {
        if (id == 16641) {
            switch (state) {
            case 0:
                canvas.flash((short) 16641);
                // The account task is cancelled only while it is still running, and the screen
                // stays in state 0.
                if (threadRunning) cancelTask(accountThread);
                break;

            case 1:
            case 2:
                canvas.dismiss((short) 16641);
                midlet.goToMainMenu();
                break;

            case 3:
            case 14:
                canvas.dismiss((short) 16641);
                setState(2);
                break;

            case 4:
                canvas.dismiss((short) 16641);
                // This mirrors the single-plan skip in state 2. With a single plan, back from the
                // action menu returns to the plan page, not to the list.
                if (plans.size() == 1) setState(2);
                else setState(3);
                break;

            case 13:
                canvas.dismiss((short) 16641);
                setState(4);
                break;
            }
            // 16641 is consumed in every state, including those with no case, where it changes
            // nothing.
            return true;
        }
        else if (id == 16642) {
            // States 3 and 4 replace the id with the focused menu key and fall through to the
            // key-range checks below. States without a case, such as 0, 7 and 10, reach the base
            // class unchanged.
            switch (state) {
            case 1:
                canvas.dismiss((short) 16642);
                midlet.goBack();
                return true;

            case 2:
                canvas.dismiss((short) 16642);
                if (activeSubscription != null) {
                    setState(14);
                }
                else if (plans != null) {
                    // A single plan skips the list and goes straight to the action menu for that
                    // plan.
                    if (plans.size() == 1) {
                        selectedPlan = (FeedEntry)plans.elementAt(0);
                        setState(4);
                    }
                    else setState(3);
                }
                return true;

            case 3:
                id = optionMenu.getFocusedKey();
                break;

            case 4:
                id = planMenu.getFocusedKey();
                break;

            case 5:
            case 6:
                canvas.dismiss((short) 16642);
                setState(4);
                return true;

            // After a result or resumed view, left soft reloads the account from state 0, so the
            // page reflects the change.
            case 8:
            case 9:
            case 11:
            case 12:
                canvas.dismiss((short) 16642);
                setState(0);
                return true;

            case 13:
                canvas.dismiss((short) 16642);
                setState(7);
                return true;

            case 14:
                canvas.dismiss((short) 16642);
                setState(10);
                return true;
            }
        }

        // Recognises plan keys for indexes 0 to 19 only. Key 31745, for example, selects
        // plans.elementAt(1) and opens its action menu.
        if (id >= 31744 && id < (31744 + 20)) {
            selectedPlan = (FeedEntry)plans.elementAt(id - 31744);
            canvas.dismiss((short) 16642);
            setState(4);
            return true;
        }
        else if (id >= 5669 && id <= 5671) {
            // Refocusing the plan menu on the chosen key makes a later return to state 4 show the
            // same item in focus. 5669 opens the subscribe confirmation, 5670 the description and
            // 5671 the detail page.
            planMenu.focusByKey(id);
            canvas.dismiss((short) 16642);
            switch (id) {
            case 5669:
                setState(13);
                break;

            case 5670:
                setState(5);
                break;

            case 5671:
                setState(6);
                break;
            }
            return true;
        }

        // Commands this screen does not recognise, including 16642 in states with no case, are
        // passed to the base class.
        return super.handleCommand(key, type, id);
    }
}
