/*
 * Saves images through PhotoSaver.save and reads them back through the content resolver from the
 * gallery provider that ConsoleHost sets up. It checks the byte-for-byte copy, the file extension
 * and the rejection of data that does not give an image.
 */
package meme.wallet.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import android.util.Base64;

import java.io.InputStream;

import meme.wallet.host.ConsoleHost;
import meme.wallet.host.GalleryProvider;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PhotoSaverTest {
  /**
   * A PNG as bare base64, with no data: prefix.
   */
  private static final String PNG =
      "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==";

  @Test
  public void savesAPngToTheGalleryByteForByte() throws Exception {
    ConsoleHost host = new ConsoleHost().start();
    JSONObject answer = host.call("PhotoSaver.save", new JSONObject().put("data", PNG).toString());
    assertTrue(answer.toString(), answer.getBoolean("success"));
    Uri uri = Uri.parse(answer.getJSONObject("data").getString("uri"));
    try (InputStream in = RuntimeEnvironment.getApplication().getContentResolver().openInputStream(uri)) {
      assertArrayEquals(Base64.decode(PNG, Base64.DEFAULT), in.readAllBytes());
    }
    // The .png name follows from mimeOf recognising the PNG signature, not from anything the call
    // sent.
    assertTrue(GalleryProvider.fileOf(uri).getName().endsWith(".png"));
  }

  @Test
  public void rejectsMissingEmptyAndNonImageData() throws Exception {
    ConsoleHost host = new ConsoleHost().start();
    // Every case must answer INVALID. A missing data option defaults to "" and empty data gives no
    // bytes. A payload that is not an image fails mimeOf, and in the last case the data: prefix is
    // cut before the decoder fails on "%%%".
    for (String options : new String[] {"{}", "{\"data\":\"\"}", "{\"data\":\"aGVsbG8gd29ybGQ=\"}",
        "{\"data\":\"data:image/png;base64,%%%\"}"}) {
      JSONObject answer = host.call("PhotoSaver.save", options);
      assertEquals(options, "INVALID", answer.getJSONObject("error").getString("code"));
    }
  }
}
