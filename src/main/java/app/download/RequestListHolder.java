/*
 * Mutable holder for a list of Fetch2 download requests; the public list starts empty and can be
 * replaced.
 */
package app.download;

import com.tonyodev.fetch2.Request;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public final class RequestListHolder {
    @NotNull
    public List<Request> requests = new ArrayList<>();
}
