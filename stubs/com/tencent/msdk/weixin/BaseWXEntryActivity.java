/*
 * Stand-in for Tencent MSDK's WeChat callback activity, which can't be had here: logs the intent
 * it got under the tag "MSDK" and finishes.
 */
package com.tencent.msdk.weixin;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

public class BaseWXEntryActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.i("MSDK", "onCreate " + getIntent());
		finish();
	}
}
