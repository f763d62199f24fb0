/*
 * Opens a store page for the link fragment held in the Market236543_sublink string resource,
 * picking the store from the device. Amazon devices and other stores get the fragment mapped by
 * MarketLinks, and everything else goes to Google Play. Each branch hands
 * MarketLinks.openMarketLink an app URI and a web URI built from that fragment.
 */
package com.mivorio.dev672015.app766604;

import android.content.Context;
import android.widget.Toast;

public class Market236543
{
    /**
     * Open app using implicit intent.
     *
     * @param context  The context.
     */
    public void runIntent(Context context)
    {
        // Get the link
        final String link = context.getApplicationContext().getResources().getString(R.string.Market236543_sublink);

        if (MarketLinks.isAmazonDevice())
        {
            final String amazonId = MarketLinks.resolveAmazonId(link);
            // An empty id means the fragment has no Amazon mapping, so the user gets a toast
            // instead of a link.
            if (amazonId.length() > 0)
            {
                final String amazonMarketLink = "amzn://apps/" + amazonId;
                final String amazonWebLink = "http://www.amazon.com/gp/mas/dl/" + amazonId;
                MarketLinks.openMarketLink(context, amazonMarketLink, amazonWebLink);
            }
            else
            {
                // Notify the user
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        }
        else if (MarketLinks.isOtherStore())
        {
            // Open store market link
            final String storeMarketLink = MarketLinks.resolveStoreId(context, link);
            // The resolved link serves as both the app and web URI. A null or empty result opens
            // nothing and shows no message.
            if (storeMarketLink != null && ! storeMarketLink.equals(""))
                MarketLinks.openMarketLink(context, storeMarketLink, storeMarketLink);
        }
        else
        {
            // Open the link in the Google Play app
            final String androidMarketLink = "market://" + link;
            String androidWebLink = "http://play.google.com/store/" + link;
            if (link.startsWith("details?") || link.startsWith("developer?"))
            {
                androidWebLink = "http://play.google.com/store/apps/" + link;
            }
            else if (link.startsWith("dev?"))
            {
                // "dev?" links also get the apps path, but over https.
                androidWebLink = "https://play.google.com/store/apps/" + link;
            }
            MarketLinks.openMarketLink(context, androidMarketLink, androidWebLink);
        }
    }
}
