/*
 * Shows a scrolling list of Bookmark rows taken from a TagStore, one window of visibleCount
 * entries at a time, with a highlighted cursor row. setupLayout sizes the window from the row
 * images and must have set visibleCount before init allocates one label map per row. showPage
 * loads a window into pager and refills those maps, and moveCursor moves within the window or
 * slides it by one entry. refreshCurrentEntry fills labelMap for the highlighted row and records
 * the position in pager, so restoreState can return to it. Keys and touch buttons become command
 * ids that onCommand handles, passing anything it does not handle to the base screen.
 */
package unnamed;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class PagedListScreen extends BaseScreen
{
public ListHost.Handle handle;

public int pageIndex;

public int touchIndex;

public MenuList navBar;

public Widget widget = null;

public TableLayout itemStyle; // layout of the selected row

/**
 * Top of the first row, set by setupLayout.
 */
public int itemY;

/**
 * pageEntries holds one map per visible row for the unselected rows; labelMap serves the cursor
 * row.
 */
public Hashtable labelMap, // labels of the selected row
pageEntries[];

public int visibleCount;

public boolean hasNextPage, hasPrevPage;

public int pageOffset = 0; // offset of first tag on page

/**
 * Row within the window; the entry's position in the whole list is pageOffset + cursorIndex.
 */
public int cursorIndex = 0; // 0 base

public TagStore pager = null;

public Widget footerImage;
public Widget headerImage;

public abstract short getHeaderId();

public abstract int getBackKey();

public abstract int getSelectKey();

public abstract short getFooterId();

public abstract void loadContent() throws IOException;

public abstract short getTitleId();

public abstract int getTotalPages();

public abstract void refresh();

public void init() throws IOException
{
    super.setTitle(getTitleId());

    loadContent();

    headerImage = BaseScreen.canvas.loadResource(getHeaderId());
    footerImage = BaseScreen.canvas.loadResource((short) 4864);

    //create optional resources
    short footerBgId;
    // A footer id of 0 leaves widget null; paint renders it in state 6.
    if ((footerBgId = getFooterId()) != 0)
   {
        widget = BaseScreen.canvas.loadResource(footerBgId);
    }

    labelMap = new Hashtable();
    // visibleCount must already be set by setupLayout here.
    pageEntries = new Hashtable[visibleCount];
    for (int i = 0; i < visibleCount; i++)
    {
        pageEntries[i] = new Hashtable();
    }
}

public void restoreState()
{
    // Reads back the offset and cursor that saveState and refreshCurrentEntry stored with
    // setWindow.
    int offset = pager.windowStart;
    int cursor = pager.windowSize;
    int count = pager.tagCount;
    int pos = offset + cursor;
    // Example with visibleCount 6 and 20 tags: a saved offset 3 and cursor 8 become offset 6 and
    // cursor 5, still entry 11.
    if (count >= visibleCount)
    {
        // keep the cursor inside the visible rows and fill the page
        while (cursor >= visibleCount && cursor > 0)
        {
            cursor--;
            offset++;
            pos = offset + cursor;
        }
        // Slides the window back while earlier entries exist, so the cursor moves toward the last
        // row; offset 2 and cursor 1 become offset 0 and cursor 3.
        while (cursor < visibleCount - 1 && offset > 0)
        {
            offset--;
            cursor++;
            pos = offset + cursor;
        }
    }
    // step back until the position lies inside the list
    for (; pos >= count; pos = offset + cursor)
    {
        // With 4 tags, offset 0 and cursor 5, this lowers the cursor to 3, the last entry.
        if (offset > 0)
        {
            offset--;
        }
        else
        {
            cursor--;
        }
    }
    cursorIndex = cursor;
    showPage(offset);
    BaseScreen.canvas.requestRepaint();
}

public void setState(int nState)
{
    this.state = nState;

    switch (this.state)
    {
    case 0:
        BaseScreen.setTitle(getTitleId());

        redraw();
        return;
    case 1:
        navBar.setFocusIndex(0);

        // The page counter starts as "0/" followed by the page count.
        BaseScreen.canvas.setStringParam("{chartname}", "0/" + getTotalPages());

        redraw();
        return;
    case 3:
        navBar.setFocusIndex(2);
        return;
    case 5:
        BaseScreen.setTitle((short) 17159);

        footerImage.prepare(BaseScreen.canvas.cache);
        break;
    }
}

public final void saveState()
{

    // Stores the window so restoreState can rebuild it.
    pager.setWindow(pageOffset, cursorIndex);

    super.saveState();
}

public float getFrameRate()
{
    // A rate of 0 ends the TimedNotifier loop, so an empty list stops ticking.
    if (pager.tagCount == 0) // just show message
        return 0f;
    return 10f;
}

public void tick(long currentTime)
{
    // Advances the scrolling text of the cursor row.
    itemStyle.updateScroll();
}

public void paint(Graphics g)
{
    switch (this.state)
    {
    case 6:
        widget.render(g, BaseScreen.canvas.cache);
        BaseScreen.overlay.render(g, BaseScreen.canvas.cache);

        break;

    case 0:
        if (hasItems())
        {
            headerTemplate.render(g, BaseScreen.canvas.cache);

            Widget row;
            // y collects the row heights, starting at the padding computed in setupLayout.
            int x = 0, y = itemY;
            // Rows other than the cursor row share the static itemTemplate, so its strings are
            // switched to that row's map just before it is drawn; the cursor row uses itemStyle,
            // which holds labelMap. Each row also registers a touch button, 31489 plus the row,
            // which onCommand turns back into a cursor index.
            for (int i = 0; i < pager.getCount(); i++)
            {
                   if(cursorIndex == i)
                    {
                        row = selectedItemImage;
                    } else
                    {
                    row = itemImage;
                     itemTemplate.strings = pageEntries[i];
                    }
                    row.renderAt(g, x, y);
                    InputManager.getInstance().addButton(x, y, row.width, row.height, Graphics.TOP | Graphics.LEFT, (short) (31489 + i));

                    y += row.height;
           }


            int pos = pageOffset + cursorIndex;
            // The arrows tell whether entries exist before or after the cursor in the whole list,
            // not just in this window.
            BaseScreen.drawScrollArrows(g, pos > 0,pos < pager.tagCount - 1);
        }
        else {
            headerImage.render(g, BaseScreen.canvas.cache);
        }
        break;

    case 5:
        footerImage.render(g, BaseScreen.canvas.cache);
        BaseScreen.overlay.render(g, BaseScreen.canvas.cache);
        break;
    }
}

public boolean onKeyPressed(int nKeyCode, int nGameKeyCode)
{
    // The subclass's back key is consumed here before any other handling.
    if(nKeyCode == getBackKey())
    {
        return true;
    }
    // The keys '0' to '7' and '*' go to the base screen.
    if( (nKeyCode >= Canvas.KEY_NUM0 && nKeyCode <= Canvas.KEY_NUM7) || nKeyCode =='*' )
         return super.onKeyPressed(nKeyCode, nGameKeyCode);

    if (nKeyCode == BaseScreen.canvas.rightSoftKey || nKeyCode == BaseScreen.canvas.backKey )
    {
        onCommand(0, 0, (short) 16641);
        return true;
    }
    else
        if(nKeyCode == BaseScreen.canvas.leftSoftKey)
        {
            onCommand(0, 0, (short) 16642);
            return true;
   }
    // Direction and fire keys act only when the list has entries; otherwise the key is reported
    // unhandled.
    if(hasItems())
    {
        switch (nGameKeyCode)
        {
        case Canvas.UP:
            onCommand(0, 0, (short) 31233);
            break;
        case Canvas.DOWN:
            onCommand(0, 0, (short) 31234);
            break;
        case Canvas.FIRE:
            onCommand(0, 0, (short) 16642);
            break;
        default:
            return false;
        }

        return true;
    }
    else
        return false;
}

public boolean onCommand(int nKeyCode, int nGameKeyCode, short nCmdId)
{
    boolean result = true;

    switch (nCmdId)
    {
    case 16641:
        BaseScreen.canvas.dismiss(nCmdId);
        BaseScreen.app.closeCurrentScreen();

        break;
    case 16642:
        // In state 6 the select command closes the screen instead of opening an entry.
        if(state == 6)
        {
            BaseScreen.canvas.dismiss(nCmdId);
            BaseScreen.app.closeCurrentScreen();
return true;
        }
        else if (hasItems() )
        {
            BaseScreen.canvas.dismiss(nCmdId);
            BaseScreen.app.openBookmark(pager,pager.getTag(cursorIndex));
        }
        else
            result = false;

        break;
    case 31233:
        // Up on the first row of the first window wraps to the last entry. With 10 tags and
        // visibleCount 6, the window becomes entries 4 to 9 with the cursor on row 5; with 4 tags
        // it stays at offset 0 with the cursor on row 3.
        if (hasPrevPage || cursorIndex > 0)
            moveCursor(cursorIndex - 1);
        else
        {
            //to end
            BaseScreen.canvas.flush();

            if(pager.tagCount > visibleCount)
            {
                cursorIndex = visibleCount-1;
                showPage(pager.tagCount - visibleCount);
            }
            else
            {
                cursorIndex = pager.getCount() -1;
                showPage(0);
            }


            redraw();
        }
        break;
    case 31234:
        // Down on the last entry wraps to the first row of the first window.
        if (hasNextPage || cursorIndex < pager.getCount() - 1)
            moveCursor(cursorIndex + 1);
        else
        {
            //back to start
            BaseScreen.canvas.flush();
            cursorIndex = 0;
            showPage(0);
            redraw();
        }
        break;
    case 31235:
        // -1 sends moveCursor into its window-sliding branch.
        moveCursor(-1);
        break;
    case 31236:
        // a short page has no next one, so the cursor goes to its last row
        moveCursor(pager.getCount() < visibleCount ? pager.getCount() - 1 : pager.getCount());
        break;

    default:
        // Touch ids cover up to 20 rows; the tapped row becomes the cursor and its entry opens at
        // once.
        if (nCmdId >= 31489
                && nCmdId < 31489 + 20)
        {
            cursorIndex = nCmdId - 31489;
            refreshCurrentEntry();
            BaseScreen.canvas.dismiss((short) 16642);
            BaseScreen.app.openBookmark(pager, pager.getTag(cursorIndex));
        }
        else
        {
            result = false;
        }
        break;
    }

    // Ids left with result false go to BaseScreen.onCommand.
    return result ? result : super.onCommand(nKeyCode, nGameKeyCode, nCmdId);
}

public static Widget headerTemplate;
public static TableLayout itemTemplate;

public static final void initResources() throws IOException
{
    headerTemplate = BaseScreen.canvas.loadResource((short) 5381);
}

public Widget selectedItemImage, itemImage;

/**
 * visibleCount fits one selected row plus as many normal rows as possible into the background
 * height, and leftover space is split above and below. With height 200, a selected row of 40 and a
 * row of 30: (160 / 30) + 1 = 6 rows, 190 pixels used, itemY = bgStart + 5.
 */
public final void setupLayout(short cellBackId, short selectCellBackId) throws IOException
{
    selectedItemImage = BaseScreen.canvas.loadResource(selectCellBackId);
    itemStyle = selectedItemImage.getLayout();
          itemStyle.scrollStep  = 10;
          itemStyle.scrollPause = 2;

    // itemTemplate is static, so the last screen set up replaces it for every instance.
    itemImage = BaseScreen.canvas.loadResource(cellBackId);
    itemTemplate = itemImage.getLayout();


   int totalHeight = MainCanvas.bgLength;

    int step = itemImage.height;

    visibleCount = ((totalHeight - selectedItemImage.height) / step) + 1;

    int listView = totalHeight - (selectedItemImage.height + (step* (visibleCount-1)));

    // If we have any blank space left, add padding above and below list
    itemY = MainCanvas.bgStart + (listView / 2);
}

public final boolean hasItems()
{
    if (pager.tagCount > 0)
       return true;
    return false;
}

public final void showPage(int entryIndex)
{
    // Negative offsets clamp to 0.
    if (entryIndex < 0)
    {
        entryIndex = 0;
    }
    pageOffset = entryIndex;

    // After loading, getTag and getCount are used with row indexes within this window.
    pager.loadLibrary(pageOffset, visibleCount);

    int count = pager.tagCount;
    hasPrevPage = pageOffset > 0;
    // Example: offset 4, visibleCount 6 and 10 tags give hasPrevPage true and hasNextPage false,
    // since 4 + 6 is not below 10.
    hasNextPage = pageOffset + visibleCount < count;

    updatePageLabel();

    if (count > 0)
    {
        for (int i = 0; i < pager.getCount(); i++)
        {
            // Positions are 1-based, so row 0 at offset 4 shows "5.".
            fillEntryMap(pageEntries[i], pageOffset + i + 1, pager.getTag(i));
        }
    }

    refreshCurrentEntry();
}

private void moveCursor(int entryIndex)
{
    boolean showMessage = false;
    // Inside the window only the cursor and labels change, and a repaint is enough. Outside it,
    // the window slides by a single entry rather than a whole page, the cursor stays on the edge
    // row, and the screen is redrawn.
    if (entryIndex >= 0 && entryIndex < visibleCount)
    {
        cursorIndex = entryIndex;

        updatePageLabel();

        refreshCurrentEntry();
    }
    else
    {
        showMessage = true;
        BaseScreen.canvas.flush();

        if (entryIndex < 0)
        {
            cursorIndex = 0;
            // display previous page
            if (hasPrevPage)
            {
                showPage(pageOffset - 1);
            }
            else
            {
                BaseScreen.app.log(this, "unsure! updateScreenCursor at top, UP still allowed?");
            }
        }
        else
        {
            cursorIndex = visibleCount - 1;

            // display next page
            if (hasNextPage)
            {
                showPage(pageOffset + 1);
            }
            else
            {
                BaseScreen.app.log(this, "unsure! updateScreenCursor at bottom, DOWN still allowed?");
            }
        }
    }

    if (showMessage)
    {
        redraw();
    }
    else
        BaseScreen.canvas.requestRepaint();
}

private void refreshCurrentEntry()
{
    if (pager.tagCount == 0)
    {
        return;
    }

    Bookmark entry;
    if ((entry = pager.getTag(cursorIndex)) == null)
    {
        return;
    }
    // Recording the window here keeps pager in step with every cursor change, which restoreState
    // relies on.
    pager.setWindow(pageOffset, cursorIndex);

    fillEntryMap(labelMap, pageOffset + cursorIndex + 1, entry);

    itemStyle.strings = labelMap;
    // Both layouts are laid out again because their strings changed.
    itemStyle.layout();

    itemTemplate.strings = labelMap;
    itemTemplate.layout();
  }

/**
 * The map is cleared first so a thumbnail from an earlier tag does not remain. position is the
 * 1-based position shown in the row. A thumbnail that fails to decode is left out.
 */
private static void fillEntryMap(Hashtable dest, int position, Bookmark bookmark)
{
    CatalogList content = bookmark.content;
    dest.clear();
    dest.put("{libidpos}", position + ".");
    dest.put("{libidaname}", content.getArtistName());
    dest.put("{libidtname}", content.getTrackName());

    byte[] image;
    if ((image = content.getThumbnailData()) != null)
    {
        try
       {
           Image thumb;
            if ((thumb = Image.createImage(image, 0, image.length)) != null)
            {
                dest.put("{libidthumb}", thumb);
            }
        }
        catch (Throwable t)
        {
          // thumbnail is optional
        }
    }
}

private void updatePageLabel()
{
    int count;
    if ((count = pager.tagCount) == 0)
    {
        BaseScreen.canvas.setStringParam("{page}", "");
        return;
    }
    // Example: offset 4 and cursor 1 with 10 tags gives "6/10".
    BaseScreen.canvas.setStringParam("{page}", (pageOffset + cursorIndex + 1) + "/" + count);
}

public final void reset()
{
    cursorIndex = 0;
    showPage(0);
}

public final void setMode(int mode)
{
    // mode is kept in pageIndex, and touchIndex restarts at 0.
    this.pageIndex = mode;
    this.touchIndex = 0;
}
}
