/*
 * Drives generation of state classes, actions and reducers from @StateFactory annotations. process
 * walks every StateCreater inside each annotated type, records its package in mStateMap, remembers
 * the one flagged rootState and writes a final state class with a nested Builder at once. After
 * all elements are handled it fills the field-reference map and then generates actions and
 * reducers for the root state's fields only. createStateClass stores the current className and
 * packageName in instance fields, which createInnerClass and createInnerClassMethod read, so those
 * helpers work only inside that call.
 */
package com.yy.apt.sniper.processor.store;

import com.squareup.javapoet.ClassName;
import com.squareup.javapoet.FieldSpec;
import com.squareup.javapoet.JavaFile;
import com.squareup.javapoet.MethodSpec;
import com.squareup.javapoet.ParameterizedTypeName;
import com.squareup.javapoet.TypeName;
import com.squareup.javapoet.TypeSpec;
import com.squareup.javapoet.TypeVariableName;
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
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.processing.RoundEnvironment;
import javax.lang.model.element.TypeElement;
import javax.lang.model.util.ElementFilter;

import static javax.lang.model.element.Modifier.FINAL;
import static javax.lang.model.element.Modifier.PRIVATE;
import static javax.lang.model.element.Modifier.PUBLIC;
import static javax.lang.model.element.Modifier.STATIC;

public class StoreProcessor implements IProcessor {
    private static final ClassName REDUCE = ClassName.bestGuess("com.yy.mobile.model.Reducer");
    private static final ClassName ACTION = ClassName.bestGuess("com.yy.mobile.model.StateAction");
    /**
     * Simple name of the nested builder, also used to form its qualified name
     * packageName.className.Builder.
     */
    private static final String innerClassName = "Builder";
    private SniperProcessor mProcessor;
    private String className;
    private String packageName;
    /**
     * Each state descriptor mapped to the package of the element that declared it;
     * createStateClass removes entries whose className is empty.
     */
    private Map<StateCreater,String> mStateMap = new HashMap<>();
    /**
     * For each state, the set of other states its fields refer to, filled by parseStateCreate.
     */
    private Map<StateCreater,Set<StateCreater>> mQuoteMap = new HashMap<>();
    /**
     * The last StateCreater seen with rootState set: if several are flagged the later one wins,
     * and if none is, no actions or reducers are generated.
     */
    private StateCreater mRoot;

    @Override
    public void process(RoundEnvironment roundEnv, SniperProcessor processor) {
        mProcessor = processor;
        for (TypeElement element : ElementFilter.typesIn(roundEnv.getElementsAnnotatedWith(StateFactory.class))) {
            StateFactory stateFactory = element.getAnnotation(StateFactory.class);
            for (StateCreater data : stateFactory.elements()){
                // mRoot is set before createStateClass runs for this entry, so the root's own
                // class gets getReduceList; the map entry is put first so that createStateClass
                // can remove it on error.
                if (data.rootState()){
                    mRoot = data;
                }
                mStateMap.put(data, mProcessor.mElements.getPackageOf(element).getQualifiedName().toString());
                createStateClass(element, data);
            }
        }
        // These run after every annotated element is handled, so the root is known and states with
        // an empty className are already gone from mStateMap.
        parseStateCreate();
        batchCreateAction();
        batchCreateReduce();
    }


    private void parseStateCreate() {
        // Keys are fully qualified names "packageName.className" built from the annotation values.
        Map<String,StateCreater> names = new HashMap<>();
        for (StateCreater stateCreater : mStateMap.keySet()){
            names.put(stateCreater.packageName() + "." + stateCreater.className(),stateCreater);
        }

        for (StateCreater stateCreater : mStateMap.keySet()){
           for (FieldDescription fd :  stateCreater.fields()){
               if (names.containsKey(fd)){
                   Set<StateCreater> set = mQuoteMap.get(stateCreater);
                   if (set == null){
                       set = new HashSet<>();
                   }
                   set.add(names.get(fd));
                   mQuoteMap.put(stateCreater,set);
               }
           }
        }
    }

