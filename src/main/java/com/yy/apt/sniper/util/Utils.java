/*
 * Reports a message as an ERROR diagnostic, which makes javac fail the compilation.
 */
package com.yy.apt.sniper.util;

import javax.annotation.processing.Messager;
import javax.tools.Diagnostic;

public class Utils {
    /**
     * 以编译错误的形式报告message
     */
    public static void error(String message, Messager messager) {
        messager.printMessage(Diagnostic.Kind.ERROR, message);
    }
}
