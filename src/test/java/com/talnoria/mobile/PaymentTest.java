/*
 * Exercises the purchasePay bridge action for WeChat and Alipay orders and the activity's handling
 * of WeChat's return intent. The order helper signs in, creates an order for the trial plan with
 * the given method and returns its order_id, which each test then pays or watches. PhoneWallet
 * sets what the phone hands back from WeChat, and the controller drives the lifecycle so a payment
 * started while the activity is stopped can be checked.
 */
package com.talnoria.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Application;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** purchasePay through WeChat and Alipay, and WeChat's return to the page. */
@RunWith(RobolectricTestRunner.class)
public class PaymentTest {
    /**
     * Each call signs in before ordering, so the tests need no session setup of their own.
     */
    private static String order(App app, String method) throws Exception {
        app.signIn();
        return app.value("purchaseOrder", new JSONObject().put("plan_id", "trial").put("method", method))
                .getString("order_id");
    }

    /**
     * When WeChat cannot be used on the phone, purchasePay answers status 409 with a message
     * telling the user to install WeChat or choose Alipay.
     */
    @Test
    public void wechatPaymentIsRefusedWithTheInstallHintWhenWechatIsMissing() throws Exception {
        App app = new App();
        JSONObject reply = app.send("purchasePay", new JSONObject().put("order_id", order(app, "wechat")));
        assertEquals(409, reply.getInt("status"));
        assertEquals("请先安装微信，或选择支付宝。", reply.getJSONObject("error").getString("message"));
    }

    @Test
    public void anAlipayOutcomeIsFollowedByAStatusQuery() throws Exception {
        App app = new App();
        String order = order(app, "alipay");
        JSONObject value = app.value("purchasePay", new JSONObject().put("order_id", order));
        // Either outcome is accepted, and the reply also carries a status query for the same
        // order, which is still unpaid.
        assertTrue(value.getString("outcome"), value.getString("outcome").matches("unknown|failed"));
        assertEquals("unpaid", value.getJSONObject("status").getString("status"));
        assertEquals(order, value.getJSONObject("status").getString("order_id"));
    }

    @Test
    public void aSandboxOrderIsRefusedAndAPaymentStartedInTheBackgroundAnswersBackground() throws Exception {
        App app = new App();
        String order = order(app, "wechat");
        // payOrder with sandbox set to true must throw IllegalArgumentException; the catch then
        // pauses and stops the activity so the next payment starts in the background.
        try {
            app.activity.payOrder("app_id=1", true);
            fail("a sandbox order was paid");
        } catch (IllegalArgumentException refused) {
            app.controller.pause().stop();
        }
        // Both the bridge path and a direct payOrder call answer "background" once the activity is
        // stopped.
        assertEquals("background", app.value("purchasePay", new JSONObject().put("order_id", order)).getString("outcome"));
        assertEquals("background", app.activity.payOrder("app_id=1", false));
    }

    @Test
    public void theWechatReturnReachesTheIndexPageOnceAndAnotherOrderIsIgnored() throws Exception {
        App app = new App();
        Application phone = RuntimeEnvironment.getApplication();
        // wechatTakes records order1 as the order being paid, so a return for order2 yields no
        // intent.
        PhoneWallet.wechatTakes(phone, "order1");
        assertNull(PhoneWallet.wechatReturns(phone, "order2"));
        Intent back = PhoneWallet.wechatReturns(phone, "order1");
        app.page().takeScripts();
        // The same return intent is delivered twice, but the page script for order1 must run only
        // once.
        app.controller.newIntent(back);
        app.controller.newIntent(back);
        App.idle();
        long returns = app.page().takeScripts().stream().filter(s -> s.contains("#wechat-order=order1")).count();
        assertEquals(1, returns);
    }
}
