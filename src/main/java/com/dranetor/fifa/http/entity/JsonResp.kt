package com.dranetor.fifa.http.entity

/**
 * One line as the server sends it, in the fields that ProfileManager.createProfilesFromJson reads.
 */
data class JsonResp(val server: String, val server_port: Int, val password: String, val method: String, val remarks: String)
