// Stand-in for the Firebase messaging Flutter plugin's background service. Its background Dart
// isolate is a host: K, its executor, hands each message to it and keeps what it received.
package io.flutter.plugins.firebase.messaging

import android.content.Intent
import android.os.Bundle
import java.util.concurrent.CountDownLatch

class FlutterFirebaseMessagingBackgroundService {
    companion object {
        @JvmField val K = BackgroundExecutor()
    }
}

class BackgroundExecutor {
    /** The data of each message that the Dart side's background handler received. */
    @JvmField val received = ArrayList<Bundle?>()

    /** Delivers the message that [intent] carries, then counts [latch] down. */
    fun M(intent: Intent, latch: CountDownLatch?) {
        synchronized(received) { received.add(intent.extras) }
        latch?.countDown()
    }
}
