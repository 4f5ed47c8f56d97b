package app.pdf.settings

/**
 * The update notice settings file (diary update config). AppSettings only checks that it parses;
 * none of its values are read, so none are declared.
 */
class AppUpdateInfo
