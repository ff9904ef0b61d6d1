/*
 * Generates, for each StateCreater entry listed in a StateFactory annotation, a public final state
 * class that extends the entry's parentClass, holds a final field and getter per FieldDescription,
 * and is created through a nested static Builder. process walks the annotated types.
 * createStateClass assembles the outer class and writes it through the Filer. createInnerClass and
 * createInnerClassMethod produce the Builder and its setters. createStateClass sets the className
 * and packageName fields, and createInnerClassMethod then reads them for each setter's return
 * type, so setters must be built while those fields still describe the current entry.
 */
package com.yy.apt.sniper.processor;

import com.squareup.javapoet.ClassName;
import com.squareup.javapoet.FieldSpec;
import com.squareup.javapoet.JavaFile;
import com.squareup.javapoet.MethodSpec;
import com.squareup.javapoet.ParameterizedTypeName;
import com.squareup.javapoet.TypeSpec;
import com.yy.android.sniper.annotation.store.FieldDescription;
import com.yy.android.sniper.annotation.store.StateCreater;
import com.yy.android.sniper.annotation.store.StateFactory;
import com.yy.apt.sniper.IProcessor;
import com.yy.apt.sniper.SniperProcessor;
import com.yy.apt.sniper.util.BuildHelper;
import com.yy.apt.sniper.util.TypeHelper;
import com.yy.apt.sniper.util.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.annotation.processing.RoundEnvironment;
import javax.lang.model.element.Element;
import javax.lang.model.element.Modifier;
import javax.lang.model.element.TypeElement;
import javax.lang.model.util.ElementFilter;

public class StateProcessor implements IProcessor {
    // 内部Builder类的类名
    private final String innerClassName = "Builder";
    private SniperProcessor mProcessor;
    /**
     * Name and package of the state class being generated; overwritten for each StateCreater entry
     * and read later by createInnerClassMethod.
     */
    private String className;
    private String packageName;

    @Override
    public void process(RoundEnvironment roundEnv, SniperProcessor processor) {
        // Kept for the generator methods, which read its Messager, Elements and Filer.
        mProcessor = processor;
        // 每个StateManager的注解处理
        Set<? extends Element> set = roundEnv.getElementsAnnotatedWith(StateFactory.class);
        // Only type elements are kept from the annotated set; each may declare several
        // StateCreater entries, and each entry yields its own generated file.
        for (TypeElement typeElement : ElementFilter.typesIn(set)) {
            StateFactory stateFactory = typeElement.getAnnotation(StateFactory.class);
            for (StateCreater element : stateFactory.elements()) {
                createStateClass(typeElement, element);
            }
        }
    }

    private void createStateClass(TypeElement typeElement, StateCreater state) {
        className = state.className();
        // An empty className is reported as an error through the Messager.
        if (className.equals("")) {
            String reason = String.format("%s 上注解StateCreater的className 不能为空",
                    typeElement.getQualifiedName());
            Utils.error(reason, mProcessor.mMessager);
        }
        // The generated class goes into the annotated type's package, optionally extended by a
        // sub-package: a type in com.a.b with packageName "state" yields com.a.b.state.
        packageName = mProcessor.mElements.getPackageOf(typeElement).getQualifiedName().toString();
        if (!state.packageName().equals("")) {
            packageName = packageName + "." + state.packageName();
        }
        // parentClass is resolved by ClassName.bestGuess, so it has to be a fully qualified name
        // that JavaPoet can split into package and class names.
        TypeSpec.Builder creatClass = TypeSpec.classBuilder(className)
                .addJavadoc("@ 继承state的数据类， 此类由apt自动生成")
                .addModifiers(Modifier.FINAL, Modifier.PUBLIC)
                .superclass(ClassName.bestGuess(state.parentClass()));
        // TAG is a private static constant holding the generated class's simple name.
        FieldSpec TAG = FieldSpec.builder(String.class, "TAG", Modifier.PRIVATE, Modifier.FINAL, Modifier.STATIC)
                .initializer("$S", className)
                .build();
        creatClass.addField(TAG);

        // The constructor is private and takes the nested Builder, named by the qualified path
        // packageName.className.Builder, so instances come only from Builder.build(); it hands the
        // builder to the parent constructor before copying any field.
        MethodSpec.Builder constructMethod = MethodSpec.constructorBuilder()
                .addModifiers(Modifier.PRIVATE)
                .addParameter(ClassName.bestGuess(packageName + "." + className + "." + innerClassName), "builder")
                .addStatement("super(builder)");

        for (FieldDescription field : state.fields()) {
            // For a field named Count this emits mCount = builder.mCount, copying the value the
            // Builder collected.
            constructMethod.addStatement("m" + field.fieldName() + " = builder.m" + field.fieldName());
            // createField and createGetMethod may return null, after an error. The field
            // declaration or the getter is then skipped.
            if (null != BuildHelper.createField(field, mProcessor.mMessager)) {
                creatClass.addField(BuildHelper.createField(field, mProcessor.mMessager).addModifiers(Modifier.FINAL).build());
            }
            MethodSpec getMethod = BuildHelper.createGetMethod(field, mProcessor.mMessager);
            if (null != getMethod) {
                creatClass.addMethod(getMethod);
            }
        }

        creatClass.addMethod(constructMethod.build());
        // The Builder extends builderClass parameterized with the generated class; it is built
        // after className and packageName are set above, because its setters read them.
        creatClass.addType(createInnerClass(state.fields(),
                ClassName.bestGuess(state.builderClass()), ClassName.get(packageName, className)));
        JavaFile javaFile = JavaFile.builder(packageName, creatClass.build()).build();
        try {
            // A write failure is reported as a compile error.
            javaFile.writeTo(mProcessor.mFiler);
        } catch (IOException e) {
            Utils.error(e.toString(), mProcessor.mMessager);
        }
    }

