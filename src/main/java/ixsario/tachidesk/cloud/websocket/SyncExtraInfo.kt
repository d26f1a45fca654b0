/*
 * Carries three optional Long timing values, each defaulting to null.
 */
package ixsario.tachidesk.cloud.websocket

data class SyncExtraInfo(
  val serverTime: Long? = null,
  val deviceTime: Long? = null,
  val maxDiffSeconds: Long? = null
)
