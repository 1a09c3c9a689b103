/*
 * Describes one tracked event as a request body that Gson serializes, with each property written
 * under a short JSON key; the network speeds default to zero and the properties default to null.
 */
package com.meltatra.modularsdk.core.retrofit

import com.google.gson.annotations.SerializedName

/**
 * Because eventType is typed Any, Gson writes whatever value is assigned, so an enum constant is
 * sent by its name.
 */
data class MainTrackEventBody(
	@SerializedName("u_id")
	var userId: String,
	
	@SerializedName("d_id")
	var deviceId: String,
	@SerializedName("os")
	var os: String,
	@SerializedName("sdk_ver")
	var sdkVersion: String,
	@SerializedName("online")
	var online:Boolean,
	
	@SerializedName("ts")
	var ts: String,
	
	/**
	 * network parameters
	 */
	@SerializedName("up")
	var uploadSpeed: Int=0,
	@SerializedName("down")
	var downSpeed: Int=0,
	@SerializedName("type")
	var eventType: Any,
	@SerializedName("name")
	var eventNme: String,
	@SerializedName("props")
	var eventProperties: Any?=null
)
