/*
 * Background task that places the purchase of one item and routes ShopScreen by the returned
 * status. A status equal to "offline", ignoring case, marks the buy confirmed and shows state 6.
 * Any other status keeps the response message in pendingMessage and shows state 7. A failed
 * request calls fail unless the task was cancelled.
 */
package unnamed;

import unnamed.BaseScreen.BackgroundTask;

public final class BuyStatusTask extends BackgroundTask
{
    private String itemId;
    private final ShopScreen screen;

    public BuyStatusTask(ShopScreen shopScreen, String itemId)
    {
        shopScreen.super();
        screen = shopScreen;
        this.itemId = itemId;
    }

    public final int getFromState()
    {
        return 3;
    }

    public final int getToState()
    {
        return 8;
    }

    public final void execute()
    {
        try
        {
            ServiceResponse response;
            if ((response = BaseScreen.app.config.requestPurchase(itemId)).isError())
            {
                if (this.cancelled)
                {
                    return;
                }
                fail(response);
                return;
            }
            complete();
            screen.buyConfirmed = response.status.equalsIgnoreCase("offline");
            if (!screen.buyConfirmed)
            {
                screen.pendingMessage = response.message;
            }
            screen.setState(screen.buyConfirmed ? 6 : 7);
        }
        catch (Throwable t)
        {
            fail(t, (short)16912);
        }
    }
}
