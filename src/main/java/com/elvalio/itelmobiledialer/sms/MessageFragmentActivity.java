/*
 * Shows two SMS list fragments in a ViewPager through a CallLogPagerAdapter, with InboxFragment at
 * page 0 and OutboxFragment at page 1. A single click handler switches pages from the tab ids,
 * refreshes the visible fragment from the action button, and opens NewSMSActivity. The back key is
 * handed to the parent RootActivity instead of closing this activity.
 */
package com.elvalio.itelmobiledialer.sms;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.elvalio.itelmobiledialer.R;
import com.elvalio.itelmobiledialer.calllog.CallLogPagerAdapter;
import com.elvalio.itelmobiledialer.dialer.RootActivity;

import java.util.ArrayList;

public class MessageFragmentActivity extends FragmentActivity implements View.OnClickListener {

    private ViewPager viewPager;

    private androidx.fragment.app.FragmentPagerAdapter pagerAdapter;
    private ImageButton actionButton;
    TextView secondTab;
    TextView firstTab;

    /**
     * The order of this list sets the page indices that onClick relies on: index 0 is the inbox
     * and index 1 is the outbox.
     */
    ArrayList<Fragment> fragments = new ArrayList<Fragment>();

    InboxFragment firstFragment = null;
    OutboxFragment secondFragment = null;

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv01:
                viewPager.setCurrentItem(0);
                break;
            case R.id.tv02:
                viewPager.setCurrentItem(1);
                break;
            case R.id.actionButton:
                // The refresh goes to whichever fragment is on screen. The null checks cover a
                // click arriving before onCreate has built the fragments.
                int pos = viewPager.getCurrentItem();

                if (pos == 0) {
                    if (firstFragment != null)
                        firstFragment.refresh();
                } else if (pos == 1) {
                    if (secondFragment != null)
                        secondFragment.refresh();
                }
                break;
            case R.id.buttonNewSMS:
                Intent i = new Intent(MessageFragmentActivity.this, NewSMSActivity.class);
                startActivity(i);
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_commonsms_log);

        firstTab = (TextView) findViewById(R.id.tv01);
        secondTab = (TextView) findViewById(R.id.tv02);
        actionButton = (ImageButton) findViewById(R.id.actionButton);
        // Of the ids handled in onClick, only actionButton gets this activity as its listener in
        // onCreate.
        actionButton.setOnClickListener(this);

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        firstFragment = new InboxFragment();
        fragments.add(firstFragment);
        secondFragment = new OutboxFragment();
        fragments.add(secondFragment);

        pagerAdapter = new CallLogPagerAdapter(getSupportFragmentManager(), fragments);
        viewPager.setAdapter(pagerAdapter);
        viewPager.setCurrentItem(0);
        // Page 0 is selected at start, so the first tab is given its selected look here by hand.
        firstTab.setBackgroundResource(R.drawable.bg_tab_selected);
        firstTab.setTextColor(getResources().getColor(R.color.white));
        viewPager.addOnPageChangeListener(new PageChangeListener(this));
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // This assumes the activity is hosted as a child of RootActivity. Without a
            // RootActivity parent the cast or the call fails.
            RootActivity activity = (RootActivity) getParent();
            activity.navigateBack();
            return true;
        }

        // Keys other than back return false without calling super.onKeyDown, so their default
        // handling in this activity does not run.
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
