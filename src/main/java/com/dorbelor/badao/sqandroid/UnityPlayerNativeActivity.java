/*
 * Empty subclass; all behaviour comes from com.unity3d.player.UnityPlayerActivity.
 */
package com.dorbelor.badao.sqandroid;

public class UnityPlayerNativeActivity extends com.unity3d.player.UnityPlayerActivity {
}