    private void batchCreateAction(){
        Iterator<Map.Entry<StateCreater, String>> iterator = mStateMap.entrySet().iterator();
        while (iterator.hasNext()){
            Map.Entry<StateCreater, String> entry = iterator.next();
            // Identity comparison with the stored root; one action is created per root field, all
            // in the package recorded for the root.
            if (entry.getKey() == mRoot){
                for (FieldDescription fd : entry.getKey().fields()){
                    ActionFactory.createAction(mProcessor, entry.getValue(),entry.getKey().className() ,fd);
                }
            }
        }
    }

    private void batchCreateReduce(){
        Iterator<Map.Entry<StateCreater, String>> iterator = mStateMap.entrySet().iterator();
        while (iterator.hasNext()){
            Map.Entry<StateCreater, String> entry = iterator.next();
            if (entry.getKey() == mRoot){
                for (FieldDescription fd : entry.getKey().fields())
                    ReduceFactory.createReduce(mProcessor, entry.getValue(), fd, entry.getKey());
            }
        }
    }

    /**
     * Emits the final state class extending state.parentClass(). It has a TAG constant equal to
     * its simple name, a final field and a getter per FieldDescription, a private constructor
     * copying every field from a Builder, and the nested Builder.
     */
    private void createStateClass(TypeElement element, StateCreater state) {
        // className and packageName are set here and read by createInnerClassMethod through
        // createInnerClass, so they must be assigned before createInnerClass runs.
        className = state.className();
        if (className.equals("")) {
            String reason = String.format("%s 上注解@StateCreater的className 不能为空", element.getQualifiedName());
            // Utils.error reports a compile error. The state is dropped, so neither its class nor
            // its actions and reducers are generated.
            Utils.error(reason, mProcessor.mMessager);
            mStateMap.remove(state);
            return;
        }

        packageName = mProcessor.mElements.getPackageOf(element).getQualifiedName().toString();
        TypeSpec.Builder typeBuilder = TypeSpec.classBuilder(className)
                .addJavadoc("@ 继承state的数据类， 此类由apt自动生成")
                .addModifiers(FINAL, PUBLIC)
                .superclass(ClassName.bestGuess(state.parentClass()));
        //add TAG
        typeBuilder.addField(FieldSpec.builder(String.class, "TAG", PRIVATE, FINAL, STATIC)
                .initializer("$S", className)
                .build());

        // Package-private static method returning a fresh List with one new reducer per field,
        // e.g. AppState_CountReduce and AppState_NameReduce for fields Count and Name, matching
        // the classes ReduceFactory writes under packageName.reduce.
        MethodSpec.Builder getReduceListBuilder = MethodSpec.methodBuilder("getReduceList")
                .addModifiers(STATIC)
                .addJavadoc("@ 获取自动生成的所有reduce类实例")
                .returns(ParameterizedTypeName.get(ClassName.bestGuess("java.util.List")
                        , ParameterizedTypeName.get(REDUCE,
                                ClassName.bestGuess(packageName + "." + state.className()),
                                TypeVariableName.get("? extends com.yy.mobile.model.StateAction"))));
        getReduceListBuilder.addStatement("List<$T<$T, ? extends $T>> reduceList = new $T<>()",
                REDUCE,
                ClassName.bestGuess(packageName + "." + state.className()),
                ACTION,
                ArrayList.class);

        // The private constructor is reachable only from the nested Builder's build method.
        MethodSpec.Builder constructorBuilder = MethodSpec.constructorBuilder()
                .addModifiers(PRIVATE)
                .addParameter(ClassName.bestGuess(packageName + "." + className + "." + innerClassName), "builder")
                .addStatement("super(builder)");
        //add fields' getMethod
        for (FieldDescription field : state.fields()) {
            // An empty fieldName is reported as a compile error, yet generation goes on for that
            // field.
            if (field.fieldName().equals("")) {
                String reason = String.format("%s 上注解@FieldDescription的fieldName 不能为空", element.getQualifiedName());
                Utils.error(reason, mProcessor.mMessager);
            }
            // Assumes state and builder fields are named "m" plus fieldName, e.g. mCount for field
            // Count.
            constructorBuilder.addStatement("m" + field.fieldName() + " = builder.m" + field.fieldName());

            if (BuildHelper.createField(field, mProcessor.mMessager) != null)
                typeBuilder.addField(BuildHelper.createField(field, mProcessor.mMessager).addModifiers(FINAL).build());

            MethodSpec getMethod = BuildHelper.createGetMethod(field, mProcessor.mMessager);
            if (getMethod != null)
                typeBuilder.addMethod(getMethod);

            getReduceListBuilder.addStatement("reduceList.add(new $T())", ClassName.bestGuess(packageName + ".reduce." + state.className() + "_" + field.fieldName() + "Reduce"));
        }

        typeBuilder.addMethod(constructorBuilder.build());
        getReduceListBuilder.addStatement("return reduceList");
        // The body is built for every state, but the method is attached only to the root's class.
        if (mRoot == state){
            typeBuilder.addMethod(getReduceListBuilder.build());
        }

        // The Builder extends state.builderClass() parameterized with this generated state class.
        typeBuilder.addType(createInnerClass(state.fields(), ClassName.bestGuess(state.builderClass()), ClassName.get(packageName, className)));

        JavaFile javaFile = JavaFile.builder(packageName, typeBuilder.build())
                .build();
        try {
            javaFile.writeTo(mProcessor.mFiler);
        } catch (IOException e) {
            Utils.error(e.toString(), mProcessor.mMessager);
        }

    }

