/*
 * Background task that asks the config service for the price of one item, then moves ShopScreen
 * on. An error response gets one retry when the app allows it, while an auth error goes to login
 * instead. A priced response fills the {buyprice} parameter and switches the screen to
 * STATE_BUY_BROWSE (3). A response with no price info for the item switches it to state 9.
 */
package unnamed;

import unnamed.BaseScreen.BackgroundTask;

public final class BuyPriceTask extends BackgroundTask
{
    private String itemId;
    private final ShopScreen screen;

    public BuyPriceTask(ShopScreen shopScreen, String itemId)
    {
        shopScreen.super();
        screen = shopScreen;
        this.itemId = itemId;
    }

    public final int getFromState()
    {
        return 0;
    }

    public final int getToState()
    {
        return 2;
    }

    public final void execute()
    {
        try
        {
            ServiceResponse response;
            // The error is logged first, and the cancel flag is checked before any login or retry,
            // so a cancelled task does no further work.
            if ((response = BaseScreen.app.config.requestPrice(itemId)).isError())
            {
                BaseScreen.app.log(this, "failed buy price #1: " + response.getDescription());
                if (cancelled)
                {
                    return;
                }
                if (ErrorCodes.isAuthError(response.getErrorCode()))
                {
                    BaseScreen.app.requestLogin();
                    return;
                }
                if (BaseScreen.app.canRetry())
                {
                    // If retry(6) returns false, the task ends without calling fail or changing
                    // the screen state.
                    if (!BaseScreen.app.retry(6))
                    {
                        return;
                    }
                    if (cancelled)
                    {
                        return;
                    }
                    response = BaseScreen.app.config.requestPrice(itemId);
                }
            }
            if (response.isError())
            {
                BaseScreen.app.log(this, "failed buy price #2: " + response.getDescription());
                fail(response);
                return;
            }
            if (cancelled)
            {
                return;
            }
            // complete() runs before any screen change, and only when no error remains and the
            // task was not cancelled.
            complete();
            PriceInfo priceInfo;
            if ((priceInfo = response.getPriceInfo(itemId)) == null)
            {
                screen.setState(9);
                return;
            }
            String price;
            if ((price = priceInfo.price) == null)
            {
                // If the price info has no price string, fixed text 16404 is shown as the price
                // instead.
                price = BaseScreen.app.getText((short)16404);
            }
            BaseScreen.canvas.setStringParam("{buyprice}", price);
            screen.setState(3);
        }
        catch (Throwable t)
        {
            fail(t, (short)16911);
        }
    }
}
