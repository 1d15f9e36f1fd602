// Stand-in for Audience Network's AdError: never raised, no ad network here.
package com.facebook.ads;

public class AdError {}
