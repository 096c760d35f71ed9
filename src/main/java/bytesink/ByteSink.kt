package bytesink

import okio.Buffer
import okio.Timeout
import java.io.Closeable
import java.io.Flushable

/**
 * Extends Closeable and Flushable, so `use {}` closes it and generic code can flush it.
 */
interface ByteSink : Closeable, Flushable {
    /** Writes `byteCount` bytes from `source` to this sink. */
    fun write(source: Buffer, byteCount: Long)

    /** Pushes all buffered bytes to their destination. */
    override fun flush()

    /** Returns the timeout for this sink.  */
    fun timeout(): Timeout

    /** Releases the resources held by this sink. */
    override fun close()
}
