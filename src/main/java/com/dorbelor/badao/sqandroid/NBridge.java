/*
 * Connects the activity to the SQwanCore SDK and reports results back to Unity. Each Do* method
 * posts its SDK call to the UI thread, and the listener then sends a named message with a string
 * payload to the "__PlatformBase" object. Login and account-switch results write the user fields
 * into the app's SharedPreferences before the message goes out. Lifecycle hooks reach the SDK only
 * after init has succeeded. The back key and DoSdkQuitConfirm both ask for confirmation, log out,
 * and tell Unity to quit only if logout succeeds.
 */
package com.dorbelor.badao.sqandroid;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.widget.Toast;

import com.sqwan.msdk.SQwanCore;
import com.sqwan.msdk.api.SQResultListener;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;

public class NBridge extends com.unity3d.player.UnityPlayerActivity {

	private static final String TAGLOG = "NBridge";
	private static final String Key_ThirdPlatformUserId = "ThirdPlatformUserId";
	private static final String Key_ThirdPlatformUserName = "ThirdPlatformUserName";
	private static final String Key_ThirdPlatformPid = "ThirdPlatformPid";
	private static final String Key_ThirdPlatformGid = "ThirdPlatformGid";
	
	/**
	 * Set to true only by the init success callback and never reset, so a failed init leaves every
	 * lifecycle hook unforwarded.
	 */
	Boolean _sdkInited = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Both fields stay null until this runs, so SetDataToUnity, the SDK calls and the toasts
		// depend on onCreate having finished first.
		ctx = UnityPlayer.currentActivity.getApplicationContext();
		_act = this;
	}

	Context ctx = null;
	Activity _act = null;

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Every key event is logged at error level, not only back.
		Log.e(TAGLOG, "onKeyDown, key:" + event);
		
		// Returning true keeps the back key from reaching the superclass handler, so the app
		// leaves only through Unity after a successful logout.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			new AlertDialog.Builder(NBridge.this)
					.setIcon(android.R.drawable.ic_dialog_alert)
					.setTitle("退出确认")
					.setMessage("您确认要退出么？")
					.setPositiveButton("确认",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// Logout failure is ignored, so the dialog closes and the game
									// keeps running.
									SQwanCore.getInstance().logout(_act, new SQResultListener() {
										@Override
										public void onSuccess(Bundle param) {
											SendMessageToUnity("OnSdkQuitApplication", "");
										}
										@Override
										public void onFailture(int code, String msg) {
										}
									});
								}
							}).setNegativeButton("取消", null).show();
			return true;
		} 
		else {
			return super.onKeyDown(keyCode, event);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// onPause, onStop, onDestroy, onActivityResult and onNewIntent use the same gate, so the
		// SDK never gets a hook before init has succeeded.
		if (_sdkInited) {
			SQwanCore.getInstance().onResume();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (_sdkInited) {
			SQwanCore.getInstance().onPause();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		if (_sdkInited) {
			SQwanCore.getInstance().onStop();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (_sdkInited) {
			SQwanCore.getInstance().onDestroy();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (_sdkInited) {
			SQwanCore.getInstance().onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		if (_sdkInited) {
			SQwanCore.getInstance().onNewIntent(intent);
		}
	}

	public void SendMessageToUnity(String msgName, String msg) {
		// The payload is an empty string when there is no data, or the decimal code on failure
		// (e.g. code 5 becomes "5").
		UnityPlayer.UnitySendMessage("__PlatformBase", msgName, msg);
	}

	public void JavaLogForUnity(String logInfo) {
		Log.e(TAGLOG, logInfo);
	}

	public void SetDataToUnity(String key, String value) {
		// commit writes synchronously, so the value is stored before the caller sends its Unity
		// message, which may then read it. A null value (a Bundle key that is missing) removes the
		// key instead of storing it.
		SharedPreferences sharedPref = ctx.getSharedPreferences(
				ctx.getPackageName(), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putString(key, value);
		editor.commit();
		// User ids and names end up in the log at error level.
		Log.e(TAGLOG, "SetDataToUnity, key:" + key + ",value:" + value);
	}

	/**
	 * Writes to the same preferences file as the String overload.
	 */
	public void SetDataToUnity(String key, int value) {
		SharedPreferences sharedPref = ctx.getSharedPreferences(
				ctx.getPackageName(), Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putInt(key, value);
		editor.commit();
		Log.e(TAGLOG, "SetDataToUnity, key:" + key + ",value:" + value);
	}

	// 初始化sdk
	public void DoSdkInit(final String appKey) {
		Log.d(TAGLOG, "DoSdkInit, appKey:" + appKey);
		// If the caller is already on the UI thread, runOnUiThread runs the task at once;
		// otherwise the task runs later and the result reaches Unity only as a message.
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// On success the flag is set before Unity is told. On failure Unity gets only the
				// code, and the SDK's text appears only in the toast.
				SQwanCore.getInstance().init(NBridge.this, appKey, new SQResultListener(){
					@Override
					public void onSuccess(Bundle param) {
						_sdkInited = true;
						Toast.makeText(_act, "初始化完成", Toast.LENGTH_SHORT).show();
						SendMessageToUnity("OnSdkInitSuccess", "");
					}
					@Override
					public void onFailture(int code, String msg) {
						SendMessageToUnity("OnSdkInitFailed", "" + code);
						Toast.makeText(_act, "初始化失败," + msg, Toast.LENGTH_SHORT).show();
					}
				});

				// Registered right after init is requested, without waiting for its result. Its
				// success path matches DoSdkSwitchAccount, so Unity gets the same message
				// whichever way a switch is reported.
				SQwanCore.getInstance().setSwitchAccountListener(new SQResultListener(){
	                @Override
	                public void onSuccess(Bundle param) {
	                	SetDataToUnity(Key_ThirdPlatformUserId, param.getString("userid"));
	                	SetDataToUnity(Key_ThirdPlatformUserName, param.getString("username"));
	                	SetDataToUnity(Key_ThirdPlatformPid, param.getString("pid"));
	                	SetDataToUnity(Key_ThirdPlatformGid, param.getString("gid"));
	            		SendMessageToUnity("OnSdkSwitchAccountSuccss", param.getString("token"));
	                }
	                @Override
	                public void onFailture(int code, String msg) {
	                	// Unlike DoSdkSwitchAccount's failure path, no toast is shown here.
	                	System.out.println(msg);
	            		SendMessageToUnity("OnSdkSwitchAccountFailed", "" + code);
	                }
	            });
			}
		});
	}

	// 登录
	public void DoSdkLogin() {
		Log.d(TAGLOG, "DoSdkLogin");
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Success stores the four user fields first, then sends the token, so Unity can
				// read them when the message arrives.
				SQwanCore.getInstance().login(_act, new SQResultListener(){
	                @Override
	                public void onSuccess(Bundle param) {
	                	SetDataToUnity(Key_ThirdPlatformUserId, param.getString("userid"));
	                	SetDataToUnity(Key_ThirdPlatformUserName, param.getString("username"));
	                	SetDataToUnity(Key_ThirdPlatformPid, param.getString("pid"));
	                	SetDataToUnity(Key_ThirdPlatformGid, param.getString("gid"));
	            		//登录成功，获取登录token
	            		SendMessageToUnity("OnSdkLoginSuccess", param.getString("token"));
	                }
	                @Override
	                public void onFailture(int code, String msg) {
	                	// 当成登录失败
	                	System.out.println(msg);
	                	// The user sees the SDK's text, while Unity receives only the numeric
	                	// code.
	                	Toast.makeText(_act, msg, Toast.LENGTH_LONG).show();
	            		SendMessageToUnity("OnSdkLoginFailed", "" + code);
	                }
	            });
			}
		});
	}

	// 切换账号
	public void DoSdkSwitchAccount() {
		Log.d(TAGLOG, "DoSdkSwitchAccount");
		
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Same handling as the switch listener registered in DoSdkInit, plus a toast on
				// failure.
				SQwanCore.getInstance().changeAccount(_act, new SQResultListener(){
	                @Override
	                public void onSuccess(Bundle param) {
	                	SetDataToUnity(Key_ThirdPlatformUserId, param.getString("userid"));
	                	SetDataToUnity(Key_ThirdPlatformUserName, param.getString("username"));
	                	SetDataToUnity(Key_ThirdPlatformPid, param.getString("pid"));
	                	SetDataToUnity(Key_ThirdPlatformGid, param.getString("gid"));
	            		SendMessageToUnity("OnSdkSwitchAccountSuccss", param.getString("token"));
	                }
	                @Override
	                public void onFailture(int code, String msg) {
	                	System.out.println(msg);
	                	Toast.makeText(_act, msg, Toast.LENGTH_LONG).show();
	            		SendMessageToUnity("OnSdkSwitchAccountFailed", "" + code);
	                }
	            });
			}	
		});
	}
	
	// 支付
	public void DoSdkPay(final String orderId, final String displayName, final String gameCurrencyName, 
			final String gameServerId, final String gameServerName, final String productId, final String roleId, 
			final String roleName, final int roleLevel, final int price, final int ratio) {
		Log.d(TAGLOG, "DoSdkPay");
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The arguments go to the SDK unchanged and in this order; price and ratio are not
				// checked.
				SQwanCore.getInstance().pay(_act, orderId, displayName, gameCurrencyName, 
						gameServerId, gameServerName, productId, roleId, roleName, roleLevel, price, ratio, 
						new SQResultListener(){
				                @Override
				                public void onSuccess(Bundle param) {
				                	// The success payload carries no order id, so Unity has to
				                	// track which order is pending.
				                	SendMessageToUnity("OnSdkBuySuccess", "");
				                }
				                @Override
				                public void onFailture(int code, String msg) {
				                	System.out.println("pay onFailed，code:" + code + " msg:" + msg);
				                	SendMessageToUnity("OnSdkBuyFailed", "" + code);
				                }
						});
			}
		});
	}
	
	public void DoSdkSubmitRoleInfo(final String serverId, final String serverName, final String roleId, 
			final String roleName, final String roleLevel, final String balance, final String partyName, final String vipLevel){
		Log.d(TAGLOG, "DoSdkSubmitRoleInfo");
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Fixed key names; a null argument is stored as a null value. No callback is
				// given, so Unity gets no message for this call.
				HashMap<String, String> infos = new HashMap<String, String>();
				infos.put("serverId", serverId);
				infos.put("serverName", serverName);
				infos.put("roleId", roleId);
				infos.put("roleName", roleName);
				infos.put("roleLevel", roleLevel);
				infos.put("balance", balance);
				infos.put("partyName", partyName);
				infos.put("vipLevel", vipLevel);
				SQwanCore.getInstance().submitRoleInfo(infos);  
			}
		});
	}
	
	public void DoSdkQuitConfirm() {
		Log.d(TAGLOG, "DoSdkQuitConfirm");
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(_act);
				// Confirming takes the same logout-then-quit path as the back key; the other
				// button only dismisses the dialog.
				builder.setMessage("确认退出吗？")
						.setNegativeButton("确定",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialogInterface, int which) {
										SQwanCore.getInstance().logout(_act, new SQResultListener() {
											@Override
											public void onSuccess(Bundle param) {
												SendMessageToUnity("OnSdkQuitApplication", "");
											}
											@Override
											public void onFailture(int code, String msg) {
											}
										});
									}
								})
						.setNeutralButton("取消",
								new DialogInterface.OnClickListener() {
									public void onClick(
											DialogInterface dialogInterface, int which) {
										dialogInterface.dismiss();
									}
								});

				AlertDialog alertDialog = builder.create();
				alertDialog.show();
			}
		});
	}
}
