/*
 * Stand-in for the app's backend: VIP plans, pay methods and orders (see Backend). Billing is not rebuilt: every
 * order is created unpaid and no call here pays it; only code among the tests may mark an order paid.
 */
package standin;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class Pay {

    public static class Plan {
        final int id;
        final String name;
        final int money;
        final int days;

        Plan(int id, String name, int money, int days) {
            this.id = id;
            this.name = name;
            this.money = money;
            this.days = days;
        }
    }

    /** A pay method the server offers: configId 1/2 wap, 3 test, 5/6 in-app; payType 1 WeChat, 2 Alipay. */
    public static class Config {
        final int configId;
        final String name;
        final int payType;
        final int payScene;

        public Config(int configId, String name, int payType, int payScene) {
            this.configId = configId;
            this.name = name;
            this.payType = payType;
            this.payScene = payScene;
        }
    }

    public static class Order {
        public final String outTradeNo;
        final String phone;
        final Plan plan;
        /** "1" unpaid, "2" paid */
        public volatile String payState = "1";
        boolean applied;

        Order(String outTradeNo, String phone, Plan plan) {
            this.outTradeNo = outTradeNo;
            this.phone = phone;
            this.plan = plan;
        }
    }

    public static final List<Plan> plans = new ArrayList<>();
    /** The pay methods offered; a setting of the server, in-app WeChat and Alipay by default. */
    public static final List<Config> configs = new ArrayList<>();
    public static final Map<String, Order> orders = new ConcurrentHashMap<>();
    private static final AtomicLong orderSeq = new AtomicLong(System.currentTimeMillis());

    static {
        plans.add(new Plan(1, "月度会员", 1990, 30));
        plans.add(new Plan(2, "年度会员", 9900, 365));
        plans.add(new Plan(3, "终身会员", 19900, 36500));
        configs.add(new Config(5, "微信支付", 1, 1));
        configs.add(new Config(6, "支付宝支付", 2, 1));
    }

    /** The wap / test pay page of an order: billing is not rebuilt, so it only shows the order. */
    static void page(com.sun.net.httpserver.HttpExchange exchange) throws java.io.IOException {
        Order order = orders.get(exchange.getRequestURI().getPath().substring("/pay/".length()));
        String html = order == null ? "订单不存在" : "订单 " + order.outTradeNo + " " + order.plan.name + " "
                + String.format("%.2f", order.plan.money / 100.0) + "元, " + ("2".equals(order.payState) ? "已支付" : "待支付");
        Backend.send(exchange, order == null ? 404 : 200, "text/html; charset=utf-8",
                ("<html><head><meta charset=\"utf-8\"></head><body>" + html + "</body></html>").getBytes("UTF-8"));
    }

    static void register() {
        Backend.register("getPaySpecs", call -> {
            JSONArray data = new JSONArray();
            for (Plan plan : plans) {
                data.put(new JSONObject().put("id", plan.id).put("specsName", plan.name).put("specsMoney", plan.money)
                        .put("createTime", "2021-01-01 00:00:00").put("isEnable", 1).put("apkNo", "androidqushuiyin")
                        .put("specsDay", plan.days));
            }
            return Backend.ok(data);
        });
        Backend.register("getPayTypeList", call -> {
            JSONArray data = new JSONArray();
            for (Config config : configs) {
                data.put(new JSONObject().put("configId", config.configId).put("configName", config.name)
                        .put("payType", config.payType).put("payScene", config.payScene));
            }
            return Backend.ok(data);
        });
        Backend.register("startPay", call -> {
            if (call.user == null) return Account.notLoggedIn();
            Plan plan = null;
            for (Plan p : plans) {
                if (String.valueOf(p.id).equals(call.get("specsId"))) plan = p;
            }
            Config config = null;
            for (Config c : configs) {
                if (String.valueOf(c.configId).equals(call.get("configId"))) config = c;
            }
            if (plan == null || config == null) {
                return Backend.fail(400, "套餐或支付方式不存在");
            }
            Order order = new Order("VIP" + orderSeq.incrementAndGet(), call.user.phone, plan);
            orders.put(order.outTradeNo, order);
            String amount = String.format("%.2f", plan.money / 100.0);
            JSONObject data = new JSONObject().put("out_trade_no", order.outTradeNo);
            String page = Backend.url() + "pay/" + order.outTradeNo;
            if (config.configId == 5) {
                // The WeChat request carries fixed values and the sign "unsigned". WeChat only
                // accepts a prepay request signed with the merchant's key, so the app's WeChat
                // call cannot complete a payment, and the order stays unpaid.
                data.put("ordersign", new JSONObject().put("appId", "wx_standin_appid").put("partnerId", "1900000109")
                        .put("prepayId", "prepay_" + order.outTradeNo).put("packageValue", "Sign=WXPay")
                        .put("nonceStr", Long.toHexString(orderSeq.get())).put("timeStamp", String.valueOf(System.currentTimeMillis() / 1000))
                        .put("sign", "unsigned").put("extData", "").toString());
            } else if (config.configId == 6) {
                // Alipay's app order string must carry the gateway's method, charset, timestamp
                // and a sign. This one holds only app_id and biz_content, so the Alipay SDK cannot
                // pay it.
                data.put("ordersign", "app_id=standin&biz_content={\"out_trade_no\":\"" + order.outTradeNo
                        + "\",\"total_amount\":\"" + amount + "\",\"subject\":\"" + call.get("subject") + "\"}");
            } else if (config.configId == 3) {
                data.put("url", page);
            } else {
                data.put("ordersign", page);
            }
            return Backend.ok(data);
        });
        Backend.register("queryOrder", call -> {
            Order order = orders.get(call.get("outTradeNo"));
            if (order == null) {
                return Backend.fail(400, "订单不存在");
            }
            synchronized (order) {
                Account.User user = Account.users.get(order.phone);
                if ("2".equals(order.payState) && !order.applied && user != null) {
                    long from = Math.max(System.currentTimeMillis(), user.vipTime);
                    user.vipState = "1";
                    user.vipTime = from + order.plan.days * 24L * 3600 * 1000;
                    user.vipDay = (int) ((user.vipTime - System.currentTimeMillis()) / (24L * 3600 * 1000));
                    order.applied = true;
                }
            }
            return Backend.ok(new JSONObject().put("out_trade_no", order.outTradeNo).put("payState", order.payState));
        });
    }
}
