/*
 * Tests ShouhuMemoModule's voice recording, audio decoding for transcription and playback on
 * Robolectric's media shadows. DeviceStopRecorder makes MediaRecorder.stop throw when the output
 * file is empty. audio registers a pass-through raw PCM decoder and an extractor track with a
 * chosen rate, channel count and length. decodedLine picks the module's one log line containing
 * "decoded", so tests can check the sample count after decoding.
 */
package expo.modules.shouhumemo

import android.Manifest
import android.media.MediaFormat
import android.media.MediaRecorder
import expo.modules.Js
import java.io.File
import java.nio.ByteBuffer
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowMediaRecorder
import org.robolectric.shadows.ShadowSystem
import org.robolectric.shadows.util.DataSource

@RunWith(RobolectricTestRunner::class)
class ShouhuMemoTest {
  private val js = Js(ShouhuMemoModule())

  @Test
  fun speechIsAvailableOnceTheMicrophoneIsGranted() {
    // Before RECORD_AUDIO is granted, the check reports false.
    assertEquals(false, js.call("isSpeechAvailable"))
    js.grant(Manifest.permission.RECORD_AUDIO)
    assertEquals(true, js.call("isSpeechAvailable"))
  }

  /** A recorder whose stop throws when nothing was recorded, as on a device. */
  @Implements(MediaRecorder::class)
  class DeviceStopRecorder : ShadowMediaRecorder() {
    @Implementation
    override fun stop() {
      // Keeps the instance so the test can check its state after the module is done with it.
      last = this
      if (File(outputPath).length() == 0L) throw RuntimeException("stop failed")
      super.stop()
    }

    companion object { var last: DeviceStopRecorder? = null }
  }

  @Test
  @Config(shadows = [DeviceStopRecorder::class])
  fun recordingFinishesWithItsFileOrIsCancelled() {
    // The test relies on the Robolectric clock staying put until startVoiceInput, so the module
    // names its file with this same millisecond.
    val file = File(js.app.filesDir, "memo-audio/memo_${ShadowSystem.currentTimeMillis()}.m4a")
    js.call("startVoiceInput")
    js.idle()
    assertEquals("onMemoEvent" to mapOf("stage" to "recording", "withAudio" to true), js.events.single())
    file.writeBytes(ByteArray(64)) // 麦克风录下的数据
    val result = js.await("finishVoiceInput") as Map<*, *>
    assertEquals(file.absolutePath, result["audioPath"])
    assertEquals(true, result["hasAudio"])
    js.call("startVoiceInput")
    js.idle()
    file.writeBytes(ByteArray(64))
    // Cancel resolves with null and deletes the recorded file.
    assertEquals(null, js.await("cancelVoiceInput"))
    assertFalse(file.exists())
    // 刚开始就结束：stop 抛错，录音机照样释放
    js.call("startVoiceInput")
    js.idle()
    // Nothing is written to the file this time, so the shadow's stop throws; finish still
    // resolves, with hasAudio false.
    assertEquals(false, (js.await("finishVoiceInput") as Map<*, *>)["hasAudio"])
    assertEquals(ShadowMediaRecorder.STATE_RELEASED, DeviceStopRecorder.last!!.state)
  }

  /** An audio file whose decoder hands its 16-bit PCM through. */
  private fun audio(rate: Int, channels: Int, frames: Int): String {
    val path = File(js.app.filesDir, "in-$rate-$channels.m4a").apply { writeBytes(ByteArray(1)) }.path
    // The codec copies each input buffer to its output unchanged, so the decoded PCM is exactly
    // the track bytes.
    ShadowMediaCodec.addDecoder("audio/raw", ShadowMediaCodec.CodecConfig(4096, 4096) { i: ByteBuffer, o: ByteBuffer -> o.put(i) })
    ShadowMediaExtractor.addTrack(DataSource.toDataSource(path),
      MediaFormat.createAudioFormat("audio/raw", rate, channels), ByteArray(frames * channels * 2) { (it % 7).toByte() })
    return path
  }

  private fun decodedLine() = ShadowLog.getLogsForTag("ShouhuMemo").map { it.msg }.single { "decoded" in it }

  @Test
  fun transcribeDecodesAndRecognizes() {
    // 8000 mono frames at 16 kHz stay 8000 samples; no text is recognized, so ok is false.
    assertEquals(mapOf("text" to "", "ok" to false), js.await("transcribeAudio", audio(16000, 1, 8000)))
    assertEquals("transcribeAudio: decoded 8000 samples", decodedLine().substringBefore(" ("))
  }

  @Test
  fun decoderMixesDownAndResamplesTo16k() {
    // 24 000 stereo frames at 48 kHz give 24 000 mono samples after mixing, and 24 000 × 16/48 =
    // 8000 after resampling.
    js.await("transcribeAudio", audio(48000, 2, 24000))
    assertEquals("transcribeAudio: decoded 8000 samples", decodedLine().substringBefore(" ("))
  }

  @Test
  fun playbackReportsStartDoneAndStop() {
    val path = File(js.app.filesDir, "memo.m4a").path
    // 1000 ms of media with no preparation delay; the 2 s idle below runs past its end, so the
    // first play reports done.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), ShadowMediaPlayer.MediaInfo(1000, 0))
    js.call("play", path)
    js.idle()
    shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
    // The second play is stopped before its end, so it reports started and then stopped.
    js.call("play", path)
    js.call("stopPlayback")
    js.idle()
    assertEquals(listOf("started", "done", "started", "stopped"), js.events.map { it.second["playback"] })
  }
}
