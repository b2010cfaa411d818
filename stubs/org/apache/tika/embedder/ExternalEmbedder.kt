// Stand-in for Apache Tika's ExternalEmbedder: tika-core has no member a(in, out), which copies a stream.
package org.apache.tika.embedder

import java.io.InputStream
import java.io.OutputStream

class ExternalEmbedder {
    companion object {
        @JvmStatic
        fun a(input: InputStream, output: OutputStream) {
            input.copyTo(output)
        }
    }
}