    /**
     * Builds the Builder setter named set plus the field name, or returns null when the field gets
     * no setter. The parameter uses the declared type, except that the four immutable collection
     * types are swapped for List, Map, Set or SparseArray; after such a swap the setter wraps the
     * argument back. Example: field Items of type ImmutableList with parameter java.lang.String
     * gives setItems(List<String> mItems), which stores null for null and otherwise new
     * ImmutableList<String>(mItems), then returns this.
     */
    private MethodSpec createInnerClassMethod(FieldDescription field) {
        String fieldType = field.fieldTypeDescription();
        MethodSpec.Builder setSpec = MethodSpec.methodBuilder("set" + field.fieldName());

        // Boxed or primitive types described with type parameters get no setter. The caller skips
        // the null result.
        if (field.fieldParameterizedDescription().length > 0) {
            if (TypeHelper.convertBoxToType(fieldType) != null) {
                return null;
            }
        }
        // Only these four exact qualified names are swapped; any other type keeps its declared
        // name, which later selects the direct-assignment setter.
        switch (fieldType) {
            case "com.yy.mobile.model.collection.ImmutableList":
                fieldType = "java.util.List";
                break;
            case "com.yy.mobile.model.collection.ImmutableMap":
                fieldType = "java.util.Map";
                break;
            case "com.yy.mobile.model.collection.ImmutableSet":
                fieldType = "java.util.Set";
                break;
            case "com.yy.mobile.model.collection.ImmutableSparseArray":
                fieldType = "android.util.SparseArray";
                break;
        }

        // fieldParameterizedDescription 不为空的时候，说明该类是容器类，参数类型是容器里面的参数类型，没有时只是普通的参数类型
        if (field.fieldParameterizedDescription().length == 1) {
            setSpec.addParameter(ParameterizedTypeName.get(
                    ClassName.bestGuess(fieldType),
                    ClassName.bestGuess(field.fieldParameterizedDescription()[0])), "m" + field.fieldName());
        }
        else if (field.fieldParameterizedDescription().length == 2) {
            setSpec.addParameter(ParameterizedTypeName.get(
                    ClassName.bestGuess(fieldType),
                    ClassName.bestGuess(field.fieldParameterizedDescription()[0]),
                    ClassName.bestGuess(field.fieldParameterizedDescription()[1])), "m" + field.fieldName());
        } else {
            // Without type parameters, a type that TypeHelper.convertBoxToType recognises is
            // declared by the type it returns; anything else is resolved by ClassName.bestGuess.
            if (TypeHelper.convertBoxToType(field.fieldTypeDescription()) != null) {
                setSpec.addParameter(TypeHelper.convertBoxToType(fieldType), "m" + field.fieldName());
            } else {
                setSpec.addParameter(ClassName.bestGuess(fieldType), "m" + field.fieldName());
            }
        }

        setSpec.addModifiers(Modifier.PUBLIC);

        // An unchanged type means no immutable swap happened, so the argument is stored as is.
        if (fieldType.equals(field.fieldTypeDescription())) {
            setSpec.addStatement("this.$N = $N", "m" + field.fieldName(), "m" + field.fieldName());
            setSpec.addStatement("return this");
        } else {
            // The null check keeps a null argument from reaching the immutable constructor; the
            // generated parameter is m plus the field name, matching the m$N placeholders.
            setSpec.beginControlFlow("if(m$N == null)", field.fieldName());
            setSpec.addStatement("this.m$N = null", field.fieldName());
            setSpec.endControlFlow();
            setSpec.beginControlFlow("else");
            // The wrapper is created from the original immutable type with the same one or two
            // type arguments as the parameter.
            if (field.fieldParameterizedDescription().length == 1) {
                setSpec.addStatement("this.m$N = new $T<$T>(m$N)", field.fieldName(),
                        ClassName.bestGuess(field.fieldTypeDescription()),
                        ClassName.bestGuess(field.fieldParameterizedDescription()[0]),
                        field.fieldName());
            } else if (field.fieldParameterizedDescription().length == 2) {
                setSpec.addStatement("this.m$N = new $T<$T, $T>(m$N)", field.fieldName(),
                        ClassName.bestGuess(field.fieldTypeDescription()),
                        ClassName.bestGuess(field.fieldParameterizedDescription()[0]),
                        ClassName.bestGuess(field.fieldParameterizedDescription()[1]),
                        field.fieldName());
            }
            setSpec.endControlFlow();
            setSpec.addStatement("return this");
        }
        // Each setter returns the enclosing Builder, resolved from the className and packageName
        // fields, so calls can be chained.
        setSpec.returns(ClassName.bestGuess(packageName + "." + className + "." + innerClassName));
        return setSpec.build();
    }

