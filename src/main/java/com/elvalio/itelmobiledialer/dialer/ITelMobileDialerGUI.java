package com.elvalio.itelmobiledialer.dialer;

/**
 * State the dialer's screens share: whether the login is still to be done and the balance line.
 */
public class ITelMobileDialerGUI {
    /**
     * RootActivity reloads this from preferences on every create.
     */
    public static boolean firstLaunch = true;
    public static String balanceText = "";
}