    /**
     * Builds the Builder setter setX, which returns the Builder for chaining. Immutable collection
     * types are accepted as their java.util or android.util counterparts, and the setter wraps a
     * non-null argument into the immutable type while passing null through; other types are
     * assigned directly. For field Items of type ImmutableList with parameter java.lang.String,
     * this gives setItems(List<String> mItems), which assigns new ImmutableList<String>(mItems).
     */
    private MethodSpec createInnerClassMethod(FieldDescription field) {
        String fieldType = field.fieldTypeDescription();

        MethodSpec.Builder builder = MethodSpec.methodBuilder("set" + field.fieldName());
        //检查是否配置fieldParameterizedDescription
        if (field.fieldParameterizedDescription().length > 0
                && TypeHelper.convertBoxToType(fieldType) != null) {
            String reason = "StateProcessor----注解FieldDescription中，如果fieldTypeDescription为基本数据类型,则fieldParameterizedDescription需为空";
            Utils.error(reason, mProcessor.mMessager);

            return null;
        }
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
        }

        // One or two entries in fieldParameterizedDescription become type arguments; with none, or
        // more than two, the parameter is declared without them.
        if (field.fieldParameterizedDescription().length == 1) {
            builder.addParameter(ParameterizedTypeName.get(ClassName.bestGuess(fieldType),
                            ClassName.bestGuess(field.fieldParameterizedDescription()[0])),
                    "m" + field.fieldName());

        } else if (field.fieldParameterizedDescription().length == 2) {
            builder.addParameter(ParameterizedTypeName.get(ClassName.bestGuess(fieldType),
                            ClassName.bestGuess(field.fieldParameterizedDescription()[0]),
                            ClassName.bestGuess(field.fieldParameterizedDescription()[1])),
                    "m" + field.fieldName());
        } else {
            // Without type arguments, a type that convertBoxToType maps is declared as the mapped
            // type, any other as its own class name.
            if (TypeHelper.convertBoxToType(field.fieldTypeDescription()) != null) {
                builder.addParameter(TypeHelper.convertBoxToType(fieldType), "m" + field.fieldName());
            } else {
                builder.addParameter(ClassName.bestGuess(fieldType), "m" + field.fieldName());
            }
        }

        builder.addModifiers(PUBLIC);

