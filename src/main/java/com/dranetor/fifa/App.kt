/*
 * Keeps the running Application in a static field, so helpers such as ToastUtil reach a context
 * without being handed one.
 */
package com.dranetor.fifa

import android.app.Application

/**
 * The application; its context serves the helpers that are called without one.
 */
class App : Application() {
    override fun onCreate() {
        super.onCreate()
        instance = this
    }

    companion object {
        lateinit var instance: App
    }
}
