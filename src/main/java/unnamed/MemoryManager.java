package unnamed;

public final class MemoryManager {
	public static void collect() {
		System.gc();
	}
}
