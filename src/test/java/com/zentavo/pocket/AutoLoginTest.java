package com.zentavo.pocket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;

import java.lang.reflect.Field;
import java.security.Security;

import keystore.AndroidKeyStoreProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowToast;

/** Auto-login setup and fill (JOBS 10, 11), through MainActivity's bridge and WebView. */
@RunWith(RobolectricTestRunner.class)
public class AutoLoginTest {

    private static final String LOGIN = "https://sso.example.edu/authserver/login?service=x";

    private MainActivity activity;
    private MainActivity.Bridge bridge;

    @Before
    public void setUp() throws Exception {
        if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(new AndroidKeyStoreProvider());
        newProcess();
        activity = MainActivityTest.start();
        bridge = MainActivityTest.bridge(activity);
    }

    /** The fingerprint holds for one process; each test starts as a new one. */
    private static void newProcess() throws Exception {
        Field ok = WgAutoLogin.class.getDeclaredField("bioOkThisSession");
        ok.setAccessible(true);
        ok.setBoolean(null, false);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens setup from the page, passes the fingerprint if asked, and gives the dialog. */
    private AlertDialog openSetup() {
        bridge.autoLoginSetup();
        idle();
        if (ShadowBiometricPrompt.getCurrentPrompt() != null) {
            ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
            idle();
        }
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void save(String user, String pwd) {
        AlertDialog d = openSetup();
        LinearLayout box = (LinearLayout) shadowOf(d).getView();
        ((EditText) box.getChildAt(0)).setText(user);
        ((EditText) box.getChildAt(1)).setText(pwd);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private String kv(String k) {
        SQLiteDatabase db = activity.openOrCreateDatabase("zentavo.db", Context.MODE_PRIVATE, null);
        Cursor c = db.rawQuery("SELECT v FROM kv WHERE k=?", new String[]{k});
        String v = c.moveToFirst() ? c.getString(0) : null;
        c.close(); db.close();
        return v;
    }

    @Test
    public void setupAsksForTheFingerprintThenSavesEncryptedCredentials() {
        bridge.autoLoginSetup();
        idle();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        idle();
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        ShadowAlertDialog.getLatestAlertDialog().dismiss();

        save("2023001", "p'a\\ss");
        assertEquals("已开启 · 指纹验证后自动填充", bridge.autoLoginState());
        assertFalse(kv("cred").contains("p'a\\ss"));
        assertFalse(kv("cred").contains("2023001"));
    }

    @Test
    public void emptyFieldIsRefusedAndStopTurnsItOff() {
        save("2023001", "");
        assertEquals("学号或密码没填全", ShadowToast.getTextOfLatestToast());
        assertEquals("未启用", bridge.autoLoginState());

        save("2023001", "secret");
        openSetup().getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        assertEquals("已停用自动登录", ShadowToast.getTextOfLatestToast());
        assertEquals("未启用", bridge.autoLoginState());
    }

    private String finishLoading(String url) {
        WebView web = MainActivityTest.web(activity);
        web.loadUrl(url);
        shadowOf(web).performSuccessfulPageLoadClientCallbacks();
        idle();
        return shadowOf(web).getLastEvaluatedJavascript();
    }

    @Test
    public void loginPageIsFilledAfterTheFingerprintWithEscapedValues() throws Exception {
        save("2023001", "p'a\\ss");
        newProcess();

        assertNull(finishLoading("https://sso.example.edu/portal"));
        assertNull(finishLoading(LOGIN));   // waits for the fingerprint
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        idle();
        String js = shadowOf(MainActivityTest.web(activity)).getLastEvaluatedJavascript();
        assertTrue(js, js.contains("u.value='2023001';p.value='p\\'a\\\\ss';"));
    }

    @Test
    public void loginPageIsNotFilledWhenAutoLoginIsOff() {
        assertNull(finishLoading(LOGIN));
        assertNull(ShadowBiometricPrompt.getCurrentPrompt());
    }
}
