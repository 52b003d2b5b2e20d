package com.telmevio.greenmoon;

public final class BuildConfig {
   public final static boolean DEBUG = true;
}
