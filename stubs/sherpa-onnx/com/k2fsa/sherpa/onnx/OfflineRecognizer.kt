// Stand-in for sherpa-onnx's offline recognizer: its Android library and the paraformer model are served
// by no registry here, so this keeps only the members the memo module calls and recognizes nothing.
package com.k2fsa.sherpa.onnx

import android.content.res.AssetManager

data class FeatureConfig(val sampleRate: Int = 16000, val featureDim: Int = 80)

data class OfflineParaformerModelConfig(val model: String = "")

data class OfflineModelConfig(
  val paraformer: OfflineParaformerModelConfig = OfflineParaformerModelConfig(),
  val tokens: String = "",
  val numThreads: Int = 1,
)

data class OfflineRecognizerConfig(
  val featConfig: FeatureConfig = FeatureConfig(),
  val modelConfig: OfflineModelConfig = OfflineModelConfig(),
)

class OfflineRecognizerResult(val text: String)

class OfflineStream {
  fun acceptWaveform(samples: FloatArray, sampleRate: Int) {}

  fun release() {}
}

/** Decoding leaves the result empty: no model runs here. */
class OfflineRecognizer(assetManager: AssetManager, val config: OfflineRecognizerConfig) {
  fun createStream() = OfflineStream()

  fun decode(stream: OfflineStream) {}

  fun getResult(stream: OfflineStream) = OfflineRecognizerResult("")

  fun release() {}
}
