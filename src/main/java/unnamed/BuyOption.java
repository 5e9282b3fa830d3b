/*
 * Holds one shop entry: a title plus either a price text (ofPrice, not charged) or a price phrase
 * (ofPhrase, charged). Each factory sets only the fields that belong to its kind and leaves the
 * others null.
 */
package unnamed;

public final class BuyOption
{
    public String title;
    public boolean isCharged;
    public String priceText;
    public String pricePhrase;

    private BuyOption(String title)
    {
        this.title = title;
    }

    public static BuyOption ofPrice(String title, String priceText)
    {
        BuyOption option = new BuyOption(title);
        option.isCharged = false;
        option.priceText = priceText;
        return option;
    }

    public static BuyOption ofPhrase(String title, String pricePhrase)
    {
        BuyOption option = new BuyOption(title);
        option.isCharged = true;
        option.pricePhrase = pricePhrase;
        return option;
    }
}
