/*
 * Connection and sign-in settings for one SMB share, used by SmbShareSession.
 */
package dev.alvin.smbexplorer

data class SmbTarget(
    val host: String,
    val share: String,
    val port: Int,
    val username: String,
    val password: String,
    val domain: String,
)
