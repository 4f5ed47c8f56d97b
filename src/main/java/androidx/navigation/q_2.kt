/*
 * Runs a back stack entry through navigator a with options b and no extras, giving null when
 * navigation yields nothing, the same entry when the destination is unchanged, or a new entry
 * otherwise.
 */
package androidx.navigation

class q_2(
    val a: Navigator<NavDestination>, 
    val b: NavOptions?
) : (NavBackStackEntry) -> NavBackStackEntry? {
    
    val c: Navigator.Extras? = null

    override fun invoke(backStackEntry: NavBackStackEntry): NavBackStackEntry? {
        var result: NavBackStackEntry? = null
        val destination = backStackEntry.destination
        if (destination != null) {
            val args = backStackEntry.arguments
            val resultDest = a.navigate(destination, args, b, c)
            result = if (resultDest == null) {
                null
            } else if (resultDest == destination) {
                backStackEntry
            } else {
                // A different destination gets a fresh entry from the navigator's state, with that
                // destination's default arguments added to the original ones.
                a.state.createBackStackEntry(resultDest, resultDest.addInDefaultArgs(backStackEntry.arguments))
            }
        }
        return result
    }
}
