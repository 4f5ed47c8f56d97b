package template

/** The entries of a document's template.info, in file order (TemplateInfoTypeAdapterForSerialize). */
class PageEntryList {
    val entries: MutableList<AttachmentInfo> = ArrayList()
    val items: MutableList<AttachmentInfo> get() = entries
}
