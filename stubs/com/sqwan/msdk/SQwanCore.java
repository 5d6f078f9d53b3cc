/*
 * Stand-in for the login-and-payment SDK, a sign-in and billing service that can't be had here.
 * Every call before a successful init fails with NOT_INITED; init fails on an empty app key; login
 * and changeAccount sign in a new account each time; logout succeeds; pay answers unpaid; the rest
 * log what they got under the tag "SQwanCore". switchAccountInSdkWindow stands for a switch made
 * in the SDK's own window. Making an instance makes it the one getInstance returns.
 */
package com.sqwan.msdk;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.sqwan.msdk.api.SQResultListener;

import java.util.HashMap;
import java.util.TreeMap;
import java.util.UUID;

public class SQwanCore {

	public static final int NOT_INITED = 1, NO_APP_KEY = 2, UNPAID = 3;
	private static final String TAG = "SQwanCore";
	private static SQwanCore instance;

	private String appKey;
	private int accounts;
	private SQResultListener switchAccountListener;

	protected SQwanCore() {
		instance = this;
	}

	public static SQwanCore getInstance() {
		return instance != null ? instance : new SQwanCore();
	}

	public void init(Context context, String appKey, SQResultListener listener) {
		if (appKey == null || appKey.isEmpty()) {
			listener.onFailture(NO_APP_KEY, "appKey为空");
			return;
		}
		this.appKey = appKey;
		listener.onSuccess(new Bundle());
	}

	public void setSwitchAccountListener(SQResultListener listener) {
		switchAccountListener = listener;
	}

	public void login(Context context, SQResultListener listener) {
		signIn(listener);
	}

	public void changeAccount(Context context, SQResultListener listener) {
		signIn(listener);
	}

	/** A switch made in the SDK's own window, reported to the switch-account listener. */
	public void switchAccountInSdkWindow() {
		signIn(switchAccountListener);
	}

	public void logout(Context context, SQResultListener listener) {
		if (inited(listener)) {
			listener.onSuccess(new Bundle());
		}
	}

	public void pay(Context context, String orderId, String displayName, String gameCurrencyName,
			String gameServerId, String gameServerName, String productId, String roleId,
			String roleName, int roleLevel, int price, int ratio, SQResultListener listener) {
		Log.i(TAG, "pay " + String.join(",", orderId, displayName, gameCurrencyName, gameServerId,
				gameServerName, productId, roleId, roleName) + "," + roleLevel + "," + price + "," + ratio);
		if (!inited(listener)) {
			return;
		}
		if (charge(orderId, price)) {
			listener.onSuccess(new Bundle());
		} else {
			listener.onFailture(UNPAID, "未支付");
		}
	}

	/** No billing service here: nothing is ever paid. */
	protected boolean charge(String orderId, int price) {
		return false;
	}

	public void submitRoleInfo(HashMap<String, String> infos) {
		Log.i(TAG, "submitRoleInfo " + new TreeMap<String, String>(infos));
	}

	public void onResume() {
		Log.i(TAG, "onResume");
	}

	public void onPause() {
		Log.i(TAG, "onPause");
	}

	public void onStop() {
		Log.i(TAG, "onStop");
	}

	public void onDestroy() {
		Log.i(TAG, "onDestroy");
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.i(TAG, "onActivityResult " + requestCode + "," + resultCode + "," + data);
	}

	public void onNewIntent(Intent intent) {
		Log.i(TAG, "onNewIntent " + intent);
	}

	private void signIn(SQResultListener listener) {
		if (inited(listener)) {
			accounts++;
			Bundle account = new Bundle();
			account.putString("userid", String.valueOf(10000 + accounts));
			account.putString("username", "player" + accounts);
			account.putString("pid", "1");
			account.putString("gid", appKey);
			account.putString("token", UUID.randomUUID().toString());
			listener.onSuccess(account);
		}
	}

	private boolean inited(SQResultListener listener) {
		if (appKey == null) {
			listener.onFailture(NOT_INITED, "SDK未初始化");
		}
		return appKey != null;
	}
}
