// Stand-in for com.tonyodev.fetch2:fetch2 (Error), which no registry here serves: why a download
// failed.
package com.tonyodev.fetch2;

public enum Error {
    NONE, UNKNOWN, HTTP_NOT_FOUND, REQUEST_NOT_SUCCESSFUL, EMPTY_RESPONSE_FROM_SERVER,
    CONNECTION_TIMED_OUT, UNKNOWN_HOST, FILE_NOT_CREATED, UNKNOWN_IO_ERROR
}
