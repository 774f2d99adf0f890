package com.elvalio.itelmobiledialer.sms;

/** The SMS log's outgoing rows (type 0), newest first. */
public class OutboxFragment extends InboxFragment {
    /**
     * Inherits the list and refresh, showing only type 0 rows.
     */
    @Override
    int smsType() {
        return 0;
    }
}
