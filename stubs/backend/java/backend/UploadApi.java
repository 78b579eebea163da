/*
 * Part of the backend stand-in (see Backend): 30152 /goodsmng/upload_img stores the uploaded
 * file and answers its URL, both as data (what most screens read) and as url with fileid (what
 * the older screens read); GET /upload/{id} serves it back.
 */
package backend;

import java.util.Map;

public class UploadApi {
    public UploadApi(final Backend backend) {
        backend.route("/goodsmng/upload_img", request -> {
            if (request.files.isEmpty()) {
                return Backend.fail("没有上传文件");
            }
            Map.Entry<String, byte[]> file = request.files.entrySet().iterator().next();
            Store.Upload upload = new Store.Upload();
            String name = request.fileNames.get(file.getKey());
            String ext = name.lastIndexOf('.') >= 0 ? name.substring(name.lastIndexOf('.')) : "";
            upload.id = backend.store.nextId() + ext;
            upload.name = name;
            upload.bytes = file.getValue();
            upload.contentType = contentType(ext);
            backend.store.uploads.put(upload.id, upload);
            String url = "http://www.app-backend.example:30152/upload/" + upload.id;
            return Backend.ok("上传成功", url, "url", url, "fileid", upload.id);
        });
        backend.route("/upload", request -> {
            Store.Upload upload = backend.store.uploads.get(request.tail);
            return upload == null ? Backend.fail("文件不存在") : new Backend.Raw(upload.contentType, upload.bytes);
        });
    }

    static String contentType(String ext) {
        switch (ext.toLowerCase()) {
            case ".jpg":
            case ".jpeg":
                return "image/jpeg";
            case ".png":
                return "image/png";
            case ".mp4":
                return "video/mp4";
            default:
                return "application/octet-stream";
        }
    }
}
