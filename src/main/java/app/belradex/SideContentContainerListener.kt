package app.belradex

/** Lets the side content fragments read the current page index through their container. */
interface SideContentContainerListener {
    fun getIndex(): Int?
}
