/*
 * Shows SMS log rows of one type in a two-line list, number above content, from a DataHelper
 * cursor. Subclasses pick the type by overriding smsType(), and refresh() swaps in a fresh cursor
 * for the current type.
 */
package com.elvalio.itelmobiledialer.sms;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import androidx.fragment.app.Fragment;

import app.database.DataHelper;

/** The SMS log's incoming rows (type 1), newest first. */
public class InboxFragment extends Fragment {
    private SimpleCursorAdapter adapter;

    /**
     * The value passed to getSmsLogsByType: 1 here, while OutboxFragment returns 0.
     */
    int smsType() {
        return 1;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView list = new ListView(getActivity());
        adapter = new SimpleCursorAdapter(getActivity(), android.R.layout.simple_list_item_2, null,
                new String[]{"number", "content"}, new int[]{android.R.id.text1, android.R.id.text2}, 0);
        list.setAdapter(adapter);
        refresh();
        return list;
    }

    public void refresh() {
        // Does nothing until onCreateView has built the adapter; changeCursor also closes the
        // cursor it replaces.
        if (adapter != null) {
            adapter.changeCursor(DataHelper.getInstance(getActivity()).getSmsLogsByType(smsType()));
        }
    }
}
