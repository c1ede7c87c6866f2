/*
 * Static helpers for filtering letters and checking punctuation in strings, plus device switches
 * keyed on the custom ISBN that MyApp stores once its verification succeeds.
 */
package com.garsavel.wuweijidanci;

import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;

public class Utils {

    //去除非英文字母的符号
    public static String removeNonLetters(String input) {
        // Keeps only ASCII letters, e.g. "don't-2" gives "dont"; accented and non-Latin letters
        // are dropped too.
        StringBuilder sb = new StringBuilder();
        char[] chars = input.toCharArray();

        for (char c : chars) {
            if (('a' <= c && c <= 'z') || ('A' <= c && c <= 'Z') ) {

                sb.append(c);
            }
        }

        return sb.toString();
    }

    public static boolean isContainSpecialLetter(String s){
        boolean isContain = false;
        // A null or empty string counts as containing a special letter.
        if(TextUtils.isEmpty(s)){
            isContain = true;
        }else if(s.contains(",")||s.contains(".")||s.contains("/")){
            isContain = true;
        }
        return isContain;
    }

    public static boolean isUsePhysicalKey(){
        // The ISBN stays null in MyApp until verification succeeds, so this returns false before
        // then.
        if("rzh7cdxxj".equals(MyApp.getInstance().customIsbn)){
            return true;
        }else{
            return false;
        }
    }

    //返回按钮放大为1.3倍
    public static boolean needLargeBackButton(){
        if("znlhdq8ptv5".equals(MyApp.getInstance().customIsbn)){
            return true;
        }else{
            return false;
        }
    }
    public static void enLargeButton(View view){
        try {
            if (needLargeBackButton()) {
                ViewGroup.LayoutParams lp = view.getLayoutParams();
                // Scales by 1.3 and truncates, e.g. 100 px becomes 130, while MATCH_PARENT (-1)
                // and WRAP_CONTENT (-2) truncate back to themselves; any failure, such as missing
                // layout params, is only logged.
                lp.width = (int) (lp.width * 1.3f);
                lp.height = (int) (lp.height * 1.3f);
                view.setLayoutParams(lp);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public static boolean isH7(){

        return false;
    }
}
