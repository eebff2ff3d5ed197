/*
 * Queues metric events in private SharedPreferences, stored as one JSON array string with its
 * length kept under a separate count key. addEvent appends to the array, getCount reads the stored
 * count, and readAndClear parses the stored elements back into events and wipes both keys. All
 * three lock on the storage object, so one thread's read-modify-write of the array cannot
 * interleave with another's.
 */
package ru.pelraro.mrgservice.metrics;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

import ru.pelraro.mrgservice.MRGSLog;

final class MetricEventStorage
{
  private static final String PREFS_NAME = "mrgs_metric_event_storage";
  private static final String KEY_EVENTS = "events";
  private static final String KEY_COUNT = "count";

  private final Context context;

  MetricEventStorage(Context context)
  {
    this.context = context;
  }

  private SharedPreferences getPrefs()
  {
    return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
  }

  /**
   * A missing key yields "[]", and unparsable stored text yields an empty array, so callers always
   * get an array to append to or iterate.
   */
  private JSONArray readEvents()
  {
    String eventsStr = getPrefs().getString(KEY_EVENTS, "[]");
    try
    {
      return new JSONArray(eventsStr);
    }
    catch (JSONException e)
    {
      return new JSONArray();
    }
  }

  public void addEvent(MetricEvent event)
  {
    synchronized (this)
    {
      JSONArray array = readEvents();
      try
      {
        array.put(event.toJson());
        // The count is written together with the array so getCount matches the array length
        // without parsing the JSON.
        getPrefs().edit().putString(KEY_EVENTS, array.toString()).putInt(KEY_COUNT, array.length()).apply();
      }
      catch (JSONException e)
      {
        MRGSLog.vp("MRGSMetrics addEvent failed, cause: " + e);
      }
    }
  }

  public int getCount()
  {
    synchronized (this)
    {
      return getPrefs().getInt(KEY_COUNT, 0);
    }
  }

  public List<MetricEvent> readAndClear()
  {
    synchronized (this)
    {
      List<MetricEvent> events = new ArrayList<>();
      JSONArray array = readEvents();
      for (int i = 0; i < array.length(); i++)
      {
        try
        {
          events.add(MetricEvent.fromJson(array.getJSONObject(i)));
        }
        catch (JSONException e)
        {
          MRGSLog.vp("MRGSMetrics readAndClear failed, cause: " + e);
        }
      }
      // Runs after the loop regardless of parse errors, so elements that failed to parse are
      // logged and dropped. Putting a null string removes the key, and readEvents then falls back
      // to "[]".
      getPrefs().edit().putString(KEY_EVENTS, null).putInt(KEY_COUNT, 0).apply();
      return events;
    }
  }
}
