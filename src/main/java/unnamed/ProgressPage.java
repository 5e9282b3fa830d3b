/*
 * A five-page diagnostic screen: loadInfo snapshots fonts, heap figures, record store sizes, a
 * wrapped service list and key names into fields. drawPage then renders whichever page currentPage
 * selects, mixing those snapshots with live queries to the app and canvas. handleKey and
 * handlePointer move between pages 0 to 4 through setPage and scroll the key list on page 3.
 * loadInfo must run before the first drawPage, because the fonts, wrappedLines and keyLines stay
 * null until it does.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

/**
 * Paginated debug page - device, registration, storage, key and audio info across multiple pages.
 */
public class ProgressPage extends BaseScreen {

	/**
	 * Page index from 0 to 4; callers check the bounds before calling setPage, which is the only
	 * place it changes.
	 */
	private int currentPage = 0;
	private Font smallFont;
	private Font largeFont;
	private Vector wrappedLines;
	/**
	 * Stays -1 unless a record store opens; otherwise it holds the free space reported by the last
	 * store that opened.
	 */
	private int rmsFreeBytes = -1;
	private String heapInfo;
	private String[] keyLines;
	/**
	 * Pixel offset of the key list on page 3, kept between 0 and maxScroll by handleKey; setPage
	 * does not reset it, so the position survives page changes.
	 */
	private int scrollOffset;
	private int maxScroll;
	private String libInfo, libCaInfo;
	private String chartInfo, chartCaInfo;
	private String recomInfo, recomCaInfo;
	private String recBuffInfo, rmsInfo;
	/**
	 * Set for every key handleKey receives, including navigation keys, and shown on page 3.
	 */
	private int lastKeyCode = 0;

	public final void loadInfo() throws IOException {
		largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
		smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

		RegistrationManager reg = BaseScreen.app.registration;

		// heap usage, shown on the audio page
		heapInfo = "Heap: " + (Runtime.getRuntime().freeMemory() / 1024) + " / "
				+ (Runtime.getRuntime().totalMemory() / 1024) + " KB";

		// Reset before the probes so an earlier run's value cannot survive; the stores are probed
		// in this order, so the last one that opens decides the free figure.
		rmsFreeBytes = -1;
		recBuffInfo = describeRecordStore("recBuff", "romeletrecord");
		libInfo     = describeRecordStore("lib", "triidlib");
		libCaInfo   = describeRecordStore("libCA", "triidlibca");
		chartInfo   = describeRecordStore("chart", "triidchart");
		chartCaInfo = describeRecordStore("chartCA", "triidchartca");
		recomInfo   = describeRecordStore("recom", "triidrecoms");
		recomCaInfo = describeRecordStore("recomCA", "triidrecomsca");
		rmsInfo = (rmsFreeBytes == -1) ? "RMS free: unknown" : "RMS free: " + rmsFreeBytes + " bytes";

		// wrap the comma-separated service list to the screen width
		wrappedLines = new Vector(2);
		String apps = reg.serviceName;
		if (apps == null) apps = "(service not set yet)";
		int lineW = 0;
		String cur = "";
		// Each chunk keeps its trailing comma and is measured whole; a line breaks before any
		// chunk that would pass the width minus 2. For example, "A,B,C" yields the chunks "A,",
		// "B," and "C", joined on one line if they fit. A chunk wider than the limit is never
		// split.
		while (apps.length() > 0) {
			String chunk;
			int comma = apps.indexOf(',');
			if (comma < 0) { chunk = apps; apps = ""; }
			else { chunk = apps.substring(0, comma + 1); apps = apps.substring(comma + 1); }
			int w = smallFont.stringWidth(chunk);
			if (lineW + w > BaseScreen.canvas.getWidth() - 2) {
				wrappedLines.addElement(cur);
				cur = chunk;
				lineW = w;
			} else {
				cur += chunk;
				lineW += w;
			}
		}
		// Flushes the last partial line, which the loop only emits when a later chunk overflows.
		if (cur.length() > 0) wrappedLines.addElement(cur);

		// page 3: key names
		{
			Vector kv = new Vector();
			// Probes codes -127 to 31; a code the canvas rejects throws and is skipped by the
			// empty catch, as is a null name.
			for (int code = -127; code < 32; code++) {
				try {
					String name = BaseScreen.canvas.getKeyName(code);
					String up = name.toUpperCase();
					if (up.indexOf("NON-U") >= 0 || up.startsWith("SEMC") || up.startsWith("UNMAP"))
						continue;
					kv.addElement("key " + code + " is [ " + up + " ]");
				} catch (Throwable t) {}
			}
			int fh = smallFont.getHeight();
			keyLines = new String[kv.size()];
			kv.copyInto(keyLines);
			scrollOffset = 0;
			// Total list height minus the screen height, plus five lines, because drawPage stops
			// drawing five lines above the bottom to leave room for the label and hint. For
			// example, 40 keys at 12 px on a 320 px screen give 480 - 320 + 60 = 220.
			maxScroll = keyLines.length * fh - BaseScreen.canvas.getHeight();
			maxScroll += fh * 5;
			if (maxScroll < 0) maxScroll = 0;
		}
	}

