/*
 * Lets the user pick a bill merchant, either by opening a category and choosing from its merchants
 * or by typing a search. After Epay verification, _dataLoad fills the local category and merchant
 * lists from the user cache. When the cache is empty and the "bills_merchants" permission allows,
 * it instead sends a server request and fills the cache from the response. mDisplayType decides
 * which list is shown: _switchList changes it, sends fragment requests on each change and animates
 * the panels through _listVisibilityRefresh. mIsLoading blocks input and list switching while the
 * request runs, and choosing a merchant sends a selection request and marks the fragment for a
 * redraw on resume.
 */
package bg.epay.app.fragments.epay;

import android.os.Bundle;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import bg.epay.app.R;
import bg.epay.app.communication.EpayCom;
import bg.epay.app.data.EpayData;
import bg.epay.app.data.epay.Merchant;
import bg.epay.app.data.epay.UserInfo;
import bg.epay.app.fragments.EpayFragment;
import bg.epay.app.fragments.EpayFragments;
import bg.epay.app.utils.EpayLog;
import bg.epay.app.utils.Safe;
import bg.epay.app.widgets.EpayWidgets;

import java.util.ArrayList;
import java.util.List;

public class RegBillsMercsFragment extends EpayFragment implements View.OnClickListener
{
    // - CONST - GLOBAL ------------------------------------------------------------------------------------------------

    public static final String KEY_REQUEST_MERC_DATA = "regBillsMercsFragment.mercData";
    /**
     * Together with KEY_REQUEST_MERC_DATA, names the entries of the selection request built in
     * _selectMerchant: the data key carries the merchant id and this key the long description.
     */
    public static final String KEY_REQUEST_MERC_INFO = "regBillsMercsFragment.mercInfo";
    /**
     * Name of the array in the server response whose entries are merchant hashes.
     */
    public static final String KEY_ARRAY_MERCHANTS = "merchants";

    /**
     * Request types passed to sendEpayFragmentRequest; the category-list type is also accepted
     * back in onEpayActivityRequest, where it acts as a back action.
     */
    public static final String TYPE_REQUEST_CATEGORY_LIST = "regBillsMercsFragment.catList";
    public static final String TYPE_REQUEST_MERCHANT_LIST = "regBillsMercsFragment.mercList";
    public static final String TYPE_REQUEST_SELECT = "regBillsMercsFragment.selected";

    /**
     * Values of mDisplayType; _listVisibilityRefresh treats any value other than DISPLAY_MERCHANT
     * as the category view.
     */
    public static final byte DISPLAY_CATEGORY = 0;
    public static final byte DISPLAY_MERCHANT = 1;

    // - FIELDS - STATE DATA -------------------------------------------------------------------------------------------

    private List<Merchant> mDataMerchants;
    /**
     * Both lists are handed to dynamicListViewLoad in onCreateView and after onCreate are only
     * cleared and refilled in place, never reassigned.
     */
    private List<Merchant.Category> mDataCategories;

    private byte mDisplayType;
    /**
     * Set by _selectMerchant so that the next onEpayResume redraws the lists once, then cleared
     * there.
     */
    private boolean mRefreshOnResume;
    /**
     * True from the start of the server request in _dataLoad until onFinish; while set, _dataLoad,
     * _switchList, _onInput and the search listener all return without acting.
     */
    private boolean mIsLoading;

    // - FIELDS - UI ---------------------------------------------------------------------------------------------------

    private View mLayoutLoading;
    private View mLayoutActions;
    private View mLayoutNoData;

    private EditText mSearchBox;
    private ListView mListCategories;
    private ListView mListMerchants;

    // - F/S - LIFECYCLE -----------------------------------------------------------------------------------------------

    @Override
    @SuppressWarnings("Convert2Diamond")
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mDataMerchants = new ArrayList<Merchant>();
        mDataCategories = new ArrayList<Merchant.Category>();
        mDisplayType = DISPLAY_CATEGORY;
        mRefreshOnResume = false;
        mIsLoading = false;

