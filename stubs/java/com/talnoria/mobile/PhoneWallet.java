package com.talnoria.mobile;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.tencent.mm.opensdk.modelpay.PayResp;

import org.robolectric.Robolectric;

/**
 * Stand-in for the WeChat app on the phone, which Robolectric lacks. There, payWechat stops at
 * the SDK's "not installed" check; this stand-in plays a phone with WeChat: it takes the payment
 * for an order (recorded as payWechat records a launch) and answers as WeChat's SDK does, with
 * a PayResp for WechatPayResultActivity (opened as the .wxapi.WXPayEntryActivity alias is).
 */
public final class PhoneWallet {
    private PhoneWallet() {}

    public static void wechatTakes(Application app, String order) {
        WechatPayResultActivity.rememberLaunch(app, "wxstandinwallet001", order, "prepay-" + order);
    }

    /** WeChat returns after paying order: the intent that brings MainActivity back, or null. */
    public static Intent wechatReturns(Application app, String order) {
        PayResp response = new PayResp();
        response.errCode = PayResp.ErrCode.ERR_OK;
        response.extData = order;
        response.prepayId = "prepay-" + order;
        WechatPayResultActivity entry = Robolectric.buildActivity(WechatPayResultActivity.class,
                new Intent().setClassName(app, app.getPackageName() + ".wxapi.WXPayEntryActivity")).setup().get();
        entry.onResp(response);
        return shadowOf(app).getNextStartedActivity();
    }
}
