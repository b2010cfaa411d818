/*
 * Checks the smaller tasks: task 0 hands a message to the background Dart executor, 1 copies a
 * stream, 2 runs a preparation step and then the next task inside a lock, 3 stores a render
 * result, and 7 and 8 deliver a value and an event.
 */
package app.tasks

import android.content.Intent
import common.ValueHolder
import io.flutter.plugins.firebase.messaging.FlutterFirebaseMessagingBackgroundService
import mediautil.ValueConsumer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import payload.EventData
import render.LockedSection
import render.RenderTask
import render.TaskContext
import video.EventTarget
import java.io.ByteArrayOutputStream
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicReference

@RunWith(RobolectricTestRunner::class)
class SmallTasksTest {
    @Test
    fun task0HandsTheMessageToTheDartSide() {
        val latch = CountDownLatch(1)
        TaskRunnable(0, Intent().putExtra("body", "hi"), latch).run()
        // The latch is counted down once the intent's extras have been handed over.
        assertEquals(0L, latch.count)
        assertEquals("hi", FlutterFirebaseMessagingBackgroundService.flutterBackgroundExecutor.received.last()!!.getString("body"))
    }

    @Test
    fun task1CopiesTheStream() {
        val output = ByteArrayOutputStream()
        TaskRunnable(1, "abc".byteInputStream(), output).run()
        assertEquals("abc", output.toString())
    }

    @Test
    fun task2PreparesThenRunsTheNextTaskInsideTheLock() {
        val section = LockedSection()
        val seen = ArrayList<Any>()
        // The next task records whether it holds the lock and how many entries the section has
        // counted.
        val next = TaskRunnable(7, ValueConsumer { seen.add(Thread.holdsLock(section.lock)); seen.add(section.entries) }, null)
        TaskRunnable(2, TaskContext({ seen.add(Thread.holdsLock(section.lock)) }, section), next).run()
        // The preparation ran outside the lock and the next task inside it, with the section
        // entered once.
        assertEquals(listOf(false, true, 1), seen)
    }

    @Test
    fun task3StoresWhatProcessGave() {
        val task = object : RenderTask {
            override val result = AtomicReference<Any?>()
            override val format = "x2"
            // The result is the holder's value followed by the format, so 4 and x2 give 4x2.
            override fun process(holder: ValueHolder, format: Any?, flags: Int) = "${holder.value}$format"
        }
        TaskRunnable(3, task, ValueHolder(4)).run()
        assertEquals("4x2", task.result.get())
    }

    @Test
    fun tasks7And8DeliverTheValueAndTheEvent() {
        val got = ArrayList<Any?>()
        val data = EventData("tap", 1)
        TaskRunnable(7, ValueConsumer { got.add(it) }, 5).run()
        TaskRunnable(8, EventTarget { got.add(it) }, data).run()
        assertEquals(listOf(5, data), got)
    }
}
