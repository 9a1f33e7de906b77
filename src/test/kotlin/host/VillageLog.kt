package host

import java.io.ByteArrayOutputStream
import java.io.PrintStream

/** Collects what the village prints (its `p`/`mpLog` lines) while a test drives it. */
class VillageLog : AutoCloseable {
    private val buffer = ByteArrayOutputStream()
    private val original = System.out

    init {
        // Autoflush is on. Everything printed to System.out goes into the buffer until close.
        System.setOut(PrintStream(buffer, true))
    }

    /** Complete lines so far (the text after the last line break is not one yet). */
    val lines: List<String> get() = buffer.toString().lines().dropLast(1)

    /**
     * This matches a substring of any complete line.
     */
    fun has(text: String) = lines.any { text in it }

    /** Index of the first line holding [text] after line [from], or -1. */
    fun indexOf(text: String, from: Int = 0) = lines.drop(from).indexOfFirst { text in it }.let { if (it < 0) -1 else it + from }

    override fun close() {
        System.setOut(original)
        // close restores System.out and prints all the captured text there.
        original.print(buffer.toString())
    }
}
