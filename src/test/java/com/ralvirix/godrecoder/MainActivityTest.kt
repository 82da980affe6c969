/*
 * Robolectric tests that drive MainActivity through its buttons, permission answers and
 * capture-prompt result, checking views, toasts and the service intent it starts. buildActivity
 * runs nothing until setup(), so tests set permission state on the application shadow first.
 * Dialogs are not shown; answerPermissions and receiveResult feed their outcomes back into the
 * activity. One test checks the channels GodRecoderApp creates without starting the activity at
 * all.
 */
package com.ralvirix.godrecoder

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    private val controller = Robolectric.buildActivity(MainActivity::class.java)

    private fun view(id: Int): View = controller.get().findViewById(id)
    private fun text(id: Int) = (view(id) as TextView).text.toString()

    /**
     * Answers the most recent request with the same result for every requested permission, so a
     * mixed grant cannot be expressed here.
     */
    private fun answerPermissions(result: Int) {
        val request = shadowOf(controller.get()).lastRequestedPermission
        controller.get().onRequestPermissionsResult(
            request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { result }
        )
    }

    @Test
    fun appCreatesBothChannels() {
        // The channels come from the Application, which exists before any activity is set up.
        assertTrue(app is GodRecoderApp)
        val manager = app.getSystemService(NotificationManager::class.java)
        val recording = manager.getNotificationChannel(GodRecoderApp.CHANNEL_RECORDING)
        assertEquals(NotificationManager.IMPORTANCE_LOW, recording.importance)
        assertFalse(recording.canShowBadge())
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, manager.getNotificationChannel(GodRecoderApp.CHANNEL_RESULT).importance)
    }

    @Test
    fun mainScreenShowsVersionWithPanelAndStatusHidden() {
        controller.setup()
        assertEquals("v1.0", text(R.id.versionText))
        assertEquals(View.GONE, view(R.id.testPanel).visibility)
        assertEquals(View.GONE, view(R.id.statusText).visibility)
    }

    @Test
    fun micTestShowsLevelUntilStopped() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Every requested sample is 64 and each read is reported full, so the level stays
        // constant.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(data: ShortArray, offset: Int, size: Int, blocking: Boolean): Int {
                data.fill(64, offset, offset + size)
                return size
            }
        })
        controller.setup()
        view(R.id.testButton).performClick()
        assertEquals(View.VISIBLE, view(R.id.testPanel).visibility)
        assertEquals(app.getString(R.string.test_button_stop), text(R.id.testButton))
        val bar = view(R.id.micLevelBar) as ProgressBar
        // Waits up to 200 rounds of 10 ms, about two seconds, for the reading thread to post a
        // level; idling the main looper runs the posted update.
        for (i in 0 until 200) {
            if (bar.progress > 0) break
            Thread.sleep(10)
            shadowOf(Looper.getMainLooper()).idle()
        }
        // The expected 50 means the computed 50.78 is cut, not rounded to 51.
        assertEquals(50, bar.progress) // RMS 64/32768 = 0.00195, amplified by 26000

        view(R.id.testButton).performClick()
        assertEquals(View.GONE, view(R.id.testPanel).visibility)
        assertEquals(app.getString(R.string.test_button), text(R.id.testButton))
    }

    @Test
    fun micTestRefusedShowsToast() {
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO)
        controller.setup()
        view(R.id.testButton).performClick()
        answerPermissions(PackageManager.PERMISSION_DENIED)
        assertEquals(app.getString(R.string.test_denied), ShadowToast.getTextOfLatestToast())
        assertEquals(View.GONE, view(R.id.testPanel).visibility)
    }

    @Test
    fun startAsksPermissionsThenStartsServiceOnCaptureOk() {
        controller.setup()
        view(R.id.startButton).performClick()
        assertEquals(app.getString(R.string.requesting), text(R.id.statusText))
        assertTrue(Manifest.permission.RECORD_AUDIO in shadowOf(controller.get()).lastRequestedPermission.requestedPermissions)
        // A refusal does not stop the flow, as the next step shows.
        answerPermissions(PackageManager.PERMISSION_DENIED)

        // The capture prompt opens even with the permissions refused.
        val prompt = shadowOf(controller.get()).nextStartedActivityForResult
        // The token value 7 marks this result, so reading it back from the service intent proves
        // the same data was passed through.
        val capture = Intent().putExtra("token", 7)
        shadowOf(controller.get()).receiveResult(prompt.intent, Activity.RESULT_OK, capture)

        // Robolectric only records the started service; RecordingService never runs here.
        val service = shadowOf(app).nextStartedService
        assertEquals(RecordingService::class.java.name, service.component!!.className)
        assertEquals("com.ralvirix.godrecoder.action.START", service.action)
        assertEquals(Activity.RESULT_OK, service.getIntExtra("resultCode", 0))
        @Suppress("DEPRECATION")
        assertEquals(7, service.getParcelableExtra<Intent>("resultData")!!.getIntExtra("token", 0))
        // The flag is true even though RECORD_AUDIO was refused, so the service's own permission
        // check decides whether audio is recorded.
        assertTrue(service.getBooleanExtra("micEnabled", false))
        assertEquals(app.getString(R.string.recording_status), text(R.id.statusText))
        assertEquals(View.VISIBLE, view(R.id.statusText).visibility)

        // Back on the screen with no recording running, the status hides.
        controller.pause().resume()
        assertEquals(View.GONE, view(R.id.statusText).visibility)
    }

    @Test
    fun captureCancelledShowsToast() {
        // With both granted, the capture prompt is the next started activity, with no permission
        // answer needed.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.POST_NOTIFICATIONS)
        controller.setup()
        view(R.id.startButton).performClick()
        val prompt = shadowOf(controller.get()).nextStartedActivityForResult
        shadowOf(controller.get()).receiveResult(prompt.intent, Activity.RESULT_CANCELED, null)
        assertEquals(app.getString(R.string.permission_denied), ShadowToast.getTextOfLatestToast())
        // Null means no service start was queued.
        assertEquals(null, shadowOf(app).nextStartedService)
    }
}
