/*
 * Converts between plain structures of maps, lists, strings, numbers and booleans and PESDKFile
 * objects, including everything nested inside them, by reflection. getReader keeps one
 * ObjectReader per class, and that reader scans its class once for public accessors, fields and
 * the parse and write hooks. It stores the results as name-keyed lambdas. readFrom sends each map
 * entry through those setter lambdas, which recurse into readObject and other cached readers.
 * writeFrom walks the getter lambdas and skips values equal to those of a freshly built instance.
 * parseUri separately turns resource names into URIs.
 */
package ly.img.android.serializer._3.type

import context.AppContext
import android.net.Uri
import android.util.Log
import c2.u_2
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.lang.reflect.Modifier
import java.util.Locale
import ly.img.android.pesdk.backend.decoder.Decoder
import ly.img.android.pesdk.utils.DebugInfo
import ly.img.android.serializer._3._0._0.PESDKFile

internal object FileMapper {

    /**
     * Both fields live for the whole process; the map is the cache that getReader fills, so each
     * class is scanned at most once.
     */
    private val mapper = ObjectMapper()
    private val reader = mutableMapOf<Class<*>, ObjectReader<*>>()

    /**
     * Building an ObjectReader runs its reflective scan right away through its init block, so this
     * factory returns readers that are ready to use.
     */
    internal class ObjectMapper {
        fun <T : Any> reader(c: Class<T>) = ObjectReader<T>(c)

    }

    /**
     * Looks the class up in the cache first and builds and stores a reader only on a miss. The
     * cast is unchecked because the map loses the type argument.
     */
    fun <T: Any> getReader(clazz: Class<T>): ly.img.android.serializer._3.type.FileMapper.ObjectReader<T> {
        @Suppress("UNCHECKED_CAST")
        return (FileMapper.reader[clazz] ?: FileMapper.mapper.reader(clazz).also { FileMapper.reader[clazz] = it } )
            as ObjectReader<T>
    }

/**
 * Parse URI
 *
 * @param value URI string or resource name
 * @return parsed URI
 */
    fun parseUri(value: String): Uri {
        // A string containing "://" is taken as a complete URI. Otherwise it is tried as a
        // resource name, first as a drawable, then as a raw resource, then with no default type.
        // getIdentifier returns 0 when nothing matches. Example: "sticker" that exists as a
        // drawable becomes a resource URI via Decoder.resourceToUri, while an unknown name falls
        // back to Uri.parse.
        return if (!value.contains("://")) {
            val appContext = AppContext.context
            val resources = appContext.resources
            var currentDrawableId = resources.getIdentifier(value, "drawable", appContext.packageName)
            if (currentDrawableId == 0) {
                currentDrawableId = resources.getIdentifier(value, "raw", appContext.packageName)
            }
            if (currentDrawableId == 0) {
                currentDrawableId = resources.getIdentifier(value, null, appContext.packageName)
            }
            if (currentDrawableId != 0) {
                Decoder.resourceToUri(resources, currentDrawableId)
            } else {
                Uri.parse(value)
            }
        } else {
            Uri.parse(value)
        }
    }

    /**
     * Reads through the cached PESDKFile reader, so a static fromValue(Map) declared on PESDKFile
     * takes precedence over setter-by-setter filling.
     */
    fun readFrom(map: Map<String, Any?>): PESDKFile {
        return getReader(PESDKFile::class.java).readObjectMap(map)
    }

    /**
     * The cast holds only when writeObject takes its final branch for PESDKFile, which builds a
     * LinkedHashMap of property values.
     */
    fun writeFrom(obj: PESDKFile): Map<String, Any?> {
        @Suppress("UNCHECKED_CAST")
        return getReader(PESDKFile::class.java).writeObject(obj) as Map<String, Any?>
    }

    /**
     * Holds per-class lambdas keyed by property name. valueSetMap converts an input value and
     * stores it on an instance. valueGetMap produces the output form of a property. valueRawGetMap
     * returns the unconverted property value, which is compared against valueDefaultMap, the
     * values of a freshly built instance.
     */
    internal class ObjectReader<T: Any>(private val targetClass: Class<T>) {


