/*
 * Empty subclass; all behaviour comes from BaseWXEntryActivity.
 */
package com.tencent.tmgp.bdtl.wxapi;

import com.tencent.msdk.weixin.BaseWXEntryActivity;

public class WXEntryActivity extends BaseWXEntryActivity {
}
