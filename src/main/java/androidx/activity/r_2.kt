package androidx.activity

class r_2(
    dispatcher: OnBackPressedDispatcher
) : Function1<c_2, Unit> {

    @JvmField
    val a = dispatcher

    override fun invoke(backEvent: c_2) {
        // The last enabled callback is remembered on the dispatcher
        a.d = a.c.lastOrNull { callback -> callback.a }
    }
}
