/*
 * Reads one identifier from a fixed content provider. It gives null when there is no provider, no
 * row, or the query throws a runtime exception.
 */
package attribution

import android.content.Context
import android.net.Uri

object AttributionIdProvider {
    private val PROVIDER = Uri.parse("content://com.facebook.katana.provider.AttributionIdProvider")

    @JvmStatic
    fun getIdentifiers(context: Context): String? = try {
        // use closes the cursor; only the first row's single projected column is read.
        context.contentResolver.query(PROVIDER, arrayOf("aid"), null, null, null)?.use { if (it.moveToFirst()) it.getString(0) else null }
    } catch (e: RuntimeException) {
        null
    }
}
