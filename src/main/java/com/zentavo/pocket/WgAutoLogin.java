/*
 * Stores a campus-login account and password encrypted with an AES/GCM key held in the Android
 * KeyStore, and fills them into a WebView login page. Values live in the kv table of zentavo.db
 * through kvGet and kvPut, and enc/dec wrap and unwrap the joined "user\npassword" text. Both the
 * setup dialog and page filling pass through gate, which runs a biometric or device-credential
 * prompt. Once a prompt succeeds, gate sets a process-wide flag so later calls skip it. Dialog
 * actions, toasts and success callbacks are posted to the main looper through one shared Handler.
 */
package com.zentavo.pocket;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.biometrics.BiometricPrompt;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.text.InputType;
import android.util.Base64;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.security.KeyStore;
import java.util.concurrent.Executor;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * 统一身份认证自动登录（指纹 + Android KeyStore）。
 *
 *   - 存储：账号密码 AES/GCM 加密，密钥在 Android KeyStore
 *   - 填充：检测到登录页后 evaluateJavascript 填 username/password（经 jstr 转义）
 *   - 指纹：每进程会话验证一次，之后再到登录页直接填
 *
 * 有验证码框时只填账号密码，验证码仍由人输。
 */
public class WgAutoLogin {

    /**
     * Alias of the only AES key used here. Changing it makes key() generate a new key, so GCM tag
     * checks on every stored blob would then fail in dec.
     */
    private static final String KS_ALIAS = "wg_cred_key";
    /**
     * Set to true only by a successful authentication callback and never reset here. One pass
     * therefore covers every later setup and fill until the process ends. It is volatile because
     * callbacks and callers may run on different threads.
     */
    private static volatile boolean bioOkThisSession = false;
    /**
     * Main-looper handler shared by toast, the executor returned by main() and both success
     * callbacks.
     */
    private static Handler main = new Handler(Looper.getMainLooper());

    /**
     * Every kv helper opens its own connection and closes it before returning, so no connection is
     * held between calls.
     */
    private static SQLiteDatabase db(Context c) {
        return c.openOrCreateDatabase("zentavo.db", Context.MODE_PRIVATE, null);
    }
    private static void kvPut(Context c, String k, String v) {
        SQLiteDatabase d = db(c);
        // INSERT OR REPLACE overwrites the old value of a repeated key, provided k is the table's
        // unique key. Values are bound as parameters, not spliced into the SQL.
        d.execSQL("INSERT OR REPLACE INTO kv (k,v) VALUES (?,?)", new Object[]{k, v});
        d.close();
    }
    private static String kvGet(Context c, String k) {
        SQLiteDatabase d = db(c);
        Cursor cu = d.rawQuery("SELECT v FROM kv WHERE k=?", new String[]{k});
        // Returns null when no row matches, and callers treat null as "not set".
        String v = cu.moveToFirst() ? cu.getString(0) : null;
        cu.close(); d.close(); return v;
    }

    public static boolean enabled(Context c) {
        // Needs both the switch at "1" and a stored blob. Stopping only writes "0" and keeps cred,
        // so pressing Save again re-enables without retyping the password.
        return "1".equals(kvGet(c, "autoLogin")) && kvGet(c, "cred") != null;
    }

