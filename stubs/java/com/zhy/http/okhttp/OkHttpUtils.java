/*
 * 替身（stand-in）：com.zhy okhttputils 的一个小替代品。原库不在 Maven Central 上，
 * 这里只写 RecyclerGridViewAdapter 调用的成员：
 * OkHttpUtils.get().url(..).build().connTimeOut(..).execute(StringCallback)。
 * 请求交给 okhttp3（共用一个 OkHttpClient，异步 enqueue），结果在 Android 主线程回调。
 */
package com.zhy.http.okhttp;

import android.os.Handler;
import android.os.Looper;

import com.zhy.http.okhttp.callback.StringCallback;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class OkHttpUtils {

    // 所有请求共用的客户端；单个请求的超时用 newBuilder() 派生，连接池和线程池仍然共用
    private static final OkHttpClient mClient = new OkHttpClient();

    public static GetBuilder get() {
        return new GetBuilder();
    }

    /** GET 请求的构造器 */
    public static class GetBuilder {
        private String mUrl;

        public GetBuilder url(String url) {
            mUrl = url;
            return this;
        }

        public RequestCall build() {
            return new RequestCall(new Request.Builder().url(mUrl).get().build());
        }
    }

    /** 一个已构造好的请求，可设连接超时后执行 */
    public static class RequestCall {
        private final Request mRequest;
        private long mConnTimeOut;
        /**
         * The callback id is fixed at 0 in this stub and has no setter, whereas okhttputils
         * builders accept id(int) and pass that value to the callback.
         */
        private final int mId = 0;

        RequestCall(Request request) {
            mRequest = request;
        }

        /** 连接超时，单位毫秒 */
        public RequestCall connTimeOut(long connTimeOut) {
            mConnTimeOut = connTimeOut;
            return this;
        }

        public void execute(final StringCallback callback) {
            OkHttpClient client = mClient;
            if (mConnTimeOut > 0) {
                client = mClient.newBuilder().connectTimeout(mConnTimeOut, TimeUnit.MILLISECONDS).build();
            }
            final Handler handler = new Handler(Looper.getMainLooper());
            client.newCall(mRequest).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    postError(handler, callback, call, e);
                }

                @Override
                public void onResponse(Call call, Response response) {
                    try {
                        // 非 2xx 的状态码算作失败
                        if (!response.isSuccessful()) {
                            postError(handler, callback, call,
                                    new IOException("request failed, response code is: " + response.code()));
                            return;
                        }
                        final String body = response.body().string();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                callback.onResponse(body, mId);
                            }
                        });
                    } catch (IOException e) {
                        postError(handler, callback, call, e);
                    } finally {
                        response.close();
                    }
                }
            });
        }

        private void postError(Handler handler, final StringCallback callback, final Call call, final Exception e) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onError(call, e, mId);
                }
            });
        }
    }
}
