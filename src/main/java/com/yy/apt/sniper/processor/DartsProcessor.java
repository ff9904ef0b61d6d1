/*
 * Generates, for each processing round, one factory class that maps dependent types to lazily or
 * eagerly created singletons of classes annotated with @DartsRegister. process gathers the
 * annotated classes into mDartsElements and checks each against its declared dependents. It then
 * derives the factory name from the processor options and assembles the class with JavaPoet:
 * fields, an init method called from the constructor, the DartsFactory methods, and one holder
 * class plus static getter per annotated class. mProcessor and mDartsElements are set at the start
 * of process and read by every helper, so the helpers are only valid during a process call.
 */
package com.yy.apt.sniper.processor;

import com.squareup.javapoet.ClassName;
import com.squareup.javapoet.FieldSpec;
import com.squareup.javapoet.JavaFile;
import com.squareup.javapoet.MethodSpec;
import com.squareup.javapoet.ParameterizedTypeName;
import com.squareup.javapoet.TypeName;
import com.squareup.javapoet.TypeSpec;
import com.yy.android.sniper.annotation.sneak.DartsRegister;
import com.yy.apt.sniper.IProcessor;
import com.yy.apt.sniper.SniperProcessor;
import com.yy.apt.sniper.util.OptionsDefine;
import com.yy.apt.sniper.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.processing.RoundEnvironment;
import javax.lang.model.element.Element;
import javax.lang.model.element.Modifier;
import javax.lang.model.element.TypeElement;
import javax.lang.model.type.MirroredTypeException;
import javax.lang.model.type.MirroredTypesException;
import javax.lang.model.type.TypeMirror;
import javax.lang.model.util.ElementFilter;
import javax.tools.Diagnostic;

/**
 * Darts 注解处理器
 * 为被@DartsRegister注解的class生成darts实例化工厂类
 */
public class DartsProcessor implements IProcessor {
        
    /**
     * Set on each process call and used by all helpers for options, Messager, Types and Filer.
     */
    private SniperProcessor mProcessor;

    /**
     * Assigned only when a name can be derived; getGetDartsFactoryNameMethod embeds it as a string
     * literal, so it must be set before that method runs.
     */
    private String mClassName;//生成的类名

    /**
     * getAnnotationClassValue treats a dependent equal to the annotation type itself as "no
     * dependent given".
     */
    private final String mDartsRegisterName = "com.yy.android.sniper.annotation.sneak.DartsRegister";//注解的全名

    /**
     * Replaced on every round, so each round only sees its own annotated classes.
     */
    private Set<TypeElement> mDartsElements;//被@DartsRegister注解的class

    private static final ClassName Darts = ClassName.get("com.yy.android.sniper.api.darts", "Darts");

    /**
     * JavaPoet writes the simple name as given, so the generated code refers to the nested
     * InnerClass type of Darts.
     */
    private static final ClassName DartsInnerClass = ClassName.get("com.yy.android.sniper.api.darts", "Darts.InnerClass");

    private static final ClassName DartsTransfer = ClassName.get("com.yy.android.sniper.api.darts", "DartsTransfer");

    /**
     * The generated factory's fully qualified name is this package plus mClassName.
     */
    private static final String mPackageName = "com.yy.android.sniper.apt.darts";//生成类文件的所在的包

