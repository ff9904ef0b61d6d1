/*
 * Generates one action class for a single field of a state. The class implements
 * com.yy.mobile.model.StateAction, takes the field's value in its constructor, keeps it in a final
 * field with a getter, and returns its own fully qualified name from getActionTypeName. It is
 * written through the processor's Filer into the packName.action package.
 */
package com.yy.apt.sniper.processor.store;

import com.squareup.javapoet.ClassName;
import com.squareup.javapoet.FieldSpec;
import com.squareup.javapoet.JavaFile;
import com.squareup.javapoet.MethodSpec;
import com.squareup.javapoet.ParameterSpec;
import com.squareup.javapoet.ParameterizedTypeName;
import com.squareup.javapoet.TypeSpec;
import com.yy.android.sniper.annotation.store.FieldDescription;
import com.yy.apt.sniper.SniperProcessor;
import com.yy.apt.sniper.util.BuildHelper;
import com.yy.apt.sniper.util.TypeHelper;
import com.yy.apt.sniper.util.Utils;

import java.io.IOException;

import javax.lang.model.element.Modifier;

public class ActionFactory {
    /**
     * Interface every generated action implements; it has to declare getActionTypeName, since the
     * generated method carries Override.
     */
    private static final ClassName IACTION = ClassName.bestGuess("com.yy.mobile.model.StateAction");

    public static void createAction(SniperProcessor processor, String packName, String className, FieldDescription field) {
        // Example: packName com.a, className UserState and field Name give class
        // UserState_NameAction in package com.a.action.
        String actionName = className + "_" + field.fieldName() + "Action";
        String actionPackageName = packName + ".action";
        TypeSpec.Builder creatClass = TypeSpec.classBuilder(actionName)
                .addJavadoc("@ reduce 对应action， 此类由apt自动生成")
                .addSuperinterface(IACTION)
                .addModifiers(Modifier.PUBLIC);
        FieldSpec TAG = FieldSpec.builder(String.class, "TAG", Modifier.PRIVATE, Modifier.FINAL, Modifier.STATIC)
                .initializer("$S", actionName)
                .build();
        creatClass.addField(TAG);

        MethodSpec.Builder constructMethod = MethodSpec.constructorBuilder()
                .addModifiers(Modifier.PUBLIC);
        ParameterSpec.Builder parameterBuilder;

        // The single constructor parameter mirrors the field type: one or two type parameters give
        // Type<P0> or Type<P0, P1>, a type TypeHelper.convertBoxToType recognises uses the type it
        // returns, and any other is resolved by ClassName.bestGuess; immutable collection types
        // are kept as declared here, unlike in the state Builder setters.
        if (field.fieldParameterizedDescription().length == 1) {
            parameterBuilder = ParameterSpec.builder(ParameterizedTypeName.get(
                    ClassName.bestGuess(field.fieldTypeDescription()),
                    ClassName.bestGuess(field.fieldParameterizedDescription()[0])), 
                    "m" + field.fieldName());
        } else if (field.fieldParameterizedDescription().length == 2) {
            parameterBuilder = ParameterSpec.builder(ParameterizedTypeName.get(
                    ClassName.bestGuess(field.fieldTypeDescription()),
                    ClassName.bestGuess(field.fieldParameterizedDescription()[0]),
                    ClassName.bestGuess(field.fieldParameterizedDescription()[1])), 
                    "m" + field.fieldName());
        } else {
            if (TypeHelper.convertBoxToType(field.fieldTypeDescription()) != null) {
                parameterBuilder = ParameterSpec.builder(TypeHelper.convertBoxToType(field.fieldTypeDescription()), 
                        "m" + field.fieldName());
            } else {
                parameterBuilder = ParameterSpec.builder(ClassName.bestGuess(field.fieldTypeDescription()),
                        "m" + field.fieldName());
            }
        }
        // The parameter and the stored field are both named m plus the field name, so the
        // assignment reads this.mName = mName.
        constructMethod.addParameter(parameterBuilder.build())
                .addStatement("this.m$N = m$N", field.fieldName(), field.fieldName())
        ;

        // The field declaration and the getter are skipped when BuildHelper has reported an error
        // and returned null, but the constructor assignment is still generated.
        if (null != BuildHelper.createField(field, processor.mMessager)) {
            creatClass.addField(BuildHelper.createField(field, processor.mMessager).addModifiers(Modifier.FINAL).build());
        }
        MethodSpec getMethod = BuildHelper.createGetMethod(field, processor.mMessager);
        if (null != getMethod) {
            creatClass.addMethod(getMethod);
        }
        creatClass.addMethod(constructMethod.build());

        // 获取action的类名
        MethodSpec.Builder actionTypeName =
                MethodSpec.methodBuilder("getActionTypeName").addModifiers(
                        Modifier.PUBLIC
                ).addAnnotation(Override.class).returns(String.class).addStatement(
                        "return $S", actionPackageName + "." + actionName
                );
        creatClass.addMethod(actionTypeName.build());

        JavaFile javaFile = JavaFile.builder(actionPackageName, creatClass.build()).build();
        try {
            // A write failure is reported as a compile error.
            javaFile.writeTo(processor.mFiler);
        } catch (IOException e) {
            Utils.error(e.toString(), processor.mMessager);
        }
    }
}
