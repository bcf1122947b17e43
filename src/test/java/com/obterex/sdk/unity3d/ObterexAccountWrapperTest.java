/*
 * Drives the static Unity account bridge against the local passport server and checks each reply
 * by reading what UnityPlayer logged under its tag as "GameObject|method|message". setUp starts
 * the config, BI and passport servers and the launcher activity. It names the game object
 * "Account" and opens a session that must report no login. next() walks the log with a cursor, so
 * each message is consumed once and in order. Tests chain logins, binds, key refreshes and native
 * dialogs, and read every reply they trigger before the next step.
 */
package com.obterex.sdk.unity3d;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;

import com.obterex.sdk.ObterexError;
import com.obterex.sdk.ObterexSdkTest;
import com.obterex.sdk.utils.ContextUtils;
import com.obterex.sdk.utils.LocalStorageUtils;
import com.obterex.sdk.utils.RuntimeConstantsUtils;
import com.unity3d.player.UnityPlayer;
import com.vk.api.sdk.VK;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import standin.BiLogServer;
import standin.ConfigCentre;
import standin.LoopbackServer;
import standin.Passport;

/** The account bridge as Unity calls it, against the passport stand-in; each check is what Unity gets. */
@RunWith(RobolectricTestRunner.class)
public class ObterexAccountWrapperTest {
    private Activity activity;
    /**
     * Index of the next unread log line under UnityPlayer.TAG. It only grows within a test.
     */
    private int seen;

    @Before
    public void setUp() throws Exception {
        ConfigCentre.start();
        BiLogServer.start();
        Passport.start();
        activity = ObterexSdkTest.startLauncher(); // it hands its activity results on
        ObterexAccountWrapper.setGameObject("Account");
        ObterexAccountWrapper.openSession();
        assertEquals("OnAccountOpenSession|{\"is_logged_in\":false}", next());
    }

    /** The next message Unity gets, "method|message". */
    private String next() throws InterruptedException {
        // Waits for a line beyond the cursor, takes it and advances. The prefix check fails the
        // test if a message went to another game object.
        ObterexSdkTest.await(() -> ShadowLog.getLogsForTag(UnityPlayer.TAG).size() > seen);
        String line = ShadowLog.getLogsForTag(UnityPlayer.TAG).get(seen++).msg;
        assertTrue(line, line.startsWith("Account|"));
        return line.substring("Account|".length());
    }

    /** The next message's JSON; it must go to that method. */
    private JSONObject next(String method) throws Exception {
        String line = next();
        assertTrue(line, line.startsWith(method + "|"));
        // Skips the method name plus one for the "|" separator: "OnAccountLoginSuccess|{...}"
        // yields the JSON after the bar.
        return new JSONObject(line.substring(method.length() + 1));
    }

    /** VK's sign-in page, started for a result, answers with that user to the launcher activity. */
    private void vkSignsIn(int userId) {
        // Runs pending main-thread work so the sign-in page has been started before it is looked
        // up.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult page = shadowOf(activity).getNextStartedActivityForResult();
        // The token is built from the id, so user 777 signs in with "vk-token-777".
        shadowOf(activity).receiveResult(page.intent, Activity.RESULT_OK,
                new Intent().putExtra(VK.EXTRA_USER_ID, userId).putExtra(VK.EXTRA_ACCESS_TOKEN, "vk-token-" + userId));
    }

    @Test
    public void openFindsTheStoredSessionAgain() throws Exception {
        // The no-argument login creates an express account and marks it new with "1".
        ObterexAccountWrapper.login();
        JSONObject session = next("OnAccountLoginSuccess");
        assertEquals("1", session.getString("is_new_user"));
        assertEquals("express", session.getString("account_type"));
        assertTrue(ObterexAccountWrapper.isUserLoggedIn());
        assertEquals(session.getString("session_key"), ObterexAccountWrapper.getFpUserSessionKey());

        // The game starts again: the stored session, checked by the region's passport, is current.
        ObterexAccountWrapper.openGlobalSession();
        assertEquals("OnAccountOpenSession|{\"is_logged_in\":true}", next());
        // Opening the global session moves the passport endpoint to "/passport/global" under the
        // loopback base URL.
        assertEquals(LoopbackServer.BASE_URL + "/passport/global", RuntimeConstantsUtils.getPassportClientEndpoint());
        ObterexAccountWrapper.login();
        assertEquals(session.getString("fpid"), next("OnAccountLoginSuccess").getString("fpid"));
        // BI events arrive asynchronously, so both are awaited before their details are read.
        ObterexSdkTest.await(() -> BiLogServer.event("check_token") != null && BiLogServer.event("login_passport") != null);
        assertEquals("success", BiLogServer.event("check_token").getJSONObject("detail").getString("status"));
        assertEquals("login_express", BiLogServer.event("login_passport").getJSONObject("detail").getString("action"));
    }

