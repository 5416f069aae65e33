/*
 * Starts and finishes activities with paired slide animations: going forward uses
 * right-in/left-out and going back uses left-in/right-out. Each transition override comes right
 * after the start or finish it changes, which is where Android applies it. Every navigation method
 * casts its Context to Activity, so callers must pass an Activity. dpToPx is a separate density
 * conversion.
 */
package com.obnevo.simplus.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.obnevo.simplus.R;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * 跳转，退出的工具类（设置动画）
 *
 */

public class ActivityUtils {
    //往栈顶放入activity
    public static void startActivity(Context context, Class<?> cls) {
        Intent intent = new Intent(context, cls);
        context.startActivity(intent);
        ((Activity) context).overridePendingTransition(R.anim.activity_push_right_in_anim, R.anim.activity_push_left_out_anim);
    }

    /**
     * Each map entry becomes a String extra under the same key, and the intent names only the
     * target class.
     */
    public static void startActivityWithExtras(Context context, Class<?> cls, Map<String, String> extras) {
        Intent intent = new Intent(context, cls);
        Set<String> set = extras.keySet();
        Iterator<String> it = set.iterator();
        while (it.hasNext()) {
            String key = it.next();
            intent.putExtra(key, extras.get(key));
        }
        context.startActivity(intent);
        ((Activity) context).overridePendingTransition(R.anim.activity_push_right_in_anim, R.anim.activity_push_left_out_anim);
    }

    /**
     * Finish comes first and the override follows it, so the reverse slide animates this activity
     * leaving.
     */
    public static void finishActivity(Context context) {
        Activity activity = (Activity) context;
        activity.finish();
        activity.overridePendingTransition(R.anim.activity_push_left_in_anim, R.anim.activity_push_right_out_anim);

    }


    /**
     * 开启一个Activity等待返回结果。
     *
     * @param activity    调用此方法的Activity
     * @param destination 要开启的Activity的类
     * @param it          传递参数的Intent
     * @param requestCode 请求码
     */
    public static void startActivityForResult(Context activity, Class<?> destination, Intent it,
                                              int requestCode) {
        // A null intent is replaced by an empty one. setClass then sets the target on whichever
        // intent is used, replacing any component a passed intent already had.
        if (it == null)
            it = new Intent();
        it.setClass(activity, destination);
        ((Activity) activity).startActivityForResult(it, requestCode);
        ((Activity) activity).overridePendingTransition(R.anim.activity_push_right_in_anim, R.anim.activity_push_left_out_anim);
    }

    /**
     * 结束Activity并返回结果。
     *
     * @param activity 调用此方法的Activity。
     * @param it       带返回值的Intent，如果不需要返回值，可传null。
     * @param res      返回码，需要自己定义。
     */
    public static void finishWithResult(Context activity, Intent it, int res) {
        // The result has to be set before finish() so it reaches the caller's onActivityResult
        // together with the requestCode used to start this activity.
        if (it != null) {
            ((Activity) activity).setResult(res, it);
        } else {
            ((Activity) activity).setResult(res);
        }
        ((Activity) activity).finish();
        ((Activity) activity).overridePendingTransition(R.anim.activity_push_left_in_anim,
                R.anim.activity_push_right_out_anim);
    }

    public static int dpToPx(Context mContext, float dp) {
        final float scale = mContext.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds to the nearest pixel: 3dp at density 1.5 gives 4.5
        // + 0.5 = 5.0, so 5px.
        return (int) (dp * scale + 0.5f);
    }
}