        // The first load is deferred until runAfterEpayVerify runs it.
        runAfterEpayVerify(new Runnable()
        {
            @Override
            public void run()
            {
                _dataLoad();
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View layout = inflater.inflate(
            R.layout.fragment_reg_bills_mercs,
            container,
            false);
        this.mLayoutLoading = layout.findViewById(
            R.id.layout_reg_bills_mercs_loading);
        this.mLayoutActions = layout.findViewById(
            R.id.layout_reg_bills_mercs_actions);
        this.mLayoutNoData = layout.findViewById(
            R.id.layout_reg_bills_mercs_no_data);
        // Every panel and both lists start hidden; _listVisibilityRefresh later animates in the
        // ones that apply.
        this.mLayoutLoading.setVisibility(View.INVISIBLE);
        this.mLayoutActions.setVisibility(View.INVISIBLE);
        this.mLayoutNoData.setVisibility(View.INVISIBLE);

        this.mListMerchants = (ListView) layout.findViewById(
            R.id.list_reg_bills_mercs_merchants);
        this.mListCategories = (ListView) layout.findViewById(
            R.id.list_reg_bills_mercs_categories);
        this.mListMerchants.setVisibility(View.INVISIBLE);
        this.mListCategories.setVisibility(View.INVISIBLE);

        // Each merchant row is tagged with its Merchant so that onClick, through _onInput, can
        // tell merchant rows from category rows by the tag type.
        EpayWidgets.dynamicListViewLoad(this.mListMerchants, mDataMerchants, R.layout.item_reg_bills_merc,
            new EpayWidgets.Inflater<Merchant>()
            {
                @Override
                public void inflate(View view, Merchant merchant, int pos, boolean rec)
                {
                    if (view != null && merchant != null)
                    {
                        ImageView icon = (ImageView) view.findViewById(R.id.img_reg_bills_merc_img);
                        TextView lblName = (TextView) view.findViewById(R.id.lbl_reg_bills_merc_name);
                        TextView lblInfo = (TextView) view.findViewById(R.id.lbl_reg_bills_merc_info);

                        EpayWidgets.asyncImageViewLoad(icon, merchant.getPic(), R.mipmap.default_user_icon);
                        lblName.setText(merchant.getName());
                        lblInfo.setText(merchant.getClientData());

                        view.setTag(merchant);
                        view.setOnClickListener(RegBillsMercsFragment.this);
                    }
                }
            });

        // Category rows are tagged with their Category; clicking one filters the merchant list by
        // it.
        EpayWidgets.dynamicListViewLoad(this.mListCategories, mDataCategories, R.layout.item_reg_bills_category,
            new EpayWidgets.Inflater<Merchant.Category>()
            {
                @Override
                public void inflate(View view, Merchant.Category category, int pos, boolean rec)
                {
                    if (view != null && category != null)
                    {
                        TextView lblName = (TextView) view.findViewById(R.id.lbl_reg_bills_merc_category);

                        lblName.setText(category.getName());

                        view.setTag(category);
                        view.setOnClickListener(RegBillsMercsFragment.this);
                    }
                }
            });

        this.mSearchBox = (EditText) layout.findViewById(
            R.id.txf_reg_bills_mercs_search_box);
        this.mSearchBox.addTextChangedListener(new EpayWidgets.TextAdapter()
        {
            @Override
            public void afterTextChanged(Editable input)
            {
                // Switching to categories calls setText("") and fires this listener, but
                // _filterMerchants returns early on blank text, so the view does not jump back to
                // merchants.
                if (mIsLoading)
                    return;
                _filterMerchants(input.toString());
            }
        });

        // Returning true marks every editor action as handled, so the keyboard action key triggers
        // nothing here.
        this.mSearchBox.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView input, int action, KeyEvent key)
            {
                return true;
            }
        });

