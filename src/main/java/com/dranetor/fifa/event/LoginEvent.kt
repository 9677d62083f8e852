/*
 * A sticky EventBus event that MainActivity posts at login and removes at logout.
 */
package com.dranetor.fifa.event

class LoginEvent(val isLogin: Boolean)
