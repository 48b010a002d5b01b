package server.routes;

import org.json.JSONArray;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Iterator;
import java.util.UUID;

import javax.crypto.Cipher;

import server.Answer;
import server.Exchange;
import server.StandInServer;

/**
 * Routes of part P3 (account and home) of the stand-in backend: sign-in by password or OTP, the
 * signed-in user's info, the organisation's configuration and what the app loads right after
 * sign-in. The password comes RSA-encrypted with the public key that fetchauthmode hands out; an
 * OTP is made by sendotp and printed, standing for the SMS.
 */
public class P3AccountRoutes implements StandInServer.Routes {

    private final KeyPair keys;
    private final SecureRandom random = new SecureRandom();

    public P3AccountRoutes() throws GeneralSecurityException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keys = generator.generateKeyPair();
    }

    @Override
    public void register(StandInServer server) {
        server.get("access/v1/countrycode/", exchange -> Answer.ok(exchange.store().list("country_codes")));

        // status "0": password sign-in, "1": OTP sign-in
        server.get("access/v1/fetchauthmode/", exchange -> {
            JSONObject user = findUser(exchange, exchange.param("user"), exchange.param("mobile_extension"));
            if (user == null) return Answer.error(400, "This user is not registered");
            return Answer.ok(new JSONObject()
                    .put("status", "otp".equals(user.optString("auth_mode")) ? "1" : "0")
                    .put("token_id", UUID.randomUUID().toString())
                    .put("public_key", Base64.getEncoder().encodeToString(keys.getPublic().getEncoded())));
        });

        server.post("access/v1/sendotp/", exchange -> {
            String contact = exchange.param("email_id") != null ? exchange.param("email_id") : exchange.param("mobile_number");
            JSONObject user = findUser(exchange, contact, exchange.param("mobile_extension"));
            if (user == null) return Answer.error(400, "This user is not registered");
            String otp = String.format("%06d", random.nextInt(1_000_000));
            user.put("pending_otp", otp);
            System.out.println("stand-in server: OTP for " + contact + " is " + otp);
            return Answer.ok("OTP sent", null);
        });

        server.post("access/v1/login/", exchange -> {
            JSONObject user = findUser(exchange, exchange.param("user"), exchange.param("mobile_extension"));
            if (user == null) return Answer.error(400, "This user is not registered");
            if (exchange.param("otp") != null) {
                if (!exchange.param("otp").equals(user.optString("pending_otp", null))) return Answer.error(400, "Incorrect OTP");
                user.remove("pending_otp");
            } else if (!user.optString("password").equals(decrypt(exchange.param("password")))) {
                return Answer.error(400, "Incorrect password");
            }
            String[] session = exchange.store().signIn(user);
            JSONObject details = new JSONObject().put("org_id", user.getString("org_id")).put("has_role", user.optBoolean("has_role"));
            return Answer.ok("Login successful", new JSONObject().put("status", "0").put("details", details))
                    .header("MELRODEX-CID", session[0]).header("MELRODEX-TOKEN", session[1]);
        });

        server.get("access/v1/getuserinfo/", exchange -> {
            JSONObject user = exchange.user();
            if (user == null) return Answer.error(401, "Please login again.");
            return Answer.ok(new JSONObject().put("user_info", shown(user)));
        });

        server.post("access/v1/logout/", exchange -> Answer.ok("Logged out", null));
    }

    /** The user whose email, or mobile number with that extension, is the login id; or null. */
    private static JSONObject findUser(Exchange exchange, String loginId, String mobileExtension) {
        if (loginId == null) return null;
        JSONArray users = exchange.store().list("users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.optJSONObject(i);
            if (loginId.equalsIgnoreCase(user.optString("email_id"))) return user;
            if (loginId.equals(user.optString("mobile_number"))
                    && (mobileExtension == null || mobileExtension.equals(user.optString("mobile_extension")))) return user;
        }
        return null;
    }

    /** The password the app encrypted with the public key; null when it isn't one. */
    private String decrypt(String encrypted) {
        if (encrypted == null) return null;
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            cipher.init(Cipher.DECRYPT_MODE, keys.getPrivate());
            return new String(cipher.doFinal(Base64.getMimeDecoder().decode(encrypted)), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            return null;
        }
    }

    /** The user as the app is shown it: without the password and the pending OTP. */
    private static JSONObject shown(JSONObject user) throws org.json.JSONException {
        JSONObject shown = new JSONObject();
        for (Iterator<String> keys = user.keys(); keys.hasNext(); ) {
            String key = keys.next();
            if (!key.equals("password") && !key.equals("pending_otp") && !key.equals("auth_mode")) shown.put(key, user.get(key));
        }
        return shown;
    }
}