        private val valueDefaultMap = mutableMapOf<String, Any?>()
        private val valueRawGetMap = mutableMapOf<String, (T) -> Any?>()
        private val valueGetMap = mutableMapOf<String, (T) -> Any?>()
        private val valueSetMap = mutableMapOf<String, (T, Any?) -> Unit>()
        private var hasParser = false
        private var hasWriter = false
        /**
         * Overwritten before each conversion so that exceptions and log lines name the value being
         * read; nested types use their own reader and therefore their own copy.
         */
        private var currentParseValueForErrors = "Unknown"


        /**
         * Picks the target by the lowercased simple name, so both primitive int ("int") and boxed
         * Integer ("integer") match. Booleans are cast directly before any number check. A null
         * input, or one whose string form is "null", yields null. Example: 2.7 for an int gives 2
         * because toInt truncates; 65 for a char gives 'A'.
         */
        private fun convertNumberTo(
            o: Any?,
            c: Class<*>,
            min: Double = -Double.MAX_VALUE,
            max: Double = Double.MAX_VALUE
        ): Any? {
            val s = c.simpleName.lowercase()
            if (s == "boolean") {
                return o as Boolean
            }
            if (o?.toString() == "null" || o == null) return null
            // A Boolean where a number is expected gets its own message; any other non-number
            // reports the current value label.
            if (o !is Number) if (o is Boolean) {
                throw IllegalArgumentException("Boolean given, but Number required")
            } else {
                throw IllegalArgumentException("$currentParseValueForErrors is not a NumberType it's $o")
            }

            return when (s) {
                "int", "integer" -> o.toInt()
                "float" -> o.toFloat()
                "double" -> o.toDouble()
                "long" -> o.toLong()
                "short" -> o.toShort()
                "byte" -> o.toByte()
                "char" -> o.toInt().toChar()
                else -> throw IllegalArgumentException("$currentParseValueForErrors has a not supported Type $s")
            }
        }

        /**
         * The order of checks decides the result. Parse methods run first and even see null input.
         * Then come null, primitive arrays, object arrays, rejected Lists, enums, values already
         * of the right type, numbers, and finally a nested reader. A parse method that returns
         * null lets the later branches run.
         */
        private fun readObject(o: Any?, c: Class<*>): Any? {
            return (readParsableTypes(o, c) ?: if (o == null) {
                null
            } else if (c.isArray && c.componentType!!.isPrimitive) {
                readPrimaryArray(o, c)
            } else if (c.isArray) {
                readObjectArray(o, c)
            } else if (List::class.java.isAssignableFrom(c)) {
                throw RuntimeException(
                    "List<> type is unsupported, use Array instead. readObject: $o, $c"
                )
            } else if (c.isEnum) {
                // Enum names are matched in upper case with "-" and "/" turned into "_". Example:
                // "top-left" becomes TOP_LEFT. An unmatched name makes valueOf throw.
                val s = o.toString().uppercase()
                @Suppress("UNCHECKED_CAST")
                java.lang.Enum.valueOf(
                    c as Class<Enum<*>>, s.replace("-", "_").replace("/", "_")
                )
            } else if (c.isAssignableFrom(o.javaClass)) {
                o
            } else if (PRIMITIVE_NAMES.contains(c.simpleName.lowercase())) {
                convertNumberTo(o, c)
            } else {
                // A class with parseRaw gets the raw value. Otherwise a map is read property by
                // property, and any other shape is logged and yields null.
                val reader = FileMapper.getReader(c)
                if (reader.hasParser) reader.readRaw(o) else if (o is Map<*, *>)
                    reader.readObjectMap(o as Map<String, Any?>) else {
                    Log.e("ConfigLoader", "$currentParseValueForErrors = $o not convertible to $c, mapper not match.")
                    null
                }
            })

        }

        /**
         * The input must be an ArrayList, and every element must be non-null, because `!!` throws
         * on a null element. Each element is converted to the component type in order.
         */
        @Suppress("UNCHECKED_CAST")
        private fun readObjectArray(o: Any?, c: Class<*>): Array<Any?> {
            val list = o as ArrayList<*>
            val componentType = c.componentType
                ?: throw RuntimeException(
                    "Configuration try to read Array without componentType $o"
                )
            // Typed array so that it can be assigned to fields and setters of the array type
            val array = java.lang.reflect.Array.newInstance(componentType, list.size) as Array<Any?>
            for (index in 0 until list.size) {
                // The label includes the index, so a failure deep in a list names which element
                // broke.
                currentParseValueForErrors = "A Array Value at index $index in $targetClass of type $c"
                array[index] = readObject(list[index]!!, componentType)
            }
            return array
        }

