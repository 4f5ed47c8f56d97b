/*
 * Base for side-panel fragments; applyKey, applyPosition and hideContent do nothing unless
 * overridden.
 */
package app.belradex

open class SideFragmentBase : androidx.fragment.app.Fragment() {

    open fun applyKey(key: String) {}

    open fun applyPosition(position: Int) {}

    open fun hideContent() {}
}
