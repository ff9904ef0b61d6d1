/*
 * Generates, at annotation-processing time, one reducer source file for a single state field.
 * createReduce names the reducer and its action after the state class and field, and declares the
 * class as a Reducer of that state and action. It adds getActionClass and fills the reduce body
 * through a private body generator, then writes the file through the processor's Filer. The
 * generated reduce returns the original state when the action is null or carries the value the
 * state already holds. Otherwise it builds a copy through the state's nested Builder with only
 * that one field set.
 */
package com.yy.apt.sniper.processor.store;

import com.squareup.javapoet.ClassName;
import com.squareup.javapoet.JavaFile;
import com.squareup.javapoet.MethodSpec;
import com.squareup.javapoet.ParameterSpec;
import com.squareup.javapoet.ParameterizedTypeName;
import com.squareup.javapoet.TypeName;
import com.squareup.javapoet.TypeSpec;
import com.yy.android.sniper.annotation.store.FieldDescription;
import com.yy.android.sniper.annotation.store.StateCreater;
import com.yy.apt.sniper.SniperProcessor;
import com.yy.apt.sniper.util.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import static javax.lang.model.element.Modifier.PUBLIC;

public class ReduceFactory {
    /**
     * Raw generic reducer interface, parameterized in each generated file with the state and
     * action types.
     */
    private static final ClassName REDUCE = ClassName.bestGuess("com.yy.mobile.model.Reducer");

    /**
     * StoreProcessor calls this once per field of the root state, passing the package of the
     * annotated element as packageName.
     */
    public static void createReduce(SniperProcessor processor, String packageName, FieldDescription field, StateCreater stateCreater) {
        // For state "AppState" and field "Count" this gives AppState_CountReduce in
        // packageName.reduce, typed against packageName.action.AppState_CountAction and
        // packageName.AppState; StoreProcessor.getReduceList instantiates reducers by this same
        // naming pattern.
        final String className = stateCreater.className() + "_" + field.fieldName() + "Reduce";
        String pkgName = packageName + ".reduce";
        final ClassName action = ClassName.bestGuess(packageName + ".action." + stateCreater.className() + "_" + field.fieldName() + "Action");
        final ClassName state = ClassName.bestGuess(packageName + "." + stateCreater.className());
        TypeSpec.Builder typeBuilder = TypeSpec.classBuilder(className)
                .addJavadoc("@ action 对应reduce， 此类由apt自动生成")
                .addSuperinterface(ParameterizedTypeName.get(REDUCE, state, action))
                .addModifiers(PUBLIC);

        //add getActionClass method
        MethodSpec actionMethod = MethodSpec.methodBuilder("getActionClass")
                .addModifiers(PUBLIC)
                .returns(ParameterizedTypeName.get(ClassName.bestGuess("java.lang.Class"), action))
                .addStatement("return $T.class", action)
                .build();
        typeBuilder.addMethod(actionMethod);

        //add reduce method
        MethodSpec.Builder reduceMethodBuilder = MethodSpec.methodBuilder("reduce")
                .addModifiers(PUBLIC)
                .returns(state)
                .addParameter(ParameterSpec.builder(action, "action").build())
                .addParameter(ParameterSpec.builder(state, "originalState").build());

        // Only generateReplacingReduceMethodBody is called. It treats every field type as a scalar,
        // so immutable collection fields are replaced, not merged.
        generateReplacingReduceMethodBody(reduceMethodBuilder, state, field, stateCreater);
        typeBuilder.addMethod(reduceMethodBuilder.build());
        // The file goes into packageName.reduce, the package where the generated state's
        // getReduceList refers to it.
        JavaFile javaFile = JavaFile.builder(pkgName, typeBuilder.build())
                .build();
        try {
            // A write failure is reported as a compile error.
            javaFile.writeTo(processor.mFiler);
        } catch (IOException e) {
            Utils.error(e.toString(), processor.mMessager);
        }
    }

    /**
     * Emits the body used for every field: a lock on the reducer class, then a null check on
     * action, then an equality check, then a Builder copy with the one field replaced.
     */
    private static void generateReplacingReduceMethodBody(MethodSpec.Builder reduceMethodBuilder, ClassName state, FieldDescription field, StateCreater stateCreater) {
        // The lock is the generated reducer's own class, so reduce calls on any instances of that
        // reducer run one at a time, while reducers for different fields use different locks.
        reduceMethodBuilder.beginControlFlow("synchronized ($L.class)", stateCreater.className() + "_" + field.fieldName() + "Reduce");

        String prefix = "get";

        reduceMethodBuilder.beginControlFlow("if(action != null)");

        // Boolean fields are read with "is" instead of "get", e.g. isVisible() for field Visible;
        // the String branch below always uses "get".
        if (field.fieldTypeDescription().equals("java.lang.Boolean")) {
            prefix = "is";
        }
        // For strings the comparison treats both-null as equal and is case-sensitive, so a change
        // of case ("Abc" to "ABC") gives a new state.
        if (field.fieldTypeDescription().equalsIgnoreCase("java.lang.String")) {
            reduceMethodBuilder.beginControlFlow("if((originalState.get$L() == null && action.get$L() == null) || " +
                            "((originalState.get$L() != null && action.get$L() != null) && originalState.get$L().equals(action.get$L())))",
                    field.fieldName(), field.fieldName(), field.fieldName(), field.fieldName(), field.fieldName(), field.fieldName());
        } else {
            // Every non-String type is compared with ==, so for object values a new state is built
            // unless both getters return the same reference; primitives compare by value.
            reduceMethodBuilder.beginControlFlow("if(originalState.$L() == action.$L())", prefix + field.fieldName(), prefix + field.fieldName());
        }
        reduceMethodBuilder.addStatement("return originalState");
        reduceMethodBuilder.endControlFlow();

        reduceMethodBuilder.beginControlFlow("else");
        // Builder(originalState) copies all fields, so only the field set on the next line differs
        // in the returned state.
        reduceMethodBuilder.addStatement("$T.Builder builder = new $T.Builder(originalState)", state, state);
        reduceMethodBuilder.addStatement("builder.set$L(action.$L())", field.fieldName(), prefix + field.fieldName());
        reduceMethodBuilder.addStatement("return builder.build()");
        reduceMethodBuilder.endControlFlow();

        // Closes the action null check; a null action yields originalState unchanged.
        reduceMethodBuilder.endControlFlow();
        reduceMethodBuilder.beginControlFlow("else");
        reduceMethodBuilder.addStatement("return originalState");
        reduceMethodBuilder.endControlFlow();

        // Closes the synchronized block; every path inside it returns, so the generated method
        // needs no trailing return.
        reduceMethodBuilder.endControlFlow();
    }

