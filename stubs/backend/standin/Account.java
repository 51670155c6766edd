/*
 * Stand-in for the app's backend: accounts, passwords, SMS codes and tokens (see Backend). The SMS gateway is not
 * rebuilt: a code sent by sendSms is written to the server's log.
 */
package standin;

import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class Account {

    public static class User {
        public final String phone;
        public final String userCode;
        public String password;
        public String name;
        public String url = "";
        public String gender = "1";
        public String birthDay = "";
        public String vipState = "0";
        public long vipTime;
        public int vipDay;

        User(String phone, String password, String name, String gender) {
            this.phone = phone;
            this.password = password;
            this.name = name;
            this.gender = gender.isEmpty() ? "1" : gender;
            this.userCode = String.valueOf(100000 + users.size());
        }

        JSONObject info() throws Exception {
            return new JSONObject().put("userCode", userCode).put("userPhone", phone).put("userName", name)
                    .put("userUrl", url).put("vipState", vipState).put("vipTime", vipTime == 0 ? "" : String.valueOf(vipTime))
                    .put("vipDay", String.valueOf(vipDay)).put("gender", gender).put("birthDay", birthDay);
        }
    }

    /** A code sent by sendSms, known by its serial number smsNo. */
    public static class Sms {
        public final String phone;
        public final String code;

        Sms(String phone, String code) {
            this.phone = phone;
            this.code = code;
        }
    }

    public static final Map<String, User> users = new ConcurrentHashMap<>();
    public static final Map<String, String> tokens = new ConcurrentHashMap<>();
    public static final Map<String, Sms> smsCodes = new ConcurrentHashMap<>();
    private static final SecureRandom random = new SecureRandom();

    static User byToken(String token) {
        String phone = token == null ? null : tokens.get(token);
        return phone == null ? null : users.get(phone);
    }

    static void register() {
        Backend.register("getAppAd", call -> Backend.ok(Backend.array(new JSONObject()
                .put("switchStatus", "1").put("switchUrl", "").put("switchRemark", "1"))));
        Backend.register("sendSms", call -> {
            String phone = call.get("phone");
            if (!phone.matches("1\\d{10}")) {
                return Backend.fail(400, "手机号格式不正确");
            }
            String code = String.format("%06d", random.nextInt(1000000));
            String smsNo = UUID.randomUUID().toString();
            smsCodes.put(smsNo, new Sms(phone, code));
            Backend.log("SMS to " + phone + ": " + code);
            return Backend.ok(smsNo);
        });
        Backend.register("register", call -> {
            String phone = call.get("phone");
            if (!smsMatches(call)) {
                return Backend.fail(400, "验证码错误");
            }
            if (users.containsKey(phone)) {
                return Backend.fail(400, "该手机号已注册");
            }
            if (call.get("password").isEmpty()) {
                return Backend.fail(400, "密码不能为空");
            }
            users.put(phone, new User(phone, call.get("password"), call.get("nickname"), call.get("sex")));
            return Backend.ok("");
        });
        Backend.register("login2", call -> {
            User user = users.get(call.get("phone"));
            if (user == null) {
                return Backend.fail(400, "用户不存在");
            }
            if (user.password.isEmpty() || !user.password.equals(call.get("password"))) {
                return Backend.fail(400, "密码错误");
            }
            return login(user);
        });
        Backend.register("smsLogin", call -> {
            if (!smsMatches(call)) {
                return Backend.fail(400, "验证码错误");
            }
            String phone = call.get("phone");
            User user = users.get(phone);
            if (user == null) {
                user = new User(phone, call.get("password"), call.get("nickname"), call.get("sex"));
                users.put(phone, user);
            }
            return login(user);
        });
        // 本机号码一键登录需要运营商网关验证 token, 这里没有运营商网关
        Backend.register("quickLogin", call -> Backend.fail(500, "无法验证本机号码"));
        Backend.register("getUserData", call -> call.user == null ? notLoggedIn()
                : Backend.ok(new JSONObject().put("token", call.exchange.getRequestHeaders().getFirst("tokenid"))
                .put("userInfo", call.user.info())));
        Backend.register("updatePwd", call -> {
            if (call.user == null) return notLoggedIn();
            if (call.get("password").isEmpty()) {
                return Backend.fail(400, "密码不能为空");
            }
            call.user.password = call.get("password");
            return Backend.ok("");
        });
        Backend.register("updateUserData", call -> {
            if (call.user == null) return notLoggedIn();
            if (call.get("nickname").isEmpty()) {
                return Backend.fail(400, "昵称不能为空");
            }
            call.user.name = call.get("nickname");
            call.user.gender = call.get("sex");
            call.user.birthDay = call.get("birthDay");
            if (!call.get("userUrl").isEmpty()) {
                call.user.url = call.get("userUrl");
            }
            return Backend.ok("");
        });
        Backend.register("removeAccount", call -> {
            if (call.user == null) return notLoggedIn();
            if (!call.user.phone.equals(call.get("userPhone"))) {
                return Backend.fail(400, "只能注销自己的账号");
            }
            users.remove(call.user.phone);
            tokens.values().removeIf(phone -> phone.equals(call.user.phone));
            return Backend.ok("");
        });
    }

    static JSONObject notLoggedIn() throws Exception {
        return Backend.fail(401, "请先登录");
    }

    private static boolean smsMatches(Backend.Call call) {
        Sms sms = smsCodes.get(call.get("smsNo"));
        if (sms == null || !sms.phone.equals(call.get("phone")) || !sms.code.equals(call.get("smsCode"))) {
            return false;
        }
        smsCodes.remove(call.get("smsNo"));
        return true;
    }

    private static JSONObject login(User user) throws Exception {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, user.phone);
        return Backend.ok(new JSONObject().put("token", token).put("userInfo", user.info()));
    }
}
