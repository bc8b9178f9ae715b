/*
 * Gives one shared instance for opening private SharedPreferences files under three naming
 * schemes: this class's name, a given string, or a given class's name. Each "Myself" variant
 * appends "_" and the current user id, read from MyUserInfo on every call, so each signed-in user
 * gets a separate file. For example, getPreferencesMyself("p") for user 7 opens "p_7", while
 * getPreferences("p") opens "p". Each getEditor method returns a fresh editor from edit(), and its
 * changes persist only once the caller commits or applies it.
 */
package com.fenlabex.baseinfo;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import com.global.context.helper.GlobalContextHelper;

public class ConfigManager
{
    private static ConfigManager sSingleton = new ConfigManager();
    public static ConfigManager getSingleton ( )
    {
        return sSingleton;
    }

    /***********************self grp
     * */
    public SharedPreferences getPreferencesMyself() {
        // The user id is read on every call, so the file changes with the signed-in user. For
        // example, id 42 gives "com.fenlabex.baseinfo.ConfigManager_42".
        return GlobalContextHelper.getContext().getSharedPreferences(ConfigManager.class.getName()+"_"+MyUserInfo.getSingleton().getId(), Context.MODE_PRIVATE);
    }
    /**
     * Opens the same per-user file as getPreferencesMyself().
     */
    public Editor getEditorMySelf( ) {
        SharedPreferences sharedPrefs = GlobalContextHelper.getContext().getSharedPreferences(ConfigManager.class.getName()+"_"+MyUserInfo.getSingleton().getId(),Context.MODE_PRIVATE);
        SharedPreferences.Editor  ed= sharedPrefs.edit();
        return ed;
    }
    /*********************self grp**/


    /***********************all grp
     * */
    public SharedPreferences getPreferences() {
        return GlobalContextHelper.getContext().getSharedPreferences(ConfigManager.class.getName(), Context.MODE_PRIVATE);
    }
    /**
     * Opens the same shared file as getPreferences().
     */
    public Editor getEditor( ) {
        SharedPreferences sharedPrefs = GlobalContextHelper.getContext().getSharedPreferences(ConfigManager.class.getName(),Context.MODE_PRIVATE);
        SharedPreferences.Editor  ed= sharedPrefs.edit();
        return ed;
    }
    /*********************all grp**/

    /***********************diff key self grp
     * */
    public SharedPreferences getPreferencesMyself(String preferences_name) {
        return GlobalContextHelper.getContext().getSharedPreferences(preferences_name + "_" + MyUserInfo.getSingleton().getId(), Context.MODE_PRIVATE);
    }
    /**
     * Appends the current user id to the given name at call time.
     */
    public Editor getEditorMySelf( String preferences_name) {
        SharedPreferences sharedPrefs = GlobalContextHelper.getContext().getSharedPreferences(preferences_name + "_" + MyUserInfo.getSingleton().getId(),Context.MODE_PRIVATE);
        SharedPreferences.Editor  ed= sharedPrefs.edit();
        return ed;
    }
    /*********************diff key self grp**/


    /***********************diff key gpr
     * */
    public SharedPreferences getPreferences(String pref_name) {
        return GlobalContextHelper.getContext().getSharedPreferences(pref_name, Context.MODE_PRIVATE);
    }
    /**
     * Uses the given name as the file name unchanged.
     */
    public Editor getEditor( String pref_name) {
        SharedPreferences sharedPrefs = GlobalContextHelper.getContext().getSharedPreferences(pref_name,Context.MODE_PRIVATE);
        SharedPreferences.Editor  ed= sharedPrefs.edit();
        return ed;
    }
    /*********************diff key grp**/


    /***********************diff key class self grp
     * */
    public SharedPreferences getPreferencesMyself(Class<?> clazz) {
        return GlobalContextHelper.getContext().getSharedPreferences(clazz.getName() + "_" + MyUserInfo.getSingleton().getId(),Context.MODE_PRIVATE);
    }
    /**
     * Same per-user naming as getPreferencesMyself(Class).
     */
    public Editor getEditorMySelf( Class<?> clazz) {
        SharedPreferences sharedPrefs = GlobalContextHelper.getContext().getSharedPreferences(clazz.getName() + "_" + MyUserInfo.getSingleton().getId(),Context.MODE_PRIVATE);
        SharedPreferences.Editor  ed= sharedPrefs.edit();
        return ed;
    }
    /*********************diff key class self grp**/


    /***********************diff key class grp
     * */
    public SharedPreferences getPreferences(Class<?> clazz) {
        return GlobalContextHelper.getContext().getSharedPreferences(clazz.getName(), Context.MODE_PRIVATE);
    }
    /**
     * Same naming as getPreferences(Class): the class's fully qualified name.
     */
    public Editor getEditor( Class<?> clazz) {
        SharedPreferences sharedPrefs = GlobalContextHelper.getContext().getSharedPreferences(clazz.getName(),Context.MODE_PRIVATE);
        SharedPreferences.Editor  ed= sharedPrefs.edit();
        return ed;
    }
    /*********************diff key class grp**/
}
