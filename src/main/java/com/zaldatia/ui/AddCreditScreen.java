/*
 * Shows the user's account balance and a list of credit packages, and passes a chosen package to
 * in-app billing. onCreate binds the views, reads the stored credentials, creates the billing
 * service and registers a purchase observer; the observer is registered again in onStart and
 * unregistered in onStop. Each onResume starts the package-list task if none is held, and starts a
 * balance request when the shown balance is not positive. closeDialog fills the list, and
 * onTaskResult formats the balance. A click on a package fetches a server confirmation, and
 * PkgConfirmationResponseListener then requests the purchase and finishes the activity, while
 * onDestroy cancels pending tasks and unbinds billing.
 */
package com.zaldatia.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zaldatia.billing.BillingService;
import com.zaldatia.billing.Consts;
import com.zaldatia.billing.PurchaseObserver;
import com.zaldatia.billing.ResponseHandler;
import com.zaldatia.data.beans.CheckBalanceRequest;
import com.zaldatia.data.beans.CheckBalanceResponse;
import com.zaldatia.data.beans.PackageConfirmation;
import com.zaldatia.listeners.IDialogManagerListener;
import com.zaldatia.task.BalanceTask;
import com.zaldatia.task.ITaskListener;
import com.zaldatia.task.payment.PackageConfirmationGetterTask;
import com.zaldatia.task.payment.PackagesListGetterTask;
import com.zaldatia.utils.AnalyticsUtils;
import com.zaldatia.utils.PhoenixPreference;
import com.zaldatia.utils.PhoenixUtil;
import com.zaldatia.utils.Resource;
import com.zaldatia.utils.Utils;
import com.zaldatia.widget.PackagesListAdapter;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import resource.whitelabel.vender.AppVenderResource;

/**
 * Passed as `this` to both fetch tasks and the list adapter; onClick expects a Button whose tag is
 * an Integer index into the fetched package list.
 */
