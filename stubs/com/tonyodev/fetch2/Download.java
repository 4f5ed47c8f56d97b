// Stand-in for com.tonyodev.fetch2:fetch2 (Download), which no registry here serves: the state of
// one download as a listener sees it.
package com.tonyodev.fetch2;

import com.tonyodev.fetch2core.Extras;

public interface Download {
    int getId();

    String getUrl();

    String getFile();

    int getGroup();

    Extras getExtras();

    Status getStatus();

    Error getError();

    /** Percent done, 0 to 100, or -1 while the size is unknown. */
    int getProgress();
}
