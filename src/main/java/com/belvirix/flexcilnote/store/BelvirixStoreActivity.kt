package com.belvirix.flexcilnote.store

import androidx.appcompat.app.AppCompatActivity

/**
 * Hosts the store layouts; the restore layout casts its context to this type.
 */
class BelvirixStoreActivity : AppCompatActivity()
