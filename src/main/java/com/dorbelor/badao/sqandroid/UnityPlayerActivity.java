/*
 * Empty subclass; all behaviour comes from UnityPlayerNativeActivity.
 */
package com.dorbelor.badao.sqandroid;

public class UnityPlayerActivity extends UnityPlayerNativeActivity {
	
}
