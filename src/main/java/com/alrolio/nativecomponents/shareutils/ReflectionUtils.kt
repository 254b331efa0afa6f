package com.alrolio.nativecomponents.shareutils

internal object ReflectionUtils {

    /**
     * The value of the named field, declared by the object's class or one of its superclasses,
     * whatever its visibility; null when no class declares it.
     */
    fun getDeclaredField(obj: Any, fieldName: String): Any? {
        var cls: Class<*>? = obj.javaClass
        while (cls != null) {
            try {
                val field = cls.getDeclaredField(fieldName)
                field.isAccessible = true
                return field.get(obj)
            } catch (_: NoSuchFieldException) {
                cls = cls.superclass
            }
        }
        return null
    }
}
