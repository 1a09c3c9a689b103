/*
 * Lists the top-level categories that an event can be tagged with.
 */
package com.meltatra.modularsdk.core.utils

enum class EventType {
	interact,
	search
}
