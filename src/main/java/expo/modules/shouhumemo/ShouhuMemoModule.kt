/*
 * Records voice memos to m4a files, transcribes recorded files offline with a Sherpa-onnx
 * paraformer recognizer, and plays audio back through an Expo module. Every recorder and player
 * change is posted to the main looper, so those objects are only touched on one thread and in the
 * order the calls arrive. Transcription runs on a single worker thread, which builds the
 * recognizer on first use and then reuses it. Finishing a recording only returns the file path
 * with empty text; transcription is a separate call that takes a path. Results return through
 * promises, and recording and playback state changes are reported through onMemoEvent.
 */
package expo.modules.shouhumemo

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.k2fsa.sherpa.onnx.FeatureConfig
import com.k2fsa.sherpa.onnx.OfflineModelConfig
import com.k2fsa.sherpa.onnx.OfflineParaformerModelConfig
import com.k2fsa.sherpa.onnx.OfflineRecognizer
import com.k2fsa.sherpa.onnx.OfflineRecognizerConfig
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * 随记模块（原生层）：语音输入 + 本地识别 + 音频回放。
 *
 * 设计：
 *  - 语音输入 = MediaRecorder 录 AAC/m4a 文件 + Sherpa-onnx paraformer 离线整段识别
 *    （非流式，松开后转写）。
 *  - 录音文件存放在 filesDir/memo-audio，需要 RECORD_AUDIO 权限。
 *  - 播放走原生 MediaPlayer（本模块 play）。
 *
 * 事件 onMemoEvent 载荷：
 *  { stage: 'recording' | 'error', withAudio?, message? }
 *  { playback: 'started' | 'done' | 'error' | 'stopped', path? }
 */
class ShouhuMemoModule : Module() {
    /**
     * Every start, stop, cancel and play is posted here. The JS-facing Function calls therefore
     * return before the work runs, and events report what happened.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    // --- 语音输入（MediaRecorder） ---
    private var recorder: MediaRecorder? = null
    /**
     * Set only after the recorder has started, and cleared on every stop, so a non-null value
     * means a recording is in progress.
     */
    private var recordFile: File? = null
    /**
     * Zero means no recording is active. stopVoiceInternal then reports a duration of 0 instead of
     * time since the epoch.
     */
    private var recordStartMs: Long = 0L
    // start 或录制中途（onError）失败 → 标记不可用，本次直接走失败分支（不当作 0KB 文件）。
    private var recorderFailed: Boolean = false

    /**
     * requireNotNull throws IllegalArgumentException once the React context is gone. Any recorder,
     * player or recognizer setup that needs a context fails at that point.
     */
    private fun ctx(): Context = requireNotNull(appContext.reactContext)

    /**
     * Only isSpeechAvailable reads this. Starting a recording does not check it first.
     */
    private fun micGranted(): Boolean =
        ctx().checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED

    // --- 离线识别（sherpa-onnx） ---
    @Volatile
    private var offlineRecognizer: OfflineRecognizer? = null
    // 复用单线程：避免每次按住转写都 new 一个线程（频繁创建/销毁线程的开销）。
    private val transcribeExecutor: ExecutorService = Executors.newSingleThreadExecutor { r -> Thread(r, "memo-stt") }

    // --- 音频回放（MediaPlayer） ---
    private var player: MediaPlayer? = null

    companion object {
        private const val TAG = "ShouhuMemo"
    }