    /**
     * 注解处理器具体实现方法
     */
    @Override
    public void process(RoundEnvironment roundEnv,SniperProcessor processor) {

        this.mProcessor = processor;
        // typesIn keeps only type elements, so annotated non-type elements are dropped here.
        mDartsElements = ElementFilter.typesIn(roundEnv.getElementsAnnotatedWith(DartsRegister.class));

        for (TypeElement dartsElement :mDartsElements){
            // Validation only reports errors through the Messager; generation below still runs for
            // every element.
            checkValid(dartsElement);
        }

        // 创建生成类的名称
        if (mDartsElements.size() > 0) {

            // An explicit name option wins; for example the value app gives
            // app$$$DartsFactory$$$proxy.
            if (mProcessor.mOptions.get(OptionsDefine.SNIPER_DARTS_NAME) != null) {
                //获取gradle中注入的自定义生成类名,
                mClassName = mProcessor.mOptions.get(OptionsDefine.SNIPER_DARTS_NAME) + "$$$DartsFactory$$$proxy";
            } else {
                // When neither option is present, an error is reported and nothing is generated
                // for this round.
                if (mProcessor.mOptions.get(OptionsDefine.SNIPER_APT_DARTS) == null) {
                    // Emitted before the error so the build log shows which option values were
                    // seen.
                    mProcessor.mMessager.printMessage(Diagnostic.Kind.NOTE, String.format("Sniper Plugin process project, the project's %s is %s", OptionsDefine.SNIPER_APT_DARTS, mProcessor.mOptions.get(OptionsDefine.SNIPER_APT_IS_APP)));
                    if (mProcessor.mOptions.get(OptionsDefine.SNIPER_APT_IS_APP) == null) {
                        Utils.error("Sniper Plugin获取该com.android.library插件工程的DartsFactory类名失败," +
                                "请确认该library的build.gradle中是否有apply com.yy.mobile.plugin.sniper 插件", mProcessor.mMessager);
                    } else {
                        Utils.error("Sniper Plugin获取该com.android.application插件工程的DartsFactory类名失败," +
                                        "请确认application工程的build.gradle是否有apply com.yy.mobile.plugin.sniper 插件",
                                mProcessor.mMessager);
                    }
                    return;
                } else {
                    // The SNIPER_APT_DARTS value is used verbatim as the class name, without the
                    // proxy suffix.
                    mClassName = mProcessor.mOptions.get(OptionsDefine.SNIPER_APT_DARTS);
                }
            }
            // The factory is public final and implements DartsFactory, whose getDartsMap and
            // getDartsFactoryName are generated below.
            mProcessor.mMessager.printMessage(Diagnostic.Kind.NOTE, "DartFactory class name is :" + mClassName);
            //****************生成java类 开始***************
            TypeSpec.Builder tb = TypeSpec.classBuilder(mClassName)
                    .addModifiers(Modifier.PUBLIC, Modifier.FINAL)
                    .addSuperinterface(ClassName.bestGuess("com.yy.android.sniper.api.darts.DartsFactory"))
                    .addJavadoc("@ Darts实例化工厂 此类由apt自动生成");

            tb.addField(
                    FieldSpec.builder(
                            ParameterizedTypeName.get(
                                    ClassName.get(List.class),
                                    Darts
                            ),
                            "mDartsList", Modifier.PRIVATE
                    ).build()
            );

            // Filled by the generated init method and returned as is by getDartsMap.
            tb.addField(
                    FieldSpec.builder(
                            ParameterizedTypeName.get(
                                    ClassName.get(Map.class),
                                    ClassName.get(Class.class),
                                    Darts
                            ),
                            "mDartsMap",Modifier.PRIVATE
                    ).build()
            );



            // The constructor calls init, so mDartsMap is populated as soon as the factory is
            // instantiated.
            MethodSpec methodSpec = getInitMethod();

            if(methodSpec != null){
                //如果不为null，则说明有受@DartsRegister注解的class
                //生成构造方法
                tb.addMethod(
                        MethodSpec.constructorBuilder()
                        .addModifiers(Modifier.PUBLIC)
                        .addStatement("$N()", methodSpec)
                        .build()
                );

                //添加init方法
                tb.addMethod(methodSpec);
            }

            // getDartsMap方法
            tb.addMethod(getDartsMapMethod());

            // getDartsFactoryName 方法
            tb.addMethod(getGetDartsFactoryNameMethod());

            // Each element gets its own holder class and getter, named by getInstanceName.
            batchCreateDartsClass(tb);

            // 生成java类
            try {
                // Writes com.yy.android.sniper.apt.darts.<mClassName> through the Filer.
                JavaFile javaFile = JavaFile.builder(
                                mPackageName,  // package name
                                tb.build())   // 类构造器
                        .build();
                // Filer accepts each type name once per compilation, so a second round with
                // annotated elements and the same class name would fail. Any such failure is
                // reported as a compile error.
                javaFile.writeTo(processor.mFiler);
            } catch (Exception e) {
                // Any failure, such as an I/O error from writeTo, is turned into a compile error
                // carrying the exception text.
                Utils.error(e.toString(), mProcessor.mMessager);
            }
            //****************生成java类结束***************
        }
    }

