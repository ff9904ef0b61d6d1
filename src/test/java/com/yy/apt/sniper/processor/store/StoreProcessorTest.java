/*
 * Compiles a @StateFactory source with one root state and one non-root state through the
 * processor. It checks the generated state classes with their builders, the actions and reducers
 * made for each root field, and the errors for empty names.
 */
package com.yy.apt.sniper.processor.store;

import com.google.testing.compile.Compilation;

import org.junit.Test;

import static com.google.testing.compile.CompilationSubject.assertThat;
import static com.yy.apt.sniper.SniperCompiler.compile;

public class StoreProcessorTest {

    /**
     * The root name and first field name are parameters so the error cases can blank them;
     * ProfileState's ImmutableSet field has no generic arguments, unlike Friends.
     */
    private static String store(String rootName, String firstFieldName) {
        return "package com.example.store;\n"
                + "import com.yy.android.sniper.annotation.store.*;\n"
                + "@StateFactory(elements = {\n"
                + "  @StateCreater(className = \"" + rootName + "\", rootState = true, parentClass = \"com.yy.mobile.model.State\",\n"
                + "      builderClass = \"com.yy.mobile.model.State.Builder\", fields = {\n"
                + "    @FieldDescription(fieldName = \"" + firstFieldName + "\", fieldTypeDescription = \"java.lang.String\"),\n"
                + "    @FieldDescription(fieldName = \"Level\", fieldTypeDescription = \"java.lang.Integer\"),\n"
                + "    @FieldDescription(fieldName = \"Online\", fieldTypeDescription = \"java.lang.Boolean\"),\n"
                + "    @FieldDescription(fieldName = \"Friends\", fieldTypeDescription = \"com.yy.mobile.model.collection.ImmutableList\",\n"
                + "        fieldParameterizedDescription = {\"java.lang.String\"})}),\n"
                + "  @StateCreater(className = \"ProfileState\", parentClass = \"com.yy.mobile.model.State\",\n"
                + "      builderClass = \"com.yy.mobile.model.State.Builder\", fields = {\n"
                + "    @FieldDescription(fieldName = \"Tags\", fieldTypeDescription = \"com.yy.mobile.model.collection.ImmutableSet\")})})\n"
                + "class Store {}\n";
    }

    @Test
    public void writesStateClassesWithBuilders() {
        Compilation compilation = compile("com.example.store.Store", store("AppState", "UserName"));
        assertThat(compilation).succeeded();
        // Boxed Integer and Boolean become int and boolean, and the boolean getter uses the is
        // prefix, as in isOnline; the Friends setter takes a plain List and wraps it in a new
        // ImmutableList that keeps its String argument.
        assertThat(compilation).generatedSourceFile("com.example.store.AppState").contentsAsUtf8String().containsMatch(
                "(?s)public final class AppState extends State .*public String getUserName\\(\\) .*public int getLevel\\(\\) .*"
                        + "public boolean isOnline\\(\\) .*public ImmutableList<String> getFriends\\(\\) .*"
                        + "public static final class Builder extends State.Builder<AppState> .*"
                        + "public Builder\\(final AppState originalState\\) .*public Builder setLevel\\(int mLevel\\) .*"
                        + "public Builder setFriends\\(List<String> mFriends\\) .*this.mFriends = new ImmutableList<String>\\(mFriends\\);");
        // With no generic arguments, the set is wrapped with the raw ImmutableSet type.
        assertThat(compilation).generatedSourceFile("com.example.store.ProfileState").contentsAsUtf8String()
                .contains("this.mTags = new ImmutableSet(mTags);");
    }

    @Test
    public void writesActionsAndReducersOfRootState() {
        Compilation compilation = compile("com.example.store.Store", store("AppState", "UserName"));
        assertThat(compilation).succeeded();
        // Each root field gets RootName_FieldAction in the action subpackage and
        // RootName_FieldReduce in reduce; unlike the @ActionCreater default, both sit under the
        // annotated package itself, com.example.store.
        assertThat(compilation).generatedSourceFile("com.example.store.action.AppState_FriendsAction").contentsAsUtf8String()
                .contains("public AppState_FriendsAction(ImmutableList<String> mFriends)");
        // Each reducer is typed by the root state and by its own field's action.
        assertThat(compilation).generatedSourceFile("com.example.store.reduce.AppState_LevelReduce").contentsAsUtf8String()
                .contains("implements Reducer<AppState, AppState_LevelAction>");
        // The String reducer compares the original value with the action's value through equals.
        assertThat(compilation).generatedSourceFile("com.example.store.reduce.AppState_UserNameReduce").contentsAsUtf8String()
                .contains("originalState.getUserName().equals(action.getUserName())");
        // The root state adds one reducer for each field in declaration order: UserName, Level,
        // Online, then Friends.
        assertThat(compilation).generatedSourceFile("com.example.store.AppState").contentsAsUtf8String().containsMatch(
                "reduceList.add\\(new AppState_UserNameReduce\\(\\)\\);\\s*reduceList.add\\(new AppState_LevelReduce\\(\\)\\);\\s*"
                        + "reduceList.add\\(new AppState_OnlineReduce\\(\\)\\);\\s*reduceList.add\\(new AppState_FriendsReduce\\(\\)\\);");
    }

    @Test
    public void reportsEmptyClassNameAndFieldName() {
        // An empty root className is reported as a compile error.
        assertThat(compile("com.example.store.Store", store("", "UserName"))).hadErrorContaining("@StateCreater的className 不能为空");
        // An empty fieldName is reported the same way.
        assertThat(compile("com.example.store.Store", store("AppState", ""))).hadErrorContaining("@FieldDescription的fieldName 不能为空");
    }
}
