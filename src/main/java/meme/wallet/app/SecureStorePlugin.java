/*
 * Keeps a small fixed set of string entries encrypted at rest for the web layer, and shows the
 * confirmation dialog before a wallet is removed. get, set and remove each pass the call through
 * name() first, which rejects a disallowed entry name and returns null. set encrypts with the
 * AES/GCM key from key() and writes the ciphertext and IV side by side under key and key + ".iv".
 * get reads both back and decrypts them with the same key. confirmRemoveWallet shares removeDialog
 * with handleOnDestroy, so only one removal dialog is open at a time and a destroyed plugin still
 * settles the pending call.
 */
package meme.wallet.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

// 以 Android 钥系统中的 AES/GCM 钥加密条目，密文与 IV 存于私有偏好；另提供删除钱包的确认对话框。
@CapacitorPlugin(name = "SecureStore")
public class SecureStorePlugin extends Plugin {
    private static final String PREFS = "meme.wallet.app.device"; // 只装密文与 IV
    private static final String KEYSTORE = "AndroidKeyStore";
    /**
     * One alias names the single key used for every entry, so losing it makes every stored
     * ciphertext unreadable, and get then wipes each entry as it is read.
     */
    private static final String KEY_ALIAS = "meme.wallet.app.device";
    // 允许读写的键；可带 @<scope> 后缀。
    private static final Set<String> KEYS = new HashSet<>(Arrays.asList(
            "social-token", "dm-key", "chat-key", "agent-remember", "agent-token"));
    /**
     * Set on the UI thread while a removal dialog is up and cleared in its dismiss listener;
     * non-null and showing means a request is still pending.
     */
    private AlertDialog removeDialog;