    /**
     * Requires the annotated class to be a subtype of each declared dependent, reporting one error
     * per failing dependent.
     */
    private void checkValid(Element dartsElement){
        // A single dependent takes precedence; dependentArray is only checked when dependent is
        // absent, which matches how getInitMethod chooses.
        if(getAnnotationClassValue(dartsElement.getAnnotation(DartsRegister.class),"dependent").size() > 0){
            TypeMirror dependent = getAnnotationClassValue(dartsElement.getAnnotation(DartsRegister.class),"dependent").get(0);
            if(mProcessor.mTypes.isSubtype(dartsElement.asType(),dependent)){
            }else {
                String reason = String.format("DartsRegister' class---%s---is must subtype of dependent' class---%s---",dartsElement.getSimpleName(),dependent.toString());
                Utils.error(reason, mProcessor.mMessager);
            }
        }else if(getAnnotationClassValue(dartsElement.getAnnotation(DartsRegister.class),"dependentArray").size() > 0){
            List<TypeMirror> dependents = getAnnotationClassValue(dartsElement.getAnnotation(DartsRegister.class),"dependentArray");
            for(TypeMirror dependent : dependents){
                if(mProcessor.mTypes.isSubtype(dartsElement.asType(),dependent)){
                }else {
                    String reason = String.format("DartsRegister' class---%s---is must subtype of dependent' class---%s---",dartsElement.getSimpleName(),dependent.toString());
                    Utils.error(reason,mProcessor.mMessager);
                }
            }
        }
    }
    /**
     * 获取生成类中的init方法,init 方法作为构造方法的实现
     */
    private MethodSpec getInitMethod(){
        // Returns null only when no annotated classes exist, in which case no constructor or init
        // is generated.
        if(mDartsElements != null && mDartsElements.size() > 0){

           MethodSpec.Builder methodBuilder = MethodSpec.methodBuilder("init")
                   .addModifiers(Modifier.PRIVATE)
                   .returns(void.class)
                   .addStatement("mDartsMap = new $T<$T, $T>()",
                           ClassName.get(HashMap.class),
                           ClassName.get(Class.class),
                           Darts
                    );

            // Running counter that gives each registration unique local names dart<j> and
            // object<j>; for example, class A with dependent X gets 0, and class B with
            // dependentArray {Y, Z} gets 1 and 2.
            int j = 0;
            // Collects dependent names across all classes in this round so that a dependent
            // claimed twice is rejected.
            Set<String> registerClass = new HashSet<>();
            //添加语句
            for (TypeElement element : mDartsElements) {

                if(getAnnotationClassValue(element.getAnnotation(DartsRegister.class),"dependent").size() > 0){
                    String dependentName = getAnnotationClassValue(element.getAnnotation(DartsRegister.class),"dependent").get(0).toString();
                    // j++ is evaluated before the call, so a rejected duplicate still uses up its
                    // index and leaves a gap, like dart0 then dart2.
                    createInitMethodStatement(registerClass,methodBuilder,element,dependentName,j++);
                }else if(getAnnotationClassValue(element.getAnnotation(DartsRegister.class),"dependentArray").size() > 0){
                    List<TypeMirror> dependents = getAnnotationClassValue(element.getAnnotation(DartsRegister.class),"dependentArray");
                    for(TypeMirror dependent : dependents){
                        String dependentName = dependent.toString();
                        createInitMethodStatement(registerClass,methodBuilder,element,dependentName,j++);
                    }
                }
            }
            return methodBuilder.build();

        }else {
            return null;
        }
    }

