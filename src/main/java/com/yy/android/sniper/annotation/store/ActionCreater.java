/*
 * Describes an action class to generate; the annotation is kept in class files but is not visible
 * to runtime reflection.
 */
package com.yy.android.sniper.annotation.store;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 生成一个action类
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.CLASS)
public @interface ActionCreater {
    /**
     * Must not be empty: the processor reports a compile error for an empty name.
     */
    String className();

    /**
     * 默认为被注解类所在包的上一级包加上.action
     */
    String packagePath() default "";

    /**
     * action类实现的接口全名
     */
    String superInterface();

    FieldDescription[] fields();
}
