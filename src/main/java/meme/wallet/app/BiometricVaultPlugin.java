/*
 * Keeps one password per slot behind strong-biometric authentication. store makes a fresh
 * AES-256/GCM Keystore key, and prompt then shows a biometric dialog whose CryptoObject unlocks
 * the encrypt cipher; the ciphertext and IV go into that slot's preferences. retrieve rebuilds a
 * decrypt cipher from the saved IV and runs the same prompt to recover the password. slotOf, alias
 * and prefs derive every key alias and preference file from one checked slot name, and wipe
 * removes both together.
 */
package meme.wallet.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/// Stores the password encrypted by an Android Keystore key that requires a
/// biometric authentication (`setUserAuthenticationRequired`). The encrypted
/// blob lives in private SharedPreferences; only the biometric-gated cipher
/// can decrypt it. Enabling stores the credential, unlocking prompts
/// fingerprint → decrypt → password. Enrolling a new biometric permanently
/// invalidates the key.
///
/// Each slot (`slot`, the "default" slot uses the unsuffixed alias) has its
/// own key and preferences, so several passwords can be bound independently.
@CapacitorPlugin(name = "BiometricVault")
public class BiometricVaultPlugin extends Plugin {
  private static final String KEYSTORE = "AndroidKeyStore";
  private static final String KEY_ALIAS = "meme.wallet.app.biometric-vault";
  /**
   * The preference file name uses the same base as the key alias, and both get the same slot
   * suffix, so a slot's key and data pair up.
   */
  private static final String PREFS = "meme.wallet.app.biometric-vault";
  private static final String P_DATA = "data";
  private static final String P_IV = "iv";
  // BIOMETRIC_STRONG (15); the device must have a strong biometric enrolled.
  private static final int AUTHENTICATORS = androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_STRONG;

  private interface WithCipher { void run(Cipher cipher) throws Exception; }

  /// 校验 slot（仅小写字母数字，3–16 位），非法则落回 default。
  private static String slotOf(PluginCall call) {
    String s = call.getString("slot", "default");
    // For example, "abc1" is kept, while "AB", "a" or a 17-character name falls back to default.
    return s != null && s.matches("[a-z0-9]{3,16}") ? s : "default";
  }

  private static String suffix(String slot) {
    // For default this gives "", so the plain alias and preference file are used; slot "abc" gives
    // "@abc", so both names end in "@abc".
    return "default".equals(slot) ? "" : "@" + slot;
  }

  private static String alias(String slot) {
    return KEY_ALIAS + suffix(slot);
  }

  private SharedPreferences prefs(String slot) {
    return getContext().getSharedPreferences(PREFS + suffix(slot), Context.MODE_PRIVATE);
  }

  private boolean available() {
    BiometricManager m = BiometricManager.from(getContext());
    // Only BIOMETRIC_SUCCESS counts; any other result, such as no enrolled biometric or no
    // hardware, makes the plugin report unavailable.
    return m.canAuthenticate(AUTHENTICATORS) == BiometricManager.BIOMETRIC_SUCCESS;
  }

  private boolean exists(String slot) {
    SharedPreferences p = prefs(slot);
    // A slot counts as enabled when both ciphertext and IV are saved; the Keystore key itself is
    // checked only in retrieve.
    return p.contains(P_DATA) && p.contains(P_IV);
  }

  private String biometry() {
    PackageManager pm = getContext().getPackageManager();
    // 粗粒度区分：有指纹传感器报 fingerprint，否则报 biometric。
    return pm.hasSystemFeature(PackageManager.FEATURE_FINGERPRINT) ? "fingerprint" : "biometric";
  }

  @PluginMethod
  public void status(PluginCall call) {
    String slot = slotOf(call);
    JSObject ret = new JSObject();
    ret.put("available", available());
    ret.put("biometry", biometry());
    // enabled looks only at the saved preferences, so it can read true after the key was
    // invalidated; retrieve notices this and wipes the slot.
    ret.put("enabled", exists(slot));
    call.resolve(ret);
  }

  @PluginMethod
  public void store(PluginCall call) {
    String slot = slotOf(call);
    String password = call.getString("password");
    if (password == null || password.isEmpty()) {
      call.reject("密码为空", "INVALID");
      return;
    }
    if (!available()) {
      call.reject("设备未录入指纹或不支持", "UNAVAILABLE");
      return;
    }
    SecretKey key;
    Cipher cipher;
    try {
      // createKey deletes the slot's existing key and saved password first, so calling store again
      // disables the slot, even if this prompt is then cancelled.
      key = createKey(slot);
      cipher = Cipher.getInstance("AES/GCM/NoPadding");
      // The cipher is set up in encrypt mode before the prompt so that it can be passed as the
      // CryptoObject; with an auth-bound key, doFinal works only after the prompt succeeds.
      cipher.init(Cipher.ENCRYPT_MODE, key);
    } catch (Exception e) {
      call.reject("无法创建密钥：" + e.getMessage(), "ERROR");
      return;
    }
    final byte[] plain = password.getBytes(StandardCharsets.UTF_8);
    prompt(call, "开启指纹解锁", cipher, authed -> {
      // The Keystore chose the IV at init, so it is read back with getIV after encryption and
      // saved beside the ciphertext, both as Base64 with no line breaks.
      byte[] encrypted = authed.doFinal(plain);
      prefs(slot).edit()
          .putString(P_DATA, Base64.encodeToString(encrypted, Base64.NO_WRAP))
          .putString(P_IV, Base64.encodeToString(authed.getIV(), Base64.NO_WRAP))
          .apply();
      JSObject ret = new JSObject();
      ret.put("enabled", true);
      call.resolve(ret);
    });
  }

