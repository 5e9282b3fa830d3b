package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * The user's settings, kept as one record in the "triset" record store, and the service's number
 * bases from the resources.
 */
public final class SettingsStore {
	public boolean soundOn = true;
	public boolean vibrateOn = true;
	/** Tag on start. */
	public boolean showHints;
	public int eTokenBase, aTokenBase, recogBase, rowBase;

	/**
	 * Reads the stored settings; without a record the defaults stand.
	 */
	public SettingsStore() {
		RecordStore st = null;
		try {
			st = RecordStore.openRecordStore("triset", false);
			DataInputStream in = new DataInputStream(new ByteArrayInputStream(st.getRecord(1)));
			soundOn = in.readBoolean();
			vibrateOn = in.readBoolean();
			showHints = in.readBoolean();
		} catch (Exception e) {
		} finally {
			close(st);
		}
	}

	public void toggleSound() {
		soundOn = !soundOn;
	}

	/** Turned on, it gives a short buzz, which the settings menu waits out. */
	public void toggleVibrate() {
		vibrateOn = !vibrateOn;
		if (vibrateOn) {
			BaseScreen.app.display.vibrate(250);
		}
	}

	public void toggleHints() {
		showHints = !showHints;
	}

	public void save() {
		RecordStore st = null;
		try {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(b);
			out.writeBoolean(soundOn);
			out.writeBoolean(vibrateOn);
			out.writeBoolean(showHints);
			byte[] data = b.toByteArray();
			st = RecordStore.openRecordStore("triset", true);
			if (st.getNumRecords() == 0) {
				st.addRecord(data, 0, data.length);
			} else {
				st.setRecord(1, data, 0, data.length);
			}
		} catch (Exception e) {
			BaseScreen.app.log(this, "save failed", e);
		} finally {
			close(st);
		}
	}

	private static void close(RecordStore st) {
		if (st != null) {
			try {
				st.closeRecordStore();
			} catch (Exception e) {
			}
		}
	}
}
