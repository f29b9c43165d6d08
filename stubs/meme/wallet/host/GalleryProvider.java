package meme.wallet.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the device's gallery (the media store provider), which Robolectric lacks: keeps the
 * rows it is given and writes each image's bytes to a file under target/gallery, named by its id
 * and display name, so that the host and the tests can look at what was saved.
 */
public class GalleryProvider extends ContentProvider {
  public static final File DIR = new File("target/gallery");
  public static final Map<Long, ContentValues> ROWS = new ConcurrentHashMap<>();
  private static final AtomicLong NEXT_ID = new AtomicLong();

  public static File fileOf(Uri uri) {
    long id = ContentUris.parseId(uri);
    return new File(DIR, id + "-" + ROWS.get(id).getAsString(MediaStore.MediaColumns.DISPLAY_NAME));
  }

  @Override
  public boolean onCreate() {
    return DIR.mkdirs() || DIR.isDirectory();
  }

  @Override
  public Uri insert(Uri uri, ContentValues values) {
    long id = NEXT_ID.incrementAndGet();
    ROWS.put(id, new ContentValues(values));
    return ContentUris.withAppendedId(uri, id);
  }

  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    if (!ROWS.containsKey(ContentUris.parseId(uri))) throw new FileNotFoundException(uri.toString());
    return ParcelFileDescriptor.open(fileOf(uri), ParcelFileDescriptor.parseMode(mode));
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    return ROWS.remove(ContentUris.parseId(uri)) == null ? 0 : 1;
  }

  /**
   * Unlike the media store, which answers queries with a cursor over its rows and reports MIME
   * types, this stub returns null from query and getType, and update changes nothing and reports 0
   * rows.
   */
  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    return null;
  }

  @Override
  public String getType(Uri uri) {
    return null;
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    return 0;
  }
}
