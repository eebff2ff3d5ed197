/*
 * Ready-made recommendation-system events. Each nested class passes a fixed event name to
 * MRGSRecSysEvent and stores its constructor arguments as named params through putParam, so a
 * caller only builds one and hands it to trackEvent.
 */
package ru.pelraro.mrgservice.recsys;

public final class MRGSRecSysEvents
{
  /**
   * Событие получения нового уровня
   */
  public static class LevelGainEvent extends MRGSRecSysEvent
  {
    public LevelGainEvent(final int level)
    {
      super("level_gain");
      putParam("level", level);
    }
  }

  /**
   * Событие изменения инвентаря
   */
  public static class InventoryChangeEvent extends MRGSRecSysEvent
  {
    public InventoryChangeEvent(final String objectId, final int count)
    {
      super("inventory_change");
      putParam("objectId", objectId);
      // The count is stored under the short key "cnt", not "count".
      putParam("cnt", count);
    }
  }

  /**
   * Событие действия с оффером
   {@code
   events.trackEvent(
       new MRGSRecSysEvents.OfferActionEvent("id", "offer_buy"));
   }
   */
  public static class OfferActionEvent extends MRGSRecSysEvent
  {
    /**
     * The event name is always "recsys_offer"; what happened to the offer travels in the eventType
     * param rather than in the name.
     */
    public OfferActionEvent(final String offerId, final String eventType)
    {
      super("recsys_offer");
      putParam("offerId", offerId);
      putParam("eventType", eventType);
    }
  }

  /**
   * Событие сыгранного матча
   */
  public static class PlayMatchEvent extends MRGSRecSysEvent
  {
    public PlayMatchEvent(final String stage,
                          final String result)
    {
      super("play_match");
      putParam("stage", stage);
      putParam("result", result);
    }
  }

  /**
   * Событие изменения игровой валюты
   */
  public static class CurrencyChangeEvent extends MRGSRecSysEvent
  {
    /**
     * Sets all four params at once, with the amount stored under the short key "amt".
     */
    public CurrencyChangeEvent(final String objectId, final String transactionId,
                               final float amount, final String currency)
    {
      super("currency_change");
      putParam("objectId", objectId);
      putParam("transactionId", transactionId);
      putParam("amt", amount);
      putParam("currency", currency);
    }

    /**
     * Each setter calls putParam again with the same key the constructor used, so a caller can set
     * one field of an already built event.
     */
    public void setTransactionId(final String transactionId)
    {
      putParam("transactionId", transactionId);
    }

    public void setObjectId(final String objectId)
    {
      putParam("objectId", objectId);
    }

    public void setAmount(final float amount)
    {
      putParam("amt", amount);
    }

    public void setCurrency(final String currency)
    {
      putParam("currency", currency);
    }
  }
}
