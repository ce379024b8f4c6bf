/*
 * Persists push bookkeeping in private preferences: comma-joined ID lists trimmed to the newest
 * KEEP entries, a random device key made on first use, and whether the notification prompt was
 * shown. Read-modify-write changes lock on the class, so separate instances on different threads
 * do not lose each other's updates.
 */
package ir.renneza.app;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/** Capped ID lists, the device key and the permission flag, kept in SharedPreferences. */
final class PushStore {
  private static final int KEEP = 200;
  private final SharedPreferences prefs;

  PushStore(Context context) { prefs = context.getSharedPreferences("push", Context.MODE_PRIVATE); }

  String key() {
    synchronized (PushStore.class) {
      String key = prefs.getString("key", null);
      if (key != null) return key;
      byte[] random = new byte[32];
      new SecureRandom().nextBytes(random);
      StringBuilder hex = new StringBuilder();
      // 32 random bytes give a 64-character lowercase hex key, written with commit before it is
      // returned.
      for (byte b : random) hex.append(String.format(Locale.US, "%02x", b));
      prefs.edit().putString("key", hex.toString()).commit();
      return hex.toString();
    }
  }

  List<String> list(String name) {
    String value = prefs.getString(name, "");
    // A missing or empty entry gives an empty list; the result is always a fresh mutable copy.
    return value.isEmpty() ? new ArrayList<>() : new ArrayList<>(Arrays.asList(value.split(",")));
  }

  boolean add(String name, String id) {
    synchronized (PushStore.class) {
      List<String> items = list(name);
      // Returns false for a duplicate so callers can detect a repeat.
      if (items.contains(id)) return false;
      items.add(id);
      // Example: with 201 items the oldest is dropped, leaving the last 200.
      if (items.size() > KEEP) items = items.subList(items.size() - KEEP, items.size());
      save(name, items);
      return true;
    }
  }

  void remove(String name, List<String> ids) {
    synchronized (PushStore.class) {
      List<String> items = list(name);
      // Nothing is written when none of the IDs were present.
      if (items.removeAll(ids)) save(name, items);
    }
  }

  private void save(String name, List<String> items) {
    prefs.edit().putString(name, String.join(",", items)).commit();
  }

  boolean asked() { return prefs.getBoolean("asked", false); }
  void setAsked() { prefs.edit().putBoolean("asked", true).apply(); }
}