  @PluginMethod
  public void retrieve(PluginCall call) {
    String slot = slotOf(call);
    String reason = call.getString("reason", "解锁钱包");
    if (!exists(slot)) {
      call.reject("未开启或已失效", "NOT_FOUND");
      return;
    }
    Cipher cipher;
    try {
      KeyStore ks = KeyStore.getInstance(KEYSTORE);
      ks.load(null);
      SecretKey key = (SecretKey) ks.getKey(alias(slot), null);
      if (key == null) {
        // 密钥不存在 —— 清掉残留数据。
        wipe(slot);
        call.reject("未开启或已失效", "NOT_FOUND");
        return;
      }
      byte[] iv = Base64.decode(prefs(slot).getString(P_IV, ""), Base64.NO_WRAP);
      cipher = Cipher.getInstance("AES/GCM/NoPadding");
      // Decryption must use the tag length the ciphertext was made with; 128 bits is assumed here.
      cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(128, iv));
    } catch (KeyPermanentlyInvalidatedException e) {
      // 密钥已永久失效（如新录入了指纹）—— 清掉。
      wipe(slot);
      call.reject("生物识别已失效", "NOT_FOUND");
      return;
    } catch (Exception e) {
      call.reject("读取失败：" + e.getMessage(), "ERROR");
      return;
    }
    // If the saved data is corrupt, GCM's tag check makes doFinal throw inside the callback, and
    // prompt turns that into an ERROR rejection.
    final byte[] encrypted = Base64.decode(prefs(slot).getString(P_DATA, ""), Base64.NO_WRAP);
    prompt(call, reason, cipher, authed -> {
      String password = new String(authed.doFinal(encrypted), StandardCharsets.UTF_8);
      JSObject ret = new JSObject();
      ret.put("password", password);
      call.resolve(ret);
    });
  }

  @PluginMethod
  public void clear(PluginCall call) {
    wipe(slotOf(call));
    JSObject ret = new JSObject();
    ret.put("enabled", false);
    call.resolve(ret);
  }

  /**
   * Preferences are cleared first and Keystore errors are swallowed, so wipe never fails its
   * caller; a key left behind is replaced by the next store.
   */
  private void wipe(final String slot) {
    prefs(slot).edit().clear().apply();
    try {
      KeyStore ks = KeyStore.getInstance(KEYSTORE);
      ks.load(null);
      ks.deleteEntry(alias(slot));
    } catch (Exception ignored) {}
  }

  private SecretKey createKey(final String slot) throws Exception {
    KeyStore ks = KeyStore.getInstance(KEYSTORE);
    ks.load(null);
    // The old key and data are removed before a new key is generated, so a slot never holds
    // ciphertext from an earlier key.
    ks.deleteEntry(alias(slot));
    prefs(slot).edit().clear().apply();
    KeyGenParameterSpec.Builder builder =
        new KeyGenParameterSpec.Builder(alias(slot), KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .setUserAuthenticationRequired(true)
            .setInvalidatedByBiometricEnrollment(true);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      // On Android 11 and later, a zero timeout means each cipher operation needs its own
      // strong-biometric authentication; a device credential is not accepted.
      builder.setUserAuthenticationParameters(0, KeyProperties.AUTH_BIOMETRIC_STRONG);
    }
    KeyGenerator gen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEYSTORE);
    gen.init(builder.build());
    return gen.generateKey();
  }

  private void prompt(final PluginCall call, final String title, final Cipher cipher, final WithCipher then) {
    // BiometricPrompt has to be built and shown on the main thread, and plugin methods may run off
    // it, so the whole step is posted there.
    getActivity().runOnUiThread(() -> {
      BiometricPrompt bp = new BiometricPrompt(getActivity(), ContextCompat.getMainExecutor(getContext()),
          new BiometricPrompt.AuthenticationCallback() {
            // Only success or error settles the call; a finger that doesn't match goes to
            // onAuthenticationFailed, which isn't overridden here, and the dialog keeps waiting.
            @Override
            public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
              BiometricPrompt.CryptoObject crypto = result.getCryptoObject();
              // A prompt started with a CryptoObject should hand it back; with no cipher nothing
              // can be encrypted or decrypted, so the call fails.
              if (crypto == null || crypto.getCipher() == null) {
                call.reject("验证结果无效", "ERROR");
                return;
              }
              try {
                then.run(crypto.getCipher());
              } catch (Exception e) {
                call.reject("处理失败：" + e.getMessage(), "ERROR");
              }
            }

            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
              // A dismissed dialog, the negative button and system cancellation map to CANCELLED
              // so JavaScript can fall back to typing the password; lockouts and other errors map
              // to ERROR.
              boolean cancelled = errorCode == BiometricPrompt.ERROR_USER_CANCELED
                  || errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON
                  || errorCode == BiometricPrompt.ERROR_CANCELED;
              call.reject(errString.toString(), cancelled ? "CANCELLED" : "ERROR");
            }
          });
      // A negative button text is required when only biometric authenticators are allowed; without
      // it, build throws.
      BiometricPrompt.PromptInfo info = new BiometricPrompt.PromptInfo.Builder()
          .setTitle(title)
          .setNegativeButtonText("输入密码")
          .setAllowedAuthenticators(AUTHENTICATORS)
          .build();
      bp.authenticate(info, new BiometricPrompt.CryptoObject(cipher));
    });
  }
}
