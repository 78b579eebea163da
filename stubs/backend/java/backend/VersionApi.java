/*
 * Part of the backend stand-in (see Backend): 30154 /version/check answers the current version
 * from data.json when the app's own (versionNumber) is older, and refuses when it is up to date;
 * GET 30151 /download/quavitia.apk serves the package this build made (target/resources.ap_).
 */
package backend;

import com.google.gson.JsonObject;

import java.io.File;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

public class VersionApi {
    public VersionApi(final Backend backend) {
        backend.route("/version/check", request -> {
            JsonObject current = backend.data.getAsJsonObject("version");
            String latest = current.get("versionNumber").getAsString();
            if (compare(request.str("versionNumber"), latest) >= 0) {
                return Backend.fail("已是最新版本");
            }
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("versionNumber", latest);
            data.put("apkUrl", current.get("apkUrl").getAsString());
            data.put("terminal", request.str("terminal"));
            return Backend.ok("新版本" + latest + "已发布，是否更新？", data);
        });
        backend.route("/download/quavitia.apk", request ->
                new Backend.Raw("application/vnd.android.package-archive",
                        Files.readAllBytes(new File("target/resources.ap_").toPath())));
    }

    /** Compares dotted version numbers part by part. */
    static int compare(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int p = i < x.length ? parse(x[i]) : 0, q = i < y.length ? parse(y[i]) : 0;
            if (p != q) {
                return Integer.compare(p, q);
            }
        }
        return 0;
    }

    private static int parse(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
