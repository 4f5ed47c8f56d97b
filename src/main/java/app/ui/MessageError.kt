/*
 * An EmailLoginCoroutine that passes its message and error kind straight up.
 */
package app.ui

import model.ErrorKind

class MessageError(
    message: String,
    errorKind: ErrorKind,
) : EmailLoginCoroutine(message, errorKind)
