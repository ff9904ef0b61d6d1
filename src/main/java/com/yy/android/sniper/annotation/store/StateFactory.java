/*
 * Class-level annotation that lists the state classes to generate; it is kept in class files but
 * not at runtime.
 */
package com.yy.android.sniper.annotation.store;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 在被注解类所在的包中生成elements描述的state类
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.CLASS)
public @interface StateFactory {
    StateCreater[] elements();
}
