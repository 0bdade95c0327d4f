/*
 * Lists favourites in a FavouritesListFragment and acts on two fragment requests. Help opens the
 * mobile API help page in WebPageActivity under the favourites title and closes the list. Pay
 * opens FavouritePayActivity with the chosen favourite's data.
 */
package bg.epay.app.activities.epay.phone;

import android.content.Intent;
import android.os.Bundle;

import bg.epay.app.R;
import bg.epay.app.activities.EpayNavigationActivity;
import bg.epay.app.fragments.EpayFragment;
import bg.epay.app.fragments.epay.FavouritesListFragment;
import bg.epay.app.utils.Constants;
import bg.epay.app.utils.Safe;

public class FavouritesListActivity extends EpayNavigationActivity {
    public FavouritesListActivity() {
        super();
    }

    @Override
    protected EpayFragment initEpayFragment() {
        return new FavouritesListFragment();
    }


    @Override
    public boolean onEpayFragmentRequest(final Safe.Hash hRequest) {
        if (super.onEpayFragmentRequest(hRequest)) {
            return true;
        }

        final String requestType = hRequest.R("epayActivity.requestType", String.class);
        if (null == requestType) {
            return false;
        }

        switch (requestType) {
            case "favouritesListFragment.requestHelp":
                _showHelp();
                // finish runs right after startActivity, so the help page replaces the list rather
                // than returning to it.
                finish();
                return true;
            case "favouritesListFragment.requestPayFav":
                final Bundle b = new Bundle();
                // The favourite goes as the raw requestData string under
                // favouritePayFragment.data, and the list stays open beneath the pay screen.
                b.putString("favouritePayFragment.data", hRequest.R("epayActivity.requestData", String.class));
                final Intent intent = new Intent(this, FavouritePayActivity.class);
                intent.putExtras(b);
                intent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                startActivity(intent);
                return true;
            default:
                return false;
        }
    }


    private void _showHelp() {
        final Intent intent = new Intent(this, WebPageActivity.class);

        intent.putExtra("webPageActivity.title", getString(R.string.nav_favourites));
        // The URL is the environment's apiMobile base followed by "/help", and the params array
        // carries page and fav to WebPageActivity.
        intent.putExtra("webPageActivity.url", Constants.ENV.apiMobile + "/help");
        intent.putExtra("webPageActivity.params", new String[]{"page", "fav"});
        intent.putExtra("webPageActivity.hasApp", true);

        startActivity(intent);
    }
}
