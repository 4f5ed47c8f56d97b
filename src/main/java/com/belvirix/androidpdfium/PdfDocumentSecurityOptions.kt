package com.belvirix.androidpdfium

/**
 * Empty passwords and zero permissions are the defaults, so callers that need protection must set
 * these fields explicitly.
 */
class PdfDocumentSecurityOptions(

	/**
	 * Password granting owner rights over the document. Do not confuse it with the user password.
	 * Used when creating an encrypted document.
	 */
	var ownerPassword: String = "",

	/**
	 * The password which will need to be inputted to open a document.
	 */
	var userPassword: String = "",

	/** Bit length of the encryption key */
	var keyLength: Int = 128,

	/** Permissions for the document */
	var permissions: Int = 0,

	/** Encryption algorithm used for the document */
	var encryptionAlgorithm: PdfDocumentEncryptionAlgorithm = PdfDocumentEncryptionAlgorithm.AES

)
