/*
 * Robolectric tests that run RecordingService on a projection token answered by a dynamic proxy.
 * They check the recorder's setup, the notifications and three endings: the stop action, the
 * system ending the capture, and a result with no projection. The proxy records the callback the
 * projection registers in systemSide, so a test can end the capture the way the system would. Each
 * test reads the service's recorder through reflection before stopping, because finish() clears
 * the field.
 */
package com.ralvirix.godrecoder

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.media.MediaRecorder
import android.media.projection.IMediaProjection
import android.media.projection.IMediaProjectionCallback
import android.media.projection.MediaProjectionManager
import android.os.Binder
import android.os.Bundle
import android.os.IBinder
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaRecorder
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class RecordingServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val controller = Robolectric.buildService(RecordingService::class.java)
    private val service get() = controller.get()
    /**
     * Holds the callback passed to the projection's start method; it stays null until a projection
     * is started.
     */
    private var systemSide: IMediaProjectionCallback? = null

    /** Plays the system's part: the capture prompt's result, carrying a projection token. */
    private fun captureResult(): Intent {
        // attachInterface makes queryLocalInterface return the proxy, so the projection manager
        // uses it in-process.
        val token = Binder()
        val projection = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(IMediaProjection::class.java)) { _, method, args ->
            if (method.name == "start") systemSide = args[0] as IMediaProjectionCallback
            // Every call is answered by return type: binder methods get the token, booleans true,
            // ints 0, anything else null.
            when (method.returnType) {
                IBinder::class.java -> token
                java.lang.Boolean.TYPE -> true
                Integer.TYPE -> 0
                else -> null
            }
        } as IMediaProjection
        token.attachInterface(projection, IMediaProjection::class.java.name)
        // The binder goes under the key the projection manager reads the token from.
        return Intent().apply { putExtras(Bundle().apply { putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, token) }) }
    }

    private fun start(resultData: Intent) {
        // micEnabled is always true here, so whether audio is recorded depends only on the
        // permission each test sets.
        controller.withIntent(Intent(app, RecordingService::class.java).apply {
            action = "com.ralvirix.godrecoder.action.START"
            putExtra("resultCode", Activity.RESULT_OK)
            putExtra("resultData", resultData)
            putExtra("micEnabled", true)
        }).create().startCommand(0, 1)
    }

    /**
     * Returns null once finish() has run, so callers keep the reference taken while recording.
     */
    private fun recorder(): ShadowMediaRecorder =
        shadowOf(RecordingService::class.java.getDeclaredField("recorder").apply { isAccessible = true }.get(service) as MediaRecorder)

    /**
     * Reads the title of the last posted notification, which after finish() is the result
     * notification.
     */
    private fun lastTitle(): String? = shadowOf(app.getSystemService(NotificationManager::class.java))
        .allNotifications.lastOrNull()?.extras?.getString(Notification.EXTRA_TITLE)

    @Test
    fun recordsWithMicUntilStopActionThenPostsDone() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        start(captureResult())

        val ongoing = shadowOf(service).lastForegroundNotification
        assertEquals(GodRecoderApp.CHANNEL_RECORDING, ongoing.channelId)
        assertTrue(ongoing.flags and Notification.FLAG_ONGOING_EVENT != 0)
        assertTrue(RecordingService.isRunning)
        val recorder = recorder()
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.state)
        assertEquals(MediaRecorder.AudioSource.MIC, recorder.audioSource)
        assertEquals(MediaRecorder.AudioEncoder.AAC, recorder.audioEncoder)
        assertEquals(MediaRecorder.VideoEncoder.H264, recorder.videoEncoder)
        assertTrue(recorder.outputPath.startsWith(app.getExternalFilesDir("Movies")!!.path))

        // The notification's stop action reaches the service as the system would deliver it.
        ongoing.actions.single().actionIntent.send()
        controller.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
        // Runs the onStop callback that projection.stop() posted to the main looper; it finds
        // isRunning false.
        shadowOf(Looper.getMainLooper()).idle()

        assertFalse(RecordingService.isRunning)
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.state)
        assertTrue(shadowOf(service).isForegroundStopped)
        assertTrue(shadowOf(service).isStoppedBySelf)
        assertEquals(app.getString(R.string.notif_done_title), lastTitle())
    }

    @Test
    fun recordsWithoutAudioWhenMicRefusedUntilProjectionEnds() {
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        start(captureResult())
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder().state)
        assertFalse(recorder().audioSource == MediaRecorder.AudioSource.MIC)

        // The callback reaches the service through the main-looper handler it was registered with,
        // so the looper must be idled.
        systemSide!!.onStop()
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(RecordingService.isRunning)
        assertEquals(app.getString(R.string.notif_done_title), lastTitle())
    }

    @Test
    fun resultWithoutProjectionPostsFailed() {
        // An empty intent has no projection binder, so start() fails and calls finish(recorded =
        // false).
        start(Intent())
        assertFalse(RecordingService.isRunning)
        assertTrue(shadowOf(service).isForegroundStopped)
        assertEquals(app.getString(R.string.notif_failed_title), lastTitle())
    }
}
