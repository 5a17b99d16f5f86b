/*
 * Groups a document's Android Uri with its name and MIME type.
 */
package com.evlaria.engine.mobile

import android.net.Uri

data class SavedDocument(val uri: Uri, val name: String, val mimeType: String)
