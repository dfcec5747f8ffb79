/*
 * Sends one text to each number through the platform SmsManager. The result maps each input string
 * to whether the send call returned without throwing, which is not the same as delivery. Without
 * SEND_SMS, every number maps to false and nothing is sent. From Android S the manager comes from
 * getSystemService, and earlier from getDefault.
 */
package expo.modules.shouhusos

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.telephony.SmsManager
import android.telephony.SmsMessage

/**
 * 求助短信：逐号码发送，返回 `{ "号码": 是否已交给系统发送 }`。阻塞调用，由调用方放在后台线程。
 */
object SosSmsSender {
    fun send(context: Context, phoneNumbers: List<String>, message: String): Map<String, Boolean> {
        // 没有 SEND_SMS：全部记为失败
        if (context.checkSelfPermission(Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
            return phoneNumbers.associateWith { false }
        }
        val sms = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            context.getSystemService(SmsManager::class.java)
        } else {
            @Suppress("DEPRECATION")
            SmsManager.getDefault()
        }
        // 超长短信拆成多段发送
        val multipart = SmsMessage.calculateLength(message, false)[0] > 1
        // Keys are the raw inputs, so a duplicate number is sent twice but leaves one entry. A
        // blank number is false without any send.
        return phoneNumbers.associateWith { raw ->
            val number = raw.trim()
            number.isNotEmpty() && runCatching {
                // A null manager throws inside runCatching and so counts as a failed send for that
                // number.
                val manager = sms!!
                if (multipart) {
                    manager.sendMultipartTextMessage(number, null, manager.divideMessage(message), null, null)
                } else {
                    manager.sendTextMessage(number, null, message, null, null)
                }
            }.isSuccess
        }
    }
}
