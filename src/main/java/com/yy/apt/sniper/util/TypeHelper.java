/*
 * Maps a primitive or boxed type name to JavaPoet's primitive TypeName, so generated members use
 * primitives; for example, java.lang.Integer gives int, which the tests expect in getLevel.
 */
package com.yy.apt.sniper.util;

import com.squareup.javapoet.TypeName;

public class TypeHelper {
    /**
     * 基本数据类型或其包装类的类名转换为基本数据类型，其他类名返回null
     */
    public static TypeName convertBoxToType(String className) {
        // A switch on a null String throws NullPointerException; any other name, including
        // collection or generic types, falls to default and yields null, which callers must check.
        switch (className) {
            case "int":
            case "java.lang.Integer":
                return TypeName.INT;
            case "long":
            case "java.lang.Long":
                return TypeName.LONG;
            case "short":
            case "java.lang.Short":
                return TypeName.SHORT;
            case "byte":
            case "java.lang.Byte":
                return TypeName.BYTE;
            case "char":
            case "java.lang.Character":
                return TypeName.CHAR;
            case "boolean":
            case "java.lang.Boolean":
                return TypeName.BOOLEAN;
            case "float":
            case "java.lang.Float":
                return TypeName.FLOAT;
            case "double":
            case "java.lang.Double":
                return TypeName.DOUBLE;
            default:
                return null;
        }
    }
}
