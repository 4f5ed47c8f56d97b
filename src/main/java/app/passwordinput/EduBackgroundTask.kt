package app.passwordinput

import android.text.TextUtils
import com.belvirix.flexcilnote.derivedproduct.education.ui.BelvirixEduEmailLoginRegisterLayout
import java.io.IOException

/**
 * Action 0 reports isForce to the login layout's listener; any other value refreshes the
 * installation held by href.
 */
class EduBackgroundTask(
    private val action: Int,
    private val href: Any,
    private val isForce: Boolean
) : Runnable {
    override fun run() {
        when (action) {
            0 -> {
                val instance = href as BelvirixEduEmailLoginRegisterLayout
                instance.listener?.onAuthResult(isForce)
            }
            else -> {
                val instance = href as oj.c_2
                // Reading here and writing below each hold oj.c_2.m and the lock from d2.j_2.e,
                // released in finally even when the call throws.
                val installation = synchronized(oj.c_2.m) {
                    val app = instance.a_5
                    app.a()
                    val lock = d2.j_2.e(app.a)
                    try {
                        instance.c.c()
                    } finally {
                        lock?.g()
                    }
                }
                // Failures are handed to the waiting listeners below
                val error: Exception = try {
                    // REGISTER_ERROR or UNREGISTERED goes through f; isForce or a true d.a goes
                    // through c; otherwise run returns and no listener is notified.
                    val installation2 =
                        if (installation.f() === qj.c_2.a_2.REGISTER_ERROR || installation.f() === qj.c_2.a_2.UNREGISTERED) {
                            instance.f(installation)
                        } else if (isForce) {
                            instance.c(installation)
                        } else if (instance.d.a(installation)) {
                            instance.c(installation)
                        } else {
                            return
                        }

                    synchronized(oj.c_2.m) {
                        val app = instance.a_5
                        app.a()
                        val lock = d2.j_2.e(app.a)
                        try {
                            instance.c.b(installation2)
                        } finally {
                            lock?.g()
                        }
                    }

                    // Listeners in k run only when b differs between the old and new installation.
                    synchronized(instance) {
                        if (instance.k.size != 0 && !TextUtils.equals(
                                installation.b,
                                installation2.b
                            )
                        ) {
                            val iterator: Iterator<*> =
                                instance.k.iterator()
                            while (iterator.hasNext()) {
                                (iterator.next() as pj.a_2).a()
                            }
                        }
                    }
                    if (installation2.f() === qj.c_2.a_2.REGISTERED) {
                        val v = installation2.b
                        synchronized(instance) { instance.j = v }
                    }
                    // REGISTER_ERROR and NOT_GENERATED or ATTEMPT_MIGRATION become the error for
                    // the listeners; any other state goes to g and returns before the loop below.
                    if (installation2.f() === qj.c_2.a_2.REGISTER_ERROR) {
                        oj.e_2()
                    } else if (installation2.c === qj.c_2.a_2.NOT_GENERATED || installation2.c === qj.c_2.a_2.ATTEMPT_MIGRATION) {
                        IOException("Installation ID could not be validated with the Firebase servers (maybe it was deleted). Firebase Installations will need to create a new Installation ID and auth token. Please retry your last request.")
                    } else {
                        instance.g(installation2)
                        return
                    }
                } catch (e2: oj.e_2) {
                    e2
                }
                // Each listener in l whose a(error) returns true is removed, under the lock on
                // instance.g.
                synchronized(instance.g) {
                    val iterator2 =
                        instance.l.iterator()
                    while (iterator2.hasNext()) {
                        if ((iterator2.next() as oj.j_2).a(error)) {
                            iterator2.remove()
                        }
                    }
                }
            }
        }
    }
}
