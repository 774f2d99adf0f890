/*
 * Keeps MessageFragmentActivity's two tabs in step with its ViewPager: on each page selection the
 * tab for that page gets the selected background and white text, and the other tab is reset to no
 * background and the plain tab colour.
 */
package com.elvalio.itelmobiledialer.sms;

import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.elvalio.itelmobiledialer.R;

/** Styles the tab of the selected page as selected and the other as plain. */
class PageChangeListener extends ViewPager.SimpleOnPageChangeListener {
    private final MessageFragmentActivity activity;

    PageChangeListener(MessageFragmentActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onPageSelected(int position) {
        // Page 0 maps to firstTab; any other position maps to secondTab.
        TextView selected = position == 0 ? activity.firstTab : activity.secondTab;
        TextView other = position == 0 ? activity.secondTab : activity.firstTab;
        selected.setBackgroundResource(R.drawable.bg_tab_selected);
        selected.setTextColor(activity.getResources().getColor(R.color.white));
        other.setBackgroundResource(0);
        other.setTextColor(activity.getResources().getColor(R.color.tab_text));
    }
}
