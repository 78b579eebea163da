/*
 * Sends every request as a form POST through one static AsyncHttpClient and judges the reply in
 * one handler. The body must be JSON, a success value of false becomes failure, and anything else
 * is success. The two public entry points differ only in the dataOnly flag they pass to post.
 * Network errors, HTTP errors and bodies that are not JSON all reach failure with the same fixed
 * message, so callers cannot tell them apart.
 */
package com.quavitia.util.http;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpRequest;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;
import com.loopj.android.http.TextHttpResponseHandler;
import com.quavitia.util.http.callback.BaseRequestCallback;

import org.apache.http.Header;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * 说明：网络请求。参数以表单字段 POST；服务器返回 {success, msg, data}，
 * success 为 false 时回调 failure(msg)，否则回调 success。
 * loadData 把整个返回体交给 success，loadMallData 只交 data 部分。
 */
public class AsyncHttpUtils {
    /**
     * Text shown to the user for any transport error or unparseable body.
     */
    private static final String NET_ERROR = "网络连接失败，请稍后重试";
    private static AsyncHttpClient client = new AsyncHttpClient() {
        @Override
        protected AsyncHttpRequest newAsyncHttpRequest(DefaultHttpClient httpClient, HttpContext httpContext, HttpUriRequest uriRequest,
                                                       String contentType, ResponseHandlerInterface responseHandler, Context context) {
            // 每个请求用自己的 HttpContext：共用一个时，同时进行的请求会拿到别的请求已释放的连接
            return super.newAsyncHttpRequest(httpClient, new BasicHttpContext(httpContext), uriRequest, contentType, responseHandler, context);
        }
    };

    static {
        // A 30-second timeout, applied to the one client that every request shares.
        client.setTimeout(30 * 1000);
        client.addHeader("Accept", "text/html;charset=UTF-8,application/json");
    }

    public static void loadData(Context context, String url, Map<String, String> params, BaseRequestCallback callback) {
        post(context, url, params, callback, false);
    }

    public static void loadMallData(Context context, String url, Map<String, String> params, BaseRequestCallback callback) {
        post(context, url, params, callback, true);
    }

    private static void post(Context context, String url, Map<String, String> params,
                             final BaseRequestCallback callback, final boolean dataOnly) {
        RequestParams requestParams = new RequestParams();
        // A null map sends a POST with no form fields.
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                requestParams.put(entry.getKey(), entry.getValue());
            }
        }
        client.post(context, url, requestParams, new TextHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, String body) {
                JSONObject json;
                try {
                    json = new JSONObject(body);
                } catch (JSONException e) {
                    callback.failure(NET_ERROR);
                    return;
                }
                // Comparing as text catches both a boolean false and the string "false"; a missing
                // success field reads as "null" and counts as success.
                if ("false".equals(String.valueOf(json.opt("success")))) {
                    String msg = json.optString("msg", "");
                    // An empty msg, or one holding the literal text null, falls back to errorMsg
                    // and then to NET_ERROR.
                    if (msg.isEmpty() || "null".equals(msg)) {
                        msg = json.optString("errorMsg", NET_ERROR);
                    }
                    callback.failure(msg);
                    return;
                }
                if (!dataOnly) {
                    callback.success(body);
                    return;
                }
                Object data = json.opt("data");
                // Objects and arrays are returned as JSON text, a missing or JSON null data as "",
                // and scalars as their string form; for example, 5 becomes "5".
                callback.success(data instanceof JSONObject || data instanceof JSONArray ? data.toString()
                        : data == null || data == JSONObject.NULL ? "" : String.valueOf(data));
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, String body, Throwable throwable) {
                // The status code and any error body are ignored.
                callback.failure(NET_ERROR);
            }
        });
    }
}