    override fun definition() = ModuleDefinition {
        Name("ShouhuMemo")

        Events("onMemoEvent")

        // RECORD_AUDIO 已授权即可用。
        Function("isSpeechAvailable") { micGranted() }

        // Returns at once. The outcome arrives later as a 'recording' or 'error' event.
        Function("startVoiceInput") { mainHandler.post { startVoiceInternal() } }
        // Resolves with the map from stopVoiceInternal(false): empty text, audioPath or null,
        // durationMs, hasAudio and recognized=false.
        AsyncFunction("finishVoiceInput") { promise: Promise ->
            mainHandler.post { promise.resolve(stopVoiceInternal(false)) }
        }
        AsyncFunction("cancelVoiceInput") { promise: Promise ->
            mainHandler.post {
                // The file is deleted and the returned map is dropped, so the promise resolves
                // with null.
                stopVoiceInternal(true)
                promise.resolve(null)
            }
        }

        // 用离线 paraformer 模型转写本地录音文件。
        AsyncFunction("transcribeAudio") { path: String, promise: Promise ->
            val t0 = System.currentTimeMillis()
            Log.d(TAG, "transcribeAudio: begin path=$path")
            // 解码 + 识别放单线程 executor（复用），别堵主线程，也不每次新建线程。
            transcribeExecutor.execute {
                try {
                    val tDecode = System.currentTimeMillis()
                    val samples = decodeToMono16k(path)
                    Log.d(TAG, "transcribeAudio: decoded ${samples.size} samples " +
                        "(${samples.size / 16000.0}s audio) in ${System.currentTimeMillis() - tDecode}ms")
                    // An empty decode resolves ok=false before the model is loaded. Silence-only
                    // or zero-length files therefore never pay the recognizer init cost.
                    if (samples.isEmpty()) {
                        promise.resolve(mapOf("text" to "", "ok" to false))
                        return@execute
                    }
                    // The first transcription builds the recognizer, and its init time appears in
                    // the 'recognizer init' log. Later calls reuse the same instance.
                    val recognizer = obtainRecognizer()
                    val tRec = System.currentTimeMillis()
                    val stream = recognizer.createStream()
                    // The rate passed here must match decodeToMono16k's output and featConfig's
                    // sampleRate; all three are 16000.
                    stream.acceptWaveform(samples, 16000)
                    recognizer.decode(stream)
                    val text = recognizer.getResult(stream).text.trim()
                    stream.release()
                    Log.d(TAG, "transcribeAudio: recognize ${System.currentTimeMillis() - tRec}ms " +
                        "total ${System.currentTimeMillis() - t0}ms text=\"$text\"")
                    // ok is true only when the trimmed text is non-blank, so audio that is
                    // recognized as whitespace counts as a failure.
                    promise.resolve(mapOf("text" to text, "ok" to text.isNotBlank()))
                } catch (e: Exception) {
                    // Errors are resolved rather than rejected, so callers see the same {text:"",
                    // ok:false} shape for a missing track, a decode error or a recognizer error.
                    Log.e(TAG, "transcribeAudio: failed", e)
                    runCatching { promise.resolve(mapOf("text" to "", "ok" to false)) }
                }
            }
        }

        // 音频回放。
        Function("play") { path: String -> mainHandler.post { startPlayback(path) } }
        // Unlike the internal stop before a new play, this call sends the 'stopped' event.
        Function("stopPlayback") { mainHandler.post { stopPlayback(true) } }

        // OnDestroy 是同步块，不能 join 转写线程 → 异步。recorder/player 操作放
        // mainHandler（与 start/finish/play 同线程串行，避免并发 MediaRecorder 状态撕裂）。
        OnDestroy {
            // Cleanup goes through mainHandler, the same queue as start, finish and play, so it
            // cannot interleave with a recorder call that is already queued.
            mainHandler.post {
                runCatching { stopVoiceInternal(true) }
                stopPlayback(false)
            }
            // Queued behind any transcriptions already submitted, so the recognizer is released
            // only after they finish. shutdown then stops the executor from accepting new tasks.
            transcribeExecutor.execute {
                runCatching { offlineRecognizer?.release() }
                offlineRecognizer = null
                transcribeExecutor.shutdown()
            }
        }
    }

    // ---- 事件 ----
    private fun emitEvent(payload: Map<String, Any?>) {
        // A failed send is swallowed, so emitting an event never aborts the recorder or player
        // step that triggered it.
        runCatching { sendEvent("onMemoEvent", payload) }
    }

