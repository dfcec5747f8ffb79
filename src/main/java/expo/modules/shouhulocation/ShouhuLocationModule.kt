/*
 * Bridges Android location to JavaScript as an Expo module: a one-shot fix (a recent cached fix,
 * or else the first live update with a timeout), a continuous watch that streams onLocation and
 * onError events, start and stop of ShouhuLocationService with reading of the points file it
 * exposes, and reverse geocoding into address parts. getManager supplies the LocationManager, and
 * precheck gates getCurrent and startWatch. The only mutable module state is watchListener, which
 * startWatch sets and stopListener clears; stopListener runs from stopWatch, from each new
 * startWatch and from OnDestroy.
 */
package expo.modules.shouhulocation

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper

import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

import java.util.Locale

class ShouhuLocationModule : Module() {
    /**
     * Listener of the active watch, or null when none is registered; because startWatch calls
     * stopListener first, at most one watch listener is kept here.
     */
    private var watchListener: LocationListener? = null
    /**
     * Main-looper handler that schedules the getCurrent timeout, so the timeout runs on the same
     * thread as the location callbacks.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Returns null instead of throwing when there is no React context, the lookup fails, or the
     * service is not a LocationManager, so callers can turn absence into an error message.
     */
    private fun getManager(): LocationManager? {
        return try {
            val ctx = appContext.reactContext ?: return null
            ctx.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
        } catch (e: Throwable) {
            null
        }
    }

    /**
     * Returns a message for the first failing check, or null when ready; the order is context,
     * manager, at least one of GPS or network enabled, then coarse permission. Fine permission is
     * not checked here, so providers that need it may still throw at registration.
     */
    private fun precheck(): String? {
        val ctx = appContext.reactContext ?: return "无应用上下文"
        val lm = getManager() ?: return "定位服务不可用"
        val gpsOn = lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
        val netOn = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        if (!gpsOn && !netOn) return "系统定位服务未开启"
        val granted = ctx.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
        if (!granted) return "定位权限未授予"
        return null
    }

    /**
     * Uses the same keys as the onLocation event map; timestamp is Location.time in epoch
     * milliseconds, carried as a double.
     */
    private fun bundleOf(loc: Location): Bundle = Bundle().apply {
        putDouble("latitude", loc.latitude)
        putDouble("longitude", loc.longitude)
        putDouble("accuracy", loc.accuracy.toDouble())
        putDouble("timestamp", loc.time.toDouble())
    }

