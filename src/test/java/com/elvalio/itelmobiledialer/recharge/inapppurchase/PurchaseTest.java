/*
 * Robolectric tests of the recharge screens and of sending in-app purchases to the billing server.
 * Before each test, StandIns supplies the accounts, recharge-record and amount files and starts a
 * switch server and a billing server on them. It then logs in one account and creates
 * DialerService; after the test the service, both servers and the DataHelper database are closed.
 * Screen tests go through amountList, which waits for registration and a four-row list. Purchase
 * tests either drive an installed store object or run RechargeRequestTask directly, then read
 * pending recharges from DataHelper and the balance back from the accounts file.
 */
package com.elvalio.itelmobiledialer.recharge.inapppurchase;

import static com.elvalio.itelmobiledialer.StandIns.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.elvalio.itelmobiledialer.R;
import com.elvalio.itelmobiledialer.StandIns;
import com.elvalio.itelmobiledialer.recharge.RechargeOptionMoreActivity;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.Collections;

import app.database.DataHelper;
import standin.Accounts;
import standin.BillingServer;
import standin.StoreStandIn;
import standin.SwitchServer;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
    private Application app;
    /**
     * Handles to the files the servers read, kept so tests can rewrite the amounts file or append
     * to the records file while the servers run.
     */
    private File accounts;
    private File records;
    private File amounts;
    private SwitchServer switchServer;
    private BillingServer billing;
    private ServiceController<DialerService> service;

    @Before
    public void start() throws Exception {
        app = RuntimeEnvironment.getApplication();
        accounts = StandIns.copyAccounts();
        records = StandIns.copy("recharges.csv");
        amounts = StandIns.copy("amounts.csv");
        switchServer = StandIns.startSwitch(app, accounts, 1000);
        billing = StandIns.startBilling(app, accounts, records, amounts);
        StandIns.login(app, "8801711000001", "secret1");
        // SIPProvider.registered is static, so a true value left over from an earlier test would
        // let every await on it pass before this test's service has registered.
        SIPProvider.registered = false;
        // The service is created only after the login above, so it registers with those
        // credentials.
        service = Robolectric.buildService(DialerService.class).create();
    }

    @After
    public void stop() {
        service.destroy();
        switchServer.close();
        billing.close();
        // DataHelper hands out a shared instance, so its database is closed here rather than left
        // open for the next test.
        DataHelper.getInstance(app).closeDatabase();
    }

    /**
     * Returns only once the list is visible and holds four rows, since the tests index rows 0 to 3
     * and click rows 0 and 1.
     */
    private InAppPurchaseActivity amountList() throws Exception {
        await(() -> SIPProvider.registered);
        InAppPurchaseActivity activity = Robolectric.setupActivity(InAppPurchaseActivity.class);
        ListView list = activity.findViewById(R.id.list);
        await(() -> list.getVisibility() == View.VISIBLE && list.getAdapter().getCount() == 4);
        return activity;
    }

    /**
     * Stores new credentials and then sends the local broadcast that asks the running service to
     * register again; with a wrong password the registered flag drops to false.
     */
    private void register(String password) {
        StandIns.login(app, "8801711000001", password);
        androidx.localbroadcastmanager.content.LocalBroadcastManager.getInstance(app).sendBroadcast(
                new Intent("com.elvalio.itelmobiledialer.dialerguiintent").putExtra("start_registration", ""));
    }

    @Test
    public void optionsScreenNeedsRegistrationAndPayPalCarriesTheAccount() throws Exception {
        await(() -> SIPProvider.registered);
        // Logging in with a bad password takes the account off the switch, so the options screen
        // sees no registration.
        register("wrong");
        await(() -> !SIPProvider.registered);
        RechargeOptionMoreActivity options = Robolectric.setupActivity(RechargeOptionMoreActivity.class);
        // While unregistered, the coupon button shows the no-network toast and starts no activity.
        options.findViewById(R.id.getcoupon).performClick();
        assertEquals(app.getString(R.string.no_network), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(options).getNextStartedActivity());
        register("secret1");
        await(() -> SIPProvider.registered);
        // Once registered again, the same button opens the in-app purchase screen.
        options.findViewById(R.id.getcoupon).performClick();
        assertEquals(InAppPurchaseActivity.class.getName(), shadowOf(options).getNextStartedActivity().getComponent().getClassName());
        // The PayPal button opens a URI whose query names the logged-in account.
        options.findViewById(R.id.paypal).performClick();
        assertTrue(shadowOf(options).getNextStartedActivity().getDataString().endsWith("?account=8801711000001"));
    }

    @Test
    public void amountListIsSortedWithTheBonusRowAndNoStoreMeansNoBilling() throws Exception {
        // No store is installed in this test, so billing reports itself unavailable while the
        // amount list still loads.
        InAppPurchaseActivity activity = amountList();
        assertEquals(app.getString(R.string.billing_unavailable), ShadowToast.getTextOfLatestToast());
        ListView list = activity.findViewById(R.id.list);
        String[] shown = new String[4];
        for (int i = 0; i < 4; i++) {
            // A fresh row view is built for each position by passing a null convert view, so no
            // view is reused.
            View row = list.getAdapter().getView(i, null, list);
            shown[i] = ((android.widget.TextView) row.findViewById(R.id.tv_price)).getText().toString();
            // Only the last row, index 3, shows the bonus label.
            assertEquals(i == 3 ? View.VISIBLE : View.GONE, row.findViewById(R.id.tv_bonus).getVisibility());
        }
        // Prices come out in ascending order.
        assertEquals(Arrays.asList("$ 4.99", "$ 9.99", "$ 19.99", "$ 49.99"), Arrays.asList(shown));
        activity.findViewById(R.id.ib_close).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void emptyOrBrokenListTakesTheErrorPath() throws Exception {
        await(() -> SIPProvider.registered);
        // Two bad amount files are tried: one holding only a comment line, and one with a product
        // id and no other fields. Each must end in the load-error toast and a finishing activity.
        for (String content : new String[]{"# none\n", "credit_10\n"}) {
            Files.write(amounts.toPath(), content.getBytes());
            InAppPurchaseActivity activity = Robolectric.setupActivity(InAppPurchaseActivity.class);
            await(activity::isFinishing);
            assertEquals("The recharge amounts could not be loaded", ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void purchaseGoesToTheStoreWhichAnswersUnpaidOrWithABadSignature() throws Exception {
        // The store is installed before the activity starts, so the activity finds it when it sets
        // up billing.
        StoreStandIn store = StandIns.installStore(app);
        InAppPurchaseActivity activity = amountList();
        ListView list = activity.findViewById(R.id.list);
        // Clicking row 0 sends a buy request for credit_5 and nothing else yet.
        list.performItemClick(null, 0, 0);
        assertEquals(Collections.singletonList("credit_5"), store.buyRequests);

        // The store is set to answer the next purchase as paid, with this signature string.
        store.answerPaid("bm90IGEgc2lnbmF0dXJl");
        list.performItemClick(null, 1, 1);
        assertEquals("credit_10", store.buyRequests.get(1));
        // The store's result is handed back under request code 10001 with RESULT_OK, as the system
        // would return it.
        activity.onActivityResult(10001, Activity.RESULT_OK, store.lastResult);
        StandIns.await(() -> true);
        // The purchase stays in the store's owned list, no pending recharge is recorded and the
        // balance stays at 25.0, so nothing was credited.
        assertEquals(1, store.getPurchases(3, app.getPackageName(), "inapp", null)
                .getStringArrayList("INAPP_PURCHASE_ITEM_LIST").size());
        assertEquals(0, DataHelper.getInstance(app).getPendingRecharges().getCount());
        assertEquals(25.0, new Accounts(accounts).load().get("8801711000001").balance, 0.001);
    }

    /**
     * Fakes a finished purchase with an empty signature and a label of 9.99. It then calls run()
     * on the task directly, so the request starts on the test thread instead of through the store.
     */
    private void submit(InAppPurchaseActivity activity, String sku, String token) throws Exception {
        activity.amountLabel = "9.99";
        Purchase purchase = new Purchase("inapp", "{\"orderId\":\"o-" + token + "\",\"productId\":\"" + sku
                + "\",\"purchaseToken\":\"" + token + "\"}", "");
        new RechargeRequestTask(new BillingDataSource(activity, purchase), sku).run();
    }

    @Test
    public void submittedRechargeUpdatesTheHistoryAsTheServerAnswers() throws Exception {
        InAppPurchaseActivity activity = amountList();
        // After credit_10 with token t1 succeeds, the balance goes from 25.0 to 25.0 + 9.99 =
        // 34.99.
        submit(activity, "credit_10", "t1");
        await(() -> app.getString(R.string.recharge_successful_message).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(0, DataHelper.getInstance(app).getPendingRecharges().getCount());
        assertEquals(34.99, new Accounts(accounts).load().get("8801711000001").balance, 0.001);

        // credit_99 is not one of the listed products; the test only waits for its pending entry
        // to clear.
        submit(activity, "credit_99", "t2");
        await(() -> DataHelper.getInstance(app).getPendingRecharges().getCount() == 0);

        // A record for token t3 is added to the billing server's records before t3 is submitted.
        Files.write(records.toPath(), "8801711000001,8801711000001,2026-12-01,10:00:00,9.99,In-app purchase t3\n"
                .getBytes(), StandardOpenOption.APPEND);
        submit(activity, "credit_10", "t3");
        // That recharge fails with the alternative message, keeps one pending entry and leaves the
        // balance at 34.99.
        await(() -> app.getString(R.string.recharge_failed_alternative_message).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(1, DataHelper.getInstance(app).getPendingRecharges().getCount());
        assertEquals(34.99, new Accounts(accounts).load().get("8801711000001").balance, 0.001);
    }
}
