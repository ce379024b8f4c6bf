/* Push sync, the store it rests on, the worker, and push taps. */
package ir.renneza.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;

import androidx.work.ListenableWorker;
import androidx.work.testing.TestWorkerBuilder;

import java.util.List;
import java.util.concurrent.Executors;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * Calls PushSync, PushStore and PushWorker directly against the recording server, and checks push
 * taps through started activities.
 */
public class PushTest extends AppTest {
  /**
   * A second well-formed id, distinct from ID.
   */
  private static final String OTHER = "6a7b8c9d0e1f2a3b4c5d6e7f";
  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * Built on the same application PushSync is given, so it reads and writes the same stored lists
   * and key.
   */
  private final PushStore store = new PushStore(app);

  @Test
  public void syncSendsTheDeviceStateAndShowsEachItemOnce() throws Exception {
    answer = "{\"items\":[{\"id\":\"" + ID + "\",\"title\":\"سفارش\",\"body\":\"ارسال شد\",\"link\":\"/orders\"}]}";
    // Worked flow: the first body reports opened [OTHER] and received []. The server returns ID,
    // which is shown, then a second body reports received [ID] with opened already cleared.
    store.add("opened", OTHER);
    assertTrue(PushSync.run(app, true));

    JSONObject first = bodies.get(0);
    assertEquals("1.0", first.getString("version"));
    assertEquals(35, first.getInt("sdk"));
    assertTrue(first.getBoolean("allowed"));
    assertTrue(first.getBoolean("foreground"));
    assertEquals("[]", first.getJSONArray("received").toString());
    assertEquals("[\"" + OTHER + "\"]", first.getJSONArray("opened").toString());
    assertEquals("[\"" + ID + "\"]", bodies.get(1).getJSONArray("received").toString());
    assertEquals("[]", bodies.get(1).getJSONArray("opened").toString());

    List<Notification> shown = shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications();
    assertEquals(1, shown.size());
    assertEquals(R.drawable.ic_notification, shown.get(0).getSmallIcon().getResId());
    Intent tap = shadowOf(shown.get(0).contentIntent).getSavedIntent();
    assertEquals("ir.renneza.app.OPEN_PUSH", tap.getAction());
    assertEquals(ID, tap.getStringExtra("push_id"));
    assertEquals("/orders", tap.getStringExtra("push_link"));
    // After cancelAll, the same answer shows nothing, because ID is already recorded as shown.
    // Across both runs there are four requests, each carrying the same device key.
    app.getSystemService(NotificationManager.class).cancelAll();
    assertTrue(PushSync.run(app, false));
    assertTrue(shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
    assertEquals(List.of(store.key(), store.key(), store.key(), store.key()), keys);
    assertFalse(bodies.get(2).getBoolean("foreground"));
  }

  @Test
  public void idsAreKeptUntilTheServerAnswers200WithItems() throws Exception {
    store.add("received", ID);
    store.add("opened", OTHER);
    status = 500;
    // A 500, and a 200 whose body is not JSON, both return false and keep both lists untouched.
    // Only a 200 with an items array clears them.
    assertFalse(PushSync.run(app, true));
    status = 200;
    answer = "<html>busy</html>";
    assertFalse(PushSync.run(app, true));
    assertEquals(List.of(ID), store.list("received"));
    assertEquals(List.of(OTHER), store.list("opened"));
    answer = "{\"items\":[]}";
    assertTrue(PushSync.run(app, true));
    assertTrue(store.list("received").isEmpty());
    assertTrue(store.list("opened").isEmpty());
  }

  @Test
  public void atMost50IdsAreSentATime() throws Exception {
    // With 120 queued ids, the 50 oldest are sent and removed on success, leaving 70 that begin at
    // index 50. "%024x" makes 24-digit hex ids.
    for (int index = 0; index < 120; index++) store.add("received", String.format("%024x", index));
    assertTrue(PushSync.run(app, true));
    assertEquals(50, bodies.get(0).getJSONArray("received").length());
    assertEquals(String.format("%024x", 0), bodies.get(0).getJSONArray("received").getString(0));
    assertEquals(70, store.list("received").size());
    assertEquals(String.format("%024x", 50), store.list("received").get(0));
  }

  @Test
  public void storeKeepsTheNewest200WithoutDuplicates() {
    // 201 distinct adds all return true, the oldest (id0) is dropped so 200 remain starting at
    // id1, and re-adding an existing id returns false.
    for (int index = 0; index <= 200; index++) assertTrue(store.add("shown", "id" + index));
    assertFalse(store.add("shown", "id200"));
    assertEquals(200, store.list("shown").size());
    assertEquals("id1", store.list("shown").get(0));
  }

  @Test
  public void workerRunsABackgroundSync() throws Exception {
    ListenableWorker.Result result =
        TestWorkerBuilder.from(app, PushWorker.class, Executors.newSingleThreadExecutor()).build().doWork();
    assertEquals(ListenableWorker.Result.success(), result);
    assertFalse(bodies.get(0).getBoolean("foreground"));
  }

  @Test
  public void pushTapsNeedAValidIdOpenOnceAndLoadOnlyHttpsLinks() throws Exception {
    // In order: a malformed id is ignored and home stays; ID loads its https link; ID again loads
    // nothing because it was already opened; an http link is refused though OTHER is still
    // recorded; a foreign https link goes to another app. opened_ever records only the well-formed
    // ids, oldest first.
    start(push("5F1A2B3C", "/orders"));
    assertEquals("https://portal.example", webView().getUrl());
    start(push(ID, "https://www.portal.example/inbox"));
    assertEquals("https://www.portal.example/inbox", webView().getUrl());
    start(push(ID, "/orders"));
    assertEquals("https://portal.example", webView().getUrl());
    start(push(OTHER, "http://portal.example/orders"));
    assertEquals("https://portal.example", webView().getUrl());
    start(push("0123456789abcdef01234567", "https://example.com/offer"));
    assertEquals(Uri.parse("https://example.com/offer"), shadowOf(activity).getNextStartedActivity().getData());
    assertEquals(List.of(ID, OTHER, "0123456789abcdef01234567"), store.list("opened_ever"));
  }
}