	public final void drawPage(Graphics g) {
		g.setColor(0x303030);
		g.fillRect(0, 0, BaseScreen.canvas.getWidth(), BaseScreen.canvas.getHeight());

		g.setFont(smallFont);
		int fh = smallFont.getHeight();
		int y = 1;

		// The case for page 4 appears before case 3, but only the value matters, so the page order
		// is 0, 1, 2, 3, 4.
		switch (currentPage) {
		case 0: // device & network
			g.setColor(0xFFFFFF);
			g.drawString(BaseScreen.app.getAppTitle(), 1, y, Graphics.TOP | Graphics.LEFT); y += fh;
			String instProg = BaseScreen.app.programName;
			g.setColor(0xFFFF66);
			g.drawString(instProg, 1, y, Graphics.TOP | Graphics.LEFT); y += fh;
			String langs = "Langs: " + BaseScreen.app.languages;
			g.setColor(0xFFFFFF);
			g.drawString(langs, 1, y, Graphics.TOP | Graphics.LEFT); y += fh;
			String aid = BaseScreen.app.appId.toString();
			g.setColor(0xFFFF66);
			g.drawString(aid, 1, y, Graphics.TOP | Graphics.LEFT); y += fh;
			String deviceName = BaseScreen.app.getDeviceName();
			if (deviceName == null) deviceName = "(no device)";
			deviceName += ";   " + String.valueOf(BaseScreen.canvas.getWidth()) + " x " + String.valueOf(BaseScreen.canvas.getHeight());
			g.setColor(0xFFFFFF);
			g.drawString(deviceName, 1, y, Graphics.TOP | Graphics.LEFT); y += fh;
			String swVer = BaseScreen.app.getSoftwareVersion();
			if (swVer == null) swVer = "(no software version)";
			g.setColor(0xFFFF66);
			g.drawString(swVer, 1, y, Graphics.TOP | Graphics.LEFT); y += fh;
			String enc = BaseScreen.app.getProperty("microedition.encoding") + ";   " + BaseScreen.app.getProperty("microedition.locale");
			g.setColor(0xFFFFFF);
			g.drawString(enc, 1, y, Graphics.TOP | Graphics.LEFT); y += fh;
			String imei = BaseScreen.app.getImei();
			if (imei == null) imei = "(no imei)";
			g.setColor(0xFFFF66);
			g.drawString(imei, 1, y, Graphics.TOP | Graphics.LEFT); y += fh;
			String imsi = BaseScreen.app.getImsi();
			if (imsi == null) imsi = "(no imsi)";
			g.setColor(0xFFFFFF);
			g.drawString(imsi, 1, y, Graphics.TOP | Graphics.LEFT); y += fh;
			String msisdn = BaseScreen.app.getMsisdn();
			if (msisdn == null) msisdn = "(no msisdn)";
			g.setColor(0xFFFF66);
			g.drawString(msisdn, 1, y, Graphics.TOP | Graphics.LEFT);
			break;
		case 1: { // registration info
			String regMsg = BaseScreen.app.registration.hostUrl;
			g.setColor(0xFFFFFF);
			g.drawString(regMsg, 1, y, Graphics.TOP | Graphics.LEFT); y += fh;
			g.setColor(0xFFFF66);
			String guidFull = BaseScreen.app.registration.overrideId;
			if (guidFull == null) {
				y += fh;
				g.drawString("(no guid)", 1, y, Graphics.TOP | Graphics.LEFT);
			} else {
				// split at the third '-'
				int sep = guidFull.indexOf('-', guidFull.indexOf('-', guidFull.indexOf('-') + 1) + 1);
				String head = guidFull.substring(0, sep);
				String tail = guidFull.substring(sep);
				y += fh;
				g.drawString(head, 1, y, Graphics.TOP | Graphics.LEFT);
				y += fh;
				g.drawString(tail, 1, y, Graphics.TOP | Graphics.LEFT);
			}
			y += fh;
			g.setColor(0xFFFFFF);
			// y is advanced before each draw, so the list starts two lines below the GUID.
			for (int wi = 0; wi < wrappedLines.size(); wi++) {
				String line = (String) wrappedLines.elementAt(wi);
				y += fh;
				g.drawString(line, 1, y, Graphics.TOP | Graphics.LEFT);
			}
			break;
		}
		case 2: // RMS
			g.setColor(0xFFFFFF);
			g.drawString(libInfo, 1, y, Graphics.TOP | Graphics.LEFT); y += fh;
			g.setColor(0xFFFF66);
			g.drawString(libCaInfo, 1, y, Graphics.TOP | Graphics.LEFT); y += fh;
			g.setColor(0xFFFFFF);
			g.drawString(chartInfo, 1, y, Graphics.TOP | Graphics.LEFT); y += fh;
			g.setColor(0xFFFF66);
			g.drawString(chartCaInfo, 1, y, Graphics.TOP | Graphics.LEFT); y += fh;
			g.setColor(0xFFFFFF);
			g.drawString(recomInfo, 1, y, Graphics.TOP | Graphics.LEFT); y += fh;
			g.setColor(0xFFFF66);
			g.drawString(recomCaInfo, 1, y, Graphics.TOP | Graphics.LEFT); y += fh;
			g.setColor(0x66FFFF);
			g.drawString(recBuffInfo, 1, y, Graphics.TOP | Graphics.LEFT); y += fh;
			g.setColor(0xFFFFFF);
			g.drawString(rmsInfo, 1, y, Graphics.TOP | Graphics.LEFT);
			break;
		case 4: { // audio
			String heap = heapInfo;
			g.setColor(0xFFFF66);
			g.drawString(heap, 1, y, Graphics.TOP | Graphics.LEFT); y += fh;
			String captureInfo = "supports.audio.capture [ " + BaseScreen.app.getProperty("supports.audio.capture") + " ]";
			g.setColor(0xFFFFFF);
			g.drawString(captureInfo, 1, y, Graphics.TOP | Graphics.LEFT); y += fh;
			String recordingInfo = "supports.recording [ " + BaseScreen.app.getProperty("supports.recording") + " ]";
			g.setColor(0xFFFF66);
			g.drawString(recordingInfo, 1, y, Graphics.TOP | Graphics.LEFT); y += fh;
			String[] encodings = AudioRecorder.getAudioEncodings();
			if (encodings == null) {
				String nf = "no audio encodings found";
				g.setColor(0xFFFFFF);
				g.drawString(nf, 1, y, Graphics.TOP | Graphics.LEFT);
			} else if (encodings.length == 0) {
				String ef = "empty audio encodings";
				g.setColor(0xFFFFFF);
				g.drawString(ef, 1, y, Graphics.TOP | Graphics.LEFT);
			} else {
				String hdr = "audio encodings: " + String.valueOf(encodings.length);
				g.setColor(0xFFFFFF);
				g.drawString(hdr, 1, y, Graphics.TOP | Graphics.LEFT); y += fh;
				int maxX = BaseScreen.canvas.getWidth() - 2;
				// ex tracks the x position along the current row, while y moves down one line each
				// time an encoding would pass maxX.
				int ex = 1;
				for (int ei = 0; ei < encodings.length; ei++) {
					// Colours alternate, with index 0 in magenta and odd indexes in white.
					g.setColor(ei % 2 != 0 ? 0xFFFFFF : 0xFF66FF);
					String enc2 = encodings[ei];
					if (enc2.startsWith("encoding=")) {
						enc2 = enc2.substring("encoding=".length());
					}
					int tw = smallFont.stringWidth(enc2);
					if (ex + tw <= maxX) {
						g.drawString(enc2, ex, y, Graphics.TOP | Graphics.LEFT);
					} else {
						ex = 1;
						y += fh;
						g.drawString(enc2, 1, y, Graphics.TOP | Graphics.LEFT);
					}
					ex += tw;
					// The separator is not measured against maxX, so it may run past the edge
					// before the next encoding wraps.
					if (ei < encodings.length - 1) {
						g.drawString(", ", ex, y, Graphics.TOP | Graphics.LEFT);
						ex += smallFont.stringWidth(", ");
					}
				}
			}
			// Places the MIME line one line below the last encoding row or status message.
			y += fh;
			String mime = "last MIME: " + BaseScreen.app.recorder.contentType;
			g.setColor(0xFFFFFF);
			g.drawString(mime, 1, y, Graphics.TOP | Graphics.LEFT);
			break;
		}
		case 3: // keys
			g.setColor(0xFFFFFF);
			// Starts above the top by the scroll offset. Lines lying wholly above the screen are
			// skipped, and drawing stops once a line begins inside the bottom five-line band.
			int gy = -scrollOffset;
			int gfh = smallFont.getHeight();
			for (int ki = 0; ki < keyLines.length; ki++) {
				if (gy + gfh > 0) g.drawString(keyLines[ki], 1, gy, Graphics.TOP | Graphics.LEFT);
				if (gy > BaseScreen.canvas.getHeight() - gfh * 5) break;
				gy += gfh;
			}
			g.setFont(largeFont);
			g.setColor(0xFF8080);
			// Bottom-anchored two lines above the screen bottom, so it sits in the band the key
			// list leaves free and above the navigation hint.
			g.drawString("KEYCODE " + String.valueOf(lastKeyCode),
					BaseScreen.canvas.getWidth() / 2,
					BaseScreen.canvas.getHeight() - 1 - gfh * 2,
					Graphics.BOTTOM | Graphics.HCENTER);
			break;
		}

		g.setFont(smallFont);
		g.setColor(0xEEEEEE);
		// The hint names only the directions that actually change the page at the first and last
		// pages.
		if (currentPage == 0) {
			g.drawString("Right for more", BaseScreen.canvas.getWidth() / 2,
					BaseScreen.canvas.getHeight() - 1,
					Graphics.BOTTOM | Graphics.HCENTER);
		} else if (currentPage == 4) {
			g.drawString("Left for more", BaseScreen.canvas.getWidth() / 2,
					BaseScreen.canvas.getHeight() - 1,
					Graphics.BOTTOM | Graphics.HCENTER);
		} else {
			g.drawString("Left/Right for more", BaseScreen.canvas.getWidth() / 2,
					BaseScreen.canvas.getHeight() - 1,
					Graphics.BOTTOM | Graphics.HCENTER);
		}
	}

