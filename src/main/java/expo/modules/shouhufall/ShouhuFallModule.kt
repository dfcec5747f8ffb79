/*
 * Bridges JavaScript to FallDetectionService: one call starts it with detection thresholds as
 * intent extras, one stops it, and one returns events from FallDetectionService.readEvents.
 * Without a React context, each call returns early.
 */
package expo.modules.shouhufall

import android.content.Intent
import android.os.Build
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class ShouhuFallModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("ShouhuFall")

    // Passes the detection parameters to the foreground service as intent extras.
    Function(
      "startFallWatch",
      { freeFallThresh: Double, impactThresh: Double,
        stillnessWindowMs: Double, stillnessTolerance: Double,
        ridingSuppressed: Boolean ->
        val ctx = appContext.reactContext ?: return@Function
        val intent = Intent(ctx, FallDetectionService::class.java).apply {
          putExtra("freeFallThresh", freeFallThresh)
          putExtra("impactThresh", impactThresh)
          // JavaScript numbers arrive as Double, so the window is truncated to Long, e.g. 1500.9
          // becomes 1500.
          putExtra("stillnessWindowMs", stillnessWindowMs.toLong())
          putExtra("stillnessTolerance", stillnessTolerance)
          putExtra("ridingSuppressed", ridingSuppressed)
        }
        // From API 26 a background start needs startForegroundService, after which the service
        // must promptly call startForeground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          ctx.startForegroundService(intent)
        } else {
          ctx.startService(intent)
        }
      }
    )

    Function(
      "stopFallWatch",
      {
        val ctx = appContext.reactContext ?: return@Function null
        // The returned Boolean tells JavaScript whether a running service was stopped.
        ctx.stopService(Intent(ctx, FallDetectionService::class.java))
      }
    )

    Function(
      "readFallEvents",
      {
        val ctx = appContext.reactContext ?: return@Function emptyList<Map<String, Any>>()
        FallDetectionService.readEvents(ctx)
      }
    )
  }
}
