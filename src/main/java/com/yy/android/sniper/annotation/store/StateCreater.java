/*
 * Describes one state class for StateFactory: its name, optional package, parent and builder
 * parents, its fields and whether it is the root.
 */
package com.yy.android.sniper.annotation.store;

/**
 * 描述一个state类
 */
public @interface StateCreater {
    String className();

    String packageName() default "";

    /**
     * state类的父类全名
     */
    String parentClass();

    /**
     * 内部Builder类的父类全名，以state类为泛型参数
     */
    String builderClass();

    FieldDescription[] fields();

    /**
     * 根state的每个成员还会生成对应的action和reduce
     */
    boolean rootState() default false;
}