	/**
	 * Soft keys and back leave the screen. Otherwise state is matched against Canvas game actions:
	 * left and right change the page within 0 to 4, and on page 3 up and down scroll by eight
	 * lines. The method always returns true.
	 */
	public final boolean handleKey(int code, int state) {
		lastKeyCode = code;
		if (code == BaseScreen.canvas.rightSoftKey
				|| code == BaseScreen.canvas.leftSoftKey
				|| code == BaseScreen.canvas.backKey) {
			BaseScreen.app.leaveScreen();
		} else {
			if (state == Canvas.RIGHT) {
				if (currentPage < 4) setPage(currentPage + 1);
				return true;
			}
			if (state == Canvas.LEFT) {
				if (currentPage > 0) setPage(currentPage - 1);
				return true;
			}
			// The redraw here runs even when nothing scrolled, so the KEYCODE label on page 3
			// shows every new key.
			if (currentPage == 3) {
				if (maxScroll > 0) {
					int step = smallFont.getHeight() * 8;
					if (state == Canvas.UP) {
						scrollOffset -= step;
						if (scrollOffset < 0) scrollOffset = 0;
					}
					if (state == Canvas.DOWN) {
						scrollOffset += step;
						if (scrollOffset > maxScroll) scrollOffset = maxScroll;
					}
				}
				BaseScreen.canvas.requestRedraw();
			}
		}
		return true;
	}

