/*
 * Generates one action class per type annotated with ActionCreater. Each class takes the
 * annotation's className, implements its superInterface, and has a constructor with one parameter
 * per accepted FieldDescription, a final field and getter for each, and a getActionTypeName
 * returning the class's qualified name. process only collects the annotated types;
 * createActionClass checks the annotation, picks the target package, builds the class and writes
 * it through the Filer.
 */
package com.yy.apt.sniper.processor.store;

import com.squareup.javapoet.ClassName;
import com.squareup.javapoet.FieldSpec;
import com.squareup.javapoet.JavaFile;
import com.squareup.javapoet.MethodSpec;
import com.squareup.javapoet.ParameterSpec;
import com.squareup.javapoet.ParameterizedTypeName;
import com.squareup.javapoet.TypeSpec;
import com.yy.android.sniper.annotation.store.ActionCreater;
import com.yy.android.sniper.annotation.store.FieldDescription;
import com.yy.apt.sniper.IProcessor;
import com.yy.apt.sniper.SniperProcessor;
import com.yy.apt.sniper.util.BuildHelper;
import com.yy.apt.sniper.util.TypeHelper;
import com.yy.apt.sniper.util.Utils;

import java.io.IOException;
import java.util.Set;

import javax.annotation.processing.RoundEnvironment;
import javax.lang.model.element.Element;
import javax.lang.model.element.Modifier;
import javax.lang.model.element.TypeElement;
import javax.lang.model.util.ElementFilter;

public class ActionProcessor implements IProcessor {
    /**
     * Set on each process call; createActionClass uses its Messager, Elements and Filer.
     */
    private SniperProcessor mProcessor;

    @Override
    public void process(RoundEnvironment roundEnv, SniperProcessor processor) {
        mProcessor = processor;
        Set<? extends Element> elements = roundEnv.getElementsAnnotatedWith(ActionCreater.class);
        for (TypeElement element : ElementFilter.typesIn(elements)) {
            ActionCreater actionCreater = element.getAnnotation(ActionCreater.class);
            createActionClass(element, actionCreater);
        }
    }

