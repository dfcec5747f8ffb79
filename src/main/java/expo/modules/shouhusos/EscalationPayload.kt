package expo.modules.shouhusos

/**
 * Contacts, SMS body, emergency number and timeout of an SOS escalation.
 */
data class EscalationPayload(
    val contacts: List<String>,
    val smsBody: String,
    val emergencyNumber: String,
    val timeoutSec: Int,
)
