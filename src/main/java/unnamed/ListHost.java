package unnamed;

/**
 * What hosts a paged list; a handle names one of its entries.
 */
public interface ListHost {
	interface Handle {
	}
}
