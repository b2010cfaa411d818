// Stand-in for the Firebase messaging Flutter plugin's background service. Its background Dart
// isolate is a host: its executor hands each message to it and keeps what it received.
package io.flutter.plugins.firebase.messaging

import android.content.Intent
import android.os.Bundle
import java.util.concurrent.CountDownLatch

class FlutterFirebaseMessagingBackgroundService {
    companion object {
        @JvmField val flutterBackgroundExecutor = FlutterFirebaseMessagingBackgroundExecutor()
    }
}

class FlutterFirebaseMessagingBackgroundExecutor {
    @JvmField val received = ArrayList<Bundle?>()

    fun executeDartCallbackInBackgroundIsolate(intent: Intent, latch: CountDownLatch?) {
        synchronized(received) { received.add(intent.extras) }
        latch?.countDown()
    }
}
