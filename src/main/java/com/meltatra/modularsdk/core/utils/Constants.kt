/*
 * Collects the shared string keys for Paper storage, WorkManager tags and notifications, plus SDK
 * fields that are mutable and shared across the process.
 */
package com.meltatra.modularsdk.core.utils

class Constants{
	companion object {
		//paperDb
		const val PaperDbSdkKey = "PaperDbSdkKey"
		
		//work manager tags
		const val GetNotificationWorkerTag = "GetNotificationWorkerTag"
		const val NudgeWorkerTag = "NudgeWorkerTag"
		//paper db keys and object keys
		const val NotificationDataKey = "NotifDataKey"
		const val LastNudgeDataKey = "LastNudgeDataKey"
		const val localSatsKey = "localSatsKey"
		const val userIdKey = "userIdKey"
		const val apiTokenKey = "apiTokenKey"
		
		//notif constants
		const val nudgeNotificationIdKey = "nudgeNotificationIdKey"
		
		/**
		 * These fields start empty and stay writable, so any caller can overwrite them, and every
		 * reader sees the single companion value.
		 */
		var SDKVersion: String = ""
		var deviceId = ""
		var deviceOS = ""
	}
}
