package com.yy.android.sniper.annotation.sneak;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 注册一个Darts实现类，由DartsProcessor生成的DartsFactory按dependent创建它
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.CLASS)
public @interface DartsRegister {
    /**
     * 实现类对应的接口或父类，默认值DartsRegister.class表示未设置
     */
    Class<?> dependent() default DartsRegister.class;

    /**
     * dependent未设置时，实现类对应的多个接口或父类
     */
    Class<?>[] dependentArray() default {};

    /**
     * false时在DartsFactory构造时就创建实例
     */
    boolean lazyLoad() default true;
}
