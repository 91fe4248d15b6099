package ru.obrizo.collector.start

import java.io.File
import java.io.FileDescriptor
import java.io.FileOutputStream
import java.io.PrintStream
import java.lang.reflect.Method
import kotlin.system.exitProcess
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.experimental.LazyApplication
import org.robolectric.internal.AndroidSandbox
import org.robolectric.internal.bytecode.Sandbox

/**
 * The start: the app run in Robolectric as a device runs it, for a person at a terminal.
 * build/start.sh calls [main], which runs this class through JUnitCore; its name matches none of
 * surefire's test patterns, so `mvn test` leaves it out.
 *
 * The application is created lazily, so that [Device] can put a kept data folder in place before
 * CollectorApp.onCreate reads it.
 */
@RunWith(AppStart.DeviceRunner::class)
@LazyApplication(LazyApplication.LazyLoad.ON)
@Config(qualifiers = "w360dp-h640dp", shadows = [InstallSessionShadow::class])
class AppStart {

    @Test
    fun run() {
        val actions = System.getProperty(ACTIONS)?.let(::File)
        Device(
            data = System.getProperty(DATA)?.let(::File),
            input = (actions?.inputStream() ?: System.`in`).bufferedReader(),
            // Lines that don't come from a person typing are echoed, so the output reads as a session.
            echo = actions != null || System.console() == null,
        ).run()
    }

    /**
     * Robolectric, as a device does, creating the manifest's content providers before
     * Application.onCreate (its default creates each on first use, so androidx.startup's
     * InitializationProvider, which starts WorkManager, would not run at start).
     */
    class DeviceRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
        override fun beforeTest(sandbox: Sandbox, method: FrameworkMethod, bootstrappedMethod: Method) {
            val environment = (sandbox as AndroidSandbox).testEnvironment
            environment.javaClass.getMethod("setInstallContentProviders", Boolean::class.javaPrimitiveType).invoke(environment, true)
            super.beforeTest(sandbox, method, bootstrappedMethod)
        }
    }

    companion object {
        private const val DATA = "collector.start.data"
        private const val ACTIONS = "collector.start.actions"

        @JvmStatic
        fun main(args: Array<String>) {
            System.setOut(PrintStream(FileOutputStream(FileDescriptor.out), true, "UTF-8"))
            var i = 0
            while (i < args.size) {
                val arg = args[i++]
                when {
                    arg == "--data" && i < args.size -> System.setProperty(DATA, File(args[i++]).absolutePath)
                    !arg.startsWith("-") -> System.setProperty(ACTIONS, File(arg).absolutePath)
                    else -> {
                        System.err.println("usage: build/start.sh [--data FOLDER] [ACTIONS_FILE]")
                        exitProcess(2)
                    }
                }
            }
            val result = JUnitCore().run(AppStart::class.java)
            result.failures.forEach { System.err.println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
