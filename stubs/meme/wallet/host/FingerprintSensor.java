package meme.wallet.host;

import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.CancellationSignal;

import java.util.concurrent.Executor;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stand-in for the device's fingerprint sensor: keeps the pending prompt with the CryptoObject
 * it was given, lets the host or a test make it succeed (handing that CryptoObject back) or end
 * with a user cancel, and says whether a strong biometric is enrolled.
 */
@Implements(BiometricPrompt.class)
public class FingerprintSensor {
  private static BiometricPrompt.CryptoObject crypto;
  private static Executor executor;
  private static BiometricPrompt.AuthenticationCallback callback;

  /**
   * Unlike the platform BiometricPrompt, no dialog is shown and the CancellationSignal is ignored:
   * the prompt only stores its CryptoObject, executor and callback until touch() or cancel() ends
   * it, and a second call replaces the pending one.
   */
  @Implementation
  protected void authenticate(BiometricPrompt.CryptoObject cryptoObject, CancellationSignal cancel,
      Executor callbackExecutor, BiometricPrompt.AuthenticationCallback authCallback) {
    crypto = cryptoObject;
    executor = callbackExecutor;
    callback = authCallback;
  }

  @Implementation
  protected void authenticate(CancellationSignal cancel, Executor callbackExecutor,
      BiometricPrompt.AuthenticationCallback authCallback) {
    authenticate(null, cancel, callbackExecutor, authCallback);
  }

  /** The finger on the sensor: the pending prompt succeeds. False when no prompt is pending. */
  public static boolean touch() {
    BiometricPrompt.AuthenticationCallback pending = take();
    if (pending == null) return false;
    BiometricPrompt.AuthenticationResult result = ReflectionHelpers.callConstructor(
        BiometricPrompt.AuthenticationResult.class,
        ClassParameter.from(BiometricPrompt.CryptoObject.class, crypto),
        ClassParameter.from(int.class, BiometricPrompt.AUTHENTICATION_RESULT_TYPE_BIOMETRIC));
    executor.execute(() -> pending.onAuthenticationSucceeded(result));
    return true;
  }

  /** The user cancels the pending prompt. False when no prompt is pending. */
  public static boolean cancel() {
    BiometricPrompt.AuthenticationCallback pending = take();
    if (pending == null) return false;
    executor.execute(() -> pending.onAuthenticationError(
        BiometricPrompt.BIOMETRIC_ERROR_USER_CANCELED, "用户取消"));
    return true;
  }

  /** Whether a strong biometric is enrolled. */
  public static void enrolled(boolean yes) {
    ShadowBiometricManager manager =
        Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(BiometricManager.class));
    manager.setCanAuthenticate(yes);
  }

  private static BiometricPrompt.AuthenticationCallback take() {
    BiometricPrompt.AuthenticationCallback pending = callback;
    callback = null;
    return pending;
  }
}
