/*
 * Describes one field of a generated class by name, full type name and optional generic arguments.
 */
package com.yy.android.sniper.annotation.store;

/**
 * 描述生成类中的一个成员变量
 */
public @interface FieldDescription {
    String fieldName();

    /**
     * 类型全名，基本数据类型的包装类生成基本数据类型
     */
    String fieldTypeDescription();

    /**
     * 一个或两个泛型参数的类型全名
     */
    String[] fieldParameterizedDescription() default {};
}
