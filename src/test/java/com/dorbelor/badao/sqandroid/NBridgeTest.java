/*
 * One test a job, through NBridge as the launcher intent starts it, then the error paths the jobs
 * rest on. What Unity got is read from the Unity stand-in's log, what the SDK got from its own.
 */
package com.dorbelor.badao.sqandroid;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.KeyEvent;

import com.sqwan.msdk.SQwanCore;
import com.tencent.tmgp.bdtl.wxapi.WXEntryActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * Each test gets a new Robolectric application, so the preferences, logs, toasts and dialogs read
 * by the helpers below hold only what that test caused.
 */
@RunWith(RobolectricTestRunner.class)
public class NBridgeTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * These are the preferences, named after the package and opened in private mode, where NBridge
	 * is expected to keep the signed-in user that user() reads back.
	 */
	private final SharedPreferences prefs = app.getSharedPreferences(app.getPackageName(), 0);
	private Intent launcher;
	private ActivityController<NBridge> controller;
	private NBridge bridge;

	@Before
	public void launch() {
		// The constructor is protected, hence the empty anonymous subclass, and it stores itself
		// as the instance getInstance returns, replacing any instance an earlier test inited or
		// overrode.
		new SQwanCore() {}; // a fresh SDK, not inited
		launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// setup() creates, starts and resumes the activity, so every test begins with NBridge
		// resumed and before any SDK init.
		controller = Robolectric.buildActivity(NBridge.class, launcher).setup();
		bridge = controller.get();
	}

	/**
	 * Message texts logged under the tag, in logging order; the Unity tag gets one entry per
	 * UnitySendMessage call.
	 */
	private static List<String> logs(String tag) {
		List<String> messages = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			messages.add(item.msg);
		}
		return messages;
	}

	/**
	 * Throws IndexOutOfBoundsException when nothing was logged under the tag, since the index
	 * becomes -1.
	 */
	private static String last(String tag) {
		List<String> messages = logs(tag);
		return messages.get(messages.size() - 1);
	}

	/**
	 * Builds the line UnitySendMessage logs for the "__PlatformBase" object; concatenation lets
	 * ints and "" fit, e.g. unity("OnSdkBuyFailed", 3) gives "__PlatformBase.OnSdkBuyFailed(3)".
	 */
	private static String unity(String name, Object payload) {
		return "__PlatformBase." + name + "(" + payload + ")";
	}

	/**
	 * Tokens are random UUIDs, so only their shape is checked: 36 characters of hex digits and
	 * hyphens.
	 */
	private static void sentToken(String name) {
		assertTrue(last("Unity").matches("__PlatformBase." + name + "\\([-0-9a-f]{36}\\)"));
	}

	/**
	 * A missing key shows as "null"; SQwanCore's first sign-in after init with "key" gives userid
	 * 10001, username player1, pid 1 and gid "key".
	 */
	private String user() {
		return prefs.getString("ThirdPlatformUserId", null) + " " + prefs.getString("ThirdPlatformUserName", null)
				+ " " + prefs.getString("ThirdPlatformPid", null) + " " + prefs.getString("ThirdPlatformGid", null);
	}

	private static void click(String label) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// BUTTON_NEUTRAL to BUTTON_POSITIVE spans all three button ids.
		for (int which = DialogInterface.BUTTON_NEUTRAL; which <= DialogInterface.BUTTON_POSITIVE; which++) {
			if (label.equals(dialog.getButton(which).getText().toString())) {
				dialog.getButton(which).performClick();
			}
		}
		// Runs work the click posted to the main looper before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void back() {
		// The back key must be consumed and must open the exit dialog, which click then acts on.
		assertTrue(bridge.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals("退出确认", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	@Test
	public void launcherStartsNBridgeAsTheUnityPlayer() {
		assertEquals(NBridge.class.getName(), launcher.getComponent().getClassName());
		// UnityPlayerActivity.onCreate sets currentActivity, so sameness shows NBridge's creation
		// runs through it.
		assertSame(bridge, UnityPlayer.currentActivity);
	}

	@Test
	public void initSucceeds() {
		bridge.DoSdkInit("key");
		assertEquals("初始化完成", ShadowToast.getTextOfLatestToast());
		assertEquals(List.of(unity("OnSdkInitSuccess", "")), logs("Unity"));
	}

	@Test
	public void loginStoresTheUserThenSendsTheToken() {
		bridge.DoSdkInit("key");
		bridge.DoSdkLogin();
		assertEquals("10001 player1 1 key", user());
		sentToken("OnSdkLoginSuccess");
	}

	@Test
	public void switchAccountStoresTheNewUser() {
		bridge.DoSdkInit("key");
		bridge.DoSdkLogin();
		// The second sign-in on the same SDK gives account number 2, hence 10002 and player2.
		bridge.DoSdkSwitchAccount();
		assertEquals("10002 player2 1 key", user());
		sentToken("OnSdkSwitchAccountSuccss");
	}

	@Test
	public void switchInTheSdkWindowReachesTheListenerOfInit() {
		bridge.DoSdkInit("key");
		// The test never registers a switch listener itself, so the success proves NBridge set one
		// during init.
		SQwanCore.getInstance().switchAccountInSdkWindow();
		assertEquals("10001 player1 1 key", user());
		sentToken("OnSdkSwitchAccountSuccss");
		// The one toast is init's, so a switch from the SDK window shows none.
		assertEquals(1, ShadowToast.shownToastCount());
	}

	@Test
	public void payIsHandedOnAndAnswered() {
		bridge.DoSdkInit("key");
		bridge.DoSdkPay("o", "d", "c", "s", "sn", "p", "r", "rn", 10, 6, 1);
		assertEquals("pay o,d,c,s,sn,p,r,rn,10,6,1", last("SQwanCore"));
		assertEquals(unity("OnSdkBuyFailed", SQwanCore.UNPAID), last("Unity"));
		// The new instance replaces the inited one and has no app key, so init must run again
		// before paying.
		new SQwanCore() {
			@Override
			protected boolean charge(String orderId, int price) {
				return true;
			}
		};
		bridge.DoSdkInit("key");
		bridge.DoSdkPay("o", "d", "c", "s", "sn", "p", "r", "rn", 10, 6, 1);
		assertEquals(unity("OnSdkBuySuccess", ""), last("Unity"));
	}

	@Test
	public void roleInfoReachesTheSdkUnderItsKeys() {
		bridge.DoSdkSubmitRoleInfo("s", "sn", "r", "rn", "10", "0", "pa", "3");
		// SQwanCore logs the map through a TreeMap, so the keys appear sorted whatever order
		// NBridge puts them in.
		assertEquals("submitRoleInfo {balance=0, partyName=pa, roleId=r, roleLevel=10, roleName=rn, serverId=s, "
				+ "serverName=sn, vipLevel=3}", last("SQwanCore"));
		// Submitting role info needs no init and sends nothing to Unity.
		assertEquals(List.of(), logs("Unity"));
	}

	@Test
	public void quitConfirmLogsOutThenQuits() {
		bridge.DoSdkInit("key");
		bridge.DoSdkQuitConfirm();
		assertEquals("确认退出吗？", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		click("确定");
		assertEquals(unity("OnSdkQuitApplication", ""), last("Unity"));
	}

	@Test
	public void backKeyLogsOutThenQuits() {
		bridge.DoSdkInit("key");
		back();
		click("确认");
		assertEquals(unity("OnSdkQuitApplication", ""), last("Unity"));
	}

	@Test
	public void hooksReachTheSdkOnlyAfterInit() {
		// This pause and resume happen before init and must log nothing, so the list starts at
		// onActivityResult.
		controller.pause().resume();
		bridge.DoSdkInit("key");
		bridge.onActivityResult(1, 2, null);
		bridge.onNewIntent(launcher);
		controller.pause().resume().pause().stop().destroy();
		assertEquals(List.of("onActivityResult 1,2,null", "onNewIntent " + launcher, "onPause", "onResume",
				"onPause", "onStop", "onDestroy"), logs("SQwanCore"));
	}

	@Test
	public void scriptCallsStoreLogAndSend() {
		bridge.SetDataToUnity("name", "v");
		bridge.SetDataToUnity("level", 7);
		assertEquals("v", prefs.getString("name", null));
		assertEquals(7, prefs.getInt("level", 0));
		// The cast selects the String overload; a null value removes the key.
		bridge.SetDataToUnity("name", (String) null);
		assertFalse(prefs.contains("name"));
		bridge.JavaLogForUnity("hello");
		assertEquals("hello", last("NBridge"));
		bridge.SendMessageToUnity("OnX", "y");
		// Storing and logging send nothing to Unity; only the explicit message appears.
		assertEquals(List.of("__PlatformBase.OnX(y)"), logs("Unity"));
	}

	@Test
	public void packageUnityPlayerActivityStarts() {
		Intent intent = new Intent().setClass(app, UnityPlayerActivity.class);
		assertNotNull(app.getPackageManager().resolveActivity(intent, 0));
		assertSame(Robolectric.buildActivity(UnityPlayerActivity.class, intent).setup().get(), UnityPlayer.currentActivity);
	}

	@Test
	public void weChatEntryHandsOnToMsdkAndFinishes() {
		Intent intent = new Intent().setClass(app, WXEntryActivity.class);
		assertNotNull(app.getPackageManager().resolveActivity(intent, 0));
		// Robolectric's setup finds the activity already finishing because onCreate finished it.
		assertTrue(Robolectric.buildActivity(WXEntryActivity.class, intent).setup().get().isFinishing());
		assertEquals("onCreate " + intent, last("MSDK"));
	}

	@Test
	public void initWithAnEmptyKeyFailsAndForwardsNoHook() {
		bridge.DoSdkInit("");
		assertEquals(List.of(unity("OnSdkInitFailed", SQwanCore.NO_APP_KEY)), logs("Unity"));
		assertEquals("初始化失败,appKey为空", ShadowToast.getTextOfLatestToast());
		controller.pause().stop().destroy();
		// Without a successful init, none of the lifecycle hooks reach the SDK.
		assertEquals(List.of(), logs("SQwanCore"));
	}

	@Test
	public void signInBeforeInitFailsWithToastsButNoneFromTheSdkWindow() {
		bridge.DoSdkLogin();
		bridge.DoSdkSwitchAccount();
		assertEquals("SDK未初始化", ShadowToast.getTextOfLatestToast());
		// An empty key leaves the SDK uninited, so the window switch below still fails with
		// NOT_INITED.
		bridge.DoSdkInit("");
		SQwanCore.getInstance().switchAccountInSdkWindow();
		int failed = SQwanCore.NOT_INITED;
		assertEquals(List.of(unity("OnSdkLoginFailed", failed), unity("OnSdkSwitchAccountFailed", failed),
				unity("OnSdkInitFailed", SQwanCore.NO_APP_KEY), unity("OnSdkSwitchAccountFailed", failed)), logs("Unity"));
		// Three toasts come from login, switch and failed init; the window switch adds none.
		assertEquals(3, ShadowToast.shownToastCount());
	}

	@Test
	public void quitCancelledOrNotLoggedOutSendsNothing() {
		// Before init the logout fails, so neither confirm button quits.
		bridge.DoSdkQuitConfirm();
		click("确定");
		back();
		click("确认");
		bridge.DoSdkInit("key");
		bridge.DoSdkQuitConfirm();
		click("取消");
		assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		back();
		click("取消");
		// Only init's success reached Unity: cancelling sends nothing.
		assertEquals(List.of(unity("OnSdkInitSuccess", "")), logs("Unity"));
	}

	@Test
	public void otherKeysGoToTheSuperclass() {
		assertFalse(bridge.onKeyDown(KeyEvent.KEYCODE_A, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A)));
		// No dialog was created in this test, so the latest is null.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}
}