        // fieldType differs from the declared type only after one of the collection remappings
        // above, so only those fields get the null check and wrapping.
        if (fieldType.equals(field.fieldTypeDescription())) {
            builder.addStatement("this.$N = $N", "m" + field.fieldName(), "m" + field.fieldName());
            builder.addStatement("return this");
        } else {
            builder.beginControlFlow("if(m$N == null)", field.fieldName());
            builder.addStatement("this.m$N = null", field.fieldName());
            builder.endControlFlow();

            builder.beginControlFlow("else");
            // With no type arguments the raw type wraps the argument.
            if (field.fieldParameterizedDescription().length == 1) {
                builder.addStatement("this.m$N = new $T<$T>(m$N)", field.fieldName(), ClassName.bestGuess(field.fieldTypeDescription()),
                        ClassName.bestGuess(field.fieldParameterizedDescription()[0]), field.fieldName());
            } else if (field.fieldParameterizedDescription().length == 2) {
                builder.addStatement("this.m$N = new $T<$T, $T>(m$N)", field.fieldName(), ClassName.bestGuess(field.fieldTypeDescription()),
                        ClassName.bestGuess(field.fieldParameterizedDescription()[0]),
                        ClassName.bestGuess(field.fieldParameterizedDescription()[1]), field.fieldName());
            } else {
                builder.addStatement("this.m$N = new $T(m$N)", field.fieldName(), ClassName.bestGuess(field.fieldTypeDescription()), field.fieldName());
            }
            builder.endControlFlow();

            builder.addStatement("return this");
        }
        // The return type is the nested Builder, resolved from the instance fields set by
        // createStateClass.
        builder.returns(ClassName.bestGuess(packageName + "." + className + "." + innerClassName));
        return builder.build();
    }

    /**
     * Builds the nested static Builder: a no-arg constructor delegating with null, and a copy
     * constructor that stops on null and otherwise copies every field from the given state. It
     * also adds a mutable field and a setter per FieldDescription, and build, which hands this
     * Builder to the state's private constructor.
     */
    private TypeSpec createInnerClass(FieldDescription[] fields, ClassName superClass, ClassName parameterizedClass) {
        List<FieldSpec> fieldSpecList = new ArrayList<>();
        List<MethodSpec> methodSpecList = new ArrayList<>();

        TypeSpec.Builder typeBuilder = TypeSpec.classBuilder(innerClassName);
        typeBuilder.addModifiers(FINAL, PUBLIC, STATIC);
        typeBuilder.superclass(ParameterizedTypeName.get(superClass, parameterizedClass));

        //add default constructor
        MethodSpec defaultConstructor = MethodSpec.constructorBuilder().addModifiers(PUBLIC).addStatement("this(null)").build();
        typeBuilder.addMethod(defaultConstructor);

        //add constructor
        MethodSpec.Builder constructorBuilder = MethodSpec.constructorBuilder()
                .addModifiers(PUBLIC)
                .addParameter(parameterizedClass, "originalState", FINAL)
                .addStatement("if (originalState == null)return");

        for (FieldDescription field : fields) {
            // Reads the state's private fields directly, which works because Builder is nested in
            // the generated state class.
            constructorBuilder.addStatement("m" + field.fieldName() + " = originalState.m" + field.fieldName());

            if (BuildHelper.createField(field, mProcessor.mMessager) != null)
                fieldSpecList.add(BuildHelper.createField(field, mProcessor.mMessager).build());

            // createInnerClassMethod has reported an error and given null for a boxed type with
            // type arguments: that field gets no setter.
            MethodSpec method = createInnerClassMethod(field);
            if (method != null)
                methodSpecList.add(method);
        }
        MethodSpec constructor = constructorBuilder.build();
        typeBuilder.addMethod(constructor);

        typeBuilder.addFields(fieldSpecList);

        typeBuilder.addMethods(methodSpecList);

        //add build method
        MethodSpec buildMethod = MethodSpec.methodBuilder("build")
                .addAnnotation(ClassName.bestGuess("android.support.annotation.NonNull"))
                .addAnnotation(Override.class)
                .addModifiers(PUBLIC)
                .returns(parameterizedClass)
                .addStatement("return new $N(this)", parameterizedClass.simpleName()).build();

        // build refers to the state by simple name, which resolves because the Builder is nested
        // inside that class.
        typeBuilder.addMethod(buildMethod);

        return typeBuilder.build();
    }

}