    // ---- Android KeyStore + AES/GCM ----
    private static SecretKey key() throws Exception {
        // Creates the key lazily on first use; later calls fetch the same key by alias. GCM with
        // no padding matches the "AES/GCM/NoPadding" transformation used in enc and dec.
        KeyStore ks = KeyStore.getInstance("AndroidKeyStore"); ks.load(null);
        if (!ks.containsAlias(KS_ALIAS)) {
            KeyGenerator kg = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
            kg.init(new KeyGenParameterSpec.Builder(KS_ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                    .build());
            return kg.generateKey();
        }
        return (SecretKey) ks.getKey(KS_ALIAS, null);
    }
    private static String enc(Context c, String plain) throws Exception {
        Cipher cp = Cipher.getInstance("AES/GCM/NoPadding");
        // No IV is passed, so the cipher generates one at init. Reading it back with getIV is what
        // lets dec rebuild the parameters later.
        cp.init(Cipher.ENCRYPT_MODE, key());
        byte[] iv = cp.getIV(); byte[] ct = cp.doFinal(plain.getBytes("UTF-8"));
        // The blob is base64(iv), then ":", then base64(ciphertext plus GCM tag). The Base64
        // alphabet has no colon, so the first colon always separates the two parts.
        return Base64.encodeToString(iv, Base64.NO_WRAP) + ":" + Base64.encodeToString(ct, Base64.NO_WRAP);
    }
    private static String dec(Context c, String blob) throws Exception {
        // Splits at the colon written by enc. A malformed blob, a different key or altered bytes
        // throw here or at doFinal, and every caller catches Exception.
        int i = blob.indexOf(':');
        byte[] iv = Base64.decode(blob.substring(0, i), Base64.NO_WRAP);
        byte[] ct = Base64.decode(blob.substring(i + 1), Base64.NO_WRAP);
        Cipher cp = Cipher.getInstance("AES/GCM/NoPadding");
        // The 128-bit tag length matches the tag the encrypting cipher appends by default. doFinal
        // checks that tag and throws on a mismatch.
        cp.init(Cipher.DECRYPT_MODE, key(), new GCMParameterSpec(128, iv));
        return new String(cp.doFinal(ct), "UTF-8");
    }

    private static void saveCred(Context c, String user, String pwd) throws Exception {
        // Readers split on the newline with limit 2. The account therefore ends at the first
        // newline, and a password containing newlines comes back whole.
        kvPut(c, "cred", enc(c, user + "\n" + pwd));
        kvPut(c, "autoLogin", "1");
    }

    public static String state(Context c) {
        // Applies the same test as enabled but returns the status label shown to the user instead
        // of a boolean.
        return ("1".equals(kvGet(c, "autoLogin")) && kvGet(c, "cred") != null)
                ? "已开启 · 指纹验证后自动填充" : "未启用";
    }

    // ---------- 设置（存凭据 / 停用 / 指纹确认）----------
    public static void setup(Context ctx) {
        // The dialog opens only after gate passes, because it decrypts the stored account to
        // prefill the field.
        gate(ctx, () -> showSetupDialog(ctx));
    }

    private static void showSetupDialog(Context ctx) {
        LinearLayout box = new LinearLayout(ctx); box.setOrientation(LinearLayout.VERTICAL);
        // Converts 16 dp to pixels using the screen density. For example, density 2.75 gives 44 px
        // side padding and 22 px top padding.
        int pad = (int)(16 * ctx.getResources().getDisplayMetrics().density);
        box.setPadding(pad, pad / 2, pad, 0);
        final EditText user = new EditText(ctx); user.setHint("学号 / 工号");
        final EditText pwd = new EditText(ctx); pwd.setHint("密码（留空 = 沿用已存的）");
        pwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        String existing = "";
        // Prefills only the account, the text before the first newline. Any decrypt failure leaves
        // the field blank instead of blocking the dialog.
        try { String blob = kvGet(ctx, "cred"); if (blob != null) existing = dec(ctx, blob).split("\n", 2)[0]; } catch (Exception ignore) {}
        user.setText(existing);
        box.addView(user); box.addView(pwd);
        AlertDialog.Builder b = new AlertDialog.Builder(ctx)
                .setTitle("自动登录 · 统一身份认证")
                .setMessage("密码经本机加密存储，不进入页面脚本；每次填充前需指纹验证。")
                .setView(box)
                .setPositiveButton("保存", (DialogInterface d, int w) -> {
                    try {
                        String u = user.getText().toString().trim();
                        String p = pwd.getText().toString();
                        String blob = kvGet(ctx, "cred");
                        // An empty password box reuses the stored password, so the account can be
                        // changed alone. With nothing stored, the check below rejects the empty
                        // password.
                        if (p.isEmpty() && blob != null) p = dec(ctx, blob).split("\n", 2)[1];
                        // The account is trimmed but the password is kept exactly as typed, so
                        // spaces in a password survive.
                        if (u.isEmpty() || p.isEmpty()) { toast(ctx, "学号或密码没填全"); return; }
                        saveCred(ctx, u, p);
                        toast(ctx, "已保存，下次到登录页自动填充");
                    } catch (Exception e) { toast(ctx, "没存上：" + e.getMessage()); }
                });
        // The Stop button appears only while auto-login is on, and it leaves the encrypted
        // credential stored.
        if (enabled(ctx)) b.setNeutralButton("停用", (DialogInterface d, int w) -> {
            kvPut(ctx, "autoLogin", "0");
            toast(ctx, "已停用自动登录");
        });
        b.setNegativeButton("取消", null).show();
    }

    // ---------- 指纹门 ----------
    private static void gate(Context ctx, Runnable onPass) {
        // After one success in this process, the action runs at once on the calling thread with no
        // prompt.
        if (bioOkThisSession) { onPass.run(); return; }
        if (Build.VERSION.SDK_INT >= 29) {   // setDeviceCredentialAllowed 自 API 29 起才有
            try {
                BiometricPrompt bp = new BiometricPrompt.Builder(ctx)
                        .setTitle("物光口袋 · 自动登录")
                        .setSubtitle("验证指纹或锁屏密码后继续")
                        .setDeviceCredentialAllowed(true)   // 允许锁屏密码 / PIN 兜底
                        .build();
                // The flag is set before onPass is posted, so a fill that arrives meanwhile also
                // skips the prompt. Error callbacks only show a toast, so onPass runs only after a
                // successful authentication.
                bp.authenticate(new CancellationSignal(), main(), new BiometricPrompt.AuthenticationCallback() {
                    @Override public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult r) {
                        bioOkThisSession = true; main.post(onPass);
                    }
                    @Override public void onAuthenticationError(int code, CharSequence s) { toast(ctx, "没通过验证——自动填充取消"); }
                });
            } catch (Exception e) { toast(ctx, "没法发起验证——自动填充取消"); }   // 拉不起验证 → 不放行
        } else {
            try {
                FingerprintManager fm = (FingerprintManager) ctx.getSystemService(Context.FINGERPRINT_SERVICE);
                // Devices below API 29 use FingerprintManager, which has no PIN fallback. Missing
                // hardware or no enrolled fingerprint cancels the action with a message.
                if (fm != null && fm.isHardwareDetected() && fm.hasEnrolledFingerprints()) {
                    fm.authenticate(null, new CancellationSignal(), 0, new FingerprintManager.AuthenticationCallback() {
                        @Override public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult r) {
                            bioOkThisSession = true; main.post(onPass);
                        }
                        @Override public void onAuthenticationError(int code, CharSequence s) { toast(ctx, "没通过验证——自动填充取消"); }
                    }, null);
                } else toast(ctx, "本机没有可用的指纹——自动填充取消");
            } catch (Exception e) { toast(ctx, "没法发起验证——自动填充取消"); }
        }
    }

    /**
     * Wraps the shared Handler in the Executor that BiometricPrompt.authenticate takes. Each call
     * builds a new wrapper over the same handler.
     */
    private static Executor main() {
        return new Executor() {
            @Override public void execute(Runnable r) { main.post(r); }
        };
    }

    private static void toast(Context ctx, String msg) {
        // Posts to the main looper so callers on any thread, including authentication callbacks,
        // can report a result; the toast uses the application context.
        main.post(() -> Toast.makeText(ctx.getApplicationContext(), msg, Toast.LENGTH_LONG).show());
    }

    // ---------- 填充 ----------
    /** URL 含 authserver/login → 指纹过后注入账号密码。 */
    public static void maybeFill(Context ctx, WebView wv, String url) {
        // Filling happens only while auto-login is enabled and the URL contains
        // "authserver/login". A null URL returns early.
        if (!enabled(ctx) || url == null || !url.contains("authserver/login")) return;
        if (!bioOkThisSession) gate(ctx, () -> doFill(ctx, wv));
        else doFill(ctx, wv);
    }

    private static void doFill(Context ctx, WebView wv) {
        // The blob is read again at fill time, so filling uses whatever was last saved, even if
        // that was after the prompt started.
        String blob = kvGet(ctx, "cred"); if (blob == null) return;
        String u, p;
        // A blob without a newline yields the whole text as the account and an empty password.
        try { String[] s = dec(ctx, blob).split("\n", 2); u = s[0]; p = s.length > 1 ? s[1] : ""; }
        catch (Exception e) { toast(ctx, "凭据解不开——到「我的 → 自动登录」重新录入"); return; }
        // 填表 + 尽量点登录。验证码页填完账号密码即停（不自动点，留给人输验证码）。
        // 账号密码经 jstr 转义成 JS 字符串字面量后注入。
        String js = "(function(){try{"
                + "var u=document.getElementById('username')||document.querySelector('input[name=username]');"
                + "var p=document.getElementById('password')||document.querySelector('input[name=password]');"
                + "if(!u||!p)return 'noform';"
                + "u.value=" + jstr(u) + ";p.value=" + jstr(p) + ";"
                + "var cap=document.getElementById('capcha')||document.querySelector('input[name=captcha]')||document.getElementById('captchaResponse');"
                + "if(cap){cap.focus();return 'captcha';}"  // 有验证码框 → 停，人输
                + "var b=document.getElementById('idchecklogin')||document.querySelector('.auth_login_btn')||"
                + "document.querySelector('button[type=submit]')||document.getElementById('login');"
                + "if(b){b.click();return 'submitted';}"
                + "return 'filled';"
                + "}catch(e){return 'err:'+e.message;}})()";
        // The script finds each field by id first, then by name. If a captcha input exists, it
        // focuses that input and stops before clicking login; otherwise it clicks the first login
        // button it finds. Its status string is not read here, and a null WebView skips injection.
        if (wv != null) wv.evaluateJavascript(js, null);
    }

    /** Java 字符串转义成单引号 JS 字符串字面量 */
    private static String jstr(String s) {
        // Wraps the text in single quotes and puts a backslash before each quote, backslash, CR
        // and LF. For example, a'b\c becomes 'a\'b\\c'; all other characters pass through
        // unchanged.
        StringBuilder sb = new StringBuilder("'");
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            if (ch == '\'' || ch == '\\' || ch == '\n' || ch == '\r') sb.append('\\');
            sb.append(ch);
        }
        return sb.append('\'').toString();
    }
}