    /**
     * Emits into init the creation of one Darts entry keyed by the dependent's class literal, and
     * for non-lazy classes the eager instance creation with its callback.
     */
    private void createInitMethodStatement(Set<String> registerClass,MethodSpec.Builder methodBuilder,TypeElement element,
                                           String dependentClassName,int index){
        // On a duplicate only an error is reported; the first registration stays in the map and
        // nothing is generated for the second.
        if(registerClass.contains(dependentClassName)){
            String reason = String.format("DartsRegister---%s 已经被注册了，不能被重复注册",dependentClassName);
            Utils.error(reason,mProcessor.mMessager);
        }else {
            // The anonymous InnerClass defers construction: getImplInstance calls the static
            // getter, which touches the holder class only when invoked.
            TypeSpec innerClass = TypeSpec.anonymousClassBuilder("")
                    .addSuperinterface(DartsInnerClass)
                    .addMethod(
                            MethodSpec
                            .methodBuilder("getImplInstance")
                            .addAnnotation(Override.class)
                            .addModifiers(Modifier.PUBLIC)
                            .returns(Object.class)
                            .addStatement("return get$NInstance()",getInstanceName(element))
                            .build()
                    )
                    .build();

            // The anonymous InnerClass defers creation to get<InstanceName>Instance(), which is
            // generated by batchCreateDartsClass. Both must use the same getInstanceName(), or the
            // generated code won't compile.
            methodBuilder.addStatement("$T dart$L = new $T($L, $L)",
                    Darts,
                    index,
                    Darts,
                    element.getAnnotation(DartsRegister.class).lazyLoad(),
                     innerClass
            );
            // The key is the dependent name plus ".class", so lookups go by the dependent type,
            // not by the annotated class.
            methodBuilder.addStatement("mDartsMap.put($N, dart$L)",dependentClassName + ".class", index);

            //非懒加载时,在init中创建darts实例并回调onDartsCreated
            if (!element.getAnnotation(DartsRegister.class).lazyLoad()) {
                // For non-lazy entries the instance is requested during init, i.e. while the
                // factory is being constructed.
                methodBuilder.addStatement("Object object$L = dart$L.getDartsInstance()", index, index);
                // onDartsCreated runs only when the object is a DartsTransfer and
                // state.compareAndSet(false, true) succeeds, so an instance whose state is already
                // true is skipped.
                methodBuilder.beginControlFlow(
                        "if(object$L != null && object$L instanceof $T && (($T)object$L).state.compareAndSet(false, true))",
                        index,index,DartsTransfer,DartsTransfer,index);
                methodBuilder.addStatement("(($T)object$L).onDartsCreated()", DartsTransfer,index);
                methodBuilder.endControlFlow();
            }

            // Recorded only after the statements are emitted, and only for accepted registrations.
            registerClass.add(dependentClassName);
        }
    }


    /**
     * 获取生成类中的 getDartsMap 方法
     */
    private MethodSpec getDartsMapMethod() {
        // Returns the field populated by init; with no annotated classes init is not generated and
        // the field stays null.
        return MethodSpec
                .methodBuilder("getDartsMap")
                .addModifiers(Modifier.PUBLIC)
                .addJavadoc("@实现DartsFactory接口中的方法")
                .addAnnotation(Override.class)
                .returns(
                        ParameterizedTypeName.get(
                                ClassName.get(Map.class),
                                ClassName.get(Class.class),
                                Darts
                        )
                )
                .addStatement("return mDartsMap")
                .build();
    }

    /**
     * 获取生成类中的 getDartsFactoryName 方法
     */
    private MethodSpec getGetDartsFactoryNameMethod() {
        // $S emits mClassName as an escaped Java string literal.
        return MethodSpec
                .methodBuilder("getDartsFactoryName")
                .addModifiers(Modifier.PUBLIC)
                .addJavadoc("@实现DartsFactory接口中的方法")
                .addAnnotation(Override.class)
                .returns(
                        String.class
                )
                .addStatement("return $S", mClassName)
                .build();
    }

