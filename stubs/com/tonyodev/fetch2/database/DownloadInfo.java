// Stand-in for com.tonyodev.fetch2:fetch2 (database.DownloadInfo), which no registry here serves:
// the record Fetch keeps per download; listeners get copies of it.
package com.tonyodev.fetch2.database;

import com.tonyodev.fetch2.Download;
import com.tonyodev.fetch2.Error;
import com.tonyodev.fetch2.Status;
import com.tonyodev.fetch2core.Extras;

public class DownloadInfo implements Download {
    private final int id;
    private final String url;
    private final String file;
    private final int group;
    private final Extras extras;
    private Status status = Status.NONE;
    private Error error = Error.NONE;
    private long downloaded;
    private long total = -1L;

    public DownloadInfo(int id, String url, String file, int group, Extras extras) {
        this.id = id;
        this.url = url;
        this.file = file;
        this.group = group;
        this.extras = extras;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public String getUrl() {
        return url;
    }

    @Override
    public String getFile() {
        return file;
    }

    @Override
    public int getGroup() {
        return group;
    }

    @Override
    public Extras getExtras() {
        return extras;
    }

    @Override
    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    @Override
    public Error getError() {
        return error;
    }

    public void setError(Error error) {
        this.error = error;
    }

    public long getDownloaded() {
        return downloaded;
    }

    public void setDownloaded(long downloaded) {
        this.downloaded = downloaded;
    }

    public long getTotal() {
        return total;
    }

    public void setTotal(long total) {
        this.total = total;
    }

    @Override
    public int getProgress() {
        // A completed download with an unknown total reports 100 here, and bytes beyond the total
        // give more than 100. Fetch reports -1 whenever the total is unknown and caps progress at
        // 100.
        if (total <= 0) return status == Status.COMPLETED ? 100 : -1;
        return (int) (downloaded * 100 / total);
    }

    public DownloadInfo copy() {
        DownloadInfo copy = new DownloadInfo(id, url, file, group, extras);
        copy.status = status;
        copy.error = error;
        copy.downloaded = downloaded;
        copy.total = total;
        return copy;
    }
}
