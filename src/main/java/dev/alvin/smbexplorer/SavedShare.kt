/*
 * Holds one saved SMB connection under an id, with its start folder.
 */
package dev.alvin.smbexplorer

data class SavedShare(val id: String, val target: SmbTarget, val folder: String)
