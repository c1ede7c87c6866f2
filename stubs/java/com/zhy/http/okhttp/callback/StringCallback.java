/*
 * 替身（stand-in）：com.zhy okhttputils 的 StringCallback 的小替代品（原库不在 Maven Central 上）。
 * 只有 RecyclerGridViewAdapter 覆盖的两个方法，都在 Android 主线程调用；id 总是 0。
 */
package com.zhy.http.okhttp.callback;

import okhttp3.Call;

public abstract class StringCallback {

    /** 连接失败、读取失败或状态码不是 2xx */
    public abstract void onError(Call call, Exception e, int id);

    /** 响应体的文本 */
    public abstract void onResponse(String response, int id);
}
