/*
 * Static entry point that forwards initialization and event tracking to one shared ModuleSetup, so
 * every caller works on the same token and user state.
 */
package com.meltatra.modularsdk.core

import android.content.Context

import androidx.annotation.Keep

@Keep
class ModuleLog {
    companion object {
        /**
         * Created once with the companion; track throws IllegalAccessException until init has
         * stored a bearer token on this instance.
         */
        private val moduleSetup = ModuleSetup()

        @JvmStatic
        fun init(context: Context, appSdkToken: String?) {
            moduleSetup.init(context, appSdkToken)
        }

        @JvmStatic
        fun track(context: Context, eventType: Any, eventName: String, properties: Any?, updateImmediately: Boolean = true) {
            moduleSetup.track(context, eventType, eventName, properties, updateImmediately)
        }
    }
}
