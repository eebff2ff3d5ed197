/*
 * Batches tracker events in memory per endpoint and sends them to the service API in chunks that
 * fit the request body limit. trackEvent enriches an event, and trackUserProfile wraps a profile
 * as an event. Both drop oversized events, append the rest to their endpoint's list under the
 * map's lock, then call flushIfNeed. That check flushes once a list reaches 20 events, or once
 * MRGS.timeUnix() reaches lastSentTime plus 60. flush then sends every list split by
 * separateEventsByBytes and empties it.
 */
package ru.pelraro.mrgservice.tracker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import ru.pelraro.mrgservice.MRGS;
import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGSUsers;
import ru.pelraro.mrgservice.MRGService;
import ru.pelraro.mrgservice.TransferManager;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;
import ru.pelraro.mrgservice.utils.optional.Consumer;

public final class Tracker
{
  protected static final String TAG = "MRGSTracker";
  private static final int MAX_TIME_TO_SENDING = (int) TimeUnit.MINUTES.toSeconds(1);
  private static final int MAX_SIZE_TO_SENDING = 20;
  // Тело запроса не может быть больше 128Кб, два байта оставлены на символы "[" и "]"
  private static final int MAX_EVENTS_BODY_BYTES_SIZE = 128 * 1024 - 2;

  /**
   * Volatile, so a thread on getInstance's unlocked fast path sees a fully constructed instance.
   */
  private static volatile Tracker instance;

  /**
   * Keyed by the value of TrackerUtils.fixEndpoint, which is also the endpoint sent to the
   * service. This map is the lock for the queues and for lastSentTime.
   */
  private final Map<String, List<MRGSTrackerEvent>> events = new HashMap<String, List<MRGSTrackerEvent>>();
  private long lastSentTime = 0;

  Tracker()
  {
  }

  /**
   * Refuses an event whose measured size alone exceeds the body limit, or whose size cannot be
   * measured, so no single event is larger than one request body.
   */
  private boolean canSendEvent(final MRGSTrackerEvent event)
  {
    try
    {
      if (TrackerUtils.getEventSize(event) > MAX_EVENTS_BODY_BYTES_SIZE)
      {
        MRGSLog.vp("MRGSTracker trackEvent, couldn't send event, case event size over 128kb");
        MRGSLog.vp("MRGSTracker trackEvent, didn't send event: " + event.toJson());
        return false;
      }
      return true;
    }
    catch (Throwable ex)
    {
      MRGSLog.vp("MRGSTracker trackEvent, couldn't send event, cause: " + ex);
      return false;
    }
  }

  private void flushIfNeed(List<MRGSTrackerEvent> events)
  {
    // The event map's lock, as in flush and the track methods, so the locks are always taken in
    // one order.
    synchronized (this.events)
    {
      // lastSentTime starts at 0, so the time condition holds on the first check for any clock
      // value of 60 or more. flushIfNeed() passes null, which leaves only the time condition.
      if ((events != null && events.size() >= MAX_SIZE_TO_SENDING) || MRGS.timeUnix() >= lastSentTime + MAX_TIME_TO_SENDING)
      {
        flush();
      }
    }
  }

  public static Tracker getInstance()
  {
    // The second check inside the lock stops two threads that both saw null from each creating an
    // instance.
    Tracker localInstance = instance;
    if (localInstance == null)
    {
      synchronized (Tracker.class)
      {
        localInstance = instance;
        if (localInstance == null)
        {
          instance = localInstance = new Tracker();
        }
      }
    }
    return localInstance;
  }

  private void sendSafety(String fixedEndpoint, List<MRGSTrackerEvent> events)
  {
    for (List<MRGSTrackerEvent> eventsArr : separateEventsByBytes(events, MAX_EVENTS_BODY_BYTES_SIZE))
    {
      TransferManager.serviceApi().events(fixedEndpoint, eventsArr);
    }
  }

  public void flush()
  {
    // Before initialization nothing is sent, events stay queued, and lastSentTime is left
    // unchanged.
    if (!MRGService.isInitialized())
    {
      return;
    }

    synchronized (events)
    {
      // Set before the empty check, so even a flush with nothing to send restarts the time window.
      lastSentTime = MRGS.timeUnix();
      if (events.values().isEmpty())
      {
        return;
      }

      Iterator<Map.Entry<String, List<MRGSTrackerEvent>>> iterator = events.entrySet().iterator();
      while (iterator.hasNext())
      {
        final Map.Entry<String, List<MRGSTrackerEvent>> entry = iterator.next();
        final List<MRGSTrackerEvent> events = entry.getValue();
        if (!events.isEmpty())
        {
          // A copy is sent so that clearing the queued list does not empty the batch handed to
          // sendSafety. The emptied list stays in the map and is reused.
          sendSafety(entry.getKey(), new ArrayList<MRGSTrackerEvent>(events));
          events.clear();
        }
      }
    }
  }

