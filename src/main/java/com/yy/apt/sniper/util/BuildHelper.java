/*
 * Builds JavaPoet field and getter specs from a FieldDescription annotation. createField makes a
 * private field named "m" plus the field name. createGetMethod makes a public getter that returns
 * that same field. Both resolve the type the same way: with no generic arguments,
 * TypeHelper.convertBoxToType's result is used when non-null, else a class guessed from the name;
 * one or two arguments give a parameterized type. If a type maps through convertBoxToType and also
 * lists arguments, both report an error through the Messager and return null.
 */
package com.yy.apt.sniper.util;

import com.squareup.javapoet.ClassName;
import com.squareup.javapoet.FieldSpec;
import com.squareup.javapoet.MethodSpec;
import com.squareup.javapoet.ParameterizedTypeName;
import com.squareup.javapoet.TypeName;
import com.yy.android.sniper.annotation.store.FieldDescription;

import javax.annotation.processing.Messager;
import javax.lang.model.element.Modifier;

public class BuildHelper {
    /**
     * 构造成员变量Field
     */
    public static FieldSpec.Builder createField(FieldDescription field, Messager messager) {
        // Generic arguments present: the type is treated as a list or map container, and its name
        // is resolved with ClassName.bestGuess.
        if (field.fieldParameterizedDescription().length > 0) {
            // 如果是集合
            FieldSpec.Builder filedBuilder = null;
            // A name that convertBoxToType maps to a type cannot take type arguments, so this
            // combination is rejected.
            if (TypeHelper.convertBoxToType(field.fieldTypeDescription()) != null) {
                // 如果为基础类型,不应该定义1或2个element
                String message = "注解FieldDescription中，如果fieldTypeDescription为基本数据类型,则fieldParameterizedDescription需为空";
                Utils.error(message,messager);
                // Null is returned after the error, so callers must check it before using the
                // builder.
                return null;
            } else {
                if (field.fieldParameterizedDescription().length == 1) { //列表
                    ClassName type = ClassName.bestGuess(field.fieldTypeDescription());
                    // For example, "java.util.List" with arguments ["java.lang.String"] gives
                    // List<String>.
                    TypeName typeName = ParameterizedTypeName.get(type, ClassName.bestGuess(field.fieldParameterizedDescription()[0]));
                    filedBuilder = FieldSpec.builder(typeName, "m" + field.fieldName());
                } else if (field.fieldParameterizedDescription().length == 2) { //字典
                    ClassName type = ClassName.bestGuess(field.fieldTypeDescription());
                    // With two arguments, for example "java.util.Map" with a key and a value class
                    // name, the result is Map<K, V>.
                    TypeName typeName = ParameterizedTypeName.get(type, ClassName.bestGuess(field.fieldParameterizedDescription()[0]), ClassName.bestGuess(field.fieldParameterizedDescription()[1]));
                    filedBuilder = FieldSpec.builder(typeName, "m" + field.fieldName());
                } else {
                    // 多于两个泛型参数时按普通类型处理
                    filedBuilder = FieldSpec.builder(ClassName.bestGuess(field.fieldTypeDescription()), "m" + field.fieldName());
                }
            }
            return filedBuilder.addModifiers(Modifier.PRIVATE);
        } else {
            FieldSpec.Builder filedBuilder = null;
            // With no arguments, if convertBoxToType returns a type for the name, that type
            // replaces the named class in the declaration.
            if (TypeHelper.convertBoxToType(field.fieldTypeDescription()) != null) {
                // 没有泛型参数，按基本数据类型定义
                filedBuilder = FieldSpec.builder(TypeHelper.convertBoxToType(field.fieldTypeDescription()), "m" + field.fieldName());
            } else {
                filedBuilder = FieldSpec.builder(ClassName.bestGuess(field.fieldTypeDescription()), "m" + field.fieldName());
            }
            return filedBuilder.addModifiers(Modifier.PRIVATE);
        }

    }

    /**
     * 构造get,is方法
     */
    public static MethodSpec createGetMethod(FieldDescription field, Messager messager) {
        String get = "get";
        // Only an exact match with "java.lang.Boolean" switches the prefix to "is". The field name
        // is appended as given, so "Visible" gives isVisible.
        if (field.fieldTypeDescription().equals(Boolean.class.getName())) {
            get = "is";
        }
        MethodSpec.Builder property = MethodSpec.methodBuilder(get + field.fieldName());
        // The return type is resolved exactly as in createField, so the getter's type matches the
        // generated field.
        if (field.fieldParameterizedDescription().length > 0) {
            if (TypeHelper.convertBoxToType(field.fieldTypeDescription()) != null) {
                // 如果为基础类型,不应该定义1或2个element
                String message = "注解FieldDescription中，如果fieldTypeDescription为基本数据类型,则fieldParameterizedDescription需为空";
                Utils.error(message,messager);
                return null;
            } else {
                if (field.fieldParameterizedDescription().length == 1) {
                    property.returns(ParameterizedTypeName.get(ClassName.bestGuess(field.fieldTypeDescription()),
                            ClassName.bestGuess(field.fieldParameterizedDescription()[0])));
                } else if (field.fieldParameterizedDescription().length == 2) { //字典
                    property.returns(ParameterizedTypeName.get(ClassName.bestGuess(field.fieldTypeDescription()),
                            ClassName.bestGuess(field.fieldParameterizedDescription()[0]),
                            ClassName.bestGuess(field.fieldParameterizedDescription()[1])));
                } else {
                    property.returns(ClassName.bestGuess(field.fieldTypeDescription()));
                }
            }
        } else {
            if (TypeHelper.convertBoxToType(field.fieldTypeDescription()) != null) {
                property.returns(TypeHelper.convertBoxToType(field.fieldTypeDescription()));
            } else {
                property.returns(ClassName.bestGuess(field.fieldTypeDescription()));
            }
        }
        property.addModifiers(Modifier.PUBLIC);
        // For names that convertBoxToType does not map, the generated getter logs through
        // android.util.Log when the field is null. The emitted code refers to a TAG identifier,
        // which the generated class must provide.
        if (TypeHelper.convertBoxToType(field.fieldTypeDescription()) == null){//非基本数据类型
            property.addStatement("if(m$N == null)$T.d($N, \"get$N will return null.\")",field.fieldName(),ClassName.get("android.util","Log"),"TAG",field.fieldName());
        }
        // The getter returns the field named "m" plus the field name, the same name createField
        // gives it.
        property.addStatement("return m$N", field.fieldName());
        return property.build();
    }
}
