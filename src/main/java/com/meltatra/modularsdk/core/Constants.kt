/*
 * Fixed string values held in a companion object, read without an instance.
 */
package com.meltatra.modularsdk.core

class Constants {
    companion object {
        val paperDbBook: String = "HelloTestProject"
        val deviceId: String = "HelloTestDeviceId"
    }
}
