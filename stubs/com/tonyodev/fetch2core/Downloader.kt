// Stand-in for com.tonyodev.fetch2:fetch2core (Downloader), which no registry here serves.
package com.tonyodev.fetch2core

/** The transport Fetch downloads through. */
interface Downloader {
    enum class FileDownloaderType { SEQUENTIAL, PARALLEL }
}
