/*
 * Serialization recurses through toJson. Deserialization starts in build, which binds the class's
 * type parameters and hands each present field's value to fromJson; fromJson converts scalars,
 * lists and enums and calls build again for nested objects. Both public entry points run inside
 * guard, so every failure surfaces as a JSONException. A deserialized class needs a no-argument
 * constructor, which is why the result data classes declare private ones.
 */
package com.obvovan.ptouch.sdk

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.lang.reflect.Field
import java.lang.reflect.Modifier
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Type
import java.lang.reflect.TypeVariable
import java.lang.reflect.WildcardType
import java.util.Date

/**
 * Reflective JSON for the calls into the native library. Objects go field by field; the adapter
 * maps a field name to its JSON key at any depth ("" skips the field). Enums go by their id (by
 * name if they have none), dates by epoch milliseconds, null as JSON null.
 */
object JNIUtil {

    /**
     * A null obj serializes to JSONObject.NULL, whose toString is "null".
     */
    @JvmStatic
    @Throws(JSONException::class)
    fun JSONSerialize(obj: Any?, adapter: Map<String, String>?): String = guard { toJson(obj, adapter).toString() }

    /**
     * With no type arguments, every type parameter resolves to Object, so a generic field's nested
     * JSON object stays a JSONObject instead of being built.
     */
    @JvmStatic
    @Throws(JSONException::class)
    fun <T> JSONObjectDeserialize(cls: Class<T>, json: String?, adapter: Map<String, String>?): T =
            JSONObjectDeserialize(cls, null, json, adapter)

    /** typeArguments fill cls's type parameters in order, e.g. the T of Result<T>. */
    @JvmStatic
    @Throws(JSONException::class)
    fun <T> JSONObjectDeserialize(cls: Class<T>, typeArguments: Array<Class<*>>?, json: String?, adapter: Map<String, String>?): T =
            guard { build(cls, typeArguments?.toList() ?: listOf(), JSONObject(json ?: throw JSONException("No JSON")), adapter) }

    /**
     * A JSONException passes through unchanged; anything else, such as a missing constructor or a
     * failed cast, becomes a JSONException that carries the original's toString.
     */
    private fun <R> guard(block: () -> R): R = try {
        block()
    } catch (e: JSONException) {
        throw e
    } catch (e: Exception) {
        throw JSONException(e.toString())
    }

    /**
     * Walks from cls up to, but not including, Object, with subclass fields first. It skips static
     * and synthetic fields and opens private ones for get and set.
     */
    private fun fields(cls: Class<*>): List<Field> =
            generateSequence(cls) { it.superclass }.takeWhile { it != Any::class.java }
                    .flatMap { it.declaredFields.asSequence() }
                    .filter { !Modifier.isStatic(it.modifiers) && !it.isSynthetic }
                    .onEach { it.isAccessible = true }.toList()

    private fun key(field: Field, adapter: Map<String, String>?) = adapter?.get(field.name) ?: field.name

    /**
     * Matches an instance field named id in any letter case. So
     * PrintError.ErrorCode.PrintSettingsError gives 30001 through its ID field, while
     * PrinterInfo.Port.NET, which has no such field, gives "NET".
     */
    private fun enumId(value: Enum<*>): Any =
            value.javaClass.declaredFields.firstOrNull { it.name.equals("id", true) && !Modifier.isStatic(it.modifiers) }
                    ?.apply { isAccessible = true }?.get(value) ?: value.name

    private fun toJson(value: Any?, adapter: Map<String, String>?): Any = when (value) {
        null -> JSONObject.NULL
        is String, is Boolean, is Number -> value
        is Enum<*> -> enumId(value)
        is Date -> value.time
        is Map<*, *> -> JSONObject().apply { value.forEach { (k, v) -> put(k.toString(), toJson(v, adapter)) } }
        is Collection<*> -> JSONArray().apply { value.forEach { put(toJson(it, adapter)) } }
        else -> JSONObject().apply {
            fields(value.javaClass).forEach { f -> key(f, adapter).takeIf { it.isNotEmpty() }?.let { put(it, toJson(f.get(value), adapter)) } }
        }
    }

    /** Builds cls through its no-argument constructor, then sets each field found in json. */
    private fun <T> build(cls: Class<T>, typeArguments: List<Type>, json: JSONObject, adapter: Map<String, String>?): T {
        val obj = cls.getDeclaredConstructor().apply { isAccessible = true }.newInstance()
        // Example: for Result<T> with typeArguments [String], T maps to String; a parameter beyond
        // the given list maps to Object.
        val vars = cls.typeParameters.mapIndexed { i, p -> p.name to (typeArguments.getOrNull(i) ?: Any::class.java) }.toMap()
        for (f in fields(cls)) {
            val key = key(f, adapter)
            if (key.isEmpty() || !json.has(key)) continue
            val value = fromJson(f.genericType, json.get(key), vars, adapter)
            // A JSON null aimed at a primitive field is skipped and the constructor's value is
            // kept, because Field.set rejects null for primitives.
            if (value != null || !f.type.isPrimitive) f.set(obj, value)
        }
        return obj
    }

    private fun resolve(type: Type, vars: Map<String, Type>): Type = when (type) {
        is TypeVariable<*> -> vars[type.name] ?: Any::class.java
        is WildcardType -> resolve(type.upperBounds[0], vars)
        else -> type
    }

    private fun fromJson(genericType: Type, value: Any?, vars: Map<String, Type>, adapter: Map<String, String>?): Any? {
        if (value == null || value == JSONObject.NULL) return null
        val type = resolve(genericType, vars)
        val args = (type as? ParameterizedType)?.actualTypeArguments?.map { resolve(it, vars) } ?: listOf()
        val raw = (if (type is ParameterizedType) type.rawType else type) as Class<*>
        return when {
            // Any JSON number fits a numeric field; converting to Int truncates, so 2.9 becomes 2.
            raw == Int::class.javaPrimitiveType || raw == Int::class.javaObjectType -> (value as Number).toInt()
            raw == Long::class.javaPrimitiveType || raw == Long::class.javaObjectType -> (value as Number).toLong()
            raw == Double::class.javaPrimitiveType || raw == Double::class.javaObjectType -> (value as Number).toDouble()
            raw == Boolean::class.javaPrimitiveType || raw == Boolean::class.javaObjectType -> value as Boolean
            raw == String::class.java -> value.toString()
            raw == Date::class.java -> Date((value as Number).toLong())
            // A string matches by name and a number by enumId, so 30001 gives
            // PrintError.ErrorCode.PrintSettingsError. When nothing matches, first throws, and
            // guard turns that into a JSONException.
            raw.isEnum -> raw.enumConstants.map { it as Enum<*> }
                    .first { if (value is String) it.name == value else enumId(it) == (value as Number).toInt() }
            // Always builds an ArrayList, converting each element to the first type argument.
            Collection::class.java.isAssignableFrom(raw) -> (value as JSONArray).let { array ->
                (0 until array.length()).mapTo(ArrayList()) { fromJson(args.getOrElse(0) { Any::class.java }, array.get(it), vars, adapter) }
            }
            value is JSONObject && raw != Any::class.java -> build(raw, args, value, adapter)
            else -> value
        }
    }
}
