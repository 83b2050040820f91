/*
 * Three Robolectric shadows share the token-keyed maps below. A session's constructor registers it
 * under its token, and a controller's constructor files itself under the token it was given. From
 * then on, controller commands and transport calls look up the session by token and invoke its
 * dispatch methods by reflection, with a fixed caller identity. Flags and metadata go the other
 * way: flags are kept only in a map that controllers read back, and metadata set on a session is
 * handed to every controller registered for its token. A session must be constructed before a
 * controller can reach it, and calls for an unregistered token are dropped.
 */
package com.music.streaming

import android.content.Context
import android.media.MediaMetadata
import android.media.session.MediaController
import android.media.session.MediaSession
import android.media.session.MediaSessionManager.RemoteUserInfo
import android.os.Bundle
import android.os.ResultReceiver
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowMediaController
import org.robolectric.shadows.ShadowMediaSession
import org.robolectric.util.ReflectionHelpers.ClassParameter
import org.robolectric.util.ReflectionHelpers.ClassParameter.from
import org.robolectric.util.ReflectionHelpers.callInstanceMethod
import org.robolectric.util.ReflectionHelpers.getField
import java.util.IdentityHashMap

/*
 * The part of the system's media session service that a test plays (robolectric.properties names
 * these shadows): a command sent through a controller reaches the session whose token it holds,
 * and the session's flags and metadata reach its controllers. The support library reports playback
 * state to controllers in-process already.
 */
private val sessions = IdentityHashMap<MediaSession.Token, MediaSession>()
/**
 * IdentityHashMap matches tokens by reference, not equals, so a lookup finds an entry only when
 * given the very Token object that was stored.
 */
private val flags = IdentityHashMap<MediaSession.Token, Long>()
/**
 * A token may have several controllers, and entries are never removed here, so controllers made
 * earlier go on getting metadata.
 */
private val controllers = IdentityHashMap<MediaSession.Token, MutableList<MediaController>>()
/**
 * Passed as the first argument of every dispatch call: pid 0 and uid 0, under the app's package
 * name.
 */
private val caller = RemoteUserInfo("com.music.streaming", 0, 0)

private fun dispatch(token: MediaSession.Token, method: String, vararg args: ClassParameter<*>) {
    // An unknown token does nothing; otherwise the method is found by its name and exact parameter
    // types, RemoteUserInfo followed by args, and a mismatch fails at run time.
    sessions[token]?.let { callInstanceMethod<Any>(it, method, from(RemoteUserInfo::class.java, caller), *args) }
}

@Implements(MediaSession::class)
class RoutedMediaSession : ShadowMediaSession() {
    @RealObject
    private lateinit var session: MediaSession

    @Implementation
    override fun __constructor__(context: Context, tag: String) {
        super.__constructor__(context, tag)
        // Without this entry, dispatch finds no session for the token and drops every command sent
        // to it.
        sessions[session.sessionToken] = session
    }

    @Implementation
    protected fun setFlags(value: Int) {
        // The flags are only recorded for controllers to read; the Int widens to the Long that
        // getFlags returns.
        flags[session.sessionToken] = value.toLong()
    }

    @Implementation
    protected fun setMetadata(metadata: MediaMetadata?) {
        // With no controller registered for the token, the metadata goes nowhere.
        controllers[session.sessionToken]?.forEach { Shadow.extract<ShadowMediaController>(it).executeOnMetadataChanged(metadata) }
    }
}

@Implements(MediaController::class)
class RoutedMediaController : ShadowMediaController() {
    @RealObject
    private lateinit var controller: MediaController

    @Implementation
    override fun __constructor__(context: Context, token: MediaSession.Token) {
        super.__constructor__(context, token)
        // getOrPut makes the list for a token's first controller; the key is the token passed in,
        // not the one read back later.
        controllers.getOrPut(token) { ArrayList() }.add(controller)
    }

    /**
     * A token whose session never set flags reads as 0.
     */
    @Implementation
    protected fun getFlags(): Long = flags[controller.sessionToken] ?: 0L

    @Implementation
    protected fun sendCommand(command: String, args: Bundle?, cb: ResultReceiver?) {
        // Each argument carries its declared type, so a null args or cb still resolves
        // dispatchCommand.
        dispatch(controller.sessionToken, "dispatchCommand", from(String::class.java, command),
            from(Bundle::class.java, args), from(ResultReceiver::class.java, cb))
    }
}

@Implements(MediaController.TransportControls::class)
class RoutedTransportControls {
    @RealObject
    private lateinit var controls: MediaController.TransportControls

    private fun route(method: String, vararg args: ClassParameter<*>) {
        // this$0 is the outer MediaController held by this inner TransportControls instance; it is
        // read by reflection to learn which token to route to.
        dispatch(getField<MediaController>(controls, "this$0").sessionToken, method, *args)
    }

    @Implementation
    protected fun prepare() = route("dispatchPrepare")

    @Implementation
    protected fun play() = route("dispatchPlay")

    /**
     * The explicit types let null extras still match dispatchPlayFromMediaId.
     */
    @Implementation
    protected fun playFromMediaId(mediaId: String, extras: Bundle?) =
        route("dispatchPlayFromMediaId", from(String::class.java, mediaId), from(Bundle::class.java, extras))

    @Implementation
    protected fun pause() = route("dispatchPause")

    @Implementation
    protected fun stop() = route("dispatchStop")
}
