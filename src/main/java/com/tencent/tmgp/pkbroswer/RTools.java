/*
 * Looks up resource ids by type and name through Resources.getIdentifier, using the activity and
 * package name stored by Init. Every getter passes its resource type to one shared lookup, so
 * getLayout("main") searches type "layout" in this app's package.
 */
package com.tencent.tmgp.pkbroswer;

import android.app.Activity;

// 按名称和类型查找本应用的资源ID
public class RTools {
    /**
     * Init must run before any getter; until then this is null and a lookup throws
     * NullPointerException. PKWebviewActivity.onCreate calls Init.
     */
    private static Activity m_mainActivity = null;
    private static String m_strPackageName = "";

    public static  void  Init(Activity activity)
    {
        m_mainActivity = activity;
        m_strPackageName = m_mainActivity.getPackageName();
    }

    private static int getResourceID(String local, String name){

        // getIdentifier returns 0 for an unknown name, so callers get 0 when nothing matches.
        return m_mainActivity.getResources().getIdentifier(name, local, m_strPackageName);
    }

    public static  int getDrawable(String name)
    {
        return  getResourceID("drawable", name) ;
    }

    public static  int getID(String name)
    {
        return  getResourceID("id", name) ;
    }


    public static  int getLayout(String name)
    {
        return  getResourceID("layout", name) ;
    }

    public static  int getStyle(String name)
    {
        return  getResourceID("style", name);
    }

    public static  int getString(String name)
    {
        return  getResourceID("string", name);
    }


    public static  int getColor(String name)
    {
        return  getResourceID("color", name);
    }
}
