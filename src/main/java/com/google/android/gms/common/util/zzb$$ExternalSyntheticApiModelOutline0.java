/*
 * Static helpers that each make one platform or library call, so that callers reach a constructor,
 * a cast or a setter through a plain static method. They keep no state and need no particular call
 * order. Overloads of m differ only in their parameter lists, and the empty-bodied methods return
 * without any effect.
 */
package com.google.android.gms.common.util;

import android.content.res.loader.ResourcesLoader;
import android.media.AudioRouting;
import android.media.RouteDiscoveryPreference;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomappbar.BottomAppBar;

import dalvik.system.DelegateLastClassLoader;

import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;

public final /* synthetic */ class zzb$$ExternalSyntheticApiModelOutline0 {
    public static /* synthetic */ ResourcesLoader m() {
        return new ResourcesLoader();
    }

    /**
     * The cast throws ClassCastException if listener is a non-null object of another type, while
     * null passes through as null.
     */
    public static /* synthetic */ AudioRouting.OnRoutingChangedListener m(Object listener) {
        return (AudioRouting.OnRoutingChangedListener) listener;
    }

    public static /* synthetic */ RouteDiscoveryPreference.Builder m(List preferredFeatures, boolean activeScan) {
        return new RouteDiscoveryPreference.Builder(preferredFeatures, activeScan);
    }

    /**
     * The returned loader searches dexPath before delegating to parent, reversing the usual
     * parent-first lookup.
     */
    public static /* synthetic */ DelegateLastClassLoader m(String dexPath, ClassLoader parent) {
        return new DelegateLastClassLoader(dexPath, parent);
    }

    /**
     * The queue's head is the least element by comparator, and a null comparator falls back to the
     * elements' natural ordering.
     */
    public static /* synthetic */ PriorityQueue m(Comparator comparator) {
        return new PriorityQueue(comparator);
    }

    public static /* synthetic */ void m_3() {
    }

    public static /* synthetic */ void m(AppBarLayout appBarLayout, boolean isCluster) {
        appBarLayout.setKeyboardNavigationCluster(isCluster);
    }

    public static /* synthetic */ void m(BottomAppBar bottomAppBar, int color) {
        bottomAppBar.setOutlineAmbientShadowColor(color);
    }

    public static /* synthetic */ void m$1() {
    }

    /**
     * This is the spot-shadow counterpart of the ambient-shadow setter above, and color is an ARGB
     * int.
     */
    public static /* synthetic */ void m$1(BottomAppBar bottomAppBar, int color) {
        bottomAppBar.setOutlineSpotShadowColor(color);
    }

    public static /* synthetic */ void m$2() {
    }

    public static /* synthetic */ void m$3() {
    }
}
