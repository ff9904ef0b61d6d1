package com.yy.apt.sniper;

import com.google.testing.compile.Compilation;
import com.google.testing.compile.JavaFileObjects;

import static com.google.testing.compile.Compiler.javac;

/**
 * Runs SniperProcessor under javac as an app build does; stubs/ and the Android jars are on the
 * test classpath, so the generated code is compiled too.
 */
public class SniperCompiler {
    /**
     * className must be the source's fully qualified name, e.g. com.example.App.
     */
    public static Compilation compile(String className, String source, String... options) {
        // The cast passes the array as the varargs list itself, avoiding javac's inexact varargs
        // warning.
        return javac().withProcessors(new SniperProcessor()).withOptions((Object[]) options)
                .compile(JavaFileObjects.forSourceString(className, source));
    }
}
