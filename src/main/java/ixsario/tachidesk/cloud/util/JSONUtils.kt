/*
 * Wraps one shared Jackson ObjectMapper that turns objects into JSON text and back. Null
 * properties are left out of the output, and unknown JSON fields are ignored on input.
 */
package ixsario.tachidesk.cloud.util

import com.fasterxml.jackson.annotation.JsonInclude
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.SerializationFeature

object JSONUtils {
    private val objectMapper = ObjectMapper().apply {
        // 空属性不序列化
        this.setSerializationInclusion(JsonInclude.Include.NON_NULL)
        // 对象没有任何属性时不抛异常
        this.configure(SerializationFeature.FAIL_ON_EMPTY_BEANS, false)
        // 忽略未定义的属性
        this.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
    }

    /**
     * An object with no properties becomes "{}" instead of failing, but any other Jackson
     * serialization error is thrown to the caller.
     */
    fun toJsonString(obj: Any): String {
        return objectMapper.writeValueAsString(obj)
    }

    fun <T> fromJsonString(json: String, targetClass: Class<T>): T {
        return objectMapper.readValue(json, targetClass)
    }
}