    @Test
    public void eachLoginFormLogsAnAccountIn() throws Exception {
        // login(0) logs in by device. After createNewExpressAccount, login(0) returns the created
        // account with is_new_user "0", so the device login now resolves to the latest express
        // account.
        ObterexAccountWrapper.login(0);
        String device = next("OnAccountLoginSuccess").getString("fpid");
        ObterexAccountWrapper.createNewExpressAccount();
        JSONObject created = next("OnAccountLoginSuccess");
        assertNotEquals(device, created.getString("fpid"));
        assertEquals("1", created.getString("is_new_user"));
        ObterexAccountWrapper.login(0);
        JSONObject again = next("OnAccountLoginSuccess");
        assertEquals(created.getString("fpid"), again.getString("fpid"));
        assertEquals("0", again.getString("is_new_user"));
        // Takes an explicit passport endpoint, a game id with its key from the config centre, a
        // channel and a BI name, and yields yet another fpid.
        ObterexAccountWrapper.createNewAccountInFp(LoopbackServer.BASE_URL + "/passport", "1001",
                ConfigCentre.GAME_KEYS.get("1001"), "googleplay", "koa.bi");
        assertNotEquals(created.getString("fpid"), next("OnAccountLoginSuccess").getString("fpid"));

        ObterexAccountWrapper.registerWithEmail("ann@koa.example", "secret1");
        String ann = next("OnAccountLoginSuccess").getString("fpid");
        ObterexAccountWrapper.loginWithEmail("ann@koa.example", "secret1");
        JSONObject email = next("OnAccountLoginSuccess");
        assertEquals(ann, email.getString("fpid"));
        assertEquals("email", email.getString("account_type"));

        ObterexAccountWrapper.loginWithU8("u8koa", "12345", "u8-token");
        JSONObject u8 = next("OnAccountLoginSuccess");
        assertEquals("1", u8.getString("is_new_user"));
        assertEquals(u8.getString("fpid"), ContextUtils.getCurrentUser().getUid());
        // The locally stored "created_ts" record holds the fpid of the latest U8 login.
        assertEquals(u8.getString("fpid"), new JSONObject(LocalStorageUtils.retrieve("created_ts", "{}")).getString("fpid"));
        // No log line anywhere may contain the U8 token text.
        assertFalse("the token is not logged", ShadowLog.getLogs().stream().anyMatch(log -> log.msg.contains("u8-token")));

        // A passport answer without the optional new-user flag is a login of a known user.
        LoopbackServer.handle(Passport.PATH, exchange -> LoopbackServer.reply(exchange, 200,
                "{\"status\":1,\"data\":{\"fpid\":\"fp9\",\"session_key\":\"key9\"}}"));
        ObterexAccountWrapper.loginWithU8("u8koa", "12345", "u8-token");
        // The missing flag is added last, after fpid and session_key, as "0".
        assertEquals("{\"fpid\":\"fp9\",\"session_key\":\"key9\",\"is_new_user\":\"0\"}", next("OnAccountLoginSuccess").toString());
    }

    @Test
    public void registerResetAndThePassportsErrorCodes() throws Exception {
        ObterexAccountWrapper.registerWithEmail("bob@koa.example", "pw1");
        // Registering logs the user in at once, and the reply carries the email under bindings.
        assertEquals("bob@koa.example", next("OnAccountLoginSuccess").getJSONObject("bindings").getString("email"));
        ObterexAccountWrapper.resetPassword("bob@koa.example");
        assertEquals("OnAccountResetPasswordSuccess|bob@koa.example", next());

        ObterexAccountWrapper.resetPassword("nobody@koa.example");
        // Error replies carry the error's toJsonString after the method name.
        assertEquals("OnAccountResetPasswordError|" + ObterexError.AccountNotFound.toJsonString(), next());
        ObterexAccountWrapper.registerWithEmail("bob@koa.example", "pw2");
        assertEquals("OnAccountLoginError|" + ObterexError.AccountEmailRegistered.toJsonString(), next());
        ObterexAccountWrapper.loginWithEmail("bob@koa.example", "pw2");
        assertEquals("OnAccountLoginError|" + ObterexError.AccountWrongCredentials.toJsonString(), next());
    }

