// Stand-in for com.tonyodev.fetch2:fetch2core (DownloadBlock), which no registry here serves. The
// stand-in downloads each file in one block.
package com.tonyodev.fetch2core;

public interface DownloadBlock {
    int getDownloadId();

    int getBlockPosition();

    long getDownloadedBytes();
}