        /**
         * Dispatches on the primitive component name, such as "int" or "double". Every element
         * must be a Number, or a Boolean for boolean arrays. Example: [1, 2.9] into int[] gives
         * [1, 2].
         */
        private fun readPrimaryArray(o: Any?, c: Class<*>): Any {
            val list = o as ArrayList<*>
            val componentType = c.componentType
                ?: throw RuntimeException("$currentParseValueForErrors try to read Array without componentType $o")
            @Suppress("UNCHECKED_CAST")
            return when (componentType.name) {
                "double" -> DoubleArray(list.size) { i: Int -> (list[i] as Number).toDouble() }
                "int" -> IntArray(list.size) { i: Int -> (list[i] as Number).toInt() }
                "byte" -> ByteArray(list.size) { i: Int -> (list[i] as Number).toByte() }
                "char" -> CharArray(list.size) { i: Int -> (list[i] as Number).toInt().toChar() }
                "long" -> LongArray(list.size) { i: Int -> (list[i] as Number).toLong() }
                "boolean" -> BooleanArray(list.size) { i: Int -> (list[i] as Boolean) }
                "float" -> FloatArray(list.size) { i: Int -> (list[i] as Number).toFloat() }
                "short" -> ShortArray(list.size) { i: Int -> (list[i] as Number).toShort() }
                else -> throw RuntimeException(
                    "$currentParseValueForErrors can't convert native array of type: $c from value: $o"
                )
            }
        }