	/**
	 * A touch in the top 50 pixels leaves the screen; below that, the left half goes back a page
	 * and the right half goes forward. type is not read.
	 */
	public final boolean handlePointer(int px, int py, short type) {
		if (py < 50) {
			BaseScreen.app.leaveScreen();
		} else if (px < BaseScreen.canvas.getWidth() / 2) {
			if (currentPage > 0) setPage(currentPage - 1);
		} else {
			if (currentPage < 4) setPage(currentPage + 1);
		}
		return true;
	}

	private void setPage(int page) {
		// Returning early when the page is unchanged skips a redundant redraw.
		if (currentPage == page) return;
		currentPage = page;
		BaseScreen.canvas.requestRedraw();
	}

	/**
	 * Builds one summary line for a store and records its free space in rmsFreeBytes as a side
	 * effect.
	 */
	private String describeRecordStore(String shortName, String storeName) {
		RecordStore rs = null;
		String info = "(" + shortName + " not found)";
		try {
			// Passing false means a missing store is not created; the open throws instead and info
			// keeps the "not found" text.
			rs = RecordStore.openRecordStore(storeName, false);
			// info is replaced only after both the record count and the size are read, so a
			// failure partway through still yields the "not found" text.
			info = shortName + ": " + rs.getNumRecords() + " recs, "
					+ rs.getSize() + " bytes";
			rmsFreeBytes = rs.getSizeAvailable();
		} catch (Throwable t) {
		} finally {
			// Closes only a store that actually opened, and ignores any failure on close so the
			// summary is still returned.
			if (rs != null) {
				try { rs.closeRecordStore(); } catch (Throwable t) {}
			}
		}
		return info;
	}
}
