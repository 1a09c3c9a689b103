/*
 * Gson model of one user interaction: its action type, the element name and optional free-form
 * meta, written under snake_case keys.
 */
package com.meltatra.modularsdk.core.event_models

import com.google.gson.annotations.SerializedName
import com.meltatra.modularsdk.core.utils.InteractType

data class InteractObject(

    @SerializedName("action_type")
    var actionType: InteractType,

    @SerializedName("element_name")
    var elementName: String,

    @SerializedName("meta")
    var meta: Any? = null

)
