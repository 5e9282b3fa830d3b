/*
 * Runs the add-on shop as a numbered state machine. setState picks the title and prepares or
 * starts what each state needs, and tick, paint, handleKey and handleCommand each switch on the
 * same state. loadItems fills the main pager from a catalog and keeps a matching BuyOption for
 * each pager key. Choosing a charged option starts BuyPriceTask; choosing any other option shows
 * state 11. The two tasks call back into setState and fill buyConfirmed and pendingMessage, which
 * states 6 and 7 then use. initWidgets must run before any setState that touches widgets, and it
 * ends by entering the main state.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class ShopScreen extends BaseScreen
{
    // Main list.
    private Vector items;
    private Widget headerWidget;
    private Widget bodyWidget;
    private Widget footerWidget;
    private Widget iconWidget;
    private TableLayout mainList;
    private MenuList mainPager;

    // Buy list.
    private Widget secondaryWidget;
    private Widget buyWidget;
    private TableLayout buyList;
    private MenuList buyPager;
    private Widget pageLabel, pageCounter;
    private int pageIndex, pageCount;

    private Widget promptWidget, errorWidget, infoWidget, actionWidget, detailsText, statusWidget, titleWidget;
    private BackgroundTask task;

    /**
     * The entry last chosen from the main list. The buy states read its pricePhrase or priceText,
     * so they assume a choice has been made.
     */
    private BuyOption selectedItem;
    /**
     * Written by BuyStatusTask before it switches to state 6 or 7.
     */
    boolean buyConfirmed;
    String pendingMessage;
    private CatalogList catalog;

    ///////////////////////////////////////////////////////////////////////////////////////////////

    public final void setState(int id)
    {
        // Unnamed states: 2 and 8 paint actionWidget in a dialog frame, 4 is the paged pageCounter
        // view, 5 is the purchase progress, 6 and 7 are the purchase outcome, 9 is statusWidget
        // (entered when no price info came back), 10 is buyWidget, whose OK starts the purchase,
        // and 11 is titleWidget for uncharged items.
        state = id;
        switch (state)
        {
        case STATE_MAIN:
            BaseScreen.setTitle((short)17167);
            break;
        case STATE_BUY:
            BaseScreen.setTitle((short)17167);
            BaseScreen.canvas.setStringParam("{progress-info}", BaseScreen.app.getText((short)16402));
            resetAnimation();
            // Entering STATE_BUY starts the price lookup for selectedItem at once; the task field
            // holds the task that a back command in this state cancels.
            task = new BuyPriceTask(this, selectedItem.pricePhrase);
            task.start();
            break;
        case 3:
            BaseScreen.setTitle((short)17167);
            // The buy list is reset each time browse is entered, for example when returning from
            // the paged view or a dialog.
            buyList.reset();
            resetAnimation();
            break;
        case 4:
            BaseScreen.setTitle((short)17177);
            break;
        case 9:
            BaseScreen.setTitle((short)17159);
            actionWidget.prepare(BaseScreen.canvas.cache);
            break;
        case 10:
            BaseScreen.setTitle((short)17175);
            buyWidget.prepare(BaseScreen.canvas.cache);
            break;
        case 5:
            BaseScreen.setTitle((short)17167);
            BaseScreen.canvas.setStringParam("{progress-info}", BaseScreen.app.getText((short)16401));
            resetAnimation();
            // State 5 places the purchase with the same pricePhrase that the price lookup used.
            task = new BuyStatusTask(this, selectedItem.pricePhrase);
            task.start();
            break;
        case 2:
        case 8:
            BaseScreen.setTitle((short)17159);
            actionWidget.prepare(BaseScreen.canvas.cache);
            break;
        case 6:
        case 7:
            BaseScreen.setTitle((short)17176);
            break;
        }
        // Every call ends with a repaint request, including calls with an id that has no case.
        BaseScreen.canvas.refresh();
    }

    /**
     * Only these three states have names; the other numbers are used literally throughout this
     * class and by the two tasks.
     */
    private static final int STATE_MAIN = 0;
    private static final int STATE_BUY = 1;
    private static final int STATE_BUY_BROWSE = 3;

    ///////////////////////////////////////////////////////////////////////////////////////////////

    public final void initWidgets() throws IOException
    {
        // Looks up every panel and widget by id and wires the pagers. setState, paint and
        // handleKey use these fields without null checks, so this method must finish first.
        super.setTitle((short)0);
        headerWidget = BaseScreen.canvas.findPanel((short)5121);
        mainList = headerWidget.getTable();
        mainList.scrollPause = 10;
        mainList.scrollStep = 2;
        bodyWidget = BaseScreen.canvas.findPanel((short)6145);
        mainPager = bodyWidget.getMenu();

        footerWidget = BaseScreen.canvas.findWidget((short)4107);
        iconWidget = BaseScreen.canvas.findWidget((short)4108);

        secondaryWidget = BaseScreen.canvas.findPanel((short)6177);
        buyList = secondaryWidget.getTable();
        buyPager = secondaryWidget.getMenu();
        navigator.setMenu(buyPager);

        buyWidget = BaseScreen.canvas.findPanel((short)6185);
        buyList.scrollPause = 10;
        buyList.scrollStep = 2;

        pageLabel = BaseScreen.canvas.findWidget((short)5381);
        pageCounter = BaseScreen.canvas.findWidget((short)6180);
        // The page count comes from the counter widget, and the view starts on the first page.
        pageCount = BaseScreen.countPages(pageCounter);
        pageIndex = 0;
        BaseScreen.setPage(pageIndex, pageCount);

        promptWidget = BaseScreen.canvas.findWidget((short)6181);
        errorWidget = BaseScreen.canvas.findWidget((short)4104);
        infoWidget = BaseScreen.canvas.findWidget((short)6182);
        actionWidget = BaseScreen.canvas.findWidget((short)4864);
        detailsText = BaseScreen.canvas.findWidget((short)4229);
        statusWidget = BaseScreen.canvas.findWidget((short)6183);
        titleWidget = BaseScreen.canvas.findWidget((short)6184);

        // The main state is entered last, so its title is set only once the widgets exist.
        setState(0);
    }

    /** Back on this screen (init built its widgets anew): the add-ons again. */
    public final void restoreState()
    {
        if (catalog != null)
            loadItems(catalog);
    }

    public final float getScrollStep()
    {
        // The progress states 1 and 5 use a smaller step of 3; states not listed get 0.
        switch (state)
        {
        case STATE_MAIN:
            return 10f;
        case STATE_BUY:
        case 5:
            return 3f;
        case STATE_BUY_BROWSE:
            return 10f;
        default:
            return 0;
        }
    }

    public final void tick(long dt)
    {
        // Only the two list states advance scrolling and only the progress states animate; every
        // other state does nothing per tick.
        switch (state)
        {
        case STATE_MAIN:
        {
            if (mainList.scrolling)
                mainList.updateScroll();
            break;
        }
        case STATE_BUY:
        case 5:
        {
            BaseScreen.tickProgress();
            break;
        }
        case STATE_BUY_BROWSE:
        {
            if (buyList.scrolling)
            {
                buyList.updateScroll();
                return;
            }
            break;
        }
        }
    }

    public final void paint(Graphics graphics)
    {
        // The background is painted first in every state, and each case layers its widgets on top.
        // States 1 and 5 both draw progress, but only state 1 draws the progress frame.
        BaseScreen.background.paint(graphics, BaseScreen.canvas.cache);
        switch (state)
        {
        case STATE_MAIN:
            BaseScreen.titleBar.paint(graphics, BaseScreen.canvas.cache);
            BaseScreen.softKeyBar.paint(graphics, BaseScreen.canvas.cache);
            headerWidget.paint(graphics, BaseScreen.canvas.cache);
            bodyWidget.paint(graphics, BaseScreen.canvas.cache);
            // Arrows show only where the pager can move: up when the focus is past the first
            // entry, down when it is before the last. For example, focus 0 of 3 entries shows only
            // the down arrow.
            BaseScreen.drawScrollArrows(graphics, mainPager.focusIndex > 0, mainPager.focusIndex < mainPager.getItemCount() - 1);
            break;
        case STATE_BUY:
            BaseScreen.progressFrame.paint(graphics, BaseScreen.canvas.cache);
            BaseScreen.drawProgress(graphics);
            detailsText.paint(graphics, BaseScreen.canvas.cache);
            break;
        case 2:
        case 8:
            actionWidget.paint(graphics, BaseScreen.canvas.cache);
            BaseScreen.dialogFrame.paint(graphics, BaseScreen.canvas.cache);
            break;
        case STATE_BUY_BROWSE:
            BaseScreen.titleBar.paint(graphics, BaseScreen.canvas.cache);
            BaseScreen.softKeyBar.paint(graphics, BaseScreen.canvas.cache);
            secondaryWidget.paint(graphics, BaseScreen.canvas.cache);
            BaseScreen.drawScrollArrows(graphics, buyPager.focusIndex > 0, buyPager.focusIndex < buyPager.getItemCount() - 1);
            break;
        case 10:
            buyWidget.paint(graphics, BaseScreen.canvas.cache);
            footerWidget.paint(graphics, BaseScreen.canvas.cache);
            iconWidget.paint(graphics, BaseScreen.canvas.cache);
            break;
        case 4:
            BaseScreen.dialogFrame.paint(graphics, BaseScreen.canvas.cache);
            pageCounter.paint(graphics, BaseScreen.canvas.cache);
            // The page label and arrows appear only when there is more than one page.
            if (pageCount > 1)
            {
                pageLabel.paint(graphics, BaseScreen.canvas.cache);
                BaseScreen.drawScrollArrows(graphics, pageIndex > 0, pageIndex < pageCount - 1);
            }
            break;
        case 6:
            promptWidget.paint(graphics, BaseScreen.canvas.cache);
            break;
        case 5:
            BaseScreen.drawProgress(graphics);
            detailsText.paint(graphics, BaseScreen.canvas.cache);
            break;
        case 7:
            infoWidget.paint(graphics, BaseScreen.canvas.cache);
            errorWidget.paint(graphics, BaseScreen.canvas.cache);
            break;
        case 9:
            statusWidget.paint(graphics, BaseScreen.canvas.cache);
            BaseScreen.softKeyBar.paint(graphics, BaseScreen.canvas.cache);
            break;
        case 11:
            titleWidget.paint(graphics, BaseScreen.canvas.cache);
            BaseScreen.softKeyBar.paint(graphics, BaseScreen.canvas.cache);
            break;
        }
    }

    public final boolean handleKey(int keyCode, int gameAction)
    {
        // In every state, the right soft key and the back key act as command 16641 before any
        // per-state handling.
        if (keyCode == BaseScreen.canvas.rightSoftKey || keyCode == BaseScreen.canvas.backKey)
        {
            handleCommand(0, 0, (short)16641);
            return true;
        }
        switch (state)
        {
        case STATE_MAIN:
        {
            // In the lists the left soft key acts as FIRE, which both moves the pager and
            // activates the focused entry. Other keys fall through to super.
            if (keyCode == BaseScreen.canvas.leftSoftKey)
            {
                gameAction = Canvas.FIRE;
            }
            if (gameAction == Canvas.FIRE || gameAction == Canvas.DOWN || gameAction == Canvas.UP)
            {
                if (mainPager.handleCommand(gameAction))
                    BaseScreen.canvas.refresh();
                if (gameAction == Canvas.FIRE)
                {
                    handleCommand(0, 0, mainPager.getFocusedKey());
                }
                return true;
            }
            break;
        }
        case STATE_BUY_BROWSE:
        {
            if (keyCode == BaseScreen.canvas.leftSoftKey)
            {
                gameAction = Canvas.FIRE;
            }
            if (gameAction == Canvas.FIRE || gameAction == Canvas.DOWN || gameAction == Canvas.UP)
            {
                if (buyPager.handleCommand(gameAction))
                    BaseScreen.canvas.refresh();
                if (gameAction == Canvas.FIRE)
                {
                    handleCommand(0, 0, buyPager.getFocusedKey());
                }
                return true;
            }
            break;
        }
        case 2:
        case 10:
        case 6:
        case 8:
        case 7:
        case 11:
        {
            // In these panel states only the left soft key is handled, as command 16642; other
            // keys go to super.
            if (keyCode == BaseScreen.canvas.leftSoftKey)
            {
                return handleCommand(0, 0, (short)16642);
            }
            break;
        }
        case 4:
        {
            if (keyCode == BaseScreen.canvas.leftSoftKey)
            {
                handleCommand(0, 0, (short)16642);
                return true;
            }
            // UP steps back and DOWN steps forward a page. At either end the key falls through
            // to super.
            if (gameAction == Canvas.UP && pageIndex > 0)
            {
                --pageIndex;
                BaseScreen.setPage(pageIndex, pageCount);
                BaseScreen.canvas.refresh();
                return true;
            }
            // Example: with three pages, DOWN from index 1 moves to index 2, while DOWN at index 2
            // falls through.
            if (gameAction == Canvas.DOWN && pageIndex < pageCount - 1)
            {
                ++pageIndex;
                BaseScreen.setPage(pageIndex, pageCount);
                BaseScreen.canvas.refresh();
                return true;
            }
            break;
        }
        }
        return super.handleKey(keyCode, gameAction);
    }

    public final boolean handleCommand(int x, int y, short id)
    {
        // Command 16641 is always consumed. STATE_BUY cancels the running task when cancellable,
        // the main state leaves the screen, the list and panel states return to main, state 10
        // returns to browse, and the remaining states ignore it.
        if (id == 16641)
        {
            switch (state)
            {
            case STATE_BUY:
            {
                if (cancellable)
                {
                    // Cancelling does not change the state here.
                    BaseScreen.cancelTask(task);
                    return true;
                }
                break;
            }
            case STATE_MAIN:
            {
                BaseScreen.canvas.dismiss((short)16641);
                BaseScreen.app.goBack();
                break;
            }
            case 2:
            case 9:
            case 11:
            case STATE_BUY_BROWSE:
            {
                BaseScreen.canvas.dismiss((short)16641);
                setState(STATE_MAIN);
                break;
            }
            case 10:
            {
                BaseScreen.canvas.dismiss((short)16641);
                setState(3);
                break;
            }
            }
            return true;
        }
        else if (id == 16642)
        {
            // In the two list states, OK resolves to the focused entry's key and carries on to the
            // key checks below. In other states it dismisses and moves on according to the state.
            if (state == STATE_MAIN)
            {
                id = mainPager.getFocusedKey();
            }
            else if (state == STATE_BUY_BROWSE)
            {
                id = buyPager.getFocusedKey();
            }
            else
            {
                BaseScreen.canvas.dismiss((short)16642);
                switch (state)
                {
                case 2:
                {
                    setState(STATE_MAIN);
                    break;
                }
                case 4:
                case 8:
                {
                    setState(3);
                    break;
                }
                case 6:
                {
                    BaseScreen.app.goBack();
                    break;
                }
                case 11:
                {
                    setState(STATE_MAIN);
                    // For an uncharged item the message shown is its priceText, which loadItems
                    // fills with the add-on URL.
                    BaseScreen.app.showMessage(selectedItem.priceText, (short)16909, 5);
                    break;
                }
                case 10:
                {
                    setState(5);
                    break;
                }
                case 7:
                {
                    // The purchase message kept by BuyStatusTask is shown before the screen
                    // returns to the main list.
                    BaseScreen.app.showMessage(pendingMessage, (short)0, -2);
                    setState(STATE_MAIN);
                    break;
                }
                }
                return true;
            }
        }
        // Keys 6161 to 6170 map to items by offset; for example, 6163 selects element 2. Keys from
        // 6171 on are not matched here and go to super.
        if (id >= 6161 && id < 6171)
        {
            int index = id - 6161;
            selectedItem = (BuyOption)this.items.elementAt(index);
            mainPager.setFocusIndex(index);
            BaseScreen.canvas.dismiss((short)16642);
            // A charged item publishes its title as {buytype} and starts the price lookup; any
            // other item goes straight to state 11.
            if (selectedItem.isCharged)
            {
                BaseScreen.canvas.setStringParam("{buytype}", selectedItem.title);
                setState(STATE_BUY);
            }
            else
            {
                setState(11);
            }
            return true;
        }
        else if (id == 6179)
        {
            // 6179 opens the paged view (state 4) and 6178 opens the buy panel (state 10). Each
            // first moves the buy pager's focus to that key.
            buyPager.focusByKey((short)6179);
            BaseScreen.canvas.dismiss((short)16642);
            setState(4);
            return true;
        }
        else if (id == 6178)
        {
            buyPager.focusByKey((short)6178);
            BaseScreen.canvas.dismiss((short)16642);
            setState(10);
            return true;
        }
        return super.handleCommand(x, y, id);
    }

    public final void loadItems(CatalogList catalog)
    {
        // Keeps the catalog for restoreState and rebuilds items. Only available kinds get a pager
        // entry, numbered in sequence so that pager key minus 6161 indexes items. Example: if
        // entries 0 and 2 are available but entry 1 is not, keys 6161 and 6162 stand for entries 0
        // and 2.
        this.catalog = catalog;
        items = new Vector(10);
        int size = catalog.size();
        int itemIndex = 0;
        for (int index = 0; index < size; index++)
        {
            AddonBean addon = catalog.get(index);
            ItemKind kind = addon.content;
            if (ItemKind.isAvailable(kind))
            {
                String title = kind.title;
                mainPager.addItem(title, (short)(6161 + itemIndex));
                // URL add-ons become uncharged options with the URL as priceText. All others
                // become charged options whose pricePhrase is the add-on name, which both tasks
                // later send.
                BuyOption item = addon.isUrlType() ? BuyOption.ofPrice(title, addon.url)
                                                : BuyOption.ofPhrase(title, addon.name);
                items.addElement(item);
                ++itemIndex;
            }
        }
        int count = BaseScreen.layoutCatalog(catalog, mainList, this.headerWidget, true);
        BaseScreen.canvas.setStringParam("{idartisttrack}", catalog.getArtist() + ": " + catalog.getTitle());
        // The count returned by layoutCatalog after laying out mainList becomes the pager owner's
        // offset.
        mainPager.owner.offset = count;
    }
}
