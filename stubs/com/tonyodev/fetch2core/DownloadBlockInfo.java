// Stand-in for com.tonyodev.fetch2:fetch2core (DownloadBlockInfo), which no registry here serves.
package com.tonyodev.fetch2core;

/**
 * This stub records no start or end byte, unlike Fetch's block, which carries both.
 */
public class DownloadBlockInfo implements DownloadBlock {
    private final int downloadId;
    private final int blockPosition;
    private final long downloadedBytes;

    public DownloadBlockInfo(int downloadId, int blockPosition, long downloadedBytes) {
        this.downloadId = downloadId;
        this.blockPosition = blockPosition;
        this.downloadedBytes = downloadedBytes;
    }

    @Override
    public int getDownloadId() {
        return downloadId;
    }

    @Override
    public int getBlockPosition() {
        return blockPosition;
    }

    @Override
    public long getDownloadedBytes() {
        return downloadedBytes;
    }
}