        return layout;
    }

    @Override
    public boolean onEpayActivityRequest(Safe.Hash request)
    {
        // The base class gets the first chance to handle the request.
        if (super.onEpayActivityRequest(request))
            return true;

        // Read under the same key that _selectMerchant uses for its own request type.
        String type = request.R("epayActivity.requestType", String.class);
        if (type == null)
            return false;

        switch (type)
        {
            // Routed through _onInput as a back action, so it is ignored while a load is running.
            case TYPE_REQUEST_CATEGORY_LIST:
                _onInput(null, R.id.action_back);
                return true;

            default:
                return false;
        }
    }

    @Override
    public void onEpayResume()
    {
        super.onEpayResume();

        // Only a preceding merchant selection sets the flag.
        if (!mRefreshOnResume)
            return;

        mRefreshOnResume = false;

        // Everything is hidden first so that _switchList animates the right list in from a hidden
        // state; refresh is false, so an empty list shows the default empty message.
        this.mLayoutNoData.setVisibility(View.INVISIBLE);
        this.mLayoutActions.setVisibility(View.INVISIBLE);
        this.mListMerchants.setVisibility(View.INVISIBLE);
        this.mListCategories.setVisibility(View.INVISIBLE);

        _switchList(mDisplayType, false);
    }

    // - LOGIC ---------------------------------------------------------------------------------------------------------

    private void _dataLoad()
    {
        if (mIsLoading)
            return;

        // Only the merchant cache is checked; when it holds entries, both lists are copied from
        // the cache with no network request, and refresh is true so an empty category list offers
        // a refresh.
        if (!EpayData.User.CACHE.MERCHANTS.isEmpty())
        {
            mDataMerchants.clear();
            mDataCategories.clear();
            EpayData.User.CACHE.MERCHANTS.get(mDataMerchants, null, null, 0, 0);
            EpayData.User.CACHE.MERCHANT_CATEGORIES.get(mDataCategories, null, null, 0, 0);

            _switchList(DISPLAY_CATEGORY, true);
            return;
        }

        // The permission both gates the request and supplies its URL.
        UserInfo.Permission permission = EpayData.User.INFO.getPermission("bills_merchants");
        if (permission == null || !permission.isAllowed())
        {
            EpayFragments.showErrorDialog(
                RegBillsMercsFragment.this.getActivity(), R.string.error_permission_01);

            EpayLog.error(EpayLog.Head.DEFAULT,
                "insufficient permissions to view bill merchants [%s]", permission);

            _switchList(DISPLAY_CATEGORY, false);
            return;
        }

        // Sets category mode, clears the search and sends the category request without animating,
        // before the loading flag disables the controls.
        _switchList_Silent(DISPLAY_CATEGORY);

        this.mIsLoading = true;
        this.mListCategories.setEnabled(false);
        this.mListMerchants.setEnabled(false);
        this.mSearchBox.setEnabled(false);

        // Clearing both caches means a load that yields nothing leaves the merchant cache empty,
        // so the next _dataLoad goes to the network again.
        EpayData.User.CACHE.MERCHANTS.clear();
        EpayData.User.CACHE.MERCHANT_CATEGORIES.clear();

        EpayWidgets.animateVisibility(this.mLayoutNoData,
            View.INVISIBLE, 32, 300);
        EpayWidgets.animateVisibility(this.mLayoutLoading,
            View.VISIBLE, 32, 300);

        // onError and onFinish post their UI work through runOnUiThread.
        EpayCom.send(permission.getUrl(), null, new EpayCom.Listener<Safe.Hash>()
        {
            @Override
            public void onSuccess(EpayCom.Request<Safe.Hash> request)
            {
                Safe.Hash response = request.getResponse();

                // When the response carries an error, its dialog is shown and the lists are left
                // as they are.
                if (EpayFragments.showComResponseErrorDialog(
                    getActivity(), response))
                    return;

                Safe.Array items = response.R(KEY_ARRAY_MERCHANTS, Safe.Array.class);
                // A missing or empty merchant array is reported through onError, as a
                // communication error.
                if (items == null || items.isEmpty())
                {
                    onError(request);
                    return;
                }

                Merchant merc;
                Safe.Hash hash;
                Merchant.Category category;

                mDataMerchants.clear();
                mDataCategories.clear();
                int size = items.size();
                for (int i = 0; i < size; i++)
                {
                    // Entries that are not hashes are skipped.
                    hash = items.R(i, Safe.Hash.class);
                    if (hash == null)
                        continue;

                    // cache
                    merc = new Merchant(hash);
                    EpayData.User.CACHE.MERCHANTS.add(merc.getId(), merc, false);
                    // Categories come only from the merchants, keyed by category id, so a category
                    // with no merchant in the response never appears.
                    category = merc.getCategory();
                    if (category != null)
                        EpayData.User.CACHE.MERCHANT_CATEGORIES.add(category.getId(), category);
                }

                // Recalculated before the local lists are copied out of the cache.
                EpayData.User.CACHE.recalcMerchants();
                EpayData.User.CACHE.recalcCategories();

                // Only the data is refreshed here; showing it is left to onFinish.
                EpayData.User.CACHE.MERCHANTS.get(mDataMerchants, null, null, 0, 0);
                EpayData.User.CACHE.MERCHANT_CATEGORIES.get(mDataCategories, null, null, 0, 0);
            }

            @Override
            public void onError(EpayCom.Request<Safe.Hash> request)
            {
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        EpayFragments.showErrorDialog(
                            RegBillsMercsFragment.this.getActivity(), R.string.error_comm_01);
                    }
                });
            }

            @Override
            public void onFinish(EpayCom.Request<Safe.Hash> request)
            {
                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // The flag is cleared and the controls are re-enabled before _switchList,
                        // which would otherwise return early because mIsLoading is still true.
                        EpayWidgets.animateVisibility(RegBillsMercsFragment.this.mLayoutLoading,
                            View.INVISIBLE, 32, 300);
                        RegBillsMercsFragment.this.mIsLoading = false;
                        RegBillsMercsFragment.this.mListCategories.setEnabled(true);
                        RegBillsMercsFragment.this.mListMerchants.setEnabled(true);
                        RegBillsMercsFragment.this.mSearchBox.setEnabled(true);
                        _switchList(DISPLAY_CATEGORY, true);
                    }
                });
            }
        }, getEpaySync());
    }

    /**
     * Shows the list chosen by mDisplayType and hides the other. For categories the flag is 8, so
     * the merchant list hides with 8 | 0x80 = 0x88 (136). When the active data is empty, the
     * no-data panel is shown in place of the list, with a refresh option when refresh is true.
     */
    private void _listVisibilityRefresh(boolean refresh)
    {
        ListView active, inactive;
        boolean empty;
        int animDir; // direction flag for the list animations

        if (mDisplayType != DISPLAY_MERCHANT)
        {
            active = this.mListCategories;
            inactive = this.mListMerchants;
            empty = mDataCategories.isEmpty();
            animDir = 8;
        }
        else
        {
            active = this.mListMerchants;
            inactive = this.mListCategories;
            empty = mDataMerchants.isEmpty();
            animDir = 4;
        }

        EpayWidgets.animateVisibility(this.mLayoutActions,
            View.VISIBLE, 65, 300);
        EpayWidgets.animateVisibility(inactive,
            View.INVISIBLE, animDir | 0x80, 300);

        // The active list is refreshed even when it stays hidden, so its rows match the backing
        // data.
        EpayWidgets.refreshListView(active);
        if (empty)
        {
            // fillDataEmpty_Refresh receives this fragment, whose onClick handles
            // R.id.c_act_refresh by reloading.
            if (refresh)
            {
                EpayFragments.fillDataEmpty_Refresh(this.mLayoutNoData, this);
            }
            else
            {
                EpayFragments.fillDataEmpty_Default(this.mLayoutNoData);
            }

            EpayWidgets.animateVisibility(this.mLayoutNoData,
                View.VISIBLE, 32, 300);
        }
        else
        {
            EpayWidgets.animateVisibility(this.mLayoutNoData,
                View.INVISIBLE, 32, 300);
            EpayWidgets.animateVisibility(active,
                View.VISIBLE, animDir, 300);
        }
    }

    /**
     * Updates mDisplayType and acts only on a real change, so typing more search text while
     * merchants are already shown sends no repeated merchant-list request.
     */
    private void _switchList_Silent(byte newType)
    {
        boolean changed = mDisplayType != newType;
        mDisplayType = newType;

        if (changed)
        {
            switch (newType)
            {
                case DISPLAY_CATEGORY:
                    // This fires the search listener with blank text, which _filterMerchants
                    // ignores.
                    mSearchBox.setText(""); // clears the search text
                    EpayWidgets.hideSoftKeyboard(this.mSearchBox);
                    sendEpayFragmentRequest(TYPE_REQUEST_CATEGORY_LIST);
                    break;

                case DISPLAY_MERCHANT:
                    sendEpayFragmentRequest(TYPE_REQUEST_MERCHANT_LIST);
                    break;
            }
        }
    }

    /**
     * Ignored while loading; otherwise updates the mode, then redraws visibility.
     */
    private void _switchList(byte newType, boolean refresh)
    {
        if (mIsLoading)
            return;

        _switchList_Silent(newType);
        _listVisibilityRefresh(refresh);
    }

    /**
     * Refills the merchant list with the cached merchants of one category and switches to the
     * merchant view.
     */
    private void _filterMerchants(Merchant.Category category)
    {
        EpayLog.debug(EpayLog.Head.DEFAULT,
            "merchant filter [%s]", category.getName());

        this.mDataMerchants.clear();
        EpayData.User.CACHE.filterMerchants(category, this.mDataMerchants);

        _switchList(DISPLAY_MERCHANT, false);
    }

    /**
     * Blank or whitespace-only input returns before clearing, so the current list stays as it is;
     * other input is lowercased before the cache search.
     */
    private void _filterMerchants(String input)
    {
        EpayLog.debug(EpayLog.Head.DEFAULT,
            "merchant filter [%s]", input);

        if (input == null || input.trim().isEmpty())
            return;

        this.mDataMerchants.clear();
        input = input.toLowerCase();
        EpayData.User.CACHE.searchMechants(input, this.mDataMerchants);

        _switchList(DISPLAY_MERCHANT, false);
    }

    /**
     * Hides the keyboard, stores the merchant in the cache with the true flag, arms the resume
     * refresh and sends a selection request carrying its id and long description.
     */
    private void _selectMerchant(Merchant merc)
    {
        EpayLog.debug(EpayLog.Head.DEFAULT,
            "merchant selected [%s]", merc);

        EpayWidgets.hideSoftKeyboard(this.mSearchBox);

        EpayData.User.CACHE.MERCHANTS.add(merc.getId(), merc, true);
        this.mRefreshOnResume = true;

        // Safe.Hash is built from alternating keys and values.
        sendEpayFragmentRequest(new Safe.Hash(new Object[] {
            "epayActivity.requestType", TYPE_REQUEST_SELECT,
            KEY_REQUEST_MERC_DATA, merc.getId(),
            KEY_REQUEST_MERC_INFO, merc.getLongDesc()}));
    }

    // - F/S - UI ------------------------------------------------------------------------------------------------------

    @Override
    public void onClick(View input)
    {
        // Row clicks and the empty-state refresh arrive here with the clicked view.
        _onInput(input, input.getId());
    }

    /**
     * input is null when the back action comes from onEpayActivityRequest, so only the id checks
     * apply then.
     */
    private void _onInput(View input, int id)
    {
        if (mIsLoading)
            return;

        // Clearing the merchant cache makes _dataLoad skip the cached branch and fetch from the
        // server.
        if (id == R.id.c_act_refresh) // fragment action
        {
            EpayData.User.CACHE.MERCHANTS.clear();
            _dataLoad();
            return;
        }

        if (id == R.id.action_back) // menu action
        {
            _switchList(DISPLAY_CATEGORY, false);
            return;
        }

        // Dispatch goes by the row's tag: a Merchant is selected, a Category filters the list, and
        // any other tag type is ignored.
        if (input != null)
        {
            Object tag = input.getTag();
            if (tag == null)
            {
                EpayLog.error(EpayLog.Head.DEFAULT, "missing tag on reg bill mercs click");
                return;
            }

            if (tag instanceof Merchant)
            {
                _selectMerchant((Merchant) tag);
            }
            else if (tag instanceof Merchant.Category)
            {
                _filterMerchants((Merchant.Category) tag);
            }
        }
    }
}
