/*
 * Compiles a small source with Darts registrations through the processor and checks both the
 * generated factory text and the compile errors. The shared APP source leaves its outer class
 * unclosed, so each case appends its own extra members and then the closing brace.
 */
package com.yy.apt.sniper.processor;

import com.google.testing.compile.Compilation;

import org.junit.Test;

import static com.google.testing.compile.CompilationSubject.assertThat;
import static com.yy.apt.sniper.SniperCompiler.compile;

public class DartsProcessorTest {

    /**
     * Account is registered lazily and Session eagerly under two interfaces, so the factory regex
     * expects Darts(true first, then Darts(false, with one map entry for each interface.
     */
    private static final String APP = "package com.example;\n"
            + "import com.yy.android.sniper.annotation.sneak.DartsRegister;\n"
            + "import com.yy.android.sniper.api.darts.DartsTransfer;\n"
            + "public class App {\n"
            + "  public interface Account {}\n"
            + "  public interface Login {}\n"
            + "  public interface Logout {}\n"
            + "  @DartsRegister(dependent = Account.class)\n"
            + "  public static class AccountImpl implements Account {}\n"
            + "  @DartsRegister(dependentArray = {Login.class, Logout.class}, lazyLoad = false)\n"
            + "  public static class Session extends DartsTransfer implements Login, Logout {\n"
            + "    public void onDartsCreated() {}\n"
            + "  }\n";

    @Test
    public void writesFactoryNamedByOption() {
        // The sniper_darts_name value X goes into the generated name X$$$DartsFactory$$$proxy in
        // the darts package.
        Compilation compilation = compile("com.example.App", APP + "}\n", "-Asniper_darts_name=X");
        assertThat(compilation).succeeded();
        // Entries are numbered dart0, dart1 and dart2 in registration order; Session gets one
        // entry under Login and one under Logout, and each put is followed at once by a
        // getDartsInstance call.
        assertThat(compilation).generatedSourceFile("com.yy.android.sniper.apt.darts.X$$$DartsFactory$$$proxy")
                .contentsAsUtf8String().containsMatch("(?s)new Darts\\(true, .*"
                        + "mDartsMap.put\\(com.example.App.Account.class, dart0\\);.*new Darts\\(false, .*"
                        + "mDartsMap.put\\(com.example.App.Login.class, dart1\\);\\s*Object object1 = dart1.getDartsInstance\\(\\);.*"
                        + "mDartsMap.put\\(com.example.App.Logout.class, dart2\\);\\s*Object object2 = dart2.getDartsInstance\\(\\);");

        // With sniper_apt_darts instead, the name Y is used as it stands for a class that
        // implements DartsFactory.
        assertThat(compile("com.example.App", APP + "}\n", "-Asniper_apt_darts=Y"))
                .generatedSourceFile("com.yy.android.sniper.apt.darts.Y").contentsAsUtf8String()
                .contains("public final class Y implements DartsFactory");

        // a second AccountImpl, nested elsewhere, gets its own holder class and getter
        Compilation sameSimpleName = compile("com.example.App", APP + "  public interface Other {}\n"
                + "  public static class More {\n"
                + "    @DartsRegister(dependent = Other.class) public static class AccountImpl implements Other {}\n  }\n}\n",
                "-Asniper_darts_name=X");
        // The holder name comes from the full nested name with dots turned into underscores,
        // com_example_App_More_AccountImpl here, so the two classes named AccountImpl do not
        // clash.
        assertThat(sameSimpleName).succeeded();
        assertThat(sameSimpleName).generatedSourceFile("com.yy.android.sniper.apt.darts.X$$$DartsFactory$$$proxy")
                .contentsAsUtf8String().contains("return com_example_App_More_AccountImplDartsInnerInstance.instance;");
    }

    @Test
    public void reportsMissingNameWrongDependentAndDuplicate() {
        // With no name option, the processor cannot name the factory and reports an error.
        assertThat(compile("com.example.App", APP + "}\n")).hadErrorContaining("DartsFactory类名失败");

        // NotAccount does not implement Account, so registering it under Account is rejected.
        assertThat(compile("com.example.App", APP
                + "  @DartsRegister(dependent = Account.class) public static class NotAccount {}\n}\n", "-Asniper_darts_name=X"))
                .hadErrorContaining("NotAccount---is must subtype of dependent' class---com.example.App.Account");

        // A second class under the same dependent, Account, is reported as a duplicate
        // registration.
        assertThat(compile("com.example.App", APP
                + "  @DartsRegister(dependent = Account.class) public static class OtherAccount implements Account {}\n}\n", "-Asniper_darts_name=X"))
                .hadErrorContaining("com.example.App.Account 已经被注册了");
    }
}