    @Test
    public void logoutAndCleanSessionEndTheSession() throws Exception {
        ObterexAccountWrapper.login();
        next("OnAccountLoginSuccess");
        ObterexAccountWrapper.logout();
        // Logout sends an empty message after the separator, and the session key reads as an empty
        // string, not null.
        assertEquals("OnAccountLogout|", next());
        assertFalse(ObterexAccountWrapper.isUserLoggedIn());
        assertEquals("", ObterexAccountWrapper.getFpUserSessionKey());
        ObterexAccountWrapper.openSession();
        assertEquals("OnAccountOpenSession|{\"is_logged_in\":false}", next());

        ObterexAccountWrapper.login();
        next("OnAccountLoginSuccess");
        // The next message read is openSession's, so cleanSession sends nothing to Unity ahead of
        // it.
        ObterexAccountWrapper.cleanSession();
        assertFalse(ObterexAccountWrapper.isUserLoggedIn());
        ObterexAccountWrapper.openSession();
        assertEquals("OnAccountOpenSession|{\"is_logged_in\":false}", next());
    }

    @Test
    public void bindAndUnbindAnEmail() throws Exception {
        ObterexAccountWrapper.login();
        String fpid = next("OnAccountLoginSuccess").getString("fpid");
        // Bind type 1 takes a JSON with email and password. A later email login returns the same
        // fpid, so the email now leads to the express account.
        ObterexAccountWrapper.bind(1, "{\"email\":\"cat@koa.example\",\"password\":\"pw\"}");
        assertEquals("cat@koa.example", next("OnAccountBindAccountSuccess").getJSONObject("bindings").getString("email"));
        ObterexAccountWrapper.loginWithEmail("cat@koa.example", "pw");
        assertEquals(fpid, next("OnAccountLoginSuccess").getString("fpid"));

        // Unbinding an address that is not bound fails with AccountNotBound. unbind(1) without an
        // address succeeds and leaves bindings empty.
        ObterexAccountWrapper.unbind(1, "dog@koa.example");
        assertEquals("OnAccountUnbindAccountError|" + ObterexError.AccountNotBound.toJsonString(), next());
        ObterexAccountWrapper.unbind(1);
        assertEquals(0, next("OnAccountUnbindAccountSuccess").getJSONObject("bindings").length());
    }

    @Test
    public void socialAuthLoginAndBindGoThroughTheHelper() throws Exception {
        VK.USERS.put(777, new String[]{"Ivan", "Petrov"});
        // Type 3 opens VK's sign-in page, which vkSignsIn then answers.
        ObterexAccountWrapper.socialAuth(3);
        vkSignsIn(777);
        JSONObject user = next("OnSocialAuthSuccessCallback");
        assertEquals("777", user.getString("uid"));
        assertEquals("Ivan Petrov", user.getString("name"));

        ObterexAccountWrapper.login();
        String fpid = next("OnAccountLoginSuccess").getString("fpid");
        // The bind with no arguments shows a chooser listing vk and wechat, and item 0 picks vk.
        ObterexAccountWrapper.bind();
        ShadowAlertDialog chooser = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertArrayEquals(new CharSequence[]{"vk", "wechat"}, chooser.getItems());
        chooser.clickOnItem(0);
        vkSignsIn(777);
        assertEquals("777", next("OnAccountBindAccountSuccess").getJSONObject("bindings").getString("vk"));

        ObterexAccountWrapper.logout();
        assertEquals("OnAccountLogout|", next());
        // After logout, a VK login finds the account the VK user was bound to and returns its
        // fpid.
        ObterexAccountWrapper.loginWithSocial(3);
        vkSignsIn(777);
        assertEquals(fpid, next("OnSocialAuthSuccessCallback").getString("fpid"));
        ObterexAccountWrapper.getCurrentUserSocialInfo();
        assertEquals("OnGetCurrentUserSocialInfo|777", next());

        // WeChat is not installed: the switch fails and the VK session stays.
        ObterexAccountWrapper.switchAccount(4);
        assertEquals("OnAccountSwitchAccountError|" + ObterexError.WechatLoginFailed.toJsonString(), next());
        assertTrue(ObterexAccountWrapper.isUserLoggedIn());
        // Facebook has no helper; MG and the FP window are not in this build.
        ObterexAccountWrapper.login(2);
        assertEquals("OnAccountLoginError|" + ObterexError.SocialHelperUnavailable.toJsonString(), next());
        ObterexAccountWrapper.loginWithMG();
        assertEquals("OnAccountLoginError|" + ObterexError.MGLoginUnavailable.toJsonString(), next());
        ObterexAccountWrapper.loginWithFPWindow();
        assertEquals("OnAccountLoginError|" + ObterexError.FPLoginUnavailable.toJsonString(), next());
    }

