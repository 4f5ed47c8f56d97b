/*
 * Wraps one SelectionState and can only be constructed from within the same module.
 */
package model.result

import app.gesture.SelectionState

class ResultHolder internal constructor(val result: SelectionState)
{
}
