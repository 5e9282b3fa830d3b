/*
 * Provides a Canvas base that holds device key codes, an origin passed to every resource build,
 * and a Hashtable of parameters used both as the widget cache and as the key/value store for the
 * set*Param methods. detectSoftKeys probes getKeyName to fill the key fields, and mapKey and
 * softKeysMatch read them afterwards. The loader and cache fields are not assigned in this class,
 * so they must be set before loading resources or touching parameters.
 */
package unnamed;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;

public abstract class BaseCanvas extends Canvas {
	/**
	 * 9999 marks a key code as unassigned throughout this class.
	 */
	public int leftSoftKey = 9999;
	private int leftSoftKeyAlt = 9999;
	public int rightSoftKey = 9999;
	private int rightSoftKeyAlt = 9999;
	public int sendKey = 9999;
	public int backKey = 9999;
	public int backKeyAlt = 9999;
	public int originX;
	public int originY;	
	public ResourceReader loader;
	public Hashtable cache;

	public final void repaintNow() {
		this.repaint();
		this.serviceRepaints();
	}

	public final void setOrigin(int x, int y) {
		this.originX = x;
		this.originY = y;
	}

	public final Widget loadResource(short resourceId) throws IOException {
		return this.loader.build(resourceId, this.originX, this.originY);
	}

	public final Widget loadResourceCached(short resourceId) throws IOException {
		return this.loader.build(resourceId, this.originX, this.originY, this.cache);
	}	

	public final Widget findWidget(short resourceId) throws IOException { return loadResource(resourceId); }
	public final Widget findPanel(short resourceId) throws IOException { return loadResourceCached(resourceId); }

	/**
	 * Guesses the soft, send and back key codes from the key names the device reports.
	 */
	public final void detectSoftKeys() {
		// This clears both soft key pairs only; sendKey and the back key fields keep their current
		// values until a probe below sets them.
		this.setSoftKeys(9999, 9999, false);
		
		// Each probe has its own try, because getKeyName may throw for a code the device lacks. A
		// failed probe is simply skipped.
		try {
			String keyName = this.getKeyName(-10).toUpperCase();
			
			if (keyName.indexOf("SEND") >= 0 || keyName.indexOf("CALL") >= 0) {
				this.sendKey = -10;
			}
		} catch (Throwable t) {}

		try {
			String keyName = this.getKeyName(-11).toUpperCase();
			
			if (keyName.indexOf("BACK") >= 0) {
				this.backKey = -11;
				this.backKeyAlt = -8;
			} else if (keyName.equals("END")) {
				// An END key on -11 counts as back only when -12 is not named POWER.
				if (!this.getKeyName(-12).toUpperCase().equals("POWER")) {
					this.backKey = -11;
					this.backKeyAlt = -8;
				}
			}
		} catch (Throwable t) {}

		try {
			String keyName = this.getKeyName(-8).toUpperCase();
			
			if (keyName.indexOf("CLEAR") >= 0) {
				// CLEAR fills a back key slot only if no earlier probe set it.
				if (this.backKey == 9999) {
					this.backKey = -8;
				}
				if (this.backKeyAlt == 9999) {
					this.backKeyAlt = -8;
				}
			}
		} catch (Throwable t) {}

		// The soft key probes run in order and the first match returns, so later pairs never
		// override it. If nothing matches, the method falls back to -6/-7.
		try {
			String softKeyLeft = this.getKeyName(-10).toUpperCase();
			
			if (softKeyLeft.indexOf("SOFT") >= 0) {
				String softKeyRight = this.getKeyName(-11).toUpperCase();
				
				if (softKeyRight.indexOf("SOFT") >= 0) {
					this.setSoftKeys(-10, -11, false);
					// This overrides any back key chosen above when -10/-11 turn out to be soft
					// keys.
					this.backKey = 8;
					this.backKeyAlt = 8;	
					return;
				}
			}
		} catch (Throwable t) {}

		try {
			String softKeyLeft = this.getKeyName(-6).toUpperCase();
			
			if (softKeyLeft.indexOf("SOFT") >= 0) {
				this.setSoftKeys(-6, -7, false);
				return;
			}
		} catch (Throwable t) {}

		try {
			String softKeyLeft = this.getKeyName(-21).toUpperCase();
			
			if (softKeyLeft.indexOf("SOFT") >= 0) {
				this.setSoftKeys(-21, -22, false);
				return;
			}
		} catch (Throwable t) {}

		try {
			String softKeyLeft = this.getKeyName(21).toUpperCase();
			
			if (softKeyLeft.indexOf("SOFT") >= 0) {
				this.setSoftKeys(21, 22, false);
				return;
			}
		} catch (Throwable t) {}

		this.setSoftKeys(-6, -7, false);
	}

