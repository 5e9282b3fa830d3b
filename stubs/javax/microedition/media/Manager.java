package javax.microedition.media;

import java.io.IOException;

import org.microemu.midp.media.audio.PCTone;

/**
 * Stands in for MicroEmulator's Manager (ahead of it on the classpath) to add the phone's
 * microphone: "capture://audio[?encoding=...]" gives a CapturePlayer. The other members answer as
 * MicroEmulator's do.
 */
public final class Manager {
	private static final PCTone pcTone = new PCTone();

	public static Player createPlayer(String locator) throws IOException, MediaException {
		return locator.startsWith("capture://audio") ? new CapturePlayer() : null;
	}

	public static String[] getSupportedContentTypes(String protocol) {
		return "capture".equals(protocol) ? new String[] { "audio/x-wav" } : new String[0];
	}

	/** Called by MicroEmulator's tone player. */
	public static synchronized void playTone(int note, int duration, int volume) throws MediaException {
		pcTone.play(note, duration, volume);
	}
}
