/*
 * Sets up three tabs: a dial pad, a call log list backed by a cursor from DataHelper, and the
 * messages screen hosted as an activity. It starts the dialer and push-registration services. It
 * also refreshes the status and balance lines whenever the dialpad broadcast arrives. Calls are
 * not placed here: the dial button sends a local broadcast carrying the number. The call log
 * cursor is replaced on every resume and every tab change. On first launch, read from shared
 * preferences, the login screen opens on top.
 */
package com.elvalio.itelmobiledialer.dialer;

import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TabHost;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.R;
import com.elvalio.itelmobiledialer.calllog.CallDeatialsActivity;
import com.elvalio.itelmobiledialer.recharge.BalanceTransferActivity;
import com.elvalio.itelmobiledialer.recharge.RechargeOptionMoreActivity;
import com.elvalio.itelmobiledialer.recharge.RechargeReportActivityNewAPI;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.service.fcm.FCMRegistrationIntentService;
import com.elvalio.itelmobiledialer.sms.MessageFragmentActivity;
import com.elvalio.itelmobiledialer.sms.ShowBroadcastDetailsActivity;

import java.text.DateFormat;
import java.util.Date;

import app.database.DataHelper;

/**
 * The launcher and main screen: starts DialerService, sends to login on first launch, shows the
 * registration status and balance, places calls and hosts the app's other screens.
 */
public class RootActivity extends TabActivity {
    /**
     * The adapter starts with no cursor; refreshCallLog supplies one on resume.
     */
    private SimpleCursorAdapter callLog;

    /**
     * Any broadcast with the dialpad action just redraws the status and balance text from shared
     * static fields.
     */
    private final BroadcastReceiver dialpadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            showStatus();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_root);
        // Both services are started on every creation of the activity, not only the first.
        startService(new Intent(this, DialerService.class));
        startService(new Intent(this, FCMRegistrationIntentService.class));

        TabHost tabs = getTabHost();
        tabs.addTab(tabs.newTabSpec("dial").setIndicator(getString(R.string.tab_dial)).setContent(R.id.dialTab));
        tabs.addTab(tabs.newTabSpec("calls").setIndicator(getString(R.string.tab_calls)).setContent(R.id.callLogList));
        tabs.addTab(tabs.newTabSpec("messages").setIndicator(getString(R.string.tab_messages))
                .setContent(new Intent(this, MessageFragmentActivity.class)));

        // The cursor must have an _id column; that value becomes the item id passed to
        // onItemClick.
        callLog = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_2, null,
                new String[]{"number", "date"}, new int[]{android.R.id.text1, android.R.id.text2}, 0);
        callLog.setViewBinder(new SimpleCursorAdapter.ViewBinder() {
            @Override
            public boolean setViewValue(View view, Cursor cursor, int column) {
                // Returns false for every column but date so the adapter binds them as plain text.
                // The date column is read as epoch milliseconds and shown in the device locale.
                if (column != cursor.getColumnIndex("date")) {
                    return false;
                }
                ((TextView) view).setText(DateFormat.getDateTimeInstance().format(new Date(cursor.getLong(column))));
                return true;
            }
        });
        // Any tab change, not only to the calls tab, reloads the call log.
        tabs.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                refreshCallLog();
            }
        });
        ListView callLogList = (ListView) findViewById(R.id.callLogList);
        callLogList.setAdapter(callLog);
        callLogList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The id is the clicked row's _id, passed on as call_details_id.
                startActivity(new Intent(RootActivity.this, CallDeatialsActivity.class).putExtra("call_details_id", id));
            }
        });

        // Registered here and unregistered in onDestroy, so it lives as long as the activity.
        LocalBroadcastManager.getInstance(this).registerReceiver(dialpadReceiver,
                new IntentFilter("com.elvalio.dialer.dialpad_intent_filter"));
        // Shown once at creation so the fields are filled before any broadcast arrives.
        showStatus();

        // Defaults to true when the preference has never been written. The static field is updated
        // for the other screens before login opens.
        ITelMobileDialerGUI.firstLaunch = getSharedPreferences("MobileDialer", Context.MODE_PRIVATE).getBoolean("first_launch", true);
        if (ITelMobileDialerGUI.firstLaunch) {
            startActivity(new Intent(this, LoginActivity.class));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshCallLog();
    }

    private void refreshCallLog() {
        // changeCursor closes the previous cursor, so each refresh releases the last query.
        callLog.changeCursor(DataHelper.getInstance(this).getCallLogs(50));
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(dialpadReceiver);
        super.onDestroy();
    }

    private void showStatus() {
        ((TextView) findViewById(R.id.statusText)).setText(DialerService.statusText);
        ((TextView) findViewById(R.id.balanceText)).setText(ITelMobileDialerGUI.balanceText);
    }

    /**
     * Dispatches on the clicked view's id; views with any other id do nothing.
     */
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.callButton) {
            String number = ((EditText) findViewById(R.id.numberInput)).getText().toString();
            // Only an empty field is ignored; spaces are not trimmed and are sent as typed.
            if (number.length() > 0) {
                // The call is requested through a local broadcast with a startcall extra, for
                // whatever receiver listens for that action.
                Intent call = new Intent("com.elvalio.itelmobiledialer.dialerguiintent");
                call.putExtra("startcall", number);
                LocalBroadcastManager.getInstance(this).sendBroadcast(call);
            }
        } else if (id == R.id.supportButton) {
            startActivity(new Intent(this, SupportWebActiviy.class));
        } else if (id == R.id.balanceTransferButton) {
            startActivity(new Intent(this, BalanceTransferActivity.class));
        } else if (id == R.id.rechargeHistoryButton) {
            startActivity(new Intent(this, RechargeReportActivityNewAPI.class));
        } else if (id == R.id.notificationsButton) {
            // The number field, when filled, shows only that number's notifications.
            String number = ((EditText) findViewById(R.id.numberInput)).getText().toString();
            // The number is passed even when empty.
            startActivity(new Intent(this, ShowBroadcastDetailsActivity.class).putExtra("number", number));
        } else if (id == R.id.rechargeButton) {
            startActivity(new Intent(this, RechargeOptionMoreActivity.class));
        }
    }

    /** Back from an embedded screen returns to the dial tab; from there it leaves the app. */
    public void navigateBack() {
        // Tab 0 is the dial tab, the first one added in onCreate.
        if (getTabHost().getCurrentTab() != 0) {
            getTabHost().setCurrentTab(0);
        } else {
            finish();
        }
    }
}