    // ---- 语音输入 ----
    private fun startVoiceInternal() {
        // Starting while a recording is active discards it: cancel=true deletes the previous file
        // and releases the recorder.
        runCatching { stopVoiceInternal(true) }
        // Cleared so that a failure flag from the previous session does not mark the new file as
        // unusable.
        recorderFailed = false
        try {
            val dir = File(ctx().filesDir, "memo-audio").apply { mkdirs() }
            // Names use the current millisecond timestamp, for example memo_1700000000000.m4a, so
            // each start writes a new file.
            val file = File(dir, "memo_${System.currentTimeMillis()}.m4a")
            // On API 31 and above the recorder is built with the Context constructor; older
            // versions use the no-argument one.
            recorder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                @Suppress("DEPRECATION")
                MediaRecorder(ctx())
            } else {
                @Suppress("DEPRECATION")
                MediaRecorder()
            }.apply {
                // Held at once, so the catch below can release it if prepare or start throws.
                recorder = this
                setAudioSource(MediaRecorder.AudioSource.MIC)
                setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
                setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                // At 48 kbps AAC and 16 kHz, the file's sample rate already matches the
                // recognizer's, so decodeToMono16k normally skips resampling.
                setAudioEncodingBitRate(48000)
                setAudioSamplingRate(16000)
                // 上限 3 分钟（180_000ms）。必须在 prepare 之前调用。
                setMaxDuration(180_000)
                setOutputFile(file.absolutePath)
                // 录制中途错误：标记不可用，stop 时当作无录音，
                // 不把坏文件当录音去转写。
                setOnErrorListener { _, what, extra ->
                    recorderFailed = true
                    // Runs on a recorder callback. It only sets the flag, which the next
                    // stopVoiceInternal reads when it computes hasAudio.
                    Log.e(TAG, "MediaRecorder error what=$what extra=$extra")
                }
                // prepare must come after every setter above and before start.
                prepare()
                start()
            }
            // Assigned only after start returns, so a failed start never leaves a file path behind
            // for stop to report.
            recordFile = file
            recordStartMs = System.currentTimeMillis()
            Log.d(TAG, "record: started ${file.name}")
        } catch (e: Exception) {
            Log.e(TAG, "record: start failed", e)
            // Marks the session failed. Because recordFile is null, any stop that follows reports
            // hasAudio=false.
            recorderFailed = true
            runCatching { recorder?.release() }
            recorder = null
            recordFile = null
            emitEvent(mapOf("stage" to "error", "message" to "麦克风不可用"))
            return
        }
        // Sent only on success. Every failure path above returns after sending the 'error' event.
        emitEvent(mapOf("stage" to "recording", "withAudio" to true))
    }

    /** stop 录音；cancel=true 删音频文件。返回 partial（text/audioPath/durationMs/hasAudio/recognized）。 */
    private fun stopVoiceInternal(cancel: Boolean): Map<String, Any?> {
        // Computed before stopping. For example, a start at 1000 and a stop at 4500 gives 3500 ms;
        // with no active recording it gives 0.
        val durationMs = if (recordStartMs > 0) System.currentTimeMillis() - recordStartMs else 0L
        // Captured before the state is cleared, so the length check, the log and the cancel-delete
        // still refer to this session's file.
        val file = recordFile
        var hasAudio = false
        try {
            // MediaRecorder.stop throws if nothing usable was recorded. In that case the recorder
            // is still released, hasAudio stays false and the finally block clears the state.
            recorder?.apply { try { stop() } finally { release() } }
            // 录制中途出过错（recorderFailed）→ 文件可能损坏 → 当作无录音。
            hasAudio = !recorderFailed && file != null && file.exists() && file.length() > 0
        } catch (e: Exception) {
            Log.e(TAG, "record: stop failed", e)
        } finally {
            // Runs even if stop or the hasAudio check throws, so the next start never sees a stale
            // recorder or start time.
            recorder = null
            recordStartMs = 0L
        }
        Log.d(TAG, "record: stopped duration=${durationMs}ms hasAudio=$hasAudio size=${file?.length() ?: 0}")
        // Callers with cancel=true (start, cancel and destroy) discard the audio; the returned map
        // has only the canceled flag.
        if (cancel) {
            // 取消：丢弃音频，不返回文本。
            file?.let { runCatching { it.delete() } }
            recordFile = null
            return mapOf("canceled" to true)
        }
        // audioPath is null whenever hasAudio is false, even though recordFile was set.
        val audioPath = if (hasAudio && file != null) file.absolutePath else null
        recordFile = null
        // Text is always empty and recognized always false here. Recognition happens only through
        // transcribeAudio.
        return mapOf(
            "text" to "",
            "audioPath" to audioPath,
            "durationMs" to durationMs,
            "hasAudio" to hasAudio,
            "recognized" to false,
        )
    }

    // ---- 离线转写（sherpa-onnx） ----
    private fun obtainRecognizer(): OfflineRecognizer {
        // Returns the cached instance. Building happens only on the executor thread, so two
        // instances are never built at once.
        offlineRecognizer?.let { return it }
        val t0 = System.currentTimeMillis()
        // 80-dimensional features at 16 kHz with two inference threads. The model and token paths
        // are relative to the app's assets, because the constructor receives ctx().assets.
        val config = OfflineRecognizerConfig(
            featConfig = FeatureConfig(sampleRate = 16000, featureDim = 80),
            modelConfig = OfflineModelConfig(
                paraformer = OfflineParaformerModelConfig(model = "stt/model.int8.onnx"),
                tokens = "stt/tokens.txt",
                numThreads = 2,
            ),
        )
        val r = OfflineRecognizer(ctx().assets, config)
        Log.d(TAG, "stt: recognizer init ${System.currentTimeMillis() - t0}ms")
        offlineRecognizer = r
        return r
    }

    /**
     * MediaCodec 解码音频文件 → PCM 16-bit → float 归一化 → 单声道 → 重采样 16kHz。
     */
    private fun decodeToMono16k(path: String): FloatArray {
        val extractor = MediaExtractor()
        try {
            extractor.setDataSource(path)
            var trackIndex = -1
            var inMime: String? = null
            // These defaults apply if the track format omits the rate or channel count; mono at 16
            // kHz then needs no downmix or resampling.
            var inRate = 16000
            var inChannels = 1
            // The first track whose MIME type starts with "audio/" is chosen, and the loop stops
            // there.
            for (i in 0 until extractor.trackCount) {
                val fmt = extractor.getTrackFormat(i)
                val mime = fmt.getString(MediaFormat.KEY_MIME) ?: continue
                if (mime.startsWith("audio/")) {
                    trackIndex = i
                    inMime = mime
                    inRate = if (fmt.containsKey(MediaFormat.KEY_SAMPLE_RATE)) fmt.getInteger(MediaFormat.KEY_SAMPLE_RATE) else 16000
                    inChannels = if (fmt.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) fmt.getInteger(MediaFormat.KEY_CHANNEL_COUNT) else 1
                    break
                }
            }
            // A file with no audio track throws, and transcribeAudio turns that into ok=false.
            if (inMime == null) throw IllegalArgumentException("no audio track in $path")
            Log.d(TAG, "decode: mime=$inMime rate=$inRate ch=$inChannels")

            extractor.selectTrack(trackIndex)
            val codec = MediaCodec.createDecoderByType(inMime)
            try {
                // No surface is passed, so decoded PCM arrives in byte buffers that can be copied
                // out below.
                codec.configure(extractor.getTrackFormat(trackIndex), null, null, 0)
                codec.start()

                val pcmBytes = ByteArrayOutputStream()
                val bufferInfo = MediaCodec.BufferInfo()
                var inputEos = false
                var outputEos = false
                // Each dequeue waits at most 10 ms, so the loop alternates between feeding input
                // and draining output without blocking on either.
                val timeoutUs = 10_000L

                while (!outputEos) {
                    // 喂输入
                    if (!inputEos) {
                        val inIdx = codec.dequeueInputBuffer(timeoutUs)
                        if (inIdx >= 0) {
                            val inBuf = codec.getInputBuffer(inIdx)!!
                            val sz = extractor.readSampleData(inBuf, 0)
                            // A negative size means the extractor has no more samples. An empty
                            // end-of-stream buffer is queued once, and inputEos stops further
                            // feeding.
                            if (sz < 0) {
                                codec.queueInputBuffer(inIdx, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                                inputEos = true
                            } else {
                                codec.queueInputBuffer(inIdx, 0, sz, extractor.sampleTime, 0)
                                extractor.advance()
                            }
                        }
                    }
                    // 拿输出
                    val outIdx = codec.dequeueOutputBuffer(bufferInfo, timeoutUs)
                    // The loop ends only when an output buffer carries the end-of-stream flag,
                    // which makes sure the decoder's last frames are drained.
                    when {
                        outIdx >= 0 -> {
                            val outBuf = codec.getOutputBuffer(outIdx)!!
                            val chunk = ByteArray(bufferInfo.size)
                            outBuf.get(chunk)
                            pcmBytes.write(chunk)
                            codec.releaseOutputBuffer(outIdx, false)
                            // The chunk is written before this check, so the bytes of the final
                            // buffer are kept.
                            if (bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) outputEos = true
                        }
                        outIdx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                            // 只记录日志，仍用 extractor 给的 rate
                            Log.d(TAG, "decode: format changed ${codec.outputFormat}")
                        }
                        // INFO_TRY_AGAIN_LATER → 下一轮
                    }
                }

                val raw = pcmBytes.toByteArray()
                // No output bytes gives an empty array, which transcribeAudio treats as a failed
                // transcription.
                if (raw.isEmpty()) return floatArrayOf()

                // PCM 16-bit LE → float，多声道取均值（单声道直通）
                val totalSamples = raw.size / 2
                // For example, one second of 44.1 kHz stereo is 176400 bytes, which is 88200
                // samples and 44100 frames.
                val nFrames = totalSamples / inChannels
                val mono = FloatArray(nFrames)
                var sIdx = 0
                var frame = 0
                // A trailing partial frame, with fewer than inChannels samples left, is dropped.
                while (sIdx + inChannels <= totalSamples) {
                    var sum = 0f
                    for (c in 0 until inChannels) {
                        val lo = raw[(sIdx + c) * 2].toInt() and 0xFF
                        // The high byte is sign-extended and the low byte is masked. For example,
                        // bytes 0x00 0x80 give -32768, which maps to -1.0.
                        val hi = raw[(sIdx + c) * 2 + 1].toInt()
                        val s16 = (hi shl 8) or lo // signed 16-bit LE
                        sum += s16 / 32768f
                    }
                    // Channels are averaged, so identical left and right channels keep their level
                    // instead of doubling it.
                    mono[frame++] = sum / inChannels
                    sIdx += inChannels
                }

                // 重采样到 16kHz（线性插值）
                val targetRate = 16000
                if (inRate == targetRate) return mono
                // The product is computed in Long, since 180 s at 48 kHz is 8,640,000 frames, and
                // times 16000 that exceeds the Int range. For example, 44100 frames at 44100 Hz
                // give 16000 output samples.
                val outLen = (nFrames.toLong() * targetRate / inRate).toInt()
                val out = FloatArray(outLen)
                for (k in 0 until outLen) {
                    // For example, at 44100 Hz and k=1, pos is 2.75625, so the output is about 24%
                    // of mono[2] plus 76% of mono[3].
                    val pos = k.toDouble() * inRate / targetRate
                    val i0 = pos.toInt()
                    // At the last frame, i1 is clamped to i0, so indexing never goes past the end
                    // of mono.
                    val i1 = if (i0 + 1 < nFrames) i0 + 1 else i0
                    val frac = (pos - i0).toFloat()
                    out[k] = mono[i0] * (1 - frac) + mono[i1] * frac
                }
                return out
            } finally {
                // codec stop/release 失败兜底，别让异常逃逸（外层 extractor.release 也要跑）。
                runCatching { codec.stop() }
                runCatching { codec.release() }
            }
        } finally {
            // Runs after the codec cleanup, whether decoding returned normally or threw.
            runCatching { extractor.release() }
        }
    }

    // ---- 音频回放（MediaPlayer） ----
    private fun startPlayback(path: String) {
        // Stops any current playback without sending 'stopped', so only one player exists at a
        // time.
        stopPlayback(false)
        val mp = MediaPlayer()
        try {
            // 媒体用途 + 语音内容类型。
            mp.setAudioAttributes(
                android.media.AudioAttributes.Builder()
                    .setUsage(android.media.AudioAttributes.USAGE_MEDIA)
                    .setContentType(android.media.AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
            )
            mp.setDataSource(path)
            // The identity check keeps a late callback from an older player from clearing a newer
            // one's reference.
            mp.setOnCompletionListener {
                it.release()
                if (player === it) player = null
                emitEvent(mapOf("playback" to "done", "path" to path))
            }
            // Returning true marks the error as handled, so MediaPlayer does not also call the
            // completion listener and 'done' is not sent after 'error'.
            mp.setOnErrorListener { m, _, _ ->
                m.release()
                if (player === m) player = null
                emitEvent(mapOf("playback" to "error", "path" to path))
                true
            }
            // prepare is synchronous, so the file is loaded on the main thread before start.
            mp.prepare()
            mp.start()
            // Stored only after start succeeds. On failure the local instance is released in the
            // catch block and player stays null.
            player = mp
            emitEvent(mapOf("playback" to "started", "path" to path))
        } catch (e: Exception) {
            Log.e(TAG, "playback: failed path=$path", e)
            runCatching { mp.release() }
            emitEvent(mapOf("playback" to "error", "path" to path))
        }
    }

    private fun stopPlayback(notify: Boolean) {
        try {
            // With no player this does nothing, yet notify=true still sends 'stopped'.
            player?.apply { stop(); release() }
            if (notify) emitEvent(mapOf("playback" to "stopped"))
        } catch (e: Exception) {
            // ignore
        }
        // Cleared in every case, including when stop or release threw.
        player = null
    }

}
