package com.evlaria.engine.mobile

/** Denies credential-store reads/writes once a document has entered lock mode. */
class CredentialDocumentAccess {
    private var locked = false

    /**
     * Only the two credential operations are blocked while locked; every other operation stays
     * allowed.
     */
    fun allows(operation: String): Boolean =
        !locked || operation !in setOf("credentials.load", "credentials.save")

    fun lock() { locked = true }
    /**
     * Starting a new document is the only way back out of lock mode.
     */
    fun newDocument() { locked = false }
}
