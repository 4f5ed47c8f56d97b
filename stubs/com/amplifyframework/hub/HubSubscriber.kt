// Stand-in for com.amplifyframework:core (HubSubscriber), which no registry here serves.
package com.amplifyframework.hub

fun interface HubSubscriber {
    fun onEvent(hubEvent: HubEvent<*>)
}
