/*
 * Defines a fixed set of audio format constants, each with a display name and a file extension,
 * plus a Hashtable from MIME type strings to those constants. The static block fills that table,
 * and fromMimeType reads it. isRegistered checks whether a given constant appears among the
 * table's values.
 */
package unnamed;

import java.util.Hashtable;

public final class AudioFormat {
	private static final Hashtable MIME_TYPES = new Hashtable();
	private String name;
	public String extension; 
	
	public static final AudioFormat WAVE = new AudioFormat("WAVE", "wav");
	public static final AudioFormat AMR = new AudioFormat("AMR", "amr");
	public static final AudioFormat AMR_WB  = new AudioFormat("AMR-WB", "amr");
	public static final AudioFormat AU = new AudioFormat("AU", "wav");
	public static final AudioFormat SIG = new AudioFormat("SIG", "sig");
	public static final AudioFormat QCELP = new AudioFormat("QCELP", "qcp");
	
	static {
		// This runs after the constant fields above, because static initializers execute in
		// textual order, so every value is non-null as Hashtable.put requires. Several MIME types
		// can share one constant; for example, both wav types map to WAVE.
		AudioFormat.MIME_TYPES.put("audio/x-wav", AudioFormat.WAVE);
		AudioFormat.MIME_TYPES.put("audio/wav", AudioFormat.WAVE);
		AudioFormat.MIME_TYPES.put("audio/amr", AMR);
		AudioFormat.MIME_TYPES.put("audio/amr-wb",  AMR_WB);
		AudioFormat.MIME_TYPES.put("audio/au",  AU);
		AudioFormat.MIME_TYPES.put("audio/qcelp",  QCELP);
		AudioFormat.MIME_TYPES.put("audio/vnd.qcelp",  QCELP);
		AudioFormat.MIME_TYPES.put("shazam/sig",  SIG);
	}
	
	private AudioFormat(String name, String extension) {
		this.name = name;
		this.extension = extension;
	}

	public final String toString() {
		return this.name;
	}

	public static AudioFormat fromMimeType(String mimeType) {
		if(mimeType == null) {
			return null;
		}
		
		// The lookup is exact and case-sensitive, and yields null for any unmapped string.
		return (AudioFormat) AudioFormat.MIME_TYPES.get(mimeType);
	}

	/**
	 * Tells whether the format is registered for at least one MIME type.
	 */
	public static boolean isRegistered(AudioFormat audioFormat) {
		if(audioFormat == null) {
			return false;
		}
	
		// Hashtable.contains tests values, not keys, so this checks constants, not MIME strings.
		return AudioFormat.MIME_TYPES.contains(audioFormat);
	}
}