  public void flushIfNeed()
  {
    flushIfNeed(null);
  }

  /**
   * Fills lists greedily in order and starts a new one when the next event would overflow
   * maxBytes, counting one extra byte per event already in the list. With maxBytes 10 and sizes 4,
   * 4, 4: 0+0+4 fits, 1+4+4=9 fits, 2+8+4=14 does not, giving [[e1, e2], [e3]]. An event whose
   * size cannot be measured is logged and left out.
   */
  List<List<MRGSTrackerEvent>> separateEventsByBytes(List<MRGSTrackerEvent> events, int maxBytes)
  {
    List<List<MRGSTrackerEvent>> result = new ArrayList<List<MRGSTrackerEvent>>();
    List<MRGSTrackerEvent> tmpList = new ArrayList<MRGSTrackerEvent>();
    result.add(tmpList);

    int byteCount = 0;
    for (MRGSTrackerEvent event : events)
    {
      try
      {
        int eventSize = TrackerUtils.getEventSize(event);
        // Учитываем по байту на разделитель для каждого события в списке
        if (tmpList.size() + byteCount + eventSize <= maxBytes)
        {
          tmpList.add(event);
          byteCount += eventSize;
        }
        else
        {
          tmpList = new ArrayList<MRGSTrackerEvent>();
          result.add(tmpList);
          byteCount = eventSize;
          tmpList.add(event);
        }
      }
      catch (Throwable ex)
      {
        MRGSLog.vp("MRGSTracker sendSafety, separate event by limit exception: " + ex);
      }
    }

    return result;
  }

  public void trackEvent(MRGSTrackerEvent event)
  {
    MRGSLog.vp("MRGSTracker trackEvent: " + event);
    if (event == null)
    {
      MRGSLog.vp("MRGSTracker trackEvent, failed: event cannot be null");
      return;
    }

    if (MRGSStringUtils.isEmpty(event.endpoint))
    {
      MRGSLog.vp("MRGSTracker trackEvent, failed: event's endpoint cannot be null or empty");
      return;
    }

    // Only the event handed to the enrichment callback is size-checked and queued.
    EventEnrichment.enrich(event, new Consumer<MRGSTrackerEvent>()
    {
      @Override
      public void accept(MRGSTrackerEvent event)
      {
        if (canSendEvent(event))
        {
          synchronized (Tracker.this.events)
          {
            String fixedEndpoint = TrackerUtils.fixEndpoint(event.endpoint);
            List<MRGSTrackerEvent> events = Tracker.this.events.get(fixedEndpoint);
            if (events == null)
            {
              events = new ArrayList<MRGSTrackerEvent>();
              Tracker.this.events.put(fixedEndpoint, events);
            }
            events.add(event);
            flushIfNeed(events);
          }
        }
      }
    });
  }

  public void trackUserProfile(MRGSTrackerUserProfile profile)
  {
    MRGSLog.vp("MRGSTracker trackUserProfile: " + profile);
    if (profile == null)
    {
      MRGSLog.vp("MRGSTracker trackUserProfile, failed: profile cannot be null");
      return;
    }

    // A profile needs the current MRGSUsers user ID; without it nothing is queued. The profile
    // object itself gets that ID and the current time before it is serialized.
    String userId = MRGSUsers.instance().getCurrentUserId();
    if (MRGSStringUtils.isEmpty(userId))
    {
      MRGSLog.vp("MRGSTracker trackUserProfile, failed: user id wasn't set with MRGSUsers");
      return;
    }

    profile.setUserId(userId);
    profile.setUpdateTime(MRGS.timeUnix());
    try
    {
      String body = profile.toJson().toString();
      // The profile JSON becomes the body of an event on the profile endpoint. Unlike trackEvent,
      // this path skips enrichment, but the event is queued and flushed the same way.
      MRGSTrackerEvent event = new MRGSTrackerEvent("/event/custom/profile/", body);
      if (canSendEvent(event))
      {
        synchronized (events)
        {
          String fixedEndpoint = TrackerUtils.fixEndpoint(event.endpoint);
          List<MRGSTrackerEvent> events = this.events.get(fixedEndpoint);
          if (events == null)
          {
            events = new ArrayList<MRGSTrackerEvent>();
            this.events.put(fixedEndpoint, events);
          }
          events.add(event);
          flushIfNeed(events);
        }
      }
    }
    catch (Exception e)
    {
      MRGSLog.vp("MRGSTracker trackUserProfile, failed: " + e);
    }
  }
}
