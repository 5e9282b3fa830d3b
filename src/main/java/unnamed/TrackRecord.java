/*
 * A plain mutable holder of a position, a label and an AddonBean value.
 */
package unnamed;

public final class TrackRecord {
    public long position;
    public String label;
    public AddonBean value;

    public TrackRecord() {
    }
    public TrackRecord(long position, String label, AddonBean value) {
        this.position = position;
        this.label = label;
        this.value = value;
    }
}
