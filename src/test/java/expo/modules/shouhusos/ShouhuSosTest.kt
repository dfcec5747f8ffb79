package expo.modules.shouhusos

import android.Manifest
import android.telephony.SmsManager
import expo.modules.Js
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ShouhuSosTest {
  private val js = Js(ShouhuSosModule())

  @Test
  fun sendSosSmsReportsEachNumber() {
    js.grant(Manifest.permission.SEND_SMS)
    assertEquals(mapOf("13800000001" to true, " 13800000002 " to true, " " to false),
      js.await("sendSosSms", listOf("13800000001", " 13800000002 ", " "), "救命"))
    val sms = shadowOf(js.app.getSystemService(SmsManager::class.java))
    assertEquals("13800000002", sms.lastSentTextMessageParams.destinationAddress)
  }
}
