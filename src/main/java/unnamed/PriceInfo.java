package unnamed;

/**
 * An add-on's price as the prices path answers it; null when the answer names none.
 */
public final class PriceInfo {
	public String price;

	public PriceInfo(String price) {
		this.price = price;
	}
}
