/*
 * Shows the help resource named by helpId as pages, stepped through with the up and down game
 * actions, with a page footer and scroll arrows only when there is more than one page. The right
 * soft key and command 16641 return to the main menu, while the key sequence or four edge taps in
 * order call app.goBack. helpId must be nonzero before enter runs, or enter throws.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class HelpScreen extends BaseScreen 
{
    // Typing *#9#* leaves the screen
    public static final int[] keySequence = {
        '*', '#', '9', '#', '*'
    };
    
    public short helpId;
    
    private Widget helpText;
    private Widget helpFooter;
    private int keyStep;
    private int edgeCount;
    private int pageIndex;
    private int pageCount;

    public HelpScreen()
    {
        helpId = 0;
    }
    
    public final void enter()
        throws IOException 
    {
        super.setTitle((short) 17165);        
        
        if (helpId == 0) {
            throw new Error("NO HELP TEXT");
        }
        else {
            // Both sequence counters restart on every entry, so a partial sequence from an earlier
            // visit does not carry over.
            keyStep = 0;
            edgeCount = 0;
            
            helpText = canvas.loadResource(helpId);        
            helpFooter = canvas.loadResource((short) 5381);

            pageCount = pageCountOf(helpText);
            pageIndex = 0;
            
            showPageIndicator(pageIndex, pageCount);
        }
    }
    
    public final void paint(Graphics g) 
    {
        titleBar.draw(g, canvas.cache);
        footerBar.draw(g, canvas.cache);
        helpText.draw(g, canvas.cache);
        
        if (pageCount > 1) {
            helpFooter.draw(g, canvas.cache);
            
            drawScrollArrows(g, pageIndex > 0, pageIndex < (pageCount - 1));
        }
    }
    
    public final boolean handleKey(int keyCode, int gameAction) 
    {
        // Consumed before the sequence check, so this key neither advances nor resets keyStep.
        if (keyCode == Canvas.KEY_NUM5) {
            return true;
        }
        // Keys that match are consumed, even mid-sequence. A mismatch resets to 0 without retrying
        // the key as the first step, so '*', '*', '#', '9', '#', '*' fails: the second '*' resets
        // the count and the following '#' is not '*'.
        if (keyCode == keySequence[keyStep]) {
            if (++keyStep >= keySequence.length) {
                // go back to the previous screen            
                keyStep = 0;            
                app.goBack();
            }
            return true;
        }
        else {
            keyStep = 0;
        }
        
        if (keyCode == canvas.rightSoftKey) {
            handleCommand(0, 0, (short) 16641);
            return true;
        }
        else if (gameAction == Canvas.UP) {            
            // At the first or last page the key is not consumed here and reaches super.handleKey.
            if (pageIndex > 0) {
                pageIndex--;
                showPageIndicator(pageIndex, pageCount);
                canvas.repaint();
                return true;
            }
        }
        else if (gameAction == Canvas.DOWN) {
            if (pageIndex < (pageCount - 1)) {
                pageIndex++;
                showPageIndicator(pageIndex, pageCount);
                canvas.repaint();
                return true;
            }
        }
            
        return super.handleKey(keyCode, gameAction);
    }
    
    public final boolean handleCommand(int x, int y, short id) 
    {
        if (id == 16641) {
            canvas.dismiss((short) 16641);
            app.showMainMenu();
            return true;
        }
        
        // Four taps in the edge areas, in the expected order, also leave the screen
        //
        if ((x >= 50 && x < (canvas.getWidth() - 50)) &&
            (y >= 50 && y < (canvas.getHeight() - 50)))
        {
            edgeCount = 0;
        }
        else {
            // Codes are 0 near the left or top edge, 1 near the right edge, 2 near the bottom edge
            // and 3 in the bottom right corner, where both bits are set.
            int pointerCode = 0;
            
            if (x >= (canvas.getWidth() - 50)) {
                pointerCode |= 0x01;
            }
            if (y >= (canvas.getHeight() - 50)) {
                pointerCode |= 0x02;
            }
            // Each tap's code must equal the count so far, so the order is top left, top right,
            // bottom left, then bottom right, and the fourth tap calls goBack.
            if (pointerCode == edgeCount) {
                if (++edgeCount >= 4) {
                    edgeCount = 0;
                    app.goBack();
                    
                    return true;
                }
            }
            else {
                edgeCount = 0;
            }
        }
        
        return super.handleCommand(x, y, id);
    }
}