    private SharedPreferences prefs() {
        return getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    // AES/GCM 钥：不存在时在钥系统中生成。
    private SecretKey key() throws Exception {
        KeyStore ks = KeyStore.getInstance(KEYSTORE);
        // The Android key store must be loaded, with null parameters, before it can be queried. On
        // first use the alias is missing and a 256-bit key is generated under it, and later calls
        // return that same key.
        ks.load(null);
        if (ks.containsAlias(KEY_ALIAS)) {
            KeyStore.SecretKeyEntry entry =
                    (KeyStore.SecretKeyEntry) ks.getEntry(KEY_ALIAS, null);
            return entry.getSecretKey();
        }
        KeyGenerator gen =
                KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE);
        // GCM with no padding matches the "AES/GCM/NoPadding" transformation used in get and set.
        gen.init(new KeyGenParameterSpec.Builder(KEY_ALIAS,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setKeySize(256)
                .build());
        return gen.generateKey();
    }

    // 校验条目名：基名须在白名单内，@ 右侧的 scope 须为 3–16 位小写字母数字且不为 default。
    // 不合格时拒绝调用并返回 null。
    private String name(PluginCall call) {
        String key = call.getString("key");
        // Everything before the first '@' is the base name and everything after it is the scope.
        // "dm-key@abc1" passes with base "dm-key" and scope "abc1". "dm-key@" gives an empty scope
        // and "dm-key@a@b" gives "a@b", and both fail the pattern.
        String base = key == null ? null : key.indexOf('@') >= 0
                ? key.substring(0, key.indexOf('@')) : key;
        String scope = key == null || key.indexOf('@') < 0
                ? null : key.substring(key.indexOf('@') + 1);
        if (key == null || !KEYS.contains(base)
                || scope != null && (!scope.matches("[a-z0-9]{3,16}")
                || "default".equals(scope))) {
            // Callers must stop after a null return, because the call has already been rejected
            // here.
            call.reject("不允许的条目", "INVALID");
            return null;
        }
        return key;
    }

    @PluginMethod
    public void get(PluginCall call) {
        String key = name(call);
        if (key == null) return;
        // Ciphertext and IV only work as a pair; if either is missing the call resolves with no
        // value field.
        String b64 = prefs().getString(key, null);
        String iv = prefs().getString(key + ".iv", null);
        JSObject ret = new JSObject();
        if (b64 != null && iv != null) {
            try {
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                // 128 is the GCM tag length in bits. A wrong key, altered ciphertext or mismatched
                // IV makes doFinal throw rather than return wrong text.
                cipher.init(Cipher.DECRYPT_MODE, key(),
                        new GCMParameterSpec(128, Base64.decode(iv, Base64.NO_WRAP)));
                ret.put("value", new String(
                        cipher.doFinal(Base64.decode(b64, Base64.NO_WRAP)),
                        StandardCharsets.UTF_8));
            } catch (Exception e) {
                // 解不开的旧密文直接清掉，之后可重新写入。
                prefs().edit().remove(key).remove(key + ".iv").apply();
            }
        }
        // Resolves on every path, including after a failed decrypt, so an empty object means the
        // entry is either absent or was unreadable.
        call.resolve(ret);
    }

    // 加密落盘该条目，每次加密使用新的 IV。
    @PluginMethod
    public void set(PluginCall call) {
        String key = name(call);
        if (key == null) return;
        String value = call.getString("value");
        if (value == null) {
            call.reject("缺少内容", "INVALID");
            return;
        }
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is passed, so the cipher creates a fresh one at init and getIV reads it back
            // below; this is how each write gets a new IV.
            cipher.init(Cipher.ENCRYPT_MODE, key());
            byte[] ct = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
            // Both strings go through one editor and are applied together, so ciphertext and IV
            // are written as a pair; apply writes to disk asynchronously.
            prefs().edit()
                    .putString(key, Base64.encodeToString(ct, Base64.NO_WRAP))
                    .putString(key + ".iv",
                            Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP))
                    .apply();
            call.resolve();
        } catch (Exception e) {
            call.reject("保存失败", "ERROR", e);
        }
    }

    // 删除钱包前用模态对话框二次确认；只有点了删除才 resolve，其余关闭方式都 reject。
    @PluginMethod
    public void confirmRemoveWallet(PluginCall call) {
        Activity activity = getActivity();
        if (activity == null) {
            call.reject("无法显示确认", "BUSY");
            return;
        }
        // A missing or empty lang falls back to the first system locale; any tag starting with
        // "zh" selects the Chinese texts.
        String requestedLang = call.getString("lang", "");
        boolean zh = requestedLang.isEmpty()
                ? getContext().getResources().getConfiguration().getLocales().get(0)
                        .getLanguage().startsWith("zh")
                : requestedLang.startsWith("zh");
        String address = call.getString("address", "");
        // Only a full 0x-prefixed 40-hex-digit address is shown, cut to its first six and last
        // four characters (substring(38) of 42 characters), for example "0x1234…abcd". Anything
        // else gives no address line.
        String addressLine = address.matches("0x[0-9a-fA-F]{40}")
                ? address.substring(0, 6) + "…" + address.substring(38) + "\n\n" : "";

        // Dialogs must be built and shown on the UI thread. The activity state is checked again
        // there because it may have changed since the call arrived.
        activity.runOnUiThread(() -> {
            if (activity.isFinishing() || activity.isDestroyed()) {
                call.reject("无法显示确认", "BUSY");
                return;
            }
            if (removeDialog != null && removeDialog.isShowing()) {
                call.reject(zh ? "正在处理上一个删除请求" : "Still handling the previous request.", "BUSY");
                return;
            }
            // A one-element array lets the button lambda change a flag the dismiss listener reads,
            // because lambdas capture only effectively final locals.
            final boolean[] confirmed = {false};
            AlertDialog dialog = new AlertDialog.Builder(activity,
                    android.R.style.Theme_DeviceDefault_Light_Dialog_Alert)
                    .setTitle(zh ? "从这台手机删除钱包？" : "Remove this wallet from this phone?")
                    .setMessage(addressLine + (zh
                            ? "删除后要用助记词或私钥才能恢复，没备份就找不回来。"
                            : "You can only restore it with its recovery phrase or private key. Without a backup it cannot be recovered."))
                    .setNegativeButton(zh ? "取消" : "Cancel", null)
                    .setPositiveButton(zh ? "删除" : "Remove", (d, which) -> confirmed[0] = true)
                    .create();
            removeDialog = dialog;
            // Dismiss fires for every way the dialog closes: Cancel, back, touching outside, or
            // Remove. The positive button listener runs before it, so only Remove leads to
            // resolve.
            dialog.setOnDismissListener(d -> {
                removeDialog = null;
                if (confirmed[0]) call.resolve();
                else call.reject("已取消", "CANCELLED");
            });
            dialog.show();
        });
    }

    @Override
    protected void handleOnDestroy() {
        // Dismissing runs the dismiss listener, which rejects the pending call as cancelled unless
        // Remove was already pressed.
        if (removeDialog != null) removeDialog.dismiss();
        super.handleOnDestroy();
    }

    // 清除该条目的密文与 IV。
    @PluginMethod
    public void remove(PluginCall call) {
        String key = name(call);
        if (key == null) return;
        // Removing an absent entry does nothing and still resolves.
        prefs().edit().remove(key).remove(key + ".iv").apply();
        call.resolve();
    }
}
