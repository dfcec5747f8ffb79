/*
 * Tests ShouhuLocationModule through the Js harness against Robolectric's LocationManager, the
 * background ShouhuLocationService and a stubbed Geocoder. RefusingLocationManager throws
 * SecurityException from requestLocationUpdates when refuse is set, or when GPS is asked for
 * without fine permission. FixedGeocoder answers every reverse lookup with the addresses the test
 * set. fix builds a set position stamped with the current clock, and code takes the error code
 * from a rejected promise.
 */
package expo.modules.shouhulocation

import android.Manifest
import android.app.Notification
import android.content.Context
import android.content.pm.PackageManager
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.location.LocationListener
import android.os.Bundle
import android.os.Looper
import expo.modules.Js
import expo.modules.kotlin.exception.CodedException
import java.time.Duration
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLocationManager

@RunWith(RobolectricTestRunner::class)
class ShouhuLocationTest {
  private val js = Js(ShouhuLocationModule())
  private val lm = js.app.getSystemService(Context.LOCATION_SERVICE) as LocationManager

  private fun fix(provider: String = LocationManager.GPS_PROVIDER) = Location(provider).apply {
    latitude = 39.9; longitude = 116.4; accuracy = 8f; time = System.currentTimeMillis()
  }

  private fun code(result: Any?) = (result as CodedException).code

  @Test
  fun getCurrentResolvesWithTheFirstNewFix() {
    js.grant(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
    // The fix is simulated in the then block, after getCurrent has registered its request, so it
    // arrives as a new update.
    val result = js.await("getCurrent") { shadowOf(lm).simulateLocation(fix()) }
    assertEquals(39.9, (result as Bundle).getDouble("latitude"), 0.0)
  }

  /**
   * A location manager whose providers refuse listeners (GPS also without fine permission, as on a
   * device), and a geocoder with set results.
   */
  @Implements(LocationManager::class)
  class RefusingLocationManager : ShadowLocationManager() {
    @Implementation
    override fun requestLocationUpdates(p: String?, t: Long, d: Float, l: LocationListener?, looper: Looper?) {
      // Permission is checked on each request, so grants made during a test apply to the next one.
      val fine = RuntimeEnvironment.getApplication().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) ==
        PackageManager.PERMISSION_GRANTED
      if (refuse || (p == LocationManager.GPS_PROVIDER && !fine)) throw SecurityException("refused")
      // Otherwise the normal shadow registers the listener, which simulateLocation then reaches.
      super.requestLocationUpdates(p, t, d, l, looper)
    }

    companion object { var refuse = false }
  }

  @Implements(Geocoder::class)
  class FixedGeocoder {
    @Implementation
    fun getFromLocation(lat: Double, lng: Double, max: Int, listener: Geocoder.GeocodeListener) =
      listener.onGeocode(addresses.toMutableList())

    companion object {
      var addresses = listOf<Address>()

      // Reporting a geocoder as present lets the module go on to the lookup.
      @JvmStatic @Implementation
      fun isPresent() = true
    }
  }

