package com.solmevo;

public final class BuildConfig {
	public final static boolean DEBUG = false;
}