    override fun definition() = ModuleDefinition {
        Name("ShouhuLocation")
        Events("onLocation", "onError")

        // 获取当前位置：优先最近缓存；无缓存则临时监听首个定位
        AsyncFunction("getCurrent") { promise: Promise ->
            val pre = precheck()
            if (pre != null) { promise.reject(CodedException("ERR_PRECHECK", pre, null)); return@AsyncFunction }
            // Not null here because precheck has just obtained a manager through the same
            // getManager call.
            val lm = getManager()!!
            // Picks the newest last-known fix from either provider, but only if it is under 60
            // seconds old. For example, a GPS fix 30 s old and a network fix 70 s old leave only
            // the GPS fix. A provider that throws SecurityException contributes nothing.
            val cached = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
                .mapNotNull { try { lm.getLastKnownLocation(it) } catch (e: SecurityException) { null } }
                .filter { System.currentTimeMillis() - it.time < 60_000 }
                .maxByOrNull { it.time }
            if (cached != null) { promise.resolve(bundleOf(cached)); return@AsyncFunction }

            // One listener is registered with both providers, and the timeout also runs on the
            // main looper. This flag makes whichever comes first, the first fix or the timeout,
            // settle the promise, and everything later is ignored.
            var settled = false
            val once = object : LocationListener {
                override fun onLocationChanged(loc: Location) {
                    if (settled) return
                    settled = true
                    // Cancels the pending timeout by clearing every callback and message posted to
                    // mainHandler.
                    mainHandler.removeCallbacksAndMessages(null)
                    // A single removeUpdates call unregisters this listener from every provider it
                    // was registered with.
                    try { lm.removeUpdates(this) } catch (e: SecurityException) {}
                    promise.resolve(bundleOf(loc))
                }
                override fun onProviderEnabled(p: String) {}
                override fun onProviderDisabled(p: String) {}
            }
            // Providers are checked again because precheck only required that at least one was
            // enabled.
            val enabled = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
                .filter { lm.isProviderEnabled(it) }
            // minTime 0 and minDistance 0 request fixes as fast as possible; a provider that
            // throws, such as GPS without fine permission, yields false instead of failing the
            // call.
            val registered = enabled.map { p ->
                try { lm.requestLocationUpdates(p, 0L, 0f, once, Looper.getMainLooper()); true } catch (e: Exception) { false }
            }
            // The timeout is scheduled only when some provider accepted the listener; otherwise
            // the promise is rejected at once.
            if (registered.any { it }) {
                // After 20 seconds without a fix, unregisters the listener and rejects with
                // ERR_TIMEOUT.
                mainHandler.postDelayed({
                    if (!settled) {
                        settled = true
                        try { lm.removeUpdates(once) } catch (e: SecurityException) {}
                        promise.reject(CodedException("ERR_TIMEOUT", "定位超时", null))
                    }
                }, 20_000)
            } else {
                promise.reject(CodedException("ERR_NO_PROVIDER", "无可用定位源", null))
            }
        }

        // 连续监听：持续发送 onLocation 事件，出错发送 onError。intervalMs 为请求间隔。
        Function("startWatch") { intervalMs: Int ->
            val pre = precheck()
            // A synchronous Function has no promise to reject, so failures reach JavaScript only
            // as onError events.
            if (pre != null) { sendEvent("onError", mapOf("message" to pre)); return@Function }
            // Removes any earlier watch first, so the old listener is not left registered after
            // its reference in watchListener is overwritten.
            stopListener()
            val lm = getManager()!!
            val listener = object : LocationListener {
                override fun onLocationChanged(loc: Location) {
                    sendEvent("onLocation", mapOf(
                        "latitude" to loc.latitude,
                        "longitude" to loc.longitude,
                        "accuracy" to loc.accuracy.toDouble(),
                        "timestamp" to loc.time.toDouble(),
                    ))
                }
                override fun onProviderEnabled(p: String) {}
                override fun onProviderDisabled(p: String) {}
            }
            val enabled = listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
                .filter { lm.isProviderEnabled(it) }
            if (enabled.isEmpty()) {
                sendEvent("onError", mapOf("message" to "无可用定位源"))
                return@Function
            }
            // A provider that refuses (GPS with only approximate permission) is skipped; the error
            // is sent only when no provider accepted the listener.
            var failure: Exception? = null
            var registered = false
            for (p in enabled) {
                try {
                    // intervalMs is the minimum time between updates; the 20 metre minDistance
                    // also holds back updates until the device moves that far.
                    lm.requestLocationUpdates(p, intervalMs.toLong(), 20f, listener, Looper.getMainLooper())
                    registered = true
                } catch (e: Exception) {
                    failure = e
                }
            }
            if (!registered) {
                // failure holds the exception from the last provider that refused, so the message
                // reflects only that one provider.
                sendEvent("onError", mapOf("message" to "注册定位监听失败: " + failure?.message))
                return@Function
            }
            // Stored once any provider registered, so stopWatch and OnDestroy can remove the
            // listener from each.
            watchListener = listener
        }

        // 停止连续监听
        Function("stopWatch") { stopListener() }

        // 启动前台定位服务
        Function("startBackground") { intervalMs: Int ->
            val ctx = appContext.reactContext
            if (ctx != null) {
                // The interval goes to the service as a Long extra under the key "interval".
                val intent = Intent(ctx, ShouhuLocationService::class.java)
                intent.putExtra("interval", intervalMs.toLong())
                // From API 26 a service must be started with startForegroundService to be allowed
                // to run as a foreground service.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    ctx.startForegroundService(intent)
                } else {
                    ctx.startService(intent)
                }
            }
        }

        // 停止前台后台定位服务
        Function("stopBackground") {
            val ctx = appContext.reactContext
            // Returns null without a context, otherwise the boolean that stopService reports.
            if (ctx == null) null else ctx.stopService(Intent(ctx, ShouhuLocationService::class.java))
        }

