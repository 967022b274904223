/*
 * Turns a throwable's stack frames into text, one frame per line, each ending in a newline; the
 * message and causes are left out.
 */
package astral.dice

object ExceptionUtil {
    @JvmStatic
    fun getStackTraceString(ex: Throwable): String {
        val traceElements: Array<StackTraceElement> = ex.stackTrace
        val traceBuilder = StringBuilder()
        if (traceElements.isNotEmpty()) {
            for (traceElement in traceElements) {
                traceBuilder.append(traceElement.toString()).append("\n")
            }
        }
        return traceBuilder.toString()
    }
}
