/* The file chooser's intent, its answers and the camera photo's shrink. */
package ir.renneza.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.WebChromeClient.FileChooserParams;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/**
 * Overrides choose() to capture the chooser intent the app starts, then inspects the wrapped
 * picker intent and sends results back through the activity.
 */
public class FileChooserTest extends AppTest {
  @Test
  public void imageOnlyInputsGetTheCameraAndOthersAnyType() throws Exception {
    start();
    // Accept values are split at commas and trimmed, so "image/png, image/jpeg" gives two MIME
    // types. The ".heic" extension is left out of EXTRA_MIME_TYPES, and since every entry is an
    // image the camera intent is offered, writing to the app's FileProvider.
    List<Uri[]> first = choose(FileChooserParams.MODE_OPEN_MULTIPLE, "image/png, image/jpeg", ".heic");
    Intent picker = picker();
    assertEquals("image/*", picker.getType());
    assertArrayEquals(new String[]{"image/png", "image/jpeg"}, picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
    assertTrue(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
    Intent camera = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
    assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
    assertTrue(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT).toString().startsWith("content://ir.renneza.app.fileprovider/"));

    // Opening a new chooser while the first is still open answers the first exactly once, with
    // null.
    choose(FileChooserParams.MODE_OPEN, "image/*,application/pdf");
    assertEquals(1, first.size());
    assertNull(first.get(0));
    picker = picker();
    assertEquals("*/*", picker.getType());
    assertFalse(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, true));
    assertNull(chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS));

    choose(FileChooserParams.MODE_OPEN, "");
    assertEquals("*/*", picker().getType());
    assertNull(picker().getStringArrayExtra(Intent.EXTRA_MIME_TYPES));
  }

  @Test
  public void answersAreClipDataOrNullOnCancelAndUntakenPhoto() throws Exception {
    start();
    List<Uri[]> answers = choose(FileChooserParams.MODE_OPEN_MULTIPLE, "*/*");
    Uri first = Uri.parse("content://documents/1"), second = Uri.parse("content://documents/2");
    // ClipData items become the answer in their order: first, then second.
    ClipData clip = ClipData.newRawUri("", first);
    clip.addItem(new ClipData.Item(second));
    Intent data = new Intent();
    data.setClipData(clip);
    answer(Activity.RESULT_OK, data);
    assertArrayEquals(new Uri[]{first, second}, answers.get(0));

    answers = choose(FileChooserParams.MODE_OPEN, "*/*");
    answer(Activity.RESULT_CANCELED, null);
    assertNull(answers.get(0));

    answers = choose(FileChooserParams.MODE_OPEN, "image/*");
    // RESULT_OK with no data on an image input that offered the camera answers null, because no
    // photo was written to the camera file.
    answer(Activity.RESULT_OK, null);
    assertNull(answers.get(0));
  }

  @Test
  public void noPickerAnswersNullWithAToast() throws Exception {
    start();
    // Makes starting an activity that nothing resolves fail, so the chooser cannot open and the
    // page is answered at once.
    shadowOf(activity.getApplication()).checkActivities(true);
    List<Uri[]> answers = choose(FileChooserParams.MODE_OPEN, "*/*");
    assertNull(answers.get(0));
    assertEquals("برنامه‌ای برای انتخاب عکس پیدا نشد", ShadowToast.getTextOfLatestToast());
  }

  @Test
  @GraphicsMode(GraphicsMode.Mode.NATIVE)
  public void takenPhotoIsShrunkTo2400AndTurnedByItsExif() throws Exception {
    start();
    List<Uri[]> answers = choose(FileChooserParams.MODE_OPEN, "image/*");
    Intent camera = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
    // Opening the chooser has already made one empty file in cache/camera for the camera to write
    // into.
    File[] files = new File(activity.getCacheDir(), "camera").listFiles();
    assertEquals(1, files.length);
    try (FileOutputStream out = new FileOutputStream(files[0])) {
      // Worked case: a 3000×1000 photo has its long side cut to 2400, a factor of 0.8, giving
      // 2400×800. EXIF rotation by 90 then gives 800 wide and 2400 high.
      Bitmap.createBitmap(3000, 1000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
    }
    ExifInterface exif = new ExifInterface(files[0].getPath());
    exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
    exif.saveAttributes();
    answer(Activity.RESULT_OK, null);
    // Waits for background threads and tasks posted to the main thread, so the shrunk photo and
    // its answer are in place before they are read.
    Launcher.settle();
    // The answer is the camera's output URI, so the shrunk photo is written back over the same
    // file.
    assertEquals(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT), answers.get(0)[0]);
    BitmapFactory.Options bounds = new BitmapFactory.Options();
    bounds.inJustDecodeBounds = true;
    BitmapFactory.decodeFile(files[0].getPath(), bounds);
    assertEquals(800, bounds.outWidth);
    assertEquals(2400, bounds.outHeight);
  }

  private Intent chooser;

  @Override
  List<Uri[]> choose(int mode, String... accept) {
    List<Uri[]> answers = super.choose(mode, accept);
    if (shadowOf(activity).peekNextStartedActivityForResult() != null)
      chooser = shadowOf(activity).peekNextStartedActivityForResult().intent;
    return answers;
  }

  private Intent picker() { return chooser.getParcelableExtra(Intent.EXTRA_INTENT); }

  /**
   * Takes the oldest unanswered started-for-result intent, so answers pair with choosers in the
   * order they were opened.
   */
  private void answer(int result, Intent data) {
    shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, result, data);
  }
}
