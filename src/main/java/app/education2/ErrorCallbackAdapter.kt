/*
 * Function object that forwards each error message and code, unchanged, to the wrapped callback.
 */
package app.education2

class ErrorCallbackAdapter(private val errorCallback: (String, Int) -> Unit) : (String, Int) -> Unit {
    override fun invoke(errMsg: String, code: Int) {
        errorCallback(errMsg, code)
        return
    }
}
