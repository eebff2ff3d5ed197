/*
 * Exposes one notification center singleton that forwards its calls to a backend chosen at
 * initialization: FacebookNotificationCenter when the "billing" option is "facebook-cloud", and
 * NotificationCenterDefault otherwise. The local single and group delegate wrappers live in this
 * object rather than in the backend. Because of that, setting local delegates works before
 * initialization and the setting survives re-initialization, though only the default backend
 * receives the wrappers. Remote delegates are held by MRGSPushNotificationHandler. initialize must
 * succeed before any forwarded call, since base starts out null.
 */
package ru.pelraro.mrgservice;

import android.content.Context;
import android.os.Bundle;

import java.util.List;

import ru.pelraro.mrgservice.internal.facebook.FacebookNotificationCenter;

public class MRGSNotificationCenterImpl implements MRGSNotificationCenter {
    private static final String TAG = "MRGSNotification";

    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully built object to
     * other threads.
     */
    private static volatile MRGSNotificationCenter instance;

    /**
     * Backend chosen by initialize. It is null until then and is replaced on each later successful
     * call.
     */
    private MRGSNotificationCenter base;
    /**
     * Stable wrapper handed to the default backend; setLocalDelegate swaps the delegate inside it,
     * not the wrapper itself.
     */
    private final MRGSPushNotificationHandler.MRGSPushNotificationDelegateWrappter singleDelegate =
        new MRGSPushNotificationHandler.MRGSPushNotificationDelegateWrappter("Local");

    private final MRGSPushNotificationHandler.MRGSPushNotificationGroupDelegateWrapper groupDelegate =
        new MRGSPushNotificationHandler.MRGSPushNotificationGroupDelegateWrapper("Local");

    private MRGSNotificationCenterImpl() {
    }

    public static MRGSNotificationCenter getInstance(){
        if (null == instance){
            synchronized (MRGSNotificationCenterImpl.class) {
                if (null == instance) {
                    instance = new MRGSNotificationCenterImpl();
                }
            }
        }
        return instance;
    }

    /**
     * Reads the options from the app settings file and initializes with them. Returns false
     * without reading anything when no application context is available.
     */
    static boolean initialize(){
        Context appContext = MRGService.getAppContext();
        if (appContext != null){
            MRGSSettings mrgSettings = new MRGSSettings();
            mrgSettings.readSettingFile(appContext);
            Bundle options = mrgSettings.getOptions();
            return initialize(options);
        }
        return false;
    }

    /**
     * Any Throwable from building the backend is logged and reported as false, and base keeps
     * whatever value it had before the call.
     */
    public static boolean initialize(Bundle options) {
        MRGSNotificationCenterImpl impl = (MRGSNotificationCenterImpl) getInstance();
        try {
            if (options != null && "facebook-cloud".equals(options.getString("billing"))) {
                impl.base = new FacebookNotificationCenter(options);
            } else {
                impl.base = new NotificationCenterDefault(impl.singleDelegate, impl.groupDelegate, options);
            }
            return true;
        } catch (Throwable t) {
            MRGSLog.d(TAG + " Initialized failed: " + t);
            return false;
        }
    }

    /**
     * Counts as initialized only when a backend exists and reports both a small and a large push
     * icon. The null check comes first so the icon calls never reach a null base.
     */
    static boolean isInitialized(){
        MRGSNotificationCenterImpl impl = (MRGSNotificationCenterImpl) getInstance();
        return impl.base != null
            && impl.getPushIcon() != null
            && impl.getPushLargeIcon() != null;
    }

    /**
     * Like the other forwarding methods, this dereferences base directly, so it requires a prior
     * successful initialize.
     */
    @Override
    public void addLocalPush(MRGSPushNotification notification) {
        base.addLocalPush(notification);
    }

    @Override
    public boolean areNotificationsEnabled(Context context) {
        return base.areNotificationsEnabled(context);
    }

    @Override
    public void createNotificationChannel(
        Context context,
        MRGSPushNotification.MRGSPushNotificationChannel channel
    ) {
        base.createNotificationChannel(context, channel);
    }

    @Override
    public void createNotificationChannelGroup(
        Context context, MRGSPushNotification.MRGSPushNotificationChannelsGroup group
    ) {
        base.createNotificationChannelGroup(context, group);
    }

    @Override
    public void deleteNotificationChannel(Context context, String channelID) {
        base.deleteNotificationChannel(context, channelID);
    }

    @Override
    public void deleteNotificationChannelGroup(Context context, String channelID) {
        base.deleteNotificationChannelGroup(context, channelID);
    }

    @Override
    public void disableNotifications(int timeToStart) {
        base.disableNotifications(timeToStart);
    }

    @Override
    public void enableNotifications(int timeToStart) {
        base.enableNotifications(timeToStart);
    }

    @Override
    public MRGSList getAllLocalPushes() {
        return base.getAllLocalPushes();
    }

    @Override
    public MRGSPushNotificationHandler.MRGSPushNotificationExDelegate getLocalDelegate() {
        return singleDelegate;
    }

    @Override
    public MRGSPushNotificationHandler.MRGSPushNotificationExGroupDelegate getLocalGroupDelegate() {
        return groupDelegate;
    }

    @Override
    public MRGSPushNotification getLocalPush(int notificationId) {
        return base.getLocalPush(notificationId);
    }

    @Override
    public List<MRGSPushNotification.MRGSPushNotificationChannelsGroup> getNotificationChannelGroups(
        Context context
    ) {
        return base.getNotificationChannelGroups(context);
    }

    @Override
    public List<MRGSPushNotification.MRGSPushNotificationChannel> getNotificationChannels(Context context) {
        return base.getNotificationChannels(context);
    }

    @Override
    public String getPushIcon() {
        return base.getPushIcon();
    }

    @Override
    public String getPushLargeIcon() {
        return base.getPushLargeIcon();
    }

    /**
     * Read from MRGSPushNotificationHandler rather than stored here, unlike the local delegate.
     */
    @Override
    public MRGSPushNotificationHandler.MRGSPushNotificationExDelegate getRemoteDelegate() {
        return MRGSPushNotificationHandler.getDelegate();
    }

    @Override
    public boolean isNotificationChannelExists(Context context, String channelID) {
        return base.isNotificationChannelExists(context, channelID);
    }

    @Override
    public boolean isNotificationGroupExists(Context context, String channelID) {
        return base.isNotificationGroupExists(context, channelID);
    }

    @Override
    public boolean isNotificationsEnabled(int register) {
        return base.isNotificationsEnabled(register);
    }

    @Override
    public void removeLocalPush(int notificationId) {
        base.removeLocalPush(notificationId);
    }

    @Override
    public void setLocalDelegate(MRGSPushNotificationHandler.MRGSPushNotificationExDelegate delegate) {
        singleDelegate.setDelegate(delegate);
    }

    @Override
    public void setLocalGroupDelegate(MRGSPushNotificationHandler.MRGSPushNotificationExGroupDelegate delegate) {
        groupDelegate.setDelegate(delegate);
    }

    /**
     * A null delegate is ignored, so the current remote delegate stays in place and cannot be
     * cleared through this method.
     */
    @Override
    public void setRemoteDelegate(MRGSPushNotificationHandler.MRGSPushNotificationExDelegate delegate) {
        if (delegate != null) {
            MRGSLog.v("MRGSNotification.setRemoteDelegate");
            MRGSPushNotificationHandler.setDelegate(delegate);
        }
    }
}
