/*
 * Records the screen and, when allowed, the microphone into a timestamped MP4 as a foreground
 * service, then posts a done or failed notification and stops itself. An ACTION_START intent
 * carries the capture result that start() turns into a projection, a recorder and a virtual
 * display. An ACTION_STOP intent, the notification's stop action or the projection's onStop
 * callback all lead to finish(). The nullable fields hold what start() built, so finish() can
 * release whatever exists, even after a half-finished start. The companion's isRunning flag lets
 * the activity see whether a recording is in progress.
 */
package com.ralvirix.godrecoder

import android.Manifest
import android.app.Activity
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.MediaRecorder
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Records the screen into an MP4 in the app's own Movies folder, as a mediaProjection foreground
 * service started by MainActivity with the capture result.
 */
class RecordingService : Service() {
    /**
     * Set in start() and cleared in finish(); null whenever no capture is held.
     */
    private var projection: MediaProjection? = null
    private var virtualDisplay: VirtualDisplay? = null
    /**
     * RecordingServiceTest reads this field by name through reflection, so renaming it breaks that
     * test.
     */
    private var recorder: MediaRecorder? = null

    // Called when the user or the system ends the capture, e.g. from the status bar chip.
    private val projectionCallback = object : MediaProjection.Callback() {
        override fun onStop() {
            // finish() stops the projection itself, which fires this callback again through the
            // main-thread handler; by then isRunning is false, so that second call does nothing.
            if (isRunning) finish(recorded = true)
        }
    }

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * A START while recording and a STOP while idle are both ignored, as is a null intent or
     * unknown action. START_NOT_STICKY keeps a killed service from being restarted with a null
     * intent.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            ACTION_START -> if (!isRunning) start(intent)
            ACTION_STOP -> if (isRunning) finish(recorded = true)
        }
        return START_NOT_STICKY
    }

    private fun start(intent: Intent) {
        // The foreground must be up before the projection is taken from the result.
        val notification = NotificationCompat.Builder(this, GodRecoderApp.CHANNEL_RECORDING)
            .setSmallIcon(R.drawable.ic_notif_rec)
            .setContentTitle(getString(R.string.notif_recording_title))
            .setContentText(getString(R.string.notif_recording_text))
            .setOngoing(true)
            .addAction(
                R.drawable.ic_notif_rec,
                getString(R.string.notif_action_stop),
                PendingIntent.getService(
                    this, 0,
                    Intent(this, RecordingService::class.java).setAction(ACTION_STOP),
                    PendingIntent.FLAG_IMMUTABLE
                )
            )
            .build()
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // From Q on, the type argument declares the media projection use for this
                // foreground start.
                startForeground(NOTIFICATION_RECORDING, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION)
            } else {
                startForeground(NOTIFICATION_RECORDING, notification)
            }
            @Suppress("DEPRECATION")
            val resultData: Intent? = intent.getParcelableExtra("resultData")
            val manager = getSystemService(MEDIA_PROJECTION_SERVICE) as MediaProjectionManager
            val projection = resultData?.let {
                manager.getMediaProjection(intent.getIntExtra("resultCode", Activity.RESULT_CANCELED), it)
            } ?: throw IllegalStateException("No projection in the capture result")
            this.projection = projection

            // MainActivity lets recording go ahead when the mic was refused: then video only.
            val withMic = intent.getBooleanExtra("micEnabled", false) &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) ==
                PackageManager.PERMISSION_GRANTED
            val metrics = resources.displayMetrics
            // The name has one-second resolution. It sits under the app-specific external Movies
            // directory.
            val file = File(
                getExternalFilesDir(Environment.DIRECTORY_MOVIES),
                SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date()) + ".mp4"
            )

            @Suppress("DEPRECATION")
            val recorder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(this) else MediaRecorder()
            this.recorder = recorder
            // MediaRecorder needs sources before the output format, and the output file, encoders
            // and size after it, then prepare(). Audio source and encoder are gated together on
            // withMic so they stay paired.
            recorder.apply {
                if (withMic) setAudioSource(MediaRecorder.AudioSource.MIC)
                setVideoSource(MediaRecorder.VideoSource.SURFACE)
                setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                setOutputFile(file.absolutePath)
                setVideoEncoder(MediaRecorder.VideoEncoder.H264)
                if (withMic) setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                // The video matches the display in pixels, as the virtual display below does, so
                // frames are not scaled. For example, a 1080×2400 screen gives a 1080×2400 video.
                setVideoSize(metrics.widthPixels, metrics.heightPixels)
                setVideoFrameRate(30)
                // 8,000,000 bits per second is 1,000,000 bytes per second, about 60 MB per minute
                // of video before audio.
                setVideoEncodingBitRate(8_000_000)
                prepare()
            }

            // A callback must be registered before the projection creates a display.
            projection.registerCallback(projectionCallback, Handler(Looper.getMainLooper()))
            // The display draws into recorder.surface, which exists only after prepare() with a
            // SURFACE video source.
            virtualDisplay = projection.createVirtualDisplay(
                "GodRecoder", metrics.widthPixels, metrics.heightPixels, metrics.densityDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, recorder.surface, null, null
            )
            // Recording starts only once the display feeds the surface. isRunning is set last, so
            // any failure above leaves it false.
            recorder.start()
            isRunning = true
        } catch (e: Exception) {
            // Each field is nullable, so finish() releases just the parts built before the
            // failure.
            finish(recorded = false)
        }
    }

    private fun finish(recorded: Boolean) {
        // Cleared first so the onStop callback fired by projection.stop() below finds it false and
        // does not re-enter.
        isRunning = false
        // Starts from the caller's verdict and drops to false when stop() throws.
        var saved = recorded
        recorder?.let {
            // stop throws when nothing was recorded, so the file is not a playable video.
            try { it.stop() } catch (_: RuntimeException) { saved = false }
            // Released even after a failed stop, so the encoder is never left held.
            it.release()
        }
        recorder = null
        virtualDisplay?.release()
        virtualDisplay = null
        projection?.stop()
        projection = null

        // Removes the ongoing notification. The result uses its own id and CHANNEL_RESULT, so it
        // stays after the service ends.
        stopForeground(STOP_FOREGROUND_REMOVE)
        val result = NotificationCompat.Builder(this, GodRecoderApp.CHANNEL_RESULT)
            .setSmallIcon(R.drawable.ic_notif_rec)
            .setContentTitle(getString(if (saved) R.string.notif_done_title else R.string.notif_failed_title))
            .setContentText(getString(if (saved) R.string.notif_done_text else R.string.notif_failed_text))
            .setAutoCancel(true)
            .build()
        // A fixed id means each new result replaces the previous one.
        getSystemService(NotificationManager::class.java).notify(NOTIFICATION_RESULT, result)
        stopSelf()
    }

    companion object {
        const val ACTION_START = "com.ralvirix.godrecoder.action.START"
        const val ACTION_STOP = "com.ralvirix.godrecoder.action.STOP"
        /**
         * The two ids must differ, or removing the foreground notification would clash with the
         * result.
         */
        private const val NOTIFICATION_RECORDING = 1
        private const val NOTIFICATION_RESULT = 2

        /** True from the start of recording until it ends; MainActivity reads it on resume. */
        @Volatile
        var isRunning = false
            private set
    }
}
