/*
 * Top-level helpers that each wrap one Android platform call: constructors for a notification
 * channel, media session and inspector exception, nullable casts to listener and callback types, a
 * dialog's dispatcher getter and a configuration field write. They share no state and need no call
 * order.
 */
package androidx.activity

import android.app.NotificationChannel
import android.content.Context
import android.content.res.Configuration
import android.media.session.MediaSession
import android.os.Bundle
import android.view.WindowInsetsAnimationControlListener
import android.view.autofill.AutofillManager.AutofillCallback
import android.view.inspector.InspectionCompanion.UninitializedPropertyMapException
import android.window.OnBackInvokedCallback
import android.window.OnBackInvokedDispatcher

fun createNotificationChannel(
    id: String,
    name: CharSequence,
    importance: Int
): NotificationChannel {
    return NotificationChannel(id, name, importance)
}

fun createMediaSession(context: Context, tag: String, sessionInfo: Bundle?): MediaSession {
    return MediaSession(context, tag, sessionInfo)
}

fun asWindowInsetsAnimationControlListener(instance: Any?): WindowInsetsAnimationControlListener? {
    // Nullable cast: null returns null, and a non-null object of another type throws
    // ClassCastException; the other two as-helpers behave alike.
    return instance as WindowInsetsAnimationControlListener?
}

fun asAutofillManagerAutofillCallback(instance: Any?): AutofillCallback? {
    return instance as AutofillCallback?
}

fun createUninitializedPropertyMapException(): UninitializedPropertyMapException {
    return UninitializedPropertyMapException()
}

fun asOnBackInvokedCallback(instance: Any?): OnBackInvokedCallback? {
    return instance as OnBackInvokedCallback?
}

fun ComponentDialog.getOnBackInvokedDispatcherOf(): OnBackInvokedDispatcher {
    // Extension that returns the receiver's own dispatcher unchanged.
    return getOnBackInvokedDispatcher()
}

fun Configuration.setColorMode(colorMode: Int) {
    // Mutates the receiver in place, so the caller's Configuration itself changes.
    this.colorMode = colorMode
}
