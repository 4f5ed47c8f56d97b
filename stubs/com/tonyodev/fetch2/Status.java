// Stand-in for com.tonyodev.fetch2:fetch2 (Status), which no registry here serves.
package com.tonyodev.fetch2;

public enum Status {
    NONE, ADDED, QUEUED, DOWNLOADING, COMPLETED, CANCELLED, FAILED, REMOVED, DELETED
}
