package com.garsavel.wuweijidanci;

import androidx.activity.ComponentActivity;

/**
 * 不做平台校验的基类（欢迎页直接使用），保存校验成功后得到的平台信息
 */
public class BaseNoRegistActivity extends ComponentActivity {

    /** 平台的CustomIsbn，校验成功后才有值 */
    public static String customIsbn;
    /** 产品序列号，校验成功后才有值 */
    public static String seris;
}
