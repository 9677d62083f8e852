/*
 * Shows short toasts through App.instance, so callers need no context.
 */
package com.dranetor.fifa.utils

import android.widget.Toast
import com.dranetor.fifa.App

object ToastUtil {
    fun toast(text: String) {
        Toast.makeText(App.instance, text, Toast.LENGTH_SHORT).show()
    }
}
