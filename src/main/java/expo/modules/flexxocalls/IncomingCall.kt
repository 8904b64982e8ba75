/*
 * One ringing call's fields, copied into both button bundles; timeoutMs is the auto-cancel delay.
 */
package expo.modules.flexxocalls

data class IncomingCall(
    val callId: String,
    val callerName: String,
    val handle: String,
    val deviceToken: String,
    val livekitUrl: String,
    val token: String?,
    val timeoutMs: Long,
)
