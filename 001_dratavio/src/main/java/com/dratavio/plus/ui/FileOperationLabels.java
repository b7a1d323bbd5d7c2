/*
 * Builds numbered, localized conflict labels and sets app icons on TextViews.
 */
package com.dratavio.plus.ui;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.widget.TextView;

public final class FileOperationLabels {
    /**
     * Numbering is 1-based, so index 0 ends in " 1"; languages other than ru, uk and pl get
     * English.
     */
    public static String conflict(Activity activity,int i){
        String l=ConsentTexts.language(activity);
        return ("ru".equals(l)?"Несовместимое приложение":"uk".equals(l)?"Несумісний застосунок":
                "pl".equals(l)?"Niezgodna aplikacja":"Incompatible app")+" "+(i+1);
    }
    /**
     * The icon is 28dp square with a gap of 30% of that size, e.g. 56px and 17px at density 2. Any
     * failure, such as an unknown package, is ignored.
     */
    public static void icon(Activity activity,TextView tv,String pkg){
        try{
            Drawable d=activity.getPackageManager().getApplicationIcon(pkg);
            int s=Math.round(28f*activity.getResources().getDisplayMetrics().density);
            d.setBounds(0,0,s,s); tv.setCompoundDrawablePadding(Math.round(s*.3f));
            tv.setCompoundDrawables(d,null,null,null);
        }catch(Exception ignored){}
    }
    private FileOperationLabels(){}
}
