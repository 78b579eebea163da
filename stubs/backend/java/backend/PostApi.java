/*
 * Part of the backend stand-in (see Backend): the pet circle's posts on 30154 /post/* (feeds,
 * details, likes, comments, new and deleted posts; /post/petphoto is the pet files' part) and the
 * page behind a shared link, 30151 /share/{postId}. Posts, comments, pets, follows and users are
 * the Store's.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PostApi {
    private final Backend backend;

    public PostApi(final Backend backend) {
        this.backend = backend;
        backend.route("/post/all", request -> page(request, live()));
        backend.route("/post/allfollow", request -> {
            List<Store.Post> posts = new ArrayList<>();
            for (Store.Post p : live()) {
                if (follows(request.userId(), p.userId)) {
                    posts.add(p);
                }
            }
            // data null when no followed author has posted: the feed then shows its empty text
            return posts.isEmpty() ? Backend.ok("暂无数据", null) : page(request, posts);
        });
        backend.route("/post/postbypet", request -> {
            List<Store.Post> posts = new ArrayList<>();
            for (Store.Post p : live()) {
                Store.Pet pet = backend.store.pets.get(p.petId);
                if (pet != null && request.str("speciesid").equals(field(pet, "speciesid"))) {
                    posts.add(p);
                }
            }
            return page(request, posts);
        });
        backend.route("/post/petfund", request -> {
            List<Store.Post> posts = new ArrayList<>();
            for (Store.Post p : live()) {
                Store.Pet pet = backend.store.pets.get(p.petId);
                if (pet != null && String.valueOf(pet.type).equals(request.str("pettype"))) {
                    posts.add(p);
                }
            }
            return page(request, posts);
        });
        backend.route("/post/details", request -> {
            Store.Post p = post(request.any("postId"));
            if (p == null) {
                return Backend.fail("帖子不存在");
            }
            Map<String, Object> data = item(p);
            List<String> heads = new ArrayList<>();
            for (String liker : p.likes) {
                Store.User u = backend.store.user(liker);
                heads.add(u == null ? "" : u.head);
            }
            data.put("userHead", heads);
            data.put("likeCount", p.likes.contains(request.userId()) ? 1 : 0);
            data.put("followed", follows(request.userId(), p.userId) ? 1 : 0);
            return Backend.ok("查询成功", data);
        });
        backend.route("/post/getcomment", request -> {
            Store.Post p = post(request.any("postId"));
            List<Map<String, Object>> data = new ArrayList<>();
            if (p != null) {
                for (Store.Comment c : backend.store.comments) {
                    if (c.postId == p.postId) {
                        Store.User u = backend.store.user(c.userId);
                        Map<String, Object> m = new LinkedHashMap<>();
                        m.put("id", c.id);
                        m.put("postId", String.valueOf(c.postId));
                        m.put("userId", c.userId);
                        m.put("userHead", u == null ? "" : u.head);
                        m.put("userName", encode(u == null ? "" : decode(u.nickName)));
                        m.put("comment", c.comment);
                        m.put("createdate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(c.createdate)));
                        data.add(m);
                    }
                }
            }
            return Backend.ok("查询成功", slice(data, request.num("offset", 1), request.num("limit", 10)));
        });
        backend.route("/post/like", request -> {
            Store.Post p = post(request.any("postid"));
            String userId = request.userId();
            if (p == null || backend.store.user(userId) == null) {
                return Backend.fail("帖子不存在");
            }
            if (p.likes.remove(userId)) {
                return Backend.ok("已取消点赞", null);
            }
            p.likes.add(userId);
            notifyAuthor(p, userId, "赞了你的帖子");
            return Backend.ok("点赞成功", null);
        });
        backend.route("/post/sendcomment", request -> {
            Store.Post p = post(request.any("postid"));
            String userId = request.userId();
            if (p == null || backend.store.user(userId) == null) {
                return Backend.fail("帖子不存在");
            }
            if (decode(request.str("comment")).trim().isEmpty()) {
                return Backend.fail("评论内容不能为空");
            }
            Store.Comment c = new Store.Comment();
            c.id = backend.store.nextId();
            c.postId = p.postId;
            c.userId = userId;
            c.comment = request.str("comment");
            c.createdate = backend.now();
            backend.store.comments.add(c);
            notifyAuthor(p, userId, "评论了你的帖子");
            return Backend.ok("评论成功", null);
        });
        backend.route("/post/newpost", request -> {
            JsonObject data = Backend.GSON.fromJson(request.str("data"), JsonObject.class);
            String userId = string(data, "userid");
            Store.Pet pet = backend.store.pets.get(Integer.parseInt("0" + string(data, "petid").replaceAll("\\D", "")));
            if (backend.store.user(userId) == null || pet == null || !userId.equals(pet.userId)) {
                return Backend.fail("请选择您的宠物");
            }
            Store.Post p = new Store.Post();
            p.userId = userId;
            p.petId = pet.petId;
            p.text = string(data, "text");
            p.pics = strings(data, "picurl");
            p.video = "2".equals(string(data, "type")) ? string(data, string(data, "vediourl").isEmpty() ? "videourl" : "vediourl") : "";
            p.tags = strings(data, "tag");
            if (p.pics.isEmpty() && p.video.isEmpty()) {
                return Backend.fail("请上传图片或视频");
            }
            p.postId = backend.store.nextId();
            p.createdate = backend.now();
            backend.store.posts.put(p.postId, p);
            Map<String, Object> created = new LinkedHashMap<>();
            created.put("postId", String.valueOf(p.postId));
            return Backend.ok("发帖成功", created);
        });
        backend.route("/post/deletepost", request -> {
            Store.Post p = post(request.any("postid"));
            if (p == null || !p.userId.equals(request.userId())) {
                return Backend.fail("只能删除自己的帖子");
            }
            p.deleted = true;
            return Backend.ok("删除成功", null);
        });
        backend.route("/share", request -> {
            Store.Post p = post(request.tail);
            if (p == null) {
                return "<html><body><p>帖子不存在或已删除</p></body></html>";
            }
            Store.Pet pet = backend.store.pets.get(p.petId);
            StringBuilder html = new StringBuilder("<html><head><meta charset=\"UTF-8\"><title>肆分宠</title></head><body>");
            html.append("<h3>").append(escape(pet == null ? "" : decode(petName(pet)))).append("</h3>");
            html.append("<p>").append(escape(decode(p.text))).append("</p>");
            for (String pic : p.pics) {
                html.append("<img src=\"").append(escape(pic)).append("\" width=\"30%\">");
            }
            if (!p.video.isEmpty()) {
                html.append("<video controls src=\"").append(escape(p.video)).append("\"></video>");
            }
            return html.append("<p>").append(p.likes.size()).append(" 赞</p></body></html>").toString();
        });
    }

    /** Posts not deleted, newest first. */
    private List<Store.Post> live() {
        List<Store.Post> posts = new ArrayList<>();
        for (Store.Post p : backend.store.posts.values()) {
            if (!p.deleted) {
                posts.add(p);
            }
        }
        Collections.sort(posts, (a, b) -> Long.compare(b.createdate, a.createdate) != 0
                ? Long.compare(b.createdate, a.createdate) : b.postId - a.postId);
        return posts;
    }

    /** A PostListModel page: offset is the 1-based page number; without it every post. */
    private Object page(Request request, List<Store.Post> posts) {
        List<Map<String, Object>> data = new ArrayList<>();
        for (Store.Post p : posts) {
            data.add(item(p));
        }
        if (request.param("offset") != null) {
            data = slice(data, request.num("offset", 1), request.num("limit", 10));
        }
        return Backend.ok("查询成功", data, "offset", request.str("offset"));
    }

    private static <T> List<T> slice(List<T> all, int page, int limit) {
        int from = Math.max(0, (page - 1) * limit);
        return new ArrayList<>(all.subList(Math.min(from, all.size()), Math.min(from + limit, all.size())));
    }

    private Map<String, Object> item(Store.Post p) {
        Store.Pet pet = backend.store.pets.get(p.petId);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("postId", String.valueOf(p.postId));
        m.put("userId", p.userId);
        m.put("petId", String.valueOf(p.petId));
        m.put("petType", pet == null ? 1 : pet.type);
        m.put("postType", p.video.isEmpty() ? 1 : 2);
        m.put("text", p.text);
        m.put("tags", p.tags);
        m.put("mentions", new ArrayList<String>());
        m.put("petName", pet == null ? "" : petName(pet));
        m.put("petHead", pet == null ? "" : field(pet, "peticon"));
        m.put("division", pet == null ? "" : field(pet, "division"));
        m.put("picUrl", p.pics);
        m.put("vedioUrl", p.video);
        m.put("likes", p.likes.size());
        int comments = 0;
        for (Store.Comment c : backend.store.comments) {
            comments += c.postId == p.postId ? 1 : 0;
        }
        m.put("comments", comments);
        return m;
    }

    private Store.Post post(String id) {
        try {
            Store.Post p = backend.store.posts.get(Integer.parseInt(id.trim()));
            return p == null || p.deleted ? null : p;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** A message to the post's author about another user's like or comment. */
    private void notifyAuthor(Store.Post p, String fromId, String what) {
        if (!p.userId.equals(fromId)) {
            backend.store.addMessage(p.userId, fromId, decode(backend.store.user(fromId).nickName) + what);
        }
    }

    private boolean follows(String fanId, String followeeId) {
        for (Store.Follow f : backend.store.follows) {
            if (f.active && f.fanId.equals(fanId) && f.followeeId.equals(followeeId)) {
                return true;
            }
        }
        return false;
    }

    // ---- the pet's fields as /pet/newpet stores them (PetApi) -------------------------------

    private static String field(Store.Pet pet, String name) {
        String v = pet.fields.get(name);
        return v == null ? "" : v;
    }

    /** A house pet's name (URL-encoded as sent); strays have none. */
    private static String petName(Store.Pet pet) {
        return pet.fields.containsKey("nikname") ? field(pet, "nikname") : field(pet, "nickname");
    }

    // ---- helpers ---------------------------------------------------------------------------

    private static String string(JsonObject o, String name) {
        JsonElement e = o == null ? null : o.get(name);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }

    private static List<String> strings(JsonObject o, String name) {
        List<String> list = new ArrayList<>();
        JsonElement e = o.get(name);
        if (e != null && e.isJsonArray()) {
            for (JsonElement item : (JsonArray) e) {
                if (!item.isJsonNull() && !item.getAsString().isEmpty()) {
                    list.add(item.getAsString());
                }
            }
        }
        return list;
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s == null ? "" : s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    static String encode(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return s;
        }
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
