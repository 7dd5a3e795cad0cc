package com.alnonor.mobile.utils;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.Toast;

public class Toaster implements Runnable{
    /**
     * Created on the first calling thread and bound to that thread's Looper, so every toast later
     * runs there.
     */
    private static Handler handler = null;
    private final String mText;
    private final Context mContext;

    public Toaster(String text, Context context){
        mText = text;
        mContext = context;
        if(null == handler) handler = new Handler();
    }

    /**
     * Posts the toast to the shared Handler, which shows it on the thread the Handler was created on.
     */
    public static void showToast(Context context, String text){
        if(null == handler) handler = new Handler();
        handler.post(new Toaster(text, context));

    }

    private static Toast toast;
    private static int mBottomYFromScreenBottom = 0;

    @Override
    public void run() {
        // Cancelling the previous toast means only the newest is shown, instead of queueing.
        if(null != toast) toast.cancel();
        toast = Toast.makeText(mContext, mText, Toast.LENGTH_LONG);
        final View view = toast.getView();


        // rotate the toast so it reads along the side of the screen
        view.setRotation(270);

        // Zero keeps the toast's default vertical offset.
        if(mBottomYFromScreenBottom != 0){
            toast.setGravity(toast.getGravity(), toast.getXOffset(), mBottomYFromScreenBottom);
        }


        toast.show();

    }
}
