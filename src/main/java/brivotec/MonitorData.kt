package brivotec

/** The monitor data loaded from monitordata.nosync is the account's study-time records. */
typealias MonitorData = BrivoTec
