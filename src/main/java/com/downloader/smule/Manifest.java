package com.downloader.smule;

public final class Manifest {
  public static final class permission {
    /**
     * Full permission name, qualified by the app's own package.
     */
    public static final String C2D_MESSAGE="com.downloader.smule.permission.C2D_MESSAGE";
  }
}