    /**
     * Alternative body that merges the three immutable collection types instead of replacing them,
     * and handles every other type like the replacing body.
     */
    private static void generateMergingReduceMethodBody(MethodSpec.Builder reduceMethodBuilder, ClassName state, FieldDescription field, StateCreater stateCreater) {
        boolean immutable = false;
        ClassName collection = null;
        // Only these three exact type names select merging; ImmutableSparseArray and all other
        // types take the scalar branch.
        switch (field.fieldTypeDescription()) {
            case "com.yy.mobile.model.collection.ImmutableList":
            case "com.yy.mobile.model.collection.ImmutableSet":
            case "com.yy.mobile.model.collection.ImmutableMap":
                immutable = true;
                collection = ClassName.bestGuess(field.fieldTypeDescription());
                break;
        }

        reduceMethodBuilder.beginControlFlow("synchronized ($L.class)", stateCreater.className() + "_" + field.fieldName() + "Reduce");

        if (immutable) {
            reduceMethodBuilder.beginControlFlow("if(action != null)");
            reduceMethodBuilder.addStatement("$T.Builder builder = new $T.Builder(originalState)", state, state);
            reduceMethodBuilder.addStatement("$T current = originalState.get$L()", collection, field.fieldName());
            // When the state holds no collection yet, the action's collection is set as it is,
            // without copying.
            reduceMethodBuilder.beginControlFlow("if(current == null)");
            reduceMethodBuilder.addStatement("builder.set$L(action.get$L())", field.fieldName(), field.fieldName());
            reduceMethodBuilder.endControlFlow();

            reduceMethodBuilder.beginControlFlow("else");

            // Maps copy the current entries and then overlay the action's, so a key present in
            // both ends with the action's value; sets take the union; lists append, e.g. [a, b]
            // plus [b, c] gives [a, b, b, c].
            if (field.fieldTypeDescription().equalsIgnoreCase("com.yy.mobile.model.collection.ImmutableMap")) {
                reduceMethodBuilder.addStatement("$T merged = new $T(current)", HashMap.class, HashMap.class);
                reduceMethodBuilder.addStatement("merged.putAll(action.get$L())", field.fieldName());
            } else if (field.fieldTypeDescription().equalsIgnoreCase("com.yy.mobile.model.collection.ImmutableSet")) {
                reduceMethodBuilder.addStatement("$T merged = new $T(current)", HashSet.class, HashSet.class);
                reduceMethodBuilder.addStatement("merged.addAll(action.get$L())", field.fieldName());
            } else {
                reduceMethodBuilder.addStatement("$T merged = new $T(current)", ArrayList.class, ArrayList.class);
                reduceMethodBuilder.addStatement("merged.addAll(action.get$L())", field.fieldName());
            }
            // The setter receives a java.util collection; the generated Builder setter wraps a
            // non-null one back into the immutable type.
            reduceMethodBuilder.addStatement("builder.set$L(merged)", field.fieldName());
            reduceMethodBuilder.endControlFlow();

            // Unlike the scalar path, a non-null action here always produces a new state object,
            // even if merging adds nothing.
            reduceMethodBuilder.addStatement("return builder.build()");

            reduceMethodBuilder.endControlFlow();
            reduceMethodBuilder.beginControlFlow("else");
            reduceMethodBuilder.addStatement("return originalState");
            reduceMethodBuilder.endControlFlow();

        } else {
            String prefix = "get";
            if (field.fieldTypeDescription().equals("java.lang.Boolean")) {
                prefix = "is";
            }

            if (field.fieldTypeDescription().equalsIgnoreCase("java.lang.String")) {
                reduceMethodBuilder.beginControlFlow("if((originalState.get$L() == null && action.get$L() == null) || " +
                                "((originalState.get$L() != null && action.get$L() != null) && originalState.get$L().equals(action.get$L())))",
                        field.fieldName(), field.fieldName(), field.fieldName(), field.fieldName(), field.fieldName(), field.fieldName());
            } else {
                reduceMethodBuilder.beginControlFlow("if(originalState.$L() == action.$L())", prefix + field.fieldName(), prefix + field.fieldName());
            }
            reduceMethodBuilder.addStatement("return originalState");
            reduceMethodBuilder.endControlFlow();

            reduceMethodBuilder.beginControlFlow("else");
            reduceMethodBuilder.addStatement("$T.Builder builder = new $T.Builder(originalState)", state, state);
            reduceMethodBuilder.addStatement("builder.set$L(action.$L())", field.fieldName(), prefix + field.fieldName());
            reduceMethodBuilder.addStatement("return builder.build()");
            reduceMethodBuilder.endControlFlow();

        }
        reduceMethodBuilder.endControlFlow();
    }
}