    /**
     * Builds the nested public static final Builder extending superClass<thisClass>, with one
     * non-final field per description, a setter wherever createInnerClassMethod yields one, a
     * no-argument constructor, a copy constructor and build().
     */
    private TypeSpec createInnerClass(FieldDescription[] fields, ClassName superClass, ClassName thisClass) {
        List<FieldSpec> fildSpecList = new ArrayList<>();
        List<MethodSpec> methodSpecList = new ArrayList<>();
        TypeSpec.Builder setTypeSpec = TypeSpec.classBuilder(innerClassName);
        setTypeSpec.addModifiers(Modifier.FINAL, Modifier.PUBLIC, Modifier.STATIC);
        setTypeSpec.superclass(ParameterizedTypeName.get(superClass, thisClass));

        // The no-argument constructor passes null, which makes the copy constructor return before
        // copying anything.
        MethodSpec defautConstruct = MethodSpec.constructorBuilder().addModifiers(Modifier.PUBLIC)
                .addStatement("this(null)")
                .build();
        setTypeSpec.addMethod(defautConstruct);

        // The copy constructor lets a Builder start from an existing state's values, copying every
        // described field from originalState.
        MethodSpec.Builder constructorSpec =
                MethodSpec.constructorBuilder().addModifiers(Modifier.PUBLIC)
                        .addParameter(thisClass, "originalState", Modifier.FINAL)
                        .addStatement("if (originalState == null)return");

        for (FieldDescription field : fields) {
            constructorSpec.addStatement("m" + field.fieldName() + " = originalState.m" + field.fieldName());
            if (null != BuildHelper.createField(field, mProcessor.mMessager)) {
                fildSpecList.add(BuildHelper.createField(field, mProcessor.mMessager).build());
            }
            MethodSpec method = createInnerClassMethod(field);
            if (method != null) {
                methodSpecList.add(method);
            }
        }
        MethodSpec constructorMethod = constructorSpec.build();
        setTypeSpec.addMethod(constructorMethod);
        setTypeSpec.addFields(fildSpecList);
        setTypeSpec.addMethods(methodSpecList);

        // 创建Build方法
        MethodSpec buildMethod =
                MethodSpec.methodBuilder("build").addAnnotation(
                        ClassName.bestGuess("android.support.annotation.NonNull")
                ).addAnnotation(Override.class).addModifiers(
                        Modifier.PUBLIC
                ).returns(thisClass).addStatement("return new $N(this)", thisClass.simpleName()).build();
        setTypeSpec.addMethod(buildMethod);

        return setTypeSpec.build();
    }
}
