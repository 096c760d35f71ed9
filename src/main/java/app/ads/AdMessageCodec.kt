/*
 * Extends Flutter's standard message codec with two ad value types. On write, the tag byte goes
 * first, and then each field goes through writeValue, so the fields use the standard encoding. On
 * read, the tag is matched and the fields are read back in the same order, so a field added to one
 * branch must be added at the same position in the other.
 */
package app.ads

import android.content.Context
import io.flutter.plugin.common.StandardMessageCodec
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

/**
 * Message codec of the MLAdsKit channel. Besides the standard types it carries LoadAdErrorData and
 * ResponseInfoData, each as a custom tag byte followed by its fields in declaration order.
 */
class AdMessageCodec(context: Context) : StandardMessageCodec() {

    override fun writeValue(stream: ByteArrayOutputStream, value: Any?) {
        when (value) {
            is LoadAdErrorData -> {
                stream.write(LOAD_AD_ERROR)
                writeValue(stream, value.code)
                writeValue(stream, value.domain)
                writeValue(stream, value.message)
            }
            is ResponseInfoData -> {
                stream.write(RESPONSE_INFO)
                writeValue(stream, value.responseId)
                writeValue(stream, value.mediationAdapterClassName)
            }
            else -> super.writeValue(stream, value)
        }
    }

    /**
     * The tag is masked to 0..255 because Byte is signed: tag 128 arrives as -128 and would not
     * match otherwise. A field of the wrong type makes its cast throw ClassCastException.
     */
    override fun readValueOfType(type: Byte, buffer: ByteBuffer): Any? =
        when (type.toInt() and 0xFF) {
            LOAD_AD_ERROR -> LoadAdErrorData(
                readValue(buffer) as Int,
                readValue(buffer) as String,
                readValue(buffer) as String
            )
            RESPONSE_INFO -> ResponseInfoData(readValue(buffer) as String?, readValue(buffer) as String?)
            else -> super.readValueOfType(type, buffer)
        }

    private companion object {
        const val LOAD_AD_ERROR = 128
        const val RESPONSE_INFO = 129
    }
}
