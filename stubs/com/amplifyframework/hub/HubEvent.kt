// Stand-in for com.amplifyframework:core (HubEvent), which no registry here serves.
package com.amplifyframework.hub

class HubEvent<T>(val name: String, val data: T?)
