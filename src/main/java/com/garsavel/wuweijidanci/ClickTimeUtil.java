/*
 * Rejects repeated taps by comparing the wall-clock time with static timestamps; isFastClick and
 * both isMyFastClick methods share lastClickTime, so calling one shifts the window the others see.
 */
package com.garsavel.wuweijidanci;

public class ClickTimeUtil {
    private static long lastClickTime=0;
     private static long lastVeryClickTime=0;
    private static final int MIN_DELAY_TIME =700;
    private static final int MIN_DELAY_TIME1 =300;
    private static final int MIN_DELAY_TIME2 =1000;
    private static final int MIN_DELAY_TIME3 =2000;


    public static boolean isFastClick() {
        boolean flag = false;
        long curClickTime = System.currentTimeMillis();
        // The stamp moves on every call, so tapping every 500 ms keeps returning true; with the
        // initial stamp of 0 the first call returns false.
        if ((curClickTime - lastClickTime) < MIN_DELAY_TIME) {
            flag = true;
        }
        lastClickTime = curClickTime;
        return flag;
    }


     /**
      * Keeps its own stamp with a 300 ms window, independent of the other methods.
      */
     public static boolean isVeryFastClick(){
        boolean flag = false;
        long curVeryClickTime = System.currentTimeMillis();
        if ((curVeryClickTime - lastVeryClickTime) < MIN_DELAY_TIME1) {
            flag = true;
        }
        lastVeryClickTime = curVeryClickTime;
        return flag;
    }

    public static boolean isMyFastClick() {
        boolean flag = false;
        long curClickTime = System.currentTimeMillis();
        // Here the stamp moves only on an accepted click: accepted at t=0, rejected at t=600,
        // accepted again at t=1000.
        if ((curClickTime - lastClickTime) >= MIN_DELAY_TIME2) {
            flag = false;
            lastClickTime = curClickTime;
        }else{
            flag = true;
        }

        return flag;
    }

    public static boolean isMyFastClick1() {
        boolean flag = false;
        long curClickTime = System.currentTimeMillis();
        if ((curClickTime - lastClickTime) >= MIN_DELAY_TIME3) {
            flag = false;
            lastClickTime = curClickTime;
        }else{
            flag = true;
        }

        return flag;
    }



}
