/*
 * Splits a payment client's result string on semicolons and keeps the resultStatus and result
 * values; other parts such as memo are ignored, and missing fields stay empty strings.
 */
package com.quavitia.util;

/**
 * 说明：支付宝客户端的支付结果，格式为 resultStatus={…};result={…};memo={…}
 */
public class PayResult {
    private String resultStatus = "";
    private String result = "";

    public PayResult(String rawResult) {
        if (rawResult == null) {
            return;
        }
        for (String part : rawResult.split(";")) {
            if (part.startsWith("resultStatus={")) {
                resultStatus = getValue(part);
            } else if (part.startsWith("result={")) {
                result = getValue(part);
            }
        }
    }

    // 取 {} 之间的内容
    private String getValue(String part) {
        int end = part.lastIndexOf('}');
        // Takes the text between the first '{' and the last '}': "result={a}" gives "a", and a
        // part with no closing brace gives an empty string.
        return end > part.indexOf('{') ? part.substring(part.indexOf('{') + 1, end) : "";
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResult() {
        return result;
    }
}
