package com.quavitia.util;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * 说明：读取随应用打包的数据（协议文本等）
 */
public class DataSource {

    public static InputStream getRawInputStream(Context context, int rawId) {
        return context.getResources().openRawResource(rawId);
    }

    /** 读出全部内容（UTF-8），并关闭输入流 */
    public static String getString(InputStream in) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            in.close();
        } catch (IOException e) {
            return "";
        }
        return new String(out.toByteArray(), java.nio.charset.StandardCharsets.UTF_8);
    }
}
