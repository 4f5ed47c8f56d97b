// Stand-in for com.amplifyframework:core (InitializationStatus), which no registry here serves.
package com.amplifyframework.core

enum class InitializationStatus { SUCCEEDED, FAILED }