        /**
         * Scans public methods, inherited ones included. setX and getX are both stored under the
         * key "x"; parseRaw and writeRaw keep their own names. hasParser and hasWriter are set for
         * any method with those names, whatever their parameter counts.
         */
        fun init() {
            for (method in targetClass.methods) {
                var name = method.name
                if (name == "parseRaw") hasParser = true
                if (name == "writeRaw") hasWriter = true

                val isSetter = name.startsWith("set")
                val isGetter = name.startsWith("get")

                if (isSetter || isGetter) {
                    name = name.substring(3).decapitalize(Locale.ROOT)
                }

                // Setter lambdas are made only for methods that take exactly one parameter.
                if ((isSetter || name == "parseRaw") && method.parameterTypes.size == 1) {
                    val c = method.parameterTypes[0]
                    val simpleName = c.simpleName.lowercase()
                    if (c.isPrimitive || PRIMITIVE_NAMES.contains(
                            simpleName
                        )) {
                        // A null input leaves the setter uncalled, so the instance keeps its
                        // constructed value. Without NumberRange, conversion and invoke errors are
                        // printed and swallowed; with NumberRange they propagate.
                        valueSetMap[name] = { o: Any, o1: Any? ->
                            currentParseValueForErrors = "Primitive value $name in $targetClass"
                            if (o1 != null) {
                                val annotation = method.getAnnotation(NumberRange::class.java)
                                if (annotation != null) {
                                    method.invoke(
                                        o, convertNumberTo(
                                            o1, c, annotation.from, annotation.to
                                        )
                                    )
                                } else {
                                    try {
                                        method.invoke(o, convertNumberTo(o1, c))
                                    } catch (e: Exception) {
                                        e.printStackTrace()
                                    }
                                }
                            }
                        }
                    } else if (String::class.java.isAssignableFrom(c)) {
                        // Any input becomes its string form through the template. Example: 5
                        // becomes "5" and null becomes "null".
                        valueSetMap[name] = { o: Any, o1: Any? ->
                            currentParseValueForErrors = "String value $name in $targetClass"
                            method.invoke(o, "$o1")
                        }
                    } else {
                        // The converted value is checked against the parameter type. On a mismatch
                        // the error is logged and the setter is skipped, while null still reaches
                        // the setter.
                        valueSetMap[name] = { o: Any, o1: Any? ->
                            currentParseValueForErrors = "Value $name in $targetClass of type $c"
                            val o3 = readObject(o1, c)
                            if (o3 != null && !c.isAssignableFrom(o3.javaClass)) {
                                Log.e(
                                    "ConfigLoader",
                                    "Converted value has type ${o3.javaClass.name} but require incopatible type $c"
                                )
                            } else {
                                method.invoke(o, o3)
                            }
                        }
                    }
                } else if ((isGetter || name == "writeRaw") && method.parameterTypes.isEmpty()) {
                    val returnType = method.returnType
                    val writeAsString = method.getAnnotation(WriteAsString::class.java) != null
                    valueRawGetMap[name] = { o -> method.invoke(o) }
                    if (writeAsString) {
                        valueGetMap[name] = { o -> method.invoke(o)?.toString() }
                    } else if (returnType.isPrimitive) {
                        valueGetMap[name] = { o: T -> method.invoke(o) }
                    } else if (String::class.java.isAssignableFrom(
                            returnType
                        )
                    ) {
                        valueGetMap[name] = { o: T -> method.invoke(o) }
                    } else {
                        valueGetMap[name] = { o: T ->
                            val any = method.invoke(o)
                            any?.let { FileMapper.getReader(it.javaClass).writeObject(it) }
                        }
                    }
                }
            }
            // Values that only have a getter or only a setter are dropped
            val getterOnly = valueGetMap.filter { !valueSetMap.containsKey(it.key) }
            val setterOnly = valueSetMap.filter { !valueGetMap.containsKey(it.key) }
            // Example: Object's getClass yields a "class" getter with no matching "setClass", so
            // the "class" entry is removed from valueGetMap here.
            val unpairedEntries = getterOnly + setterOnly
            for (key in unpairedEntries.keys) {
                valueGetMap.remove(key)
                valueSetMap.remove(key)
            }

            // Only public, non-static, non-final fields are considered, and only when no accessor
            // pair of the same name survived. Accessors therefore win over fields.
            for (field in targetClass.fields) {
                if (!Modifier.isStatic(field.modifiers) && !Modifier.isFinal(field.modifiers)) {
                    val fieldName = field.name
                    if (!valueSetMap.containsKey(fieldName) && !valueGetMap.containsKey(fieldName)) {
                        valueRawGetMap[fieldName] = { o -> field.get(o) }
                        val fieldWriteAsString = field.getAnnotation(WriteAsString::class.java) != null
                        val fieldType = field.type
                        if (fieldWriteAsString) {
                            valueGetMap[fieldName] = { o -> field.get(o)?.toString() }
                        }

                        // Boxed number fields, such as Integer, take the non-primitive path.
                        // readObject then converts them: 3.0 into an Integer field reaches
                        // convertNumberTo because "integer" is in PRIMITIVE_NAMES, and gives 3.
                        if (!fieldType.isPrimitive) {
                            if (String::class.java.isAssignableFrom(
                                    fieldType
                                )
                            ) {
                                valueSetMap[fieldName] = { o: Any, o1: Any? ->
                                    currentParseValueForErrors = "String value $fieldName in $targetClass"
                                    field.set(o, "$o1")
                                }
                                // When WriteAsString is present, the toString getter set above
                                // stays in place.
                                if (!fieldWriteAsString) {
                                    valueGetMap[fieldName] = { o: Any -> field.get(o) }
                                }
                            } else {
                                valueSetMap[fieldName] = { o: Any, o1: Any? ->
                                    currentParseValueForErrors = "Value $fieldName in $targetClass of type $fieldType"
                                    field.set(
                                        o, readObject(o1, fieldType)
                                    )
                                }
                                if (!fieldWriteAsString) {
                                    valueGetMap[fieldName] = { o ->
                                        val f = field.get(o)
                                        f?.let { FileMapper.getReader(it.javaClass).writeObject(it) }
                                    }
                                }
                            }
                        } else {
                            // Primitive fields, like primitive setters, are left untouched when
                            // the input value is null.
                            valueSetMap[fieldName] = { o: Any, o1: Any? ->
                                currentParseValueForErrors = "Primitive field value $fieldName in $targetClass"
                                if (o1 != null) {
                                    val annotation =
                                        field.getAnnotation(NumberRange::class.java)
                                    if (annotation != null) {
                                        field.set(
                                            o, convertNumberTo(
                                                o1,
                                                fieldType,
                                                annotation.from,
                                                annotation.to
                                            )
                                        )
                                    } else {
                                        field.set(o, convertNumberTo(o1, fieldType))
                                    }
                                }
                            }
                            if (!fieldWriteAsString) {
                                valueGetMap[fieldName] = { o: T -> field.get(o) }
                            }
                        }
                    }
                }
            }
            // Remember the default values of a fresh instance, except for required values
            if (!Modifier.isAbstract(targetClass.modifiers)) {
                // Collects the annotations of every public method whose normalized name equals the
                // key, plus those of the public field with that name. Any of them may carry
                // Required.
                for ((rawKey, value) in valueRawGetMap) {
                    val key = if (rawKey.startsWith("get")) {
                        rawKey.substring(3).decapitalize(Locale.ROOT)
                    } else {
                        rawKey
                    }

                    val list = mutableListOf<Annotation>()
                    for (innerMethod in targetClass.methods) {
                        val methodName2 = innerMethod.name
                        val normalizedMethodName2 = if (methodName2.startsWith("get") || methodName2.startsWith("set")) {
                            // Anything from the first "$" onward is dropped, so a name such as
                            // "getFoo$x" still matches the key "foo".
                            methodName2.substring(3).substringBefore("$").decapitalize(Locale.ROOT)
                        } else {
                            methodName2
                        }
                        if (key == normalizedMethodName2) {
                            list.addAll(innerMethod.annotations)
                        }
                    }

                    targetClass.fields.firstOrNull { it.name == key }?.let { list.addAll(it.annotations) }

                    val required = list.find { it is Required }
                    // A Required property gets no recorded default, so writeObject always outputs
                    // it.
                    if (required != null) {
                        continue
                    }

                    // Each property uses its own fresh instance. If construction fails, the stack
                    // is printed and init returns, so later properties get no default, while the
                    // accessor maps built above remain.
                    val o1 = try {
                        targetClass.newInstance()
                    } catch (e: Exception) {
                        e.printStackTrace()
                        return
                    }
                    // A getter that throws leaves no default for its key, so that key is always
                    // written. The trace is printed unless the thrown exception's class is u_2.
                    try {
                        valueDefaultMap[key] = value.invoke(o1)
                    } catch (e: InvocationTargetException) {
                        if (e.targetException.javaClass != u_2::class.java) {
                            e.printStackTrace()
                        }
                    }
                }
            }
        }



