/*
 * Part of the backend stand-in (see Backend): the older pet circle's *.action endpoints
 * (BaseHttpRequest.BASE_URL and 30153; a few callers put /qtlover/ before the name, so each is
 * served under both spellings): the post list, liked and collected posts, likes, comments,
 * publishing, blocking, reporting and deleting posts, pets' albums, adding or editing a pet, a
 * user's details. Posts, comments, pets and users are the Store's, so what is made here shows in
 * the newer circle and the pet files too (texts and pet names kept URL-encoded, as the newer
 * screens send them); the albums, blocked posts and reports are this module's own.
 * AccountCenter's sign-in, /qtlover/report_userReport.action, is UserApi's.
 */
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class OldApi {
    private final Backend backend;
    private final Store store;
    /** pets' albums: the pictures and videos added to them */
    private final List<Map<String, Object>> album = new ArrayList<>();
    /** posts blocked (post_changePostState state 1): the older feeds no longer list them */
    private final Set<Integer> blocked = new LinkedHashSet<>();
    /** reports: the post's author id and the post id */
    private final List<String[]> reports = new ArrayList<>();

    public OldApi(final Backend backend) {
        this.backend = backend;
        this.store = backend.store;
        action("post_queryPostList", request -> {
            List<Map<String, Object>> list = new ArrayList<>();
            for (Store.Post p : live()) {
                list.add(item(p));
            }
            return list(page(list, request.num("page", 1), request.num("pagesize", 15)));
        });
        action("post_getLikePosts", request -> {
            String userId = request.str("para.userId").trim();
            boolean collected = "2".equals(request.str("para.state").trim());
            List<Map<String, Object>> list = new ArrayList<>();
            for (Store.Post p : live()) {
                if ((collected ? p.collects : p.likes).contains(userId)) {
                    list.add(item(p));
                }
            }
            return list(page(list, request.num("para.page", 1), request.num("para.pagesize", 15)));
        });
        // state 1 like, 2 collect, 3 unlike, 4 uncollect
        action("post_addLikes", request -> {
            Store.Post p = post(request.str("like.postid"));
            String userId = request.str("like.userId").trim();
            int state = request.num("like.state", 0);
            if (p == null || store.user(userId) == null || state < 1 || state > 4) {
                return Backend.fail("帖子不存在");
            }
            List<String> users = state % 2 == 1 ? p.likes : p.collects;
            users.remove(userId);
            if (state <= 2) {
                users.add(userId);
            }
            return Backend.ok("操作成功", null);
        });
        // state 1 block, 2 delete; userID is the post's author
        action("post_changePostState", request -> {
            Store.Post p = post(request.str("dataID"));
            if (p == null || !p.userId.equals(request.userId().trim())) {
                return Backend.fail("帖子不存在");
            }
            if ("2".equals(request.str("state").trim())) {
                p.deleted = true;
            } else {
                blocked.add(p.postId);
            }
            return Backend.ok("操作成功", null);
        });
        action("post_jubaoPost", request -> {
            Store.Post p = post(request.str("dataID"));
            if (p == null) {
                return Backend.fail("帖子不存在");
            }
            reports.add(new String[]{request.userId().trim(), String.valueOf(p.postId)});
            return Backend.ok("举报成功", null);
        });
        // commentStr is "<nickname>:<text>"; the Store keeps the text URL-encoded as the newer circle does
        action("post_doComment", request -> {
            Store.Post p = post(request.str("postID"));
            Store.User u = store.user(request.userId());
            if (p == null || u == null) {
                return Backend.fail("帖子不存在");
            }
            String text = request.str("commentStr");
            if (text.startsWith(u.nickName + ":")) {
                text = text.substring(u.nickName.length() + 1);
            }
            if (text.trim().isEmpty()) {
                return Backend.fail("评论内容不能为空");
            }
            Store.Comment c = new Store.Comment();
            c.id = store.nextId();
            c.postId = p.postId;
            c.userId = u.userId;
            c.comment = PostApi.encode(text);
            c.createdate = backend.now();
            store.comments.add(c);
            return Backend.ok("评论成功", null);
        });
        action("post_publishPost", request -> {
            String userId = request.userId().trim();
            Store.Pet pet = pet(request.str("albumset"));
            if (store.user(userId) == null || pet == null || !pet.userId.equals(userId)) {
                return Backend.fail("请选择您的宠物");
            }
            Store.Post p = new Store.Post();
            p.userId = userId;
            p.petId = pet.petId;
            p.text = PostApi.encode(request.str("shuoshuo"));
            if ("2".equals(request.str("type").trim())) {
                p.video = request.str("videourl");
            } else if (!request.str("picurl").isEmpty()) {
                p.pics.add(request.str("picurl"));
            }
            if (p.pics.isEmpty() && p.video.isEmpty()) {
                return Backend.fail("请上传图片或视频");
            }
            p.postId = store.nextId();
            p.createdate = backend.now();
            store.posts.put(p.postId, p);
            return Backend.ok("发帖成功", null, "tid", String.valueOf(p.postId));
        });
        action("user_addPicToAlbum", request -> {
            if (pet(request.str("albumset")) == null || request.str("url").isEmpty()) {
                return Backend.fail("相册不存在");
            }
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("fileid", request.str("fileid"));
            item.put("albumset", request.str("albumset").trim());
            item.put("url", request.str("url"));
            item.put("createdate", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(backend.now())));
            album.add(item);
            return Backend.ok("添加成功", null);
        });
        action("user_getAlbum", request -> {
            List<Map<String, Object>> items = new ArrayList<>();
            for (Map<String, Object> item : album) {
                if (item.get("albumset").equals(request.str("albumset").trim())) {
                    items.add(0, item);
                }
            }
            return Backend.ok(items.isEmpty() ? "相册暂无内容" : "查询成功", null, "album", items);
        });
        action("user_queryUser", request -> {
            Store.User u = store.user(request.str("para.userId"));
            if (u == null) {
                return Backend.fail("用户不存在");
            }
            List<Object> users = new ArrayList<>();
            users.add(AccountApi.details(store, u));
            return Backend.ok("查询成功", null, "users", users);
        });
        // data = {petid ("" adds), userId, petname, petage, petGender, petHead, petType (breed), ext1 (species), petBirthday}
        action("pet_addOrUpatePet", request -> {
            JsonObject data = Backend.GSON.fromJson(request.str("data"), JsonObject.class);
            String userId = string(data, "userId");
            if (data == null || store.user(userId) == null) {
                return Backend.fail("用户不存在");
            }
            Store.Pet pet;
            if (string(data, "petid").isEmpty()) {
                pet = new Store.Pet();
                pet.petId = store.nextId();
                pet.userId = userId;
                pet.createdate = backend.now();
                pet.fields.put("status", "1");
                pet.fields.put("savetype", "1");
            } else {
                pet = pet(string(data, "petid"));
                if (pet == null || !pet.userId.equals(userId)) {
                    return Backend.fail("宠物不存在");
                }
            }
            pet.fields.put("nikname", PostApi.encode(string(data, "petname")));
            pet.fields.put("peticon", string(data, "petHead"));
            pet.fields.put("gender", string(data, "petGender"));
            pet.fields.put("birthday", string(data, "petBirthday"));
            pet.fields.put("petage", string(data, "petage"));
            pet.fields.put("division", string(data, "petType"));
            pet.fields.put("divisionId", "-1");
            for (JsonElement e : backend.data.getAsJsonArray("divisions")) {
                if (e.getAsJsonObject().get("division").getAsString().equals(string(data, "petType"))) {
                    pet.fields.put("divisionId", e.getAsJsonObject().get("divisionid").getAsString());
                    pet.fields.put("speciesid", e.getAsJsonObject().get("speciesid").getAsString());
                }
            }
            for (JsonElement e : backend.data.getAsJsonArray("species")) {
                if (e.getAsJsonObject().get("species").getAsString().equals(string(data, "ext1"))) {
                    pet.fields.put("speciesid", e.getAsJsonObject().get("speciesid").getAsString());
                }
            }
            boolean added = !store.pets.containsKey(pet.petId);
            store.pets.put(pet.petId, pet);
            return Backend.ok(added ? "添加成功" : "修改成功", null, "petid", String.valueOf(pet.petId));
        });
    }

    /** Serves an action as /name.action and /qtlover/name.action. */
    private void action(String name, Backend.Route route) {
        backend.route("/" + name + ".action", route);
        backend.route("/qtlover/" + name + ".action", route);
    }

    /** Posts neither deleted nor blocked, newest first. */
    private List<Store.Post> live() {
        List<Store.Post> posts = new ArrayList<>();
        for (Store.Post p : store.posts.values()) {
            if (!p.deleted && !blocked.contains(p.postId)) {
                posts.add(p);
            }
        }
        Collections.sort(posts, (a, b) -> a.createdate != b.createdate
                ? Long.compare(b.createdate, a.createdate) : b.postId - a.postId);
        return posts;
    }

    private Store.Post post(String tid) {
        try {
            Store.Post p = store.posts.get(Integer.parseInt(tid.trim()));
            return p == null || p.deleted ? null : p;
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private Store.Pet pet(String petId) {
        try {
            return store.pets.get(Integer.parseInt(petId.trim()));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** PostProtocol.Post: counts as numbers in text (the feed adds to them), texts decoded. */
    private Map<String, Object> item(Store.Post p) {
        Store.Pet pet = store.pets.get(p.petId);
        Store.User author = store.user(p.userId);
        List<String> comments = new ArrayList<>();
        for (Store.Comment c : store.comments) {
            Store.User u = store.user(c.userId);
            if (c.postId == p.postId) {
                comments.add((u == null ? "" : u.nickName) + ":" + PostApi.decode(c.comment));
            }
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("tid", String.valueOf(p.postId));
        m.put("userId", p.userId);
        m.put("type", !p.video.isEmpty() ? "2" : p.pics.isEmpty() ? "0" : "1");
        m.put("shuoshuo", PostApi.decode(p.text));
        m.put("picurl", p.pics.isEmpty() ? "" : p.pics.get(0));
        m.put("videourl", p.video);
        m.put("videopic", "");
        m.put("fileid", "");
        m.put("albumSet", String.valueOf(p.petId));
        m.put("petname", pet == null ? "" : PostApi.decode(field(pet, "nikname")));
        m.put("pettype", pet == null ? "" : field(pet, "division"));
        m.put("pethead", pet == null ? "" : field(pet, "peticon"));
        m.put("username", author == null ? "" : author.nickName);
        m.put("userpic", author == null ? "" : author.head);
        m.put("city", author == null ? "" : author.city);
        m.put("address", author == null ? "" : author.city);
        m.put("location", "");
        m.put("state", "0");
        m.put("postTime", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(p.createdate)));
        m.put("likescount", String.valueOf(p.likes.size()));
        m.put("favorcount", String.valueOf(p.collects.size()));
        m.put("commentcount", String.valueOf(comments.size()));
        m.put("commectArray", comments);
        return m;
    }

    private static List<Map<String, Object>> page(List<Map<String, Object>> all, int page, int size) {
        int from = Math.max(0, (page - 1) * size);
        return new ArrayList<>(all.subList(Math.min(from, all.size()), Math.min(from + Math.max(size, 0), all.size())));
    }

    /** {dataArray: [...]}, as PostProtocol and LikedListProtocol read it. */
    private static Map<String, Object> list(List<Map<String, Object>> items) {
        return Backend.ok("查询成功", null, "dataArray", items);
    }

    private static String field(Store.Pet pet, String name) {
        String v = pet.fields.get(name);
        return v == null ? "" : v;
    }

    private static String string(JsonObject o, String name) {
        JsonElement e = o == null ? null : o.get(name);
        return e == null || e.isJsonNull() ? "" : e.getAsString();
    }
}
