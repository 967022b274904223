/*
 * Works out whether the code runs on Dalvik and builds a one-line system description. Each result
 * is computed once, lazily, and then cached.
 */
package astral.dice

import android.MySystemProperties
import java.util.Locale

/* This object is to detect JVM on devices. */
object JVMDetector {
    private val isAndroidLazy by lazy {
        System.getProperty("java.vm.name") == "Dalvik"
    }

    fun isAndroid() = isAndroidLazy

    private val systemVersionLazy by lazy {
        try {
            if (isAndroid()) {
                val version = MySystemProperties.get("ro.build.version.release")
                val brand = MySystemProperties.get("ro.product.brand").toUpperCase(Locale.ROOT)
                "Android ${version}/${brand}"
            } else {
                System.getProperty("os.name")
            }
        } catch (e: Throwable) {
            e.printStackTrace()
            "Unknown System"
        }
    }

    val systemVersion: String get() = systemVersionLazy
}
