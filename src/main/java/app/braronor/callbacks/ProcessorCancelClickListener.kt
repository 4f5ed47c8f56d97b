package app.braronor.callbacks

/** The navigator's share/move cancel button uses the same cancel handler as the main screen. */
typealias ProcessorCancelClickListener = app.mainui.PdfCancelClickListener
