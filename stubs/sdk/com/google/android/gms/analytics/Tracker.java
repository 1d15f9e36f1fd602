// Stand-in for Google Analytics' Tracker: takes screen names and hits, sends nothing (no network).
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {

    public void setScreenName(String screenName) {}

    public void send(Map<String, String> hit) {}
}
