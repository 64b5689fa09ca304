/*
 * Holds one text replacement for a template object. The two public constructors fix the lookup, so
 * type Name always comes with a name and no index, and type Index with an index and no name. The
 * charset defaults to UTF-8, and the debug getters only read the fields back.
 */
package com.obvovan.sdk.lmprinter

import java.nio.charset.Charset

/**
 * Replaces the text of one template object, found by its name or by its index, with value.
 */
class TemplateObjectReplacer private constructor(
        private val type: Type,
        private val value: String,
        private val name: String?,
        private val index: Int?,
        private val charsetForEncode: Charset
) {
    enum class Type {
        Name,
        Index,
    }

    constructor(objectName: String, value: String, charset: Charset = Charsets.UTF_8) :
            this(Type.Name, value, objectName, null, charset)

    constructor(objectIndex: Int, value: String, charset: Charset = Charsets.UTF_8) :
            this(Type.Index, value, null, objectIndex, charset)

    fun getTypeForDebug(): Type = type
    fun getValueForDebug(): String = value
    fun getNameForDebug(): String? = name
    fun getIndexForDebug(): Int? = index
    fun getCharsetForEncodeForDebug(): Charset = charsetForEncode
}