  @Test
  @Config(shadows = [RefusingLocationManager::class])
  fun getCurrentErrors() {
    // Before any grant, the promise rejects with the no-permission message.
    assertEquals("定位权限未授予", (js.await("getCurrent") as CodedException).message)
    js.grant(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
    RefusingLocationManager.refuse = true
    // Every provider throws on registration, which gives ERR_NO_PROVIDER.
    assertEquals("ERR_NO_PROVIDER", code(js.await("getCurrent")))
    RefusingLocationManager.refuse = false
    // Each harness wait step now moves the main looper 5 s, so the module's timeout passes within
    // the 2000 rounds while no fix arrives.
    js.step = Duration.ofSeconds(5)
    assertEquals("ERR_TIMEOUT", code(js.await("getCurrent")))
    // With location switched off, the rejection comes from the precheck even though both
    // permissions are granted.
    shadowOf(lm).setLocationEnabled(false)
    assertEquals("ERR_PRECHECK", code(js.await("getCurrent")))
  }

  @Test
  @Config(shadows = [RefusingLocationManager::class])
  fun watchSendsLocationsUntilStopped() {
    js.call("startWatch", 1000)
    assertEquals("onError" to mapOf("message" to "定位权限未授予"), js.events.removeAt(0))
    // 只有大致定位权限：GPS 不收监听，网络定位照常
    js.grant(Manifest.permission.ACCESS_COARSE_LOCATION)
    // With coarse permission only, GPS refuses the listener, so the single onLocation event comes
    // from the network provider.
    shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true)
    js.call("startWatch", 1000)
    shadowOf(lm).simulateLocation(fix(LocationManager.NETWORK_PROVIDER))
    js.idle()
    assertEquals("onLocation", js.events.single().first)
    // Cleared so that the next checks see only events from the new watch.
    js.events.clear()
    js.grant(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
    js.call("startWatch", 1000)
    shadowOf(lm).simulateLocation(fix())
    js.idle()
    assertEquals("onLocation", js.events.single().first)
    // One GPS fix gives exactly one event, which carries the fix's longitude.
    assertEquals(116.4, js.events.single().second["longitude"])
    js.call("stopWatch")
    // A fix after stopWatch adds no event, so stopWatch removed the listeners.
    shadowOf(lm).simulateLocation(fix(LocationManager.NETWORK_PROVIDER))
    js.idle()
    assertEquals(1, js.events.size)
  }

  @Test
  fun backgroundServiceWritesPoints() {
    js.grant(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
    // startBackground only requests the service; the test builds and starts it from that intent.
    js.call("startBackground", 0)
    val service = Robolectric.buildService(ShouhuLocationService::class.java, shadowOf(js.app).nextStartedService)
      .create().startCommand(0, 1).get()
    assertEquals("守护铃 · 位置守护中",
      shadowOf(service).lastForegroundNotification.extras.getString(Notification.EXTRA_TITLE))
    // The fix goes to the service's own LocationManager; after idle, one point line is in the
    // file.
    shadowOf(service.getSystemService(LocationManager::class.java)).simulateLocation(fix())
    js.idle()
    assertEquals(1, ShouhuLocationService.pointsFile(js.app).readLines().size)
    // 超过 512 KB 后只留最后 500 行再追加
    ShouhuLocationService.pointsFile(js.app).writeText("x".repeat(1023).plus("\n").repeat(513))
    // 513 lines of 1024 bytes make 525 312 bytes, just over 512 KB (524 288). The next point
    // therefore cuts the file to its last 500 lines and appends one, giving 501.
    shadowOf(service.getSystemService(LocationManager::class.java)).simulateLocation(fix().apply { latitude = 41.0 })
    js.idle()
    assertEquals(501, ShouhuLocationService.pointsFile(js.app).readLines().size)
    js.call("stopBackground")
    // stopBackground shows up as a stop request for the service class.
    assertEquals(ShouhuLocationService::class.java.name, shadowOf(js.app).nextStoppedService.component!!.className)
  }

  @Test
  fun readBackgroundPointsSkipsBadLinesAndClears() {
    // Whole numbers come back as doubles; blank and broken lines are skipped, and reading empties
    // the file.
    ShouhuLocationService.pointsFile(js.app).writeText(
      "{\"latitude\":1,\"longitude\":2,\"accuracy\":3,\"timestamp\":4}\n\nbroken\n")
    assertEquals(listOf(mapOf("latitude" to 1.0, "longitude" to 2.0, "accuracy" to 3.0, "timestamp" to 4.0)),
      js.call("readBackgroundPoints"))
    assertEquals(emptyList<Any>(), js.call("readBackgroundPoints"))
  }

  private fun geocodeTo(address: Address): Bundle {
    // Sets the geocoder's answer, then awaits reverseGeocode for a fixed point; only the address
    // fields change between cases.
    FixedGeocoder.addresses = listOf(address)
    return js.await("reverseGeocode", 39.9, 116.4) as Bundle
  }

  /**
   * China-locale address with the house number set to 88号 and the building in premises.
   */
  private fun address(province: String, city: String, district: String, street: String, building: String?) =
    Address(Locale.CHINA).apply {
      adminArea = province; locality = city; subLocality = district
      thoroughfare = street; subThoroughfare = "88号"; premises = building
    }

  @Test
  @Config(shadows = [FixedGeocoder::class])
  fun reverseGeocodeFormatsAChineseAddress() {
    val result = geocodeTo(address("广东省", "深圳市", "南山区", "科技园路", "腾飞大厦"))
    // Expected order: province, city, district, building, then street with house number.
    assertEquals("广东省深圳市南山区腾飞大厦科技园路88号", result.getString("formatted"))
  }

  /**
   * A city equal to the province is written once. A district contained in the city name is
   * dropped, and a street that contains the building name is left out, keeping the building and
   * house number.
   */
  @Test
  @Config(shadows = [FixedGeocoder::class])
  fun reverseGeocodeDropsRepeatedParts() {
    // 直辖市：城市名含在省名里
    assertEquals("北京市朝阳区建国路88号", geocodeTo(address("北京市", "北京市", "朝阳区", "建国路", null)).getString("formatted"))
    // 区名含在城市名里；街道名含楼名
    assertEquals("广东省深圳市腾飞大厦88号", geocodeTo(address("广东省", "深圳市", "深圳", "腾飞大厦东路", "腾飞大厦")).getString("formatted"))
  }
}