        /**
         * Only a static fromValue(Map) declared on this exact class is used, because
         * getDeclaredMethod does not see inherited ones. Otherwise a no-arg instance is filled
         * entry by entry in map order, and any failure is printed and rethrown as a
         * RuntimeException with no message.
         */
        fun readObjectMap(hashMap: Map<String, Any?>): T {
            try {
                val declaredMethod = targetClass.getDeclaredMethod("fromValue", Map::class.java)
                @Suppress("UNCHECKED_CAST")
                return declaredMethod.invoke(null, hashMap) as T
            } catch (e: NoSuchMethodException) {
                return try {
                    val newInstance = targetClass.newInstance()
                    for ((key, value) in hashMap.entries) {
                        setValue(newInstance, key, value)
                    }
                    newInstance
                } catch (e2: Exception) {
                    e2.printStackTrace()
                    throw RuntimeException()
                }
            }
        }

        /**
         * Looks for public methods named parse, forValue or parseRaw. When several match, the one
         * declared on the most derived class wins. The chosen method must take at least one
         * parameter. If that parameter type cannot accept the target type, a String parameter
         * receives the value's string form and any other receives null. A static method returns
         * its result; an instance method fills a new instance, which is returned.
         */
        fun readParsableTypes(o: Any?, type: Class<*>): Any? {
            var x = o
            try {
                var method: Method? = null
                for (method2 in type.methods) {
                    if (PARSE_METHODS.contains(
                            method2.name
                        ) && (method == null || method.declaringClass.isAssignableFrom(
                            method2.declaringClass
                        ))) {
                        method = method2
                    }
                }
                if (method != null) {
                    val c = method.parameterTypes[0]
                    if (!c.isAssignableFrom(type)) {
                        x = if (String::class.java.isAssignableFrom(c)) {
                            "$x"
                        } else {
                            null
                        }
                    }
                    return if (Modifier.isStatic(method.modifiers)) {
                        method.invoke(null, x)
                    } else {
                        val newInstance = type.newInstance()
                        method.invoke(newInstance, x)
                        newInstance
                    }
                }
            } catch (e: InvocationTargetException) {
                e.printStackTrace()
            }
            // Only InvocationTargetException is caught, and it also ends here with null, letting
            // readObject try its other branches.
            return null
        }

        /**
         * A null input yields null without creating an instance.
         */
        fun readRaw(o: Any?): Any? {
            return if (o == null) {
                null
            } else {
                return try {
                    val newInstance = targetClass.newInstance()
                    this.valueSetMap["parseRaw"]!!.invoke(newInstance, o)
                    newInstance
                } catch (e: Exception) {
                    Log.i("Tag", e.message + " " + e.stackTrace)
                }
            }
        }

