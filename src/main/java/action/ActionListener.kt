package action

/** An action run in two steps: [prepare], then [perform] once the views are in place. */
interface ActionListener {
    fun prepare()

    fun perform()
}
