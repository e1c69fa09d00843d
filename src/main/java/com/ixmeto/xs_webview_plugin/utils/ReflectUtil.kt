/*
 * Reads, writes and invokes members by reflection. The search starts at the target's runtime
 * class, walks up through its superclasses and makes each member it finds accessible. findField
 * and findMethod do that search, and the public helpers differ in how they fail.
 * invokeGetFlutterEngineMethod and setPrivateField give up quietly, getParentDeclaredField and
 * invokeOnActivityResultMethod throw, and getDeclaredField searches only the target's own class.
 */
package com.ixmeto.xs_webview_plugin.utils

import android.content.Intent
import java.lang.reflect.Field
import java.lang.reflect.Method

/**
 * 反射工具：读写私有成员、调用FlutterActivity及其delegate的方法
 */
object ReflectUtil {

    private fun findField(clazz: Class<*>?, name: String): Field? {
        var c = clazz
        // A getDeclared lookup sees the private members of one class only, so after each miss the
        // loop moves to the superclass, and it returns null once it has passed Object.
        while (c != null) {
            try {
                return c.getDeclaredField(name).apply { isAccessible = true }
            } catch (e: NoSuchFieldException) {
                c = c.superclass
            }
        }
        return null
    }

    private fun findMethod(clazz: Class<*>?, name: String, vararg types: Class<*>): Method? {
        var c = clazz
        while (c != null) {
            try {
                return c.getDeclaredMethod(name, *types).apply { isAccessible = true }
            } catch (e: NoSuchMethodException) {
                c = c.superclass
            }
        }
        return null
    }

    /** 调用无参方法（如getFlutterEngine），找不到或失败时返回null */
    fun invokeGetFlutterEngineMethod(target: Any?, name: String): Any? {
        target ?: return null
        return try {
            // Only a parameterless method matches. Any reflection failure, including an exception
            // thrown inside the method, becomes null, and so does a method that itself returns
            // null.
            findMethod(target.javaClass, name)?.invoke(target)
        } catch (e: Exception) {
            null
        }
    }

    /** 读取对象自身类声明的私有字段 */
    fun getDeclaredField(target: Any?, name: String): Any? {
        target ?: return null
        // A field that is declared only in a superclass makes this throw NoSuchFieldException,
        // unlike getParentDeclaredField.
        return target.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(target)
    }

    fun setPrivateField(target: Any?, name: String, value: Any?) {
        target ?: return
        // A missing field is ignored, so a misspelt name writes nothing and reports nothing.
        findField(target.javaClass, name)?.set(target, value)
    }

    /** 沿继承链查找字段并读取其值 */
    fun getParentDeclaredField(target: Any?, name: String): Any {
        // A null target makes findField return null, so this fails with NoSuchFieldException
        // rather than a null-pointer error.
        val field = findField(target?.javaClass, name)
            ?: throw NoSuchFieldException("$name not found in ${target?.javaClass}")
        return field.get(target) ?: throw NullPointerException("$name of $target is null")
    }

    fun invokeOnActivityResultMethod(target: Any, name: String, requestCode: Int?, resultCode: Int?, data: Intent?) {
        // The signature must be exactly (int, int, Intent). Passing a null requestCode or
        // resultCode makes invoke fail, because a primitive parameter cannot take null.
        val method = findMethod(target.javaClass, name, Int::class.javaPrimitiveType!!, Int::class.javaPrimitiveType!!, Intent::class.java)
            ?: throw NoSuchMethodException("$name(int, int, Intent) not found in ${target.javaClass}")
        method.invoke(target, requestCode, resultCode, data)
    }
}
