package com.example.app.store;

import com.yy.android.sniper.annotation.store.ActionCreater;
import com.yy.android.sniper.annotation.store.FieldDescription;
import com.yy.android.sniper.annotation.store.StateCreater;
import com.yy.android.sniper.annotation.store.StateFactory;

/**
 * AppState (the root, with its actions and reducers) and ProfileState in this package, and
 * com.example.app.action.LoginAction.
 */
@StateFactory(elements = {
        @StateCreater(className = "AppState", rootState = true,
                parentClass = "com.yy.mobile.model.State", builderClass = "com.yy.mobile.model.State.Builder",
                fields = {
                        @FieldDescription(fieldName = "UserName", fieldTypeDescription = "java.lang.String"),
                        @FieldDescription(fieldName = "Level", fieldTypeDescription = "java.lang.Integer"),
                        @FieldDescription(fieldName = "Online", fieldTypeDescription = "java.lang.Boolean"),
                        @FieldDescription(fieldName = "Friends", fieldTypeDescription = "com.yy.mobile.model.collection.ImmutableList",
                                fieldParameterizedDescription = {"java.lang.String"})
                }),
        @StateCreater(className = "ProfileState",
                parentClass = "com.yy.mobile.model.State", builderClass = "com.yy.mobile.model.State.Builder",
                fields = {
                        @FieldDescription(fieldName = "Nick", fieldTypeDescription = "java.lang.String"),
                        @FieldDescription(fieldName = "Scores", fieldTypeDescription = "com.yy.mobile.model.collection.ImmutableMap",
                                fieldParameterizedDescription = {"java.lang.String", "java.lang.Long"})
                })
})
@ActionCreater(className = "LoginAction", superInterface = "com.yy.mobile.model.StateAction",
        fields = {
                @FieldDescription(fieldName = "UserName", fieldTypeDescription = "java.lang.String"),
                @FieldDescription(fieldName = "Remember", fieldTypeDescription = "java.lang.Boolean")
        })
public class AppStore {
}
