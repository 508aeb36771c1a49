/*
 * Saves a pending WeChat Pay order before the payment app opens, then takes the payment app's
 * callback intent, matches its payment response to that order, and passes the order back to
 * MainActivity. rememberLaunch stores the app id, the order and the prepay id. handle uses the
 * stored app id to send the intent to onResp. recordReturn moves a matched order into the
 * returned-order slot, and consumeReturn empties that slot once. The static methods synchronize on
 * the class lock.
 */
package com.talnoria.mobile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public final class WechatPayResultActivity extends Activity implements IWXAPIEventHandler {
    static final String PREFS = "wechat-wallet";
    static final String RETURN_ORDER = "wechatReturnedOrder";

    /**
     * commit writes synchronously and returns false if the write fails, so the caller learns
     * whether the order was saved. Removing RETURN_ORDER drops a result left over from an earlier
     * payment.
     */
    static synchronized boolean rememberLaunch(Context context, String appId, String order,
                                               String prepayId) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString("appId", appId).putString("order", order).putString("prepay", prepayId)
            .remove(RETURN_ORDER)
            .commit();
    }

    // Matches the response to the pending order by extData, or by prepay id when extData is absent.
    private static synchronized String recordReturn(Context context, PayResp response) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String pending = prefs.getString("order", null);
        if (pending == null) return null;
        boolean matches;
        if (response.extData != null && !response.extData.isEmpty()) {
            matches = pending.equals(response.extData);
        } else {
            String prepay = prefs.getString("prepay", null);
            matches = response.prepayId != null && response.prepayId.equals(prepay);
        }
        // For example, a pending order "A7" with extData "A8" returns null and leaves the order
        // pending.
        if (!matches) return null;
        return prefs.edit()
            .remove("order").remove("prepay").putString(RETURN_ORDER, pending).commit()
            ? pending : null;
    }

    /**
     * Returns the order only when the intent extra equals the stored returned order, and clears
     * it, so a second call with the same intent returns null.
     */
    static synchronized String consumeReturn(Context context, Intent intent) {
        String order = intent == null ? null : intent.getStringExtra(RETURN_ORDER);
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (order == null || !order.equals(prefs.getString(RETURN_ORDER, null))) return null;
        return prefs.edit().remove(RETURN_ORDER).commit() ? order : null;
    }

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handle(getIntent());
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handle(intent);
    }

    private void handle(Intent intent) {
        String appId = getSharedPreferences(PREFS, MODE_PRIVATE).getString("appId", null);
        // With no stored app id, no response is dispatched and the activity just finishes.
        if (appId != null) {
            IWXAPI api = WXAPIFactory.createWXAPI(this, appId, true);
            try {
                api.handleIntent(intent, this);
            } finally {
                api.detach();
            }
        }
        finish();
    }

    @Override public void onReq(BaseReq request) {}

    @Override public void onResp(BaseResp response) {
        // Skips responses that are not pay responses.
        if (!(response instanceof PayResp) || response.getType() != ConstantsAPI.COMMAND_PAY_BY_WX) return;
        String order = recordReturn(this, (PayResp) response);
        if (order != null) {
            // CLEAR_TOP with SINGLE_TOP makes an existing MainActivity receive this intent in
            // onNewIntent instead of starting a new copy.
            startActivity(new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
                .putExtra(RETURN_ORDER, order));
        }
    }
}