    private void createActionClass(TypeElement element, ActionCreater actionCreater) {
        String className = actionCreater.className();
        // An empty className ends generation for this type right after the error is reported.
        if (className.equals("")) {
            String reason = String.format("%s 上注解@ActionCreater 对应的className 不能为空",
                    element.getQualifiedName());
            Utils.error(reason, mProcessor.mMessager);
            return;
        }
        String actionPackagePath = actionCreater.packagePath();
        // Without packagePath, the package is the annotated type's package with its last segment
        // replaced by action: com.a.b gives com.a.action.
        if (actionPackagePath.equals("")) {
            // 根据Action的所在包获取Action的存放路径
            int index = mProcessor.mElements.getPackageOf(element).getQualifiedName().toString().lastIndexOf(".");
            // A package name with no dot, such as com or the unnamed package, has no segment to
            // drop, so the type is reported and skipped.
            if (index < 0) {
                String reason = String.format("%s 上注解@ActionCreater 对应的packagePath不能为空，必须最少com.a",
                        element.getQualifiedName());
                Utils.error(reason, mProcessor.mMessager);
                return;
            }
            actionPackagePath =
                    mProcessor.mElements.getPackageOf(element).getQualifiedName().toString().substring(0, index) + ".action";
        }
        String superClassName = actionCreater.superInterface();

        // superInterface is resolved by ClassName.bestGuess and has to declare getActionTypeName,
        // because the generated method carries Override.
        TypeSpec.Builder creatClass = TypeSpec.classBuilder(className)
                .addJavadoc("@ reduce 对应action， 此类由apt自动生成")
                .addSuperinterface(ClassName.bestGuess(superClassName))
                .addModifiers(Modifier.PUBLIC);

        FieldSpec TAG = FieldSpec.builder(String.class, "TAG", Modifier.PRIVATE, Modifier.FINAL, Modifier.STATIC)
                .initializer("$S", className)
                .build();
        creatClass.addField(TAG);

        MethodSpec.Builder constructMethod = MethodSpec.constructorBuilder()
                .addModifiers(Modifier.PUBLIC);

        ParameterSpec.Builder parameterBuilder;
        // Constructor parameters follow the order of fields(); each accepted field adds its
        // parameter, assignment, field and getter together.
        for (FieldDescription fieldDescription : actionCreater.fields()) {
            // A field pairing type parameters with a type TypeHelper.convertBoxToType recognises
            // is reported and left out entirely, while the class is still generated from the
            // remaining fields.
            if (fieldDescription.fieldParameterizedDescription().length > 0
                    && TypeHelper.convertBoxToType(fieldDescription.fieldTypeDescription()) != null) {
                String reason = String.format("%s 上注解@FieldDescription 如果fieldTypeDescription是简单数据类型，" +
                                "则fieldParameterizedDescription不需要在定义",
                        element.getQualifiedName());
                Utils.error(reason, mProcessor.mMessager);
                continue;
            }

            // Parameter type: one or two type parameters give a parameterized type, a recognised
            // type uses what convertBoxToType returns, and any other is resolved by
            // ClassName.bestGuess.
            if (fieldDescription.fieldParameterizedDescription().length == 1) {
                parameterBuilder = ParameterSpec.builder(ParameterizedTypeName.get(
                        ClassName.bestGuess(fieldDescription.fieldTypeDescription()),
                        ClassName.bestGuess(fieldDescription.fieldParameterizedDescription()[0])), 
                        "m" + fieldDescription.fieldName());
            } else if (fieldDescription.fieldParameterizedDescription().length == 2) {
                parameterBuilder = ParameterSpec.builder(ParameterizedTypeName.get(
                        ClassName.bestGuess(fieldDescription.fieldTypeDescription()),
                        ClassName.bestGuess(fieldDescription.fieldParameterizedDescription()[0]),
                        ClassName.bestGuess(fieldDescription.fieldParameterizedDescription()[1])), 
                        "m" + fieldDescription.fieldName());
            } else {
                if (TypeHelper.convertBoxToType(fieldDescription.fieldTypeDescription()) != null) {
                    parameterBuilder = ParameterSpec.builder(TypeHelper.convertBoxToType(fieldDescription.fieldTypeDescription()),
                            "m" + fieldDescription.fieldName());
                } else {
                    parameterBuilder = ParameterSpec.builder(ClassName.bestGuess(fieldDescription.fieldTypeDescription()),
                            "m" + fieldDescription.fieldName());
                }
            }
            constructMethod.addParameter(parameterBuilder.build())
                    .addStatement("this.m$N = m$N", fieldDescription.fieldName(), fieldDescription.fieldName())
            ;

            if (null != BuildHelper.createField(fieldDescription, mProcessor.mMessager)) {
                creatClass.addField(BuildHelper.createField(fieldDescription, mProcessor.mMessager).addModifiers(Modifier.FINAL).build());
            }
            creatClass.addMethod(BuildHelper.createGetMethod(fieldDescription, mProcessor.mMessager));
        }
        creatClass.addMethod(constructMethod.build());

        // Example: className LoginAction with the derived path com.a.action makes this method
        // return com.a.action.LoginAction.
        MethodSpec.Builder actionTypeName =
                MethodSpec.methodBuilder("getActionTypeName").addModifiers(
                        Modifier.PUBLIC
                ).addAnnotation(Override.class).returns(String.class).addStatement(
                        "return $S", actionPackagePath + "." + className
                );

        creatClass.addMethod(actionTypeName.build());

        JavaFile javaFile = JavaFile.builder(actionPackagePath, creatClass.build()).build();
        try {
            // An IOException is reported as a compile error.
            javaFile.writeTo(mProcessor.mFiler);
        } catch (IOException e) {
            Utils.error(e.toString(), mProcessor.mMessager);
        }
    }
}
