// Stand-in for com.amplifyframework:core (auth.AuthCodeDeliveryDetails), which no registry here
// serves.
package com.amplifyframework.auth

/** Where a confirmation code went; [destination] is the masked address. */
class AuthCodeDeliveryDetails(val destination: String)
