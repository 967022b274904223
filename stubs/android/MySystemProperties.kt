// Stand-in for the android.MySystemProperties helper, written from its caller in astral.dice
// (JVMDetector): reads android.os.SystemProperties by reflection.
package android

object MySystemProperties {
    /** The system property [key] on Android, "" when unset or elsewhere. */
    @JvmStatic
    fun get(key: String): String = try {
        Class.forName("android.os.SystemProperties").getMethod("get", String::class.java)
            .invoke(null, key) as? String ?: ""
    } catch (e: Throwable) {
        ""
    }
}
