package app.mainui

/** The folder export sheet dims and undims the screen like every other slide-up sheet. */
typealias FolderExportSlideUpHandler = SlideUpEventHandler
