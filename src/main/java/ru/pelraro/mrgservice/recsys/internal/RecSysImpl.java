/*
 * Recommendation API whose three offer calls (buy, click and view) differ only in the action name
 * passed to sendEvent. sendEvent queues a request on MRGSTransferManager's sending buffer.
 * trackEvent instead routes recsys events through MRGSTracker.
 */
package ru.pelraro.mrgservice.recsys.internal;

import ru.pelraro.mrgservice.MRGSLog;
import ru.pelraro.mrgservice.MRGSMap;
import ru.pelraro.mrgservice.MRGSRecommendations;
import ru.pelraro.mrgservice.MRGSTransferManager;
import ru.pelraro.mrgservice.recsys.MRGSRecSysEvent;
import ru.pelraro.mrgservice.tracker.MRGSTracker;
import ru.pelraro.mrgservice.utils.MRGSStringUtils;

public final class RecSysImpl extends MRGSRecommendations {

    final static private String OFFER_CLICK = "recsys_offer_click";
    final static private String OFFER_VIEW = "recsys_offer_view";
    final static private String OFFER_BUY = "recsys_offer_buy";

    /**
     * Puts the action into the "GET" map, and the offer ID and params into the "POST" map, of one
     * request description. An empty action drops the call silently, while offerId is passed on
     * unchecked.
     */
    private void sendEvent(final String action, final String offerId, final MRGSMap params) {
        MRGSLog.function();
        if (MRGSStringUtils.isEmpty(action)) {
            return;
        }
        MRGSMap eventData = new MRGSMap();
        MRGSMap get = new MRGSMap();
        MRGSMap post = new MRGSMap();
        get.addObject("action", action);
        post.addObject("offerId", offerId);
        // A null params map is replaced by an empty one, so the POST part always carries "params".
        post.addObject("params", params == null ? new MRGSMap() : params);
        eventData.put("GET", get);
        eventData.put("POST", post);
        MRGSTransferManager.addToSendingBuffer(eventData);
    }

    @Override
    public void offerBuy(final String offerId, final MRGSMap params) {
        sendEvent(OFFER_BUY, offerId, params);
    }

    @Override
    public void offerClick(final String offerId, final MRGSMap params) {
        sendEvent(OFFER_CLICK, offerId, params);
    }

    @Override
    public void offerView(final String offerId, final MRGSMap params) {
        sendEvent(OFFER_VIEW, offerId, params);
    }

    @Override
    public void trackEvent(MRGSRecSysEvent event) {
        MRGSTracker.trackEvent(event);
    }
}
