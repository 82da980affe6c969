/*
 * Drives two features from one screen: starting a screen recording and a live microphone level
 * test. START gathers any missing runtime permissions and then always moves on to the system
 * screen-capture consent. An accepted consent is passed to RecordingService as a foreground
 * service start, and the activity then goes to the background. The mic test runs an AudioRecord
 * loop on a worker thread and posts RMS levels to a progress bar through the main-thread handler.
 * The two features share micTesting and testThread: clearing them ends the loop, and the test is
 * stopped before recording starts.
 */
package com.ralvirix.godrecoder

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaRecorder
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.ralvirix.godrecoder.databinding.ActivityMainBinding
import kotlin.concurrent.thread
import kotlin.math.sqrt

class MainActivity : AppCompatActivity() {
    private lateinit var binding: ActivityMainBinding
    private lateinit var projectionManager: MediaProjectionManager

    // --- Mic test state ---
    @Volatile private var testThread: Thread? = null
    @Volatile private var micTesting: Boolean = false
    private val mainHandler = Handler(Looper.getMainLooper())

    // 권한 요청 결과와 상관없이 화면 캡처 요청으로 넘어감
    private val startPermissions =
        registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {
            requestScreenCapture()
        }

    private val screenCaptureLauncher =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            if (result.resultCode == Activity.RESULT_OK && result.data != null) {
                stopTest()  // Release mic for RecordingService
                val intent = Intent(this, RecordingService::class.java).apply {
                    action = RecordingService.ACTION_START
                    putExtra("resultCode", result.resultCode)
                    putExtra("resultData", result.data)
                    putExtra("micEnabled", binding.micSwitch.isChecked)
                }
                ContextCompat.startForegroundService(this, intent)
                binding.statusText.visibility = View.VISIBLE
                binding.statusText.setText(R.string.recording_status) // 녹화중 메시지 보이게
                // Passing true sends the whole task to the back, even when this activity is not
                // the root of the task.
                moveTaskToBack(true)
            } else {
                Toast.makeText(this, R.string.permission_denied, Toast.LENGTH_SHORT).show()
            }
        }

    private val recordAudioPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted) startTest() else Toast.makeText(this, R.string.test_denied, Toast.LENGTH_SHORT).show()
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        projectionManager = getSystemService(Context.MEDIA_PROJECTION_SERVICE) as MediaProjectionManager

        // Any failure in the package lookup leaves the version label as it is in the layout.
        try {
            val pInfo = packageManager.getPackageInfo(packageName, 0)
            binding.versionText.text = "v" + pInfo.versionName
        } catch (e: Exception) { /* ignore */ }
        // Mic test button
        binding.testButton.setOnClickListener {
            if (micTesting) {
                stopTest()
            } else {
                requestTestPermissions()
            }
        }

        // START button
        binding.startButton.setOnClickListener {
            binding.statusText.setText(R.string.requesting)
            binding.statusText.visibility = View.VISIBLE

            // Gather required permissions
            val perms = mutableListOf<String>()
            // Audio permission is asked for only while the mic switch is on, and notification
            // permission is only a runtime permission from Android 13 (TIRAMISU) on.
            if (binding.micSwitch.isChecked) {
                perms.add(Manifest.permission.RECORD_AUDIO)
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                perms.add(Manifest.permission.POST_NOTIFICATIONS)
            }

            val needed = perms.filter {
                ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED
            }

            // Example: the mic is on, RECORD_AUDIO is already granted, and the device runs Android
            // 13 without notification permission. Then needed = [POST_NOTIFICATIONS], the launcher
            // runs, and its callback calls requestScreenCapture.
            if (needed.isEmpty()) {
                requestScreenCapture()
            } else {
                startPermissions.launch(needed.toTypedArray())
            }
        }

        // If mic toggled off during test, stop test
        binding.micSwitch.setOnCheckedChangeListener { _, checked ->
            if (!checked && micTesting) stopTest()
        }
    }

    private fun requestScreenCapture() {
        val captureIntent = projectionManager.createScreenCaptureIntent()
        screenCaptureLauncher.launch(captureIntent)
    }

    // --- Mic Test ---
    private fun requestTestPermissions() {
        // While the mic switch is off, pressing the test button does nothing.
        if (!binding.micSwitch.isChecked) return
        val hasMic = ContextCompat.checkSelfPermission(
            this, Manifest.permission.RECORD_AUDIO
        ) == PackageManager.PERMISSION_GRANTED
        if (!hasMic) {
            recordAudioPermission.launch(Manifest.permission.RECORD_AUDIO)
        } else {
            startTest()
        }
    }

    private fun startTest() {
        // Both checks are repeated because the switch may have been turned off while the
        // permission dialog was open.
        if (!binding.micSwitch.isChecked) return
        val hasMic = ContextCompat.checkSelfPermission(
            this, Manifest.permission.RECORD_AUDIO
        ) == PackageManager.PERMISSION_GRANTED
        if (!hasMic) return

        binding.testPanel.visibility = View.VISIBLE
        binding.testButton.setText(R.string.test_button_stop)
        startMicTest()
    }

    private fun stopTest() {
        // The worker is neither joined nor interrupted. Clearing micTesting and testThread makes
        // its loop condition fail, and the worker then releases the AudioRecord itself. Because
        // testThread no longer points at that worker, its finally block posts no second stopTest.
        micTesting = false
        testThread = null
        binding.micLevelBar.progress = 0
        binding.testButton.setText(R.string.test_button)
        binding.testPanel.visibility = View.GONE
    }

    private fun startMicTest() {
        // This stops a second worker from starting while one is still active.
        if (micTesting) return
        micTesting = true

        // The thread is created unstarted so that testThread is assigned before the body runs. The
        // loop and the finally block both compare testThread with the current thread.
        testThread = thread(start = false) {
            val sampleRate = 44100
            val channelConfig = AudioFormat.CHANNEL_IN_MONO
            val audioFormat = AudioFormat.ENCODING_PCM_16BIT

            val bufferSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat)
            // A non-positive size means the parameters are unsupported or the query failed, so the
            // worker exits before it creates a recorder.
            if (bufferSize <= 0) return@thread

            val audioRecord = AudioRecord(
                MediaRecorder.AudioSource.MIC,
                sampleRate,
                channelConfig,
                audioFormat,
                bufferSize
            )

            // bufferSize counts bytes and each 16-bit sample takes two bytes, so this array holds
            // one minimum buffer of samples.
            val buffer = ShortArray(bufferSize / 2)

            try {
                audioRecord.startRecording()

                // The identity check also ends an older worker once a newer test has replaced
                // testThread.
                while (micTesting && testThread === Thread.currentThread() && audioRecord.recordingState == AudioRecord.RECORDSTATE_RECORDING) {
                    val read = audioRecord.read(buffer, 0, buffer.size)
                    if (read <= 0) continue

                    // RMS calculation
                    var sum = 0.0
                    for (i in 0 until read) {
                        // Each signed 16-bit sample is scaled to about -1..1, and the RMS is the
                        // square root of the mean of the squares.
                        val sample = buffer[i] / 32768.0
                        sum += sample * sample
                    }
                    val rms = sqrt(sum / read)

                    // Example: an rms of 0.002 gives 260 * 0.002 * 100 = 52, and an rms of 0.02
                    // gives 520, which is clamped to 100. The bar is therefore full at an RMS of
                    // about 0.0038 of full scale.
                    val level = (260 * rms * 100)  // amplify for visual feedback
                        .toInt().coerceIn(0, 100)
                    // The progress bar may only be changed on the main thread, so each reading is
                    // posted to the main looper.
                    mainHandler.post {
                        binding.micLevelBar.progress = level
                    }
                }
            } catch (_: Exception) {
                // ignore
            } finally {
                // stop can throw when recording never started, so it is guarded, while release
                // runs in every case.
                try { audioRecord.stop() } catch (_: Exception) {}
                audioRecord.release()
                // A recorder that failed or stopped on its own ends the test on screen too.
                if (testThread === Thread.currentThread()) mainHandler.post { stopTest() }
            }
        }
        testThread?.start()
    }

    override fun onResume() {
        super.onResume()
        // The status text is hidden on return unless RecordingService still reports itself as
        // running.
        if (!RecordingService.isRunning) {
            binding.statusText.visibility = View.GONE
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clearing the shared flags lets a running worker leave its loop and release the
        // microphone after the activity is destroyed.
        stopTest()
    }
}