    @Test
    public void sessionKeyRefreshVerifyAndAnExpiredKey() throws Exception {
        ObterexAccountWrapper.login();
        JSONObject old = next("OnAccountLoginSuccess");
        // The refreshed key differs from the login's key and becomes the current one.
        ObterexAccountWrapper.refreshSessionKey();
        String key = next("OnRefreshSessionKeySuccessCallback").getString("session_key");
        assertNotEquals(old.getString("session_key"), key);
        assertEquals(key, ObterexAccountWrapper.getFpUserSessionKey());
        // The verify call goes to the URL passed in and answers with the current fpid under data.
        ObterexAccountWrapper.verifyCurrentFPAccount(LoopbackServer.BASE_URL + "/passport/verify");
        assertEquals(old.getString("fpid"), next("OnVerifyFPAccountCallBack").getJSONObject("data").getString("fpid"));

        // A stored session whose key the passport has replaced no longer opens, and is dropped.
        LocalStorageUtils.save("obterex_session", old.toString());
        ObterexAccountWrapper.openSession();
        assertEquals("OnAccountOpenSession|{\"is_logged_in\":false}", next());
        // The rejected session is removed from storage, not just ignored.
        assertEquals(null, LocalStorageUtils.retrieve("obterex_session", null));
    }

    @Test
    public void unreachablePassportKeepsTheStoredSession() throws Exception {
        ObterexAccountWrapper.login();
        next("OnAccountLoginSuccess");
        // From here every passport call answers 503. Refresh then fails with
        // FailedToConnectToAccountServer, and openSession reports no login with that error in
        // error_msg. The stored session stays, unlike a key the passport rejected.
        LoopbackServer.handle(Passport.PATH, exchange -> LoopbackServer.reply(exchange, 503, ""));
        ObterexAccountWrapper.refreshSessionKey();
        assertEquals("OnRefreshSessionKeyErrorCallback|" + ObterexError.FailedToConnectToAccountServer.toJsonString(), next());
        ObterexAccountWrapper.openSession();
        JSONObject open = next("OnAccountOpenSession");
        assertFalse(open.getBoolean("is_logged_in"));
        assertEquals(ObterexError.FailedToConnectToAccountServer.toJsonString(), open.getString("error_msg"));
        assertTrue(LocalStorageUtils.retrieve("obterex_session", null) != null);
    }

    @Test
    public void userCentreAndAccountManagerAreNativeDialogs() throws Exception {
        ObterexAccountWrapper.login();
        JSONObject session = next("OnAccountLoginSuccess");
        ObterexAccountWrapper.showUserCenter();
        AlertDialog centre = ShadowAlertDialog.getLatestAlertDialog();
        // The user centre's message shows the fpid and the login type, "express" here.
        assertTrue(shadowOf(centre).getMessage().toString().contains("FPID: " + session.getString("fpid") + "\nLogged in with: express"));
        // Closing through the negative button sends the whole session JSON back to Unity.
        centre.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals(session.toString(), next("OnAccountCloseUserCenter").toString());

        ObterexAccountWrapper.showAccountManagerView();
        // Lets the dialog show before it is looked up. Its neutral button logs out, sending a
        // manager callback with the action and fpid, and then the logout message.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        assertEquals("{\"action\":\"logout\",\"fpid\":\"" + session.getString("fpid") + "\"}", next("OnAccountManagerCallback").toString());
        assertEquals("OnAccountLogout|", next());
    }
}