public class AddCreditScreen extends Activity implements IDialogManagerListener, ITaskListener<CheckBalanceResponse>,
         View.OnClickListener {

    /**
     * Package picked by the last in-range click; PkgConfirmationResponseListener reads it once the
     * confirmation task is done.
     */
    com.zaldatia.data.beans.Package selectedPackage;
    AnalyticsUtils analyticsUtils;
    /**
     * Kept in a field so the confirmation listener can read its result and onDestroy can cancel
     * it.
     */
    PackageConfirmationGetterTask packageConfirmationGetterTask;
    TextView emptyLblTextView;
    /**
     * While non-null, populatePackages starts no new fetch; only cancelGettingPackage clears it.
     */
    private PackagesListGetterTask packagesListGetterTask;
    private ListView packageList;
    /**
     * Holds "<currency symbol><amount>" as written by onTaskResult, or a status string;
     * populateBalance parses this text back.
     */
    private TextView currentBalanceValuel;
    /**
     * Credentials are read once in onCreate and sent with the balance, package-list and
     * confirmation requests.
     */
    private String userName;
    private String password;
    private LinearLayout addCreditHeaderLayout;

    private static final String THIS_FILE = "AddCreditScreen";

    // In-app billing stuff
    private DungeonsPurchaseObserver mDungeonsPurchaseObserver;
    /**
     * Created in billingInit on the thread running onCreate and handed to the purchase observer.
     */
    private Handler mHandler;

    private BillingService mBillingService;

    // Used for the list and Spinner
    private CatalogAdapter mCatalogAdapter;
    private Cursor mOwnedItemsCursor;
    /**
     * Ids of items reported as PURCHASED; entries are added and never removed.
     */
    private Set<String> mOwnedItems = new HashSet<String>();

    /**
     * Preference key set to true after a successful restore-transactions response.
     */
    private static final String DB_INITIALIZED = "db_initialized";

    // Dialog ids
    public static final int DIALOG_CONNECTING = 1;
    /**
     * Shown when checkBillingSupported returns false at startup.
     */
    public static final int DIALOG_CANNOT_CONNECT_ID = 2;
    /**
     * Shown when the observer reports billing unsupported or when requestPurchase returns false.
     */
    public static final int DIALOG_BILLING_NOT_SUPPORTED_ID = 3;

    /**
     * Called when this activity is initially loaded; sets up the UI, reads the
     * stored credentials and starts the billing service.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must contain every id looked up below; a missing view makes findViewById
        // return null and later calls on that field throw.
        setContentView(AppVenderResource.layout.package_screen_layout);

        emptyLblTextView = (TextView) findViewById(AppVenderResource.id.empty);
        currentBalanceValuel = (TextView) findViewById(AppVenderResource.id.YourBalanceValue);
        addCreditHeaderLayout = (LinearLayout) findViewById(AppVenderResource.id.addCrediTheaderLayout);
        packageList = (ListView) findViewById(AppVenderResource.id.packagesList);
        Resource.setComponentBackground(this, addCreditHeaderLayout, 2); // set
        // Phoenix
        // view
        // header
        // background
        userName = PhoenixPreference.getUserName(this);
        password = PhoenixPreference.getPassword(this);
        analyticsUtils = AnalyticsUtils.getInstance(this);
        analyticsUtils.trackPageView("/AddCreditScreen");
        
        // Must run after the views are bound, since it may show a dialog.
        billingInit();
    }

    private void billingInit() {
        mHandler = new Handler();
        mDungeonsPurchaseObserver = new DungeonsPurchaseObserver(mHandler);
        mBillingService = new BillingService();
        mBillingService.setContext(this);

        // A false return shows the cannot-connect dialog here; an unsupported reply arriving later
        // goes to the observer's onBillingSupported instead.
        ResponseHandler.register(mDungeonsPurchaseObserver);
        if (!mBillingService.checkBillingSupported()) {
            showDialog(DIALOG_CANNOT_CONNECT_ID);
        }
    }
    /**
     * Called when this activity becomes visible.
     */
    @Override
    protected void onStart() {
        super.onStart();
        // Pairs with the unregister in onStop.
        ResponseHandler.register(mDungeonsPurchaseObserver);
    }
    
    @Override
    protected void onResume() {
        // Both calls start asynchronous work that finishes after onResume returns.
        populatePackages();
        populateBalance();
        super.onResume();
    }

    private void populatePackages() {
        // Coming back to the screen reuses the held task and does not fetch the list again.
        if (packagesListGetterTask == null) {
            packagesListGetterTask = new PackagesListGetterTask(this, userName, password);
            packagesListGetterTask.execute();
        }
    }

    private void populateBalance() {
        // Drops the first character as a currency symbol: "$12.50" becomes "12.50", parses to 12.5
        // and no request is made; "$0.00" gives 0.0 and a new request is made.
        String balanceAmount = currentBalanceValuel.getText().toString();
        if (balanceAmount.length() > 1) {
            balanceAmount = balanceAmount.substring(1); // get rid of currency
            // symbol
        }

        // Stays 0.0 when parsing fails, so any text that is not a number, such as the placeholder
        // or the failure message, counts as no balance and triggers a request.
        Double balanceAmountD = 0.0;
        try {
            balanceAmountD = Double.parseDouble(balanceAmount);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (TextUtils.isEmpty(balanceAmount) || (balanceAmountD <= 0.0)) {
            // Placeholder shown while the request runs; its own text fails to parse on the next
            // resume unless a result has replaced it.
            currentBalanceValuel.setText(getString(AppVenderResource.string.empty_balance));
            String url = getString(AppVenderResource.string.check_balance_with_package_url, getString(AppVenderResource.string.domain));

            CheckBalanceRequest checkBalanceRequest = new CheckBalanceRequest();
            checkBalanceRequest.setUrl(url);
            checkBalanceRequest.setUserName(userName);
            checkBalanceRequest.setPassword(password);
            checkBalanceRequest.setMultilang(getString(AppVenderResource.string.multilang));
            checkBalanceRequest.setLanguage(getString(AppVenderResource.string.language));
            checkBalanceRequest.setUserAgent(PhoenixUtil.getUserAgent(this));

            // The activity is the listener, so the response reaches onTaskResult.
            BalanceTask balanceTask = new BalanceTask(this, checkBalanceRequest);
            balanceTask.execute();
        }
    }

    /**
     * Reads packagesListGetterTask directly, so it is only valid while that field is non-null, not
     * after cancelGettingPackage.
     */
    public void closeDialog() {
        removeDialog(DIALOG_CONNECTING);
        // An empty list hides the ListView and shows the empty label instead.
        if (packagesListGetterTask.getPackages().size() <= 0) {
            emptyLblTextView.setVisibility(View.VISIBLE);
            packageList.setVisibility(View.GONE);
        } else {
            emptyLblTextView.setVisibility(View.GONE);
            packageList.setVisibility(View.VISIBLE);
        }

        // The adapter is set even for an empty list, so any earlier rows are replaced.
        packageList.setAdapter(new PackagesListAdapter(this, packagesListGetterTask.getPackages()));

    }

    /**
     * The managed dialog is built by onCreateDialog on first use; removeDialog in closeDialog
     * discards it, so the next show builds a fresh one.
     */
    public void showProgressDialog() {
        showDialog(DIALOG_CONNECTING);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case DIALOG_CONNECTING:
                // ProgressDialog.show both builds and shows the dialog before it is handed back to
                // the managed-dialog mechanism.
                dialog = ProgressDialog.show(this, getString(AppVenderResource.string.connecting),
                        getString(AppVenderResource.string.please_wait));
                break;

            case DIALOG_CANNOT_CONNECT_ID:
                dialog = createDialog(AppVenderResource.string.cannot_connect_title, AppVenderResource.string.cannot_connect_message);
                break;

            case DIALOG_BILLING_NOT_SUPPORTED_ID:
                dialog = createDialog(AppVenderResource.string.billing_not_supported_title,
                        AppVenderResource.string.billing_not_supported_message);
                break;
            default:
                // Unknown ids produce no dialog.
                dialog = null;
        }

        return dialog;
    }

    public void onPreExecute() {
    }

    /**
     * A null result counts as failure; the exception argument is not used.
     */
    public void onTaskResult(CheckBalanceResponse result, Exception e) {
        if (result != null) {
            // "###.##" rounds to two fraction digits and the minimum of two pads them, so currency
            // "$" with 12.5 shows "$12.50", and 3.4 shows "$3.40" in red.
            DecimalFormat df = new DecimalFormat("###.##");
            df.setMinimumFractionDigits(2);
            currentBalanceValuel.setText(result.getCurrency() + df.format(result.getAmount()));

            // Below 5.0 is red; exactly 5.0 and above is green.
            if (result.getAmount() < 5.0) {
                currentBalanceValuel.setTextColor(getResources().getColor(AppVenderResource.color.text_color_red));
            } else {
                currentBalanceValuel.setTextColor(getResources().getColor(AppVenderResource.color.balance_green_text_color));
            }
        } else {
            currentBalanceValuel.setText(getString(AppVenderResource.string.failed_to_get_balance));
        }

    }

    private Dialog createDialog(int titleId, int messageId) {
        // Placeholders in the help URL are filled before the Learn more button opens it in a
        // viewer.
        final String helpUrl = replaceLanguageAndRegion(getString(AppVenderResource.string.help_url));

        final Uri helpUri = Uri.parse(helpUrl);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The dialog cannot be cancelled with Back; OK has no listener and just dismisses it.
        builder.setTitle(titleId).setIcon(android.R.drawable.stat_sys_warning).setMessage(messageId).setCancelable(false)
                .setPositiveButton(android.R.string.ok, null).setNegativeButton(AppVenderResource.string.learn_more, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(Intent.ACTION_VIEW, helpUri);
                        startActivity(intent);
                    }
                });
        return builder.create();
    }

    /**
     * Replaces the language and/or country of the device into the given string.
     * The pattern "%lang%" will be replaced by the device's language code and
     * the pattern "%region%" will be replaced with the device's country code.
     * 
     * @param str the string to use to replace the pattern.
     * @return A string containing the country and language codes.
     */
    private static String replaceLanguageAndRegion(String str) {
        // With locale en_US, "help?hl=%lang%&gl=%region%" becomes "help?hl=en&gl=us"; a locale
        // with no country puts an empty string where %region% was.
        if (str.contains("%lang%") || str.contains("%region%")) {
            // Substitute language and or region if present in string
            Locale locale = Locale.getDefault();
            str = str.replace("%lang%", locale.getLanguage().toLowerCase());
            str = str.replace("%region%", locale.getCountry().toLowerCase());
        }
        return str;
    }

    /**
     * An adapter used for displaying a catalog of products. If a product is
     * managed and it has been purchased, then that item will be disabled in
     * the catalog.
     */
    private static class CatalogAdapter extends ArrayAdapter<String> {
        /**
         * Index i of this list matches adapter position i, which isEnabled relies on.
         */
        private ArrayList<Utils.CatalogEntry> mCatalog;
        private Set<String> mOwnedItems = new HashSet<String>();

        public CatalogAdapter(Context context, ArrayList<Utils.CatalogEntry> catalog) {
            super(context, android.R.layout.simple_spinner_item);
            mCatalog = catalog;
            // Entries are added in catalog order so that adapter positions line up with mCatalog
            // indexes.
            for (int i = 0; i < mCatalog.size(); i++) {
                Utils.CatalogEntry element = mCatalog.get(i);
                add(element.packageName);
            }
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        }

        /**
         * Stores the given set itself and redraws, so later additions to that set show after the
         * next notifyDataSetChanged.
         */
        public void setOwnedItems(Set<String> ownedItems) {
            mOwnedItems = ownedItems;
            notifyDataSetChanged();
        }

        @Override
        public boolean areAllItemsEnabled() {
            // Returning false makes the list ask isEnabled for each position.
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            Utils.CatalogEntry entry = mCatalog.get(position);
            // Only MANAGED entries can be disabled; an owned unmanaged entry stays enabled.
            if (entry.managed == Utils.Managed.MANAGED) {
                String sku = entry.packageIdentifier;
                if (mOwnedItems.contains(sku))
                    return false;
            }
            return true;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            View view = super.getDropDownView(position, convertView, parent);
            // Makes the row look disabled when isEnabled rejects it.
            view.setEnabled(isEnabled(position));
            return view;
        }
    }

    /**
     * A {@link PurchaseObserver} that handles the in-app billing responses.
     */
    private class DungeonsPurchaseObserver extends PurchaseObserver {
        public DungeonsPurchaseObserver(Handler handler) {
            super(AddCreditScreen.this, handler);
        }

        @Override
        public void onBillingSupported(boolean supported) {
            if (!supported) {
                showDialog(DIALOG_BILLING_NOT_SUPPORTED_ID);
            }
        }

        @Override
        public void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId, int quantity, long purchaseTime,
                String developerPayload) {
            // The log entry gets the payload on a new tab-indented line when there is one.
            if (developerPayload == null) {
                Log.i(THIS_FILE, "Payload is null.");
                logProductActivity(itemId, purchaseState.toString());
            } else {
                Log.i(THIS_FILE, "Payload: " + developerPayload);
                logProductActivity(itemId, purchaseState + "\n\t" + developerPayload);
            }
            // Only PURCHASED adds the id; other states leave earlier ids in the set.
            if (purchaseState == Consts.PurchaseState.PURCHASED) {
                Log.i(THIS_FILE, "Purchase State: Purchased");
                mOwnedItems.add(itemId);
            }
            // Adapter and cursor are updated only when they exist.
            if (mCatalogAdapter != null) {
                mCatalogAdapter.setOwnedItems(mOwnedItems);
            }
            if (mOwnedItemsCursor != null) {
                mOwnedItemsCursor.requery();
            }
        }

        @Override
        public void onRequestPurchaseResponse(BillingService.RequestPurchase request, Consts.ResponseCode responseCode) {
            Log.i(THIS_FILE, "onRequestPurchaseResponse(...)");

            // Only logs the outcome; the screen itself does not change here.
            if (responseCode == Consts.ResponseCode.RESULT_OK) {
                logProductActivity(request.mProductId, "sending purchase request");
            } else if (responseCode == Consts.ResponseCode.RESULT_USER_CANCELED) {
                logProductActivity(request.mProductId, "dismissed purchase dialog");
            } else {
                logProductActivity(request.mProductId, "request purchase returned " + responseCode);
            }
        }

        @Override
        public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request, Consts.ResponseCode responseCode) {
            // Only RESULT_OK sets the flag, in this activity's private preferences; commit writes
            // synchronously.
            if (responseCode == Consts.ResponseCode.RESULT_OK) {
                SharedPreferences prefs = getPreferences(MODE_PRIVATE);
                SharedPreferences.Editor edit = prefs.edit();
                edit.putBoolean(DB_INITIALIZED, true);
                edit.commit();
            }
        }
    }

    /**
     * Example: with three packages, a tag of 2 selects the third one, while a tag of 3, a
     * non-Integer tag or no tag becomes out of range and the click is ignored.
     */
    public void onClick(View v) {
        ArrayList<com.zaldatia.data.beans.Package> pgks = packagesListGetterTask.getPackages();
        Integer tag;
        try {
            Object obj = v.getTag();
            tag = obj instanceof Integer ? (Integer) v.getTag() : -1;
        } catch (Exception e) {
            e.printStackTrace();
            tag = -1;
        }

        if (tag >= 0 && tag < pgks.size()) {
            selectedPackage = pgks.get(tag);
            // The clicked view is cast to Button, so a clickable view of any other type with an
            // in-range tag throws here.
            Button bt = (Button) v;
            Log.i(THIS_FILE, bt.getText().toString() + " button is clicked.");

            analyticsUtils.trackEvent("AddCreditScreen", "PaymentSelection", "buying: " + selectedPackage.getPackageName(), 0);

            String pkgConfirmationURL = getString(AppVenderResource.string.package_confirmation_url, getString(AppVenderResource.string.domain));

            // The same getItunesId value is later passed to requestPurchase as the item to buy.
            packageConfirmationGetterTask = new PackageConfirmationGetterTask(new PkgConfirmationResponseListener(),
                                                                                userName,
                                                                                password,
                                                                                selectedPackage.getItunesId(),
                                                                                pkgConfirmationURL);
            packageConfirmationGetterTask.execute((Void[]) null);
        }
    }

    private void prependLogEntry(CharSequence cs) {
        SpannableStringBuilder contents = new SpannableStringBuilder(cs);
        contents.append('\n');
    }

    /**
     * The product id is wrapped in bold markup through Html.fromHtml, followed by the activity
     * text.
     */
    private void logProductActivity(String product, String activity) {
        SpannableStringBuilder contents = new SpannableStringBuilder();
        contents.append(Html.fromHtml("<b>" + product + "</b>: "));
        contents.append(activity);
        prependLogEntry(contents);
    }

    /**
     * Called when this activity is no longer visible.
     */
    @Override
    protected void onStop() {
        super.onStop();
        // Pairs with the register in onStart.
        ResponseHandler.unregister(mDungeonsPurchaseObserver);
    }

    /**
     * Called when this activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Both tasks are cancelled with interruption allowed and their fields cleared before the
        // billing service is unbound.
        cancelGettingPackage();
        if (packageConfirmationGetterTask != null && !packageConfirmationGetterTask.isCancelled()) {
            packageConfirmationGetterTask.cancel(true);
            packageConfirmationGetterTask = null;
        }
        mBillingService.unbind();
    }

    /**
     * Clearing the field lets the next populatePackages start a new fetch.
     */
    public void cancelGettingPackage() {
        if (packagesListGetterTask != null && !packagesListGetterTask.isCancelled()) {
            packagesListGetterTask.cancel(true);
            packagesListGetterTask = null;
        }
    }

    /**
     * Called when the device configuration changes.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Its closeDialog reads the confirmation task's result; it shows no progress UI of its own.
     */
    class PkgConfirmationResponseListener implements IDialogManagerListener {

        public void closeDialog() {

            if (packageConfirmationGetterTask != null) {
                PackageConfirmation packageConfirmation = packageConfirmationGetterTask.getPackageConfirmation();

                // The purchase is requested only when a package is selected and the confirmation
                // exists and reports isInit; its payload and renewable flag go to requestPurchase.
                if ((selectedPackage != null) && (packageConfirmation != null) && packageConfirmation.isInit()) {
                    // A false return shows the not-supported dialog.
                    if (!mBillingService.requestPurchase(selectedPackage.getItunesId(), packageConfirmation.getPld(), packageConfirmation.isRenewable())) {
                        showDialog(DIALOG_BILLING_NOT_SUPPORTED_ID);
                    }
                } else {
                    Log.e(THIS_FILE, "selectedPackage should be initialized");
                }
            }
            // finish runs on every path, whether or not the purchase was requested.
            finish();
        }

        public void showProgressDialog() {
        }

    }
    
}
