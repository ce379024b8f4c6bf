/*
 * Creates a camera capture target in the app cache, hands its content URI to a camera app, and
 * afterwards downsizes the captured JPEG in place. create makes the cache file and its
 * FileProvider URI, intent builds the capture request that writes to that URI, taken checks
 * whether anything was written, and shrink rewrites the file. Callers use them in that order, and
 * shrink touches only the file.
 */
package ir.renneza.app;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** One cached camera photo. */
final class CameraPhoto {
  /**
   * Cap in pixels for the longer side of the stored photo after shrink.
   */
  private static final int MAX_SIDE = 2400;
  private final File file;
  /**
   * Content URI of file, given to the camera app and later returned to the page as the picked
   * file.
   */
  final Uri uri;

  private CameraPhoto(File file, Uri uri) { this.file = file; this.uri = uri; }

  /** Returns null if the cache file cannot be created. */
  static CameraPhoto create(Context context) {
    try {
      File dir = new File(context.getCacheDir(), "camera");
      // Stops with null when the directory neither exists nor can be made.
      if (!dir.isDirectory() && !dir.mkdirs()) return null;
      // Abandoned captures must not grow the cache forever; drop those older than an hour.
      long stale = System.currentTimeMillis() - 60 * 60 * 1000L;
      File[] old = dir.listFiles();
      // 60*60*1000 is 3,600,000 ms, so any file last modified more than an hour ago is deleted;
      // listFiles gives null on an I/O error, in which case cleanup is skipped.
      if (old != null) for (File file : old) if (file.lastModified() < stale) file.delete();
      File file = File.createTempFile("photo-", ".jpg", dir);
      // getUriForFile throws IllegalArgumentException when the file lies outside the provider's
      // configured paths, and that is turned into null.
      return new CameraPhoto(file, FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file));
    } catch (IOException | IllegalArgumentException e) { return null; }
  }

  // The clip data carries the URI grant to the camera app.
  Intent intent() {
    Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
    intent.setClipData(ClipData.newRawUri("", uri));
    intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
    return intent;
  }

  /**
   * A zero-length file means the camera wrote nothing, for example because the capture was
   * cancelled.
   */
  boolean taken() { return file.length() > 0; }

  /**
   * Scales the photo down to at most MAX_SIDE pixels on its long side, applies
   * the EXIF rotation and re-compresses it. Best effort: on failure or when out
   * of memory the original file is kept.
   */
  void shrink() {
    try {
      int rotation = 0;
      // Orientation values other than the three rotations, flips included, leave rotation at 0.
      switch (new ExifInterface(file.getPath()).getAttributeInt(ExifInterface.TAG_ORIENTATION, 1)) {
        case ExifInterface.ORIENTATION_ROTATE_90: rotation = 90; break;
        case ExifInterface.ORIENTATION_ROTATE_180: rotation = 180; break;
        case ExifInterface.ORIENTATION_ROTATE_270: rotation = 270; break;
        default: break;
      }
      BitmapFactory.Options bounds = new BitmapFactory.Options();
      bounds.inJustDecodeBounds = true;
      BitmapFactory.decodeFile(file.getPath(), bounds);
      int large = Math.max(bounds.outWidth, bounds.outHeight);
      // A zero or negative bound means the file did not decode as an image, so it is left
      // unchanged.
      if (large <= 0) return;
      BitmapFactory.Options decode = new BitmapFactory.Options();
      decode.inSampleSize = 1;
      // Sampling only halves at powers of two, leaving up to ~4800 px; scaling
      // the decoded bitmap gives the intended <=MAX_SIDE cap at any input size.
      while (large / (decode.inSampleSize * 2) >= MAX_SIDE) decode.inSampleSize *= 2;
      Bitmap bitmap = BitmapFactory.decodeFile(file.getPath(), decode);
      if (bitmap == null) return;
      // Never enlarges: images already within MAX_SIDE keep factor 1.
      float factor = Math.min(1.0f, MAX_SIDE / (float) Math.max(bitmap.getWidth(), bitmap.getHeight()));
      Matrix matrix = new Matrix();
      matrix.postScale(factor, factor);
      matrix.postRotate(rotation);
      // Scaling and rotation happen in one filtered createBitmap pass, so the copy already has its
      // final size and orientation.
      Bitmap rotated = Bitmap.createBitmap(
          bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
      // Replace the original by rename so a failed write never destroys it.
      File out = new File(file.getPath() + ".tmp");
      boolean saved;
      try (FileOutputStream stream = new FileOutputStream(out)) {
        saved = rotated.compress(Bitmap.CompressFormat.JPEG, 86, stream);
      }
      // On a failed compress or rename the temporary file is removed and the original stays as it
      // was.
      if (!saved || !out.renameTo(file)) out.delete();
    } catch (IOException | OutOfMemoryError ignored) {}
  }
}
