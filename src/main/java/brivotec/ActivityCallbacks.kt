package brivotec

/** Marks an activity whose foreground/background changes feed the study-time records. */
interface ActivityCallbacks
