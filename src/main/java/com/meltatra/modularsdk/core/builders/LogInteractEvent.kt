/*
 * Fluent builder that collects an interaction event's context, name, action type, element name and
 * optional meta, then sends it on build. Each setter returns the same builder so calls chain.
 * build validates the required fields and calls ModuleLog.track with an interact event type and an
 * InteractObject payload, so ModuleLog must already be initialized.
 */
package com.meltatra.modularsdk.core.builders

import android.content.Context

import com.meltatra.modularsdk.core.ModuleLog
import com.meltatra.modularsdk.core.event_models.InteractObject
import com.meltatra.modularsdk.core.utils.EventType
import com.meltatra.modularsdk.core.utils.InteractType

class LogInteractEvent {
    data class Builder(
        private var context: Context? = null,
        /**
         * required: true
         */
        private var eventName: String? = null,
        /**
         * required: true
         */
        private var actionType: InteractType? = null,
        /**
         * required: true
         */
        private var elementName: String? = null,
        private var meta: Any? = null,
        private var updateImmediately: Boolean = true,
    ) {
        fun init(context: Context): Builder = apply { this.context = context }
        fun setEventName(eventName: String): Builder = apply { this.eventName = eventName }
        fun setActionType(actionType: InteractType): Builder = apply { this.actionType = actionType }
        fun setElementName(elementName: String): Builder = apply { this.elementName = elementName }
        fun setMeta(meta: Any): Builder = apply { this.meta = meta }
        fun updateImmediately(updateImmediately: Boolean): Builder =
            apply { this.updateImmediately = updateImmediately }

        /**
         * Checks run in order: context, eventName, actionType, elementName. The first missing
         * value throws NullPointerException, and nothing is tracked unless all checks pass.
         */
        fun build(): Builder {
            context?.let {
                eventName?.let {
                    // An empty eventName is treated as missing, the same as null.
                    if(it.isEmpty()) throw NullPointerException("eventName is required.")
                } ?: run { throw NullPointerException("eventName is required.") }

                // Only null is rejected here; the empty let body accepts any InteractType.
                actionType?.let {
                } ?: run { throw NullPointerException("actionType is required.") }

                elementName?.let {
                    if(it.isEmpty()) throw NullPointerException("elementName is required.")
                } ?: run { throw NullPointerException("elementName is required.") }

                // The !! assertions hold because the checks above already rejected null. Each
                // build call tracks again, so calling build twice sends the event twice.
                ModuleLog.track(context!!, EventType.interact, eventName!!, createProperties(), updateImmediately)

            } ?: run { throw NullPointerException("init is required to provide context.") }
            return this
        }

        /**
         * Called only after build has validated actionType and elementName; meta stays optional
         * and may be null.
         */
        private fun createProperties(): InteractObject {
            return InteractObject(
                actionType!!,
                elementName!!,
                meta
            )
        }
    }
}