    /**
     * 批量生成darts类
     */
    private void batchCreateDartsClass(TypeSpec.Builder tb) {
        //添加Darts实例化对象的类，以内部类的形式来实现
        for (TypeElement element : mDartsElements) {
            //添加静态内部类，类名：ClassNameDartsInnerInstance

            String innerClassName = getInstanceName(element) + "DartsInnerInstance";

            // Initialization-on-demand holder: the static final instance is created when this
            // nested class is first initialized, which happens on the first getter call.
            TypeSpec.Builder innerClass = TypeSpec.classBuilder(innerClassName)
                    .addModifiers(Modifier.PRIVATE, Modifier.STATIC);

            // new $T() requires the annotated class to have a no-argument constructor reachable
            // from the generated package, or the generated code won't compile.
            ClassName currentType = ClassName.get(element);
            //创建属性：private final static DartsTestClassOne instance = new DartsTestClassOne();
            FieldSpec.Builder field = FieldSpec.builder(currentType, "instance", Modifier.PRIVATE, Modifier.STATIC, Modifier.FINAL)
                    .initializer("new $T()", currentType);
            //为内部类添加属性：private final static DartsTestClassOne instance = new DartsTestClassOne();
            innerClass.addField(field.build());
            //为类添加内部类
            tb.addType(innerClass.build());

            //添加方法到类中
            MethodSpec.Builder builder = MethodSpec.methodBuilder("get" + getInstanceName(element) + "Instance")
                    .addModifiers(Modifier.STATIC, Modifier.PUBLIC)
                    .returns(ClassName.get(element))
                    .addStatement("return $N.instance",
                            innerClassName);
            // The getter name matches the call emitted in createInitMethodStatement because both
            // are built from getInstanceName.
            tb.addMethod(builder.build());
        }
    }

    /**
     * The simple name, or the qualified name with '_' for '.' when another annotated class shares
     * the simple name, so that holder classes and getters don't clash.
     */
    private String getInstanceName(TypeElement element) {
        // Compares against every other annotated class by reference; for example, a.Foo and b.Foo
        // yield a_Foo and b_Foo, giving getters geta_FooInstance and getb_FooInstance.
        for (TypeElement other : mDartsElements) {
            if (other != element && other.getSimpleName().contentEquals(element.getSimpleName())) {
                return element.getQualifiedName().toString().replace('.', '_');
            }
        }
        // When the simple name is unique, a class Bar yields BarDartsInnerInstance and
        // getBarInstance.
        return element.getSimpleName().toString();
    }

    /**
     * 获取DartsRegister注解中指定属性的class类型
     */
    private List<TypeMirror> getAnnotationClassValue(DartsRegister annotation,String value){
        // Returns an empty list when the attribute is unset or the key is unknown.
        List<TypeMirror> typeMirrors =  new ArrayList<>();
        switch (value){
            case "dependent":
                try {
                    // Reading a Class-valued annotation member during processing throws
                    // MirroredTypeException, and the exception carries the TypeMirror, which is
                    // why the value is taken from the catch block.
                    annotation.dependent();
                } catch (MirroredTypeException mte) {
                    if (mte.getTypeMirror() != null) {
                        // The comparison is case-insensitive against the annotation's own
                        // qualified name; a match is treated as unset.
                        if(!mte.getTypeMirror().toString().equalsIgnoreCase(mDartsRegisterName)){
                            typeMirrors.add(mte.getTypeMirror());
                        }
                    }
                }
                break;
            case "dependentArray":
                try {
                    annotation.dependentArray();
                } catch (MirroredTypesException mte) {
                    // Every type in the array is added, so an empty array gives an empty list and
                    // checkValid and getInitMethod skip the element.
                    typeMirrors.addAll(mte.getTypeMirrors());
                }
                break;
        }

        return typeMirrors;
    }
}