        /**
         * Keys with no setter lambda are logged with the current stack trace and ignored, so
         * unknown properties do not stop reading.
         */
        fun setValue(o: T, id: String, o1: Any?) {
            val p = valueSetMap[id]
            if (p != null) {
                p.invoke(o, o1)
            } else {
                Log.e(
                    "ConfigLoader",
                    "Configuration contains unsupported value $id in $o: \n${DebugInfo.currentStackTrace()}"
                )
            }
        }

        /**
         * Converts the object into strings, numbers, lists and maps.
         */
        fun writeObject(o: Any?): Any? {
            // Checks run in this order: strings, enums and WriteAsString classes become toString;
            // writeRaw comes next; then arrays and lists become ArrayLists of converted elements;
            // maps keep entry order with converted keys and values, and a null key throws; numbers
            // are normalized to this reader's type; primitives pass through; everything else
            // becomes a property map.
            if (o == null) return null
            return if (String::class.java.isAssignableFrom(targetClass) || Enum::class.java.isAssignableFrom(targetClass) || targetClass.getAnnotation(
                    WriteAsString::class.java
                ) != null
            ) {
                o.toString()
            } else if (hasWriter) {
                @Suppress("UNCHECKED_CAST")
                writeRaw(o as T)
            } else if (targetClass.isArray) {
                ArrayList((0 until java.lang.reflect.Array.getLength(o)).map { java.lang.reflect.Array.get(o, it) }.map {
                    it?.let { p -> FileMapper.getReader(p.javaClass).writeObject(
                        p
                    ) }
                })
            } else if (List::class.java.isAssignableFrom(targetClass)) {
                ArrayList((o as List<*>).map {
                    it?.let { p -> FileMapper.getReader(p.javaClass).writeObject(
                        p
                    ) }
                })
            } else if (Map::class.java.isAssignableFrom(targetClass)) {
                LinkedHashMap<Any, Any?>().apply {
                    for ((key, value) in (o as Map<*, *>)) {
                        put(
                            key!!.let { FileMapper.getReader(it.javaClass).writeObject(it) } as Any,
                            value?.let { FileMapper.getReader(it.javaClass).writeObject(it) })
                    }
                }
            } else if (PRIMITIVE_NAMES.contains(targetClass.simpleName.lowercase())) {
                return convertNumberTo(o, targetClass)
            } else if (targetClass.isPrimitive) o else {
                @Suppress("UNCHECKED_CAST")
                val target = o as T
                // A property is written only when it has no recorded default or its raw value
                // differs by equals. Example: a default alpha of 1.0f is omitted while 0.5f is
                // written. Arrays compare by reference, so an array from a different instance
                // always counts as changed.
                LinkedHashMap<String, Any?>().apply {
                    for ((key, value) in valueGetMap) {
                        if (!valueDefaultMap.containsKey(key) || valueDefaultMap[key] != (valueRawGetMap[key]?.invoke(
                                target
                            ))) put(
                            key, value.invoke(target)
                        )
                    }
                }
            }
        }

        /**
         * Calls the class's writeRaw() and converts its result with the reader for that result's
         * runtime class, so a writeRaw returning a map or a list is converted further.
         */
        fun writeRaw(o: T): Any? {
            return if (o == null) {
                null
            } else {
                val o3 = this.valueRawGetMap["writeRaw"]!!.invoke(o)
                if (o3 != null) FileMapper.getReader(o3.javaClass).writeObject(o3) else null
            }
        }

        companion object {
            /**
             * Compared against lowercased simple names; "integer" is listed because boxed
             * Integer's simple name differs from primitive "int".
             */
            private val PRIMITIVE_NAMES = arrayListOf(
                "boolean",
                "byte",
                "short",
                "long",
                "char",
                "int",
                "integer",
                "double",
                "float"
            )
            private val PARSE_METHODS = arrayOf("parse", "forValue", "parseRaw")
        }

        /**
         * Placed after the property declarations so that all the maps exist before the scan fills
         * them. Readers for numeric, boolean, array, primitive and enum types skip the scan and
         * keep empty maps.
         */
        init {
            val name = targetClass.simpleName.lowercase()
            if (!PRIMITIVE_NAMES.contains(name) && !targetClass.isArray && !targetClass.isPrimitive && !targetClass.isEnum) {
                init()
            }
        }
    }

}
