/*
 * Stand-in for the login-and-payment SDK's result callback, which can't be had here.
 */
package com.sqwan.msdk.api;

import android.os.Bundle;

public interface SQResultListener {

	void onSuccess(Bundle bundle);

	void onFailture(int code, String msg);
}