	private void setSoftKeys(int leftSoftKey, int rightSoftKey, boolean checkAlt) {
		this.leftSoftKey = leftSoftKey;
		this.rightSoftKey = rightSoftKey;

		if (checkAlt) {
	    	// With checkAlt, each alternate is the negated code; for example, -6 gives 6. Every
	    	// call in this class passes false, so the alternates stay 9999.
	    	this.leftSoftKeyAlt = -this.leftSoftKey;
	    	this.rightSoftKeyAlt = -this.rightSoftKey;
		} else {
			this.leftSoftKeyAlt = 9999;
	    	this.rightSoftKeyAlt = 9999;			
		}
	}

	/**
	 * Maps an alternative soft key code onto the primary soft key code.
	 */
	public final int mapKey(int keyCode) {
		// Example: with leftSoftKey -6 and leftSoftKeyAlt 6, an input of 6 returns -6. While the
		// alternates are 9999, every code passes through unchanged.
		if (keyCode == this.leftSoftKey || keyCode == this.rightSoftKey) {
			return keyCode;
		}

		if (this.leftSoftKeyAlt != 9999 && keyCode == this.leftSoftKeyAlt) {
			return this.leftSoftKey;
		}

		if (this.rightSoftKeyAlt != 9999 && keyCode == this.rightSoftKeyAlt) {
			return this.rightSoftKey;
		}

		return keyCode;
	}

	public final boolean softKeysMatch() {
		// This is true when both back codes are equal, including both still being 9999, or when
		// only backKey is set. For example, 8/8 gives true and -11/-8 gives false.
		if (this.backKey == this.backKeyAlt || (this.backKeyAlt == 9999 && this.backKey != 9999)) {
			return true;
		}
		
		return false;
	}

	public final void clearCache() {
		this.cache.clear();
	}

	public final void setStringParam(String paramId, Object value) {
		// A null value removes the entry instead, because Hashtable rejects null values.
		if (value == null) {
			this.cache.remove(paramId);
		} else {
			this.cache.put(paramId, value);
		}
	}

	public final void setShortParam(short paramId, Object value) {
		// The short is boxed so that lookups match by value. String and Short keys share the same
		// table.
		final Short key = new Short(paramId);
		
		if (value == null) {
			this.cache.remove(key);
		} else {
			this.cache.put(key, value);
		}		
	}

	public final void setParamAndRedraw(short paramId, Object value) {
		this.setShortParam(paramId, value);
		this.repaintNow();

		try {
			// The screen is painted synchronously once with the new value, again after a 25 ms
			// pause, and is never reverted here.
			Thread.sleep(25);
		} catch (Throwable e) {
		}
		
		this.repaintNow();				
	}

	public final void dismiss(short paramId) {
		this.setParamAndRedraw(paramId, Boolean.TRUE);		
		// The flag stays set only for the two paints done by setParamAndRedraw. flash, by
		// contrast, leaves it set until it is removed or the cache is cleared.
		this.setShortParam(paramId, null);
	}

	public final void flash(short paramId) {
		this.setParamAndRedraw(paramId, Boolean.TRUE);
	}
}
