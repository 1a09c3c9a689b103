/*
 * Lists the gesture kinds that an interaction event can record.
 */
package com.meltatra.modularsdk.core.utils

enum class InteractType {
	click,
	doubleclick,
	longpress,
	swipe
}
