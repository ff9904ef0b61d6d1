/*
 * Compiles a source annotated with @ActionCreater through the processor. It checks the package the
 * action class lands in, its constructor and its type name, plus two error cases.
 */
package com.yy.apt.sniper.processor.store;

import com.google.common.truth.StringSubject;
import com.google.testing.compile.Compilation;

import org.junit.Test;

import static com.google.testing.compile.CompilationSubject.assertThat;
import static com.yy.apt.sniper.SniperCompiler.compile;

public class ActionProcessorTest {

    /**
     * Takes the package and class name as parameters so the error cases can vary them; the Map
     * field has two generic arguments, String and Integer.
     */
    private static String actions(String packageName, String className) {
        return "package " + packageName + ";\n"
                + "import com.yy.android.sniper.annotation.store.*;\n"
                + "@ActionCreater(className = \"" + className + "\", superInterface = \"com.yy.mobile.model.StateAction\", fields = {\n"
                + "  @FieldDescription(fieldName = \"UserName\", fieldTypeDescription = \"java.lang.String\"),\n"
                + "  @FieldDescription(fieldName = \"Scores\", fieldTypeDescription = \"java.util.Map\",\n"
                + "      fieldParameterizedDescription = {\"java.lang.String\", \"java.lang.Integer\"})})\n"
                + "class Actions {}\n";
    }

    @Test
    public void writesActionClassInParentPackage() {
        // No packagePath is set, so the class goes to the parent package plus .action:
        // com.example.app.store becomes com.example.app.action.
        Compilation compilation = compile("com.example.app.store.Actions", actions("com.example.app.store", "LoginAction"));
        assertThat(compilation).succeeded();
        StringSubject action = assertThat(compilation).generatedSourceFile("com.example.app.action.LoginAction").contentsAsUtf8String();
        action.contains("public class LoginAction implements StateAction");
        action.contains("public LoginAction(String mUserName, Map<String, Integer> mScores)");
        // The generated class returns its own fully qualified name as a string.
        action.contains("return \"com.example.app.action.LoginAction\";");
    }

    @Test
    public void reportsEmptyClassNameAndPackageWithoutParent() {
        assertThat(compile("com.example.app.store.Actions", actions("com.example.app.store", "")))
                .hadErrorContaining("@ActionCreater 对应的className 不能为空");
        // The package app has no parent, so no default package path can be derived and an error is
        // reported.
        assertThat(compile("app.Actions", actions("app", "LoginAction")))
                .hadErrorContaining("@ActionCreater 对应的packagePath不能为空");
    }
}
