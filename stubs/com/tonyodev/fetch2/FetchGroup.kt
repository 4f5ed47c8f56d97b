// Stand-in for com.tonyodev.fetch2:fetch2 (FetchGroup and FetchGroupInfo), which no registry here
// serves: a snapshot of the downloads sharing one group id.
package com.tonyodev.fetch2

interface FetchGroup {
    val id: Int
    val downloads: List<Download>
}

class FetchGroupInfo(override val id: Int, override val downloads: List<Download>) : FetchGroup
