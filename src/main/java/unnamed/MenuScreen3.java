/*
 * Implements a menu screen of up to seven entries whose focused index is static, so it survives
 * across instances and is restored on each onEnter. The screen loads a list and a header widget
 * through the canvas cache and draws them over the shared backdrop and frame. Keys are translated
 * into command ids, and onCommand handles the menu's own ids and passes the rest to BaseScreen.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class MenuScreen3 extends BaseScreen {
	private static int selectedIndex = 0;
	private Widget list;
	private Widget header;
	private MenuList scroller;
	
	public final void onEnter() throws IOException {
		final short menuId = (short) 0x4303;
		
		super.setTitle(menuId);
	    // Both widgets come from the canvas cache, which switchScreen clears just before onEnter.
	    this.list = BaseScreen.canvas.loadResourceCached((short) 0x1111);
	    this.header = BaseScreen.canvas.loadResourceCached((short) 0x1100);	    
		this.scroller = header.getList();
		this.scroller.setFocusIndex(MenuScreen3.selectedIndex);
	}

	public final void render(Graphics g) {
		BaseScreen.backdrop.draw(g, BaseScreen.canvas.cache);
		BaseScreen.frame.draw(g, BaseScreen.canvas.cache);		
		
		this.list.draw(g, BaseScreen.canvas.cache);
		this.header.draw(g, BaseScreen.canvas.cache);
		
		// An up arrow shows when focus is past the first item, and a down arrow shows when focus
		// is before the last.
		BaseScreen.drawScrollArrows(g, this.scroller.focusIndex > 0, this.scroller.focusIndex < this.scroller.getItemCount() - 1);
		
	}

	public final boolean onKey(int keyCode, int gameAction) {		
		// Digit keys 1–7 and * are left to BaseScreen.
		if((keyCode >= '1' && keyCode <= '7') || keyCode == '*') {
			return super.onKey(keyCode, gameAction);
		} 
		
		if (keyCode == BaseScreen.canvas.sendKey) {
			// The send key jumps to the first entry and runs its command, 0x1101.
			this.scroller.setFocusIndex(0);
			
			BaseScreen.canvas.dismiss((short) 0x4102);
			this.onCommand(0, 0, (short) 0x1101);

			return true;
		} 
		
		if(keyCode == BaseScreen.canvas.rightSoftKey || keyCode == BaseScreen.canvas.backKey) {
			this.onCommand(0, 0, (short) 0x4101);

			return true;
		} else {
			if(keyCode == BaseScreen.canvas.leftSoftKey) {
				// The left soft key acts as FIRE, and FIRE runs the command of the focused item.
				gameAction = Canvas.FIRE;				
			}

			if(gameAction == Canvas.FIRE || gameAction == Canvas.DOWN || gameAction == Canvas.UP) {
				if(this.scroller.handleCommand(gameAction)) {
					BaseScreen.canvas.requestRepaint();
				}

				if(gameAction == Canvas.FIRE) {
					this.onCommand(0, 0, this.scroller.getFocusedKey());
				}

				return true;
			}
		}

		return false;
	}	

	public final boolean onCommand(int keyCode, int gameAction, short commandId) {	
		boolean cancel = true;
		
		switch(commandId) {
			case 0x1101: 
			case 0x1102: 
			case 0x1103:
			case 0x1104: 
			case 0x1105: 
			case 0x1106:
			case 0x1107:
				// The command id maps to an index: 0x1101 gives 0, and 0x1103 gives 2. The index
				// is stored statically before BaseScreen handles the id.
				this.scroller.setFocusIndex(MenuScreen3.selectedIndex = (commandId - 0x1101));
				BaseScreen.canvas.dismiss((short) 0x4102);
				super.onCommand(keyCode, gameAction, commandId);
				break;
				
			case 0x4101: 
				BaseScreen.canvas.dismiss((short) 0x4101);
				// The back and right soft keys arrive here and open the exit prompt.
				BaseScreen.navigator.show(null, App.LEVEL_EXIT, 0, (short) 0x1121, (short) 0x100B, (short) 0x100C);
				break;
				
			case 0x4102:
				BaseScreen.canvas.dismiss((short) 0x4102);
				super.onCommand(keyCode, gameAction, this.scroller.getFocusedKey());
				break;
				
			default:
				// Only unhandled ids take BaseScreen's return value. The cases above return true.
				cancel = super.onCommand(keyCode, gameAction, commandId);
				break;
		}	
		
		return cancel;
	}

	public static void setSelectedIndex(int index) {
		// Only negatives are clamped; for example, -3 becomes 0.
		if(index < 0) {
			index = 0;
		}
		
		MenuScreen3.selectedIndex = index;
	}
}
