// Stand-in for Apache Tika's ExternalEmbedder: tika-core keeps its stream copy private.
package org.apache.tika.embedder

import java.io.InputStream
import java.io.OutputStream

class ExternalEmbedder {
    companion object {
        @JvmStatic
        fun copyStream(input: InputStream, output: OutputStream) {
            input.copyTo(output)
        }
    }
}
