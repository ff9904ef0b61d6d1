package com.yy.apt.sniper;

import javax.annotation.processing.RoundEnvironment;

/**
 * 注解处理器接口
 */
public interface IProcessor {
    /**
     * 注解处理器具体实现方法
     */
    void process(RoundEnvironment roundEnv,SniperProcessor processor);
}