        // 读取后台轨迹点（读取后清空）：返回 [{latitude, longitude, accuracy, timestamp}, ...]
        Function("readBackgroundPoints") {
            val ctx = appContext.reactContext
            if (ctx == null) emptyList<Map<String, Any>>() else {
                val file = ShouhuLocationService.pointsFile(ctx)
                val points = ArrayList<Map<String, Any>>()
                // Holds the lock object the service class exposes, so this read-and-delete does
                // not interleave with other code that holds the same lock.
                synchronized(ShouhuLocationService.FILE_LOCK) {
                    if (file.exists()) {
                        // One JSON object per line; blank lines are skipped, and lines that fail
                        // to parse or lack a key are dropped silently.
                        file.readLines().forEach { raw ->
                            val line = raw.trim()
                            if (line.isEmpty()) return@forEach
                            try {
                                val o = org.json.JSONObject(line)
                                points.add(mapOf(
                                    "latitude" to o.getDouble("latitude"),
                                    "longitude" to o.getDouble("longitude"),
                                    "accuracy" to o.getDouble("accuracy"),
                                    "timestamp" to o.getDouble("timestamp")
                                ))
                            } catch (_: Exception) {}
                        }
                        // Deleting after the read makes each stored point come back once; lines
                        // that failed to parse are deleted along with the rest.
                        file.delete()
                    }
                }
                points
            }
        }

        // 逆地理编码（Android 13+ GeocodeListener；低版本 fallback 同步）
        AsyncFunction("reverseGeocode") { latitude: Double, longitude: Double, promise: Promise ->
            val ctx = appContext.reactContext
            if (ctx == null || !Geocoder.isPresent()) {
                promise.reject(CodedException("ERR_GEOCODER", "设备不支持地理编码", null))
                return@AsyncFunction
            }
            // Locale.CHINA selects the language the geocoder uses for address names.
            val geocoder = Geocoder(ctx, Locale.CHINA)
            // On API 33 and above the listener overload settles the promise from its callback.
            // Older versions call the blocking deprecated overload, where an exception becomes a
            // null address and so ERR_NO_RESULT.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                geocoder.getFromLocation(latitude, longitude, 1, object : Geocoder.GeocodeListener {
                    override fun onGeocode(addresses: MutableList<Address>) {
                        // An empty result list gives null, which resolveAddress rejects with
                        // ERR_NO_RESULT.
                        resolveAddress(promise, addresses.firstOrNull())
                    }
                    override fun onError(errorMessage: String?) {
                        promise.reject(CodedException("ERR_GEOCODER", errorMessage ?: "地理编码失败", null))
                    }
                })
            } else {
                val addr: Address? = try {
                    @Suppress("DEPRECATION")
                    geocoder.getFromLocation(latitude, longitude, 1)?.firstOrNull()
                } catch (_: Exception) { null }
                resolveAddress(promise, addr)
            }
        }

        // Removes only the watch listener; a running background service is left as it is.
        OnDestroy { stopListener() }
    }

    /**
     * Builds the fields from a single Address and joins the non-null parts with no separator,
     * dropping parts that repeat a larger one. For example, province "P", no city, district "D",
     * no building, street "S" and door "12" give "PDS12". Null fields are still put into the
     * Bundle as null strings.
     */
    private fun resolveAddress(promise: Promise, address: Address?) {
        if (address == null) {
            promise.reject(CodedException("ERR_NO_RESULT", "无地址结果", null))
            return
        }
        val province = address.adminArea
        // The city is dropped when it is blank or contained in the province name, for example
        // province "X City" and locality "X City", so the name is not printed twice.
        val city = address.locality.takeIf {
            it != null && it.isNotBlank() && !(province?.contains(it) ?: false)
        }
        // The district is dropped when it equals, or is contained in, the city that was kept; with
        // no city only the blank check applies.
        val district = address.subLocality.takeIf {
            it != null && it.isNotBlank() && it != city && !(city?.contains(it) ?: false)
        }
        val building = address.premises?.takeIf { it.isNotBlank() }
        val street = address.thoroughfare?.takeIf {
            // The street is dropped when it and the building name contain one another in either
            // direction.
            it.isNotBlank() && !(building?.let { b -> it.contains(b) || b.contains(it) } ?: false)
        }
        val door = address.subThoroughfare?.takeIf { it.isNotBlank() }
        val formatted = listOfNotNull(province, city, district, building, street, door)
            .joinToString("")
        promise.resolve(Bundle().apply {
            putString("formatted", formatted)
            putString("province", province)
            putString("city", city)
            putString("district", district)
            putString("street", street)
            putString("building", building)
            putString("door", door)
        })
    }

    /**
     * Can be called when no watch exists. It returns without clearing watchListener only when no
     * manager can be obtained, and a SecurityException from removeUpdates is ignored.
     */
    private fun stopListener() {
        val lm = getManager() ?: return
        val l = watchListener
        if (l != null) try { lm.removeUpdates(l) } catch (e: SecurityException) {}
        watchListener = null
    }
}
