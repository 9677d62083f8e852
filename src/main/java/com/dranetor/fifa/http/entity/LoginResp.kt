package com.dranetor.fifa.http.entity

/**
 * The account: its type (shown as the user's name), its number, and the time in ms until which it is paid.
 */
data class LoginResp(val type: String, val cs_id: String, val expire_time: Long)
