/*
 * Decodes a base64 image sent from the page and checks its leading bytes to pick PNG or JPEG. It
 * then inserts the image into MediaStore's image collection and answers with the new content uri.
 * When the data does not decode to a recognised image, save rejects with INVALID before touching
 * the gallery. A failed insert or write answers ERROR.
 */
package meme.wallet.app;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.IOException;
import java.io.OutputStream;

// 把前端传来的 base64 图片（PNG 或 JPEG，可带 data: 前缀）存入系统相册的 Pictures 目录。
@CapacitorPlugin(name = "PhotoSaver")
public class PhotoSaverPlugin extends Plugin {

  // PNG and JPEG are told apart by their first bytes; anything else gives null.
  private static String mimeOf(byte[] b) {
    // A PNG needs more than 8 bytes and a JPEG more than 3. Bytes are masked with 0xff because
    // Java bytes are signed and would never equal values above 0x7f.
    if (b.length > 8 && (b[0] & 0xff) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G') return "image/png";
    if (b.length > 3 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8 && (b[2] & 0xff) == 0xff) return "image/jpeg";
    return null;
  }

  @PluginMethod
  public void save(PluginCall call) {
    String data = call.getString("data", "");
    int comma = data.indexOf(";base64,");
    // Only a data:image/ prefix is cut, keeping what follows the 8 characters of ";base64,". For
    // "data:image/png;base64,AAAA" this leaves "AAAA"; any other text goes to the decoder
    // unchanged.
    if (data.startsWith("data:image/") && comma > 0) data = data.substring(comma + 8);
    byte[] bytes;
    try {
      // Malformed base64 throws here. Mapping it to an empty array lets mimeOf return null, so it
      // gets the same INVALID answer as empty or non-image data.
      bytes = Base64.decode(data, Base64.DEFAULT);
    } catch (IllegalArgumentException e) {
      bytes = new byte[0];
    }
    String mime = mimeOf(bytes);
    if (mime == null) {
      call.reject("图片数据无效", "INVALID");
      return;
    }
    ContentValues values = new ContentValues();
    values.put(MediaStore.Images.Media.DISPLAY_NAME,
        "wallet_" + System.currentTimeMillis() + ("image/png".equals(mime) ? ".png" : ".jpg"));
    values.put(MediaStore.Images.Media.MIME_TYPE, mime);
    // RELATIVE_PATH exists only from Android 10 (Q); on older versions the column is not set.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
    }
    ContentResolver resolver = getContext().getContentResolver();
    Uri uri = null;
    try {
      uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
      // insert may return null; throwing sends that case through the same reject path as a write
      // failure.
      if (uri == null) throw new IOException("相册拒绝写入");
      try (OutputStream out = resolver.openOutputStream(uri)) {
        out.write(bytes);
      }
    } catch (Exception e) {
      // 写失败时删掉已建的空条目。
      if (uri != null) resolver.delete(uri, null, null);
      call.reject("保存失败", "ERROR", e);
      return;
    }
    JSObject ret = new JSObject();
    ret.put("uri", uri.toString());
    call.resolve(ret);
  }
}
