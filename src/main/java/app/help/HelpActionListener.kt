package app.help

/** Listener a host may hand to the help video page; the page keeps no reference to it. */
interface HelpActionListener
