package com.dorbelor.badao.sqandroid;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
