/*
 * Part of the backend stand-in (see Backend): pets and pet files on 30154 /pet/* (a user's house
 * pets and strays, adding and editing them, one pet's file, the species and breed catalogue from
 * data.json) and /post/petphoto, a pet's album made of its posts. Pets live in Store.pets; their
 * details are kept in Pet.fields under the names /pet/newpet receives them by (nikname, peticon,
 * divisionId, division, speciesid, gender, size, haircolor, vaccines, repellent, sterilization,
 * characters, signature, memo, position, province, city, county, savetype, status); free texts
 * stay as the app sent them (URL-encoded).
 */
package backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PetApi {
    static final String NO_PETS = "查询到用户没有宠物";
    private static final List<String> FIELDS = Arrays.asList("nikname", "peticon", "gender", "size", "haircolor",
            "vaccines", "repellent", "sterilization", "characters", "signature", "memo", "position", "province",
            "city", "county", "savetype");
    private final Backend backend;

    public PetApi(final Backend backend) {
        this.backend = backend;
        backend.route("/pet/mypetlist", request -> {
            int type = request.num("type", 1);
            List<Map<String, Object>> list = new ArrayList<>();
            double total = 0;
            for (Store.Pet pet : petsOf(request.userId())) {
                if (pet.type == type) {
                    list.add(listItem(pet));
                    total += pet.fund;
                }
            }
            String msg = list.isEmpty() ? NO_PETS : "查询成功";
            return type == 2 ? Backend.ok(msg, list, "total", total) : Backend.ok(msg, list);
        });
        // The older screens glue the user id to the path: /pet/mypetlist{userId}.
        backend.route("/pet", request -> {
            if (!request.tail.startsWith("mypetlist")) {
                return Backend.fail("no such endpoint: " + request.path);
            }
            List<Map<String, Object>> list = new ArrayList<>();
            for (Store.Pet pet : petsOf(request.tail.substring("mypetlist".length()))) {
                Map<String, Object> p = new LinkedHashMap<>();
                p.put("petid", String.valueOf(pet.petId));
                p.put("userId", pet.userId);
                p.put("petname", PostApi.decode(f(pet, "nikname")));
                p.put("petType", f(pet, "division"));
                p.put("petHead", f(pet, "peticon"));
                p.put("petGender", f(pet, "gender"));
                p.put("petBirthday", f(pet, "birthday"));
                p.put("petage", f(pet, "petage"));
                p.put("petstate", String.valueOf(pet.type));
                p.put("ext5", "");
                p.put("xh", String.valueOf(pet.petId));
                list.add(p);
            }
            Map<String, Object> reply = Backend.ok(list.isEmpty() ? NO_PETS : "查询成功", null);
            reply.put("listPet", list);
            return reply;
        });
        backend.route("/pet/allpetlist", request -> {
            List<Map<String, Object>> list = new ArrayList<>();
            for (Store.Pet pet : petsOf(request.userId())) {
                list.add(listItem(pet));
            }
            return Backend.ok(list.isEmpty() ? NO_PETS : "查询成功", list);
        });
        backend.route("/pet/petinfo", request -> {
            Store.Pet pet = pet(request.tail);
            return pet == null ? Backend.fail("宠物不存在") : Backend.ok(info(pet));
        });
        backend.route("/pet/newpet", request -> {
            String petId = request.str("petId").trim();
            Store.Pet pet;
            if (petId.isEmpty()) {
                if (backend.store.user(request.userId()) == null) {
                    return Backend.fail("用户不存在");
                }
                pet = new Store.Pet();
                pet.petId = backend.store.nextId();
                pet.userId = request.userId().trim();
                pet.createdate = backend.now();
                pet.fields.put("status", "1");
            } else {
                pet = pet(petId);
                if (pet == null || !pet.userId.equals(request.userId().trim())) {
                    return Backend.fail("宠物不存在");
                }
            }
            if (request.param("type") != null) {
                pet.type = request.num("type", pet.type);
            }
            for (String name : FIELDS) {
                if (request.param(name) != null) {
                    pet.fields.put(name, request.param(name));
                }
            }
            if (request.param("divisionId") != null) {
                JsonObject division = division(request.num("divisionId", -1));
                pet.fields.put("divisionId", division == null ? "-1" : division.get("divisionid").getAsString());
                pet.fields.put("division", division == null ? "" : division.get("division").getAsString());
                pet.fields.put("speciesid", division == null ? "" : division.get("speciesid").getAsString());
            }
            boolean added = !backend.store.pets.containsKey(pet.petId);
            backend.store.pets.put(pet.petId, pet);
            return Backend.ok(added ? "添加成功" : "修改成功", null, "petId", String.valueOf(pet.petId));
        });
        backend.route("/pet/species", request -> {
            List<JsonElement> list = new ArrayList<>();
            for (JsonElement e : backend.data.getAsJsonArray("species")) {
                if (request.tail.isEmpty() || e.getAsJsonObject().get("status").getAsString().equals(request.tail)) {
                    list.add(e);
                }
            }
            return Backend.ok(list);
        });
        backend.route("/pet/division", request -> {
            List<JsonElement> list = new ArrayList<>();
            for (JsonElement e : backend.data.getAsJsonArray("divisions")) {
                if (e.getAsJsonObject().get("speciesid").getAsString().equals(request.tail)) {
                    list.add(e);
                }
            }
            return list.isEmpty() ? Backend.fail("该类别下暂无品种") : Backend.ok(list);
        });
        backend.route("/post/petphoto", request -> {
            Store.Pet pet = pet(request.any("petId"));
            List<Store.Post> posts = new ArrayList<>();
            for (Store.Post post : backend.store.posts.values()) {
                if (pet != null && post.petId == pet.petId && !post.deleted) {
                    posts.add(post);
                }
            }
            posts.sort((a, b) -> Long.compare(b.createdate, a.createdate));
            List<Map<String, Object>> list = new ArrayList<>();
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            for (Store.Post post : posts) {
                Map<String, Object> p = new LinkedHashMap<>();
                p.put("postId", String.valueOf(post.postId));
                p.put("userId", post.userId);
                p.put("petId", String.valueOf(post.petId));
                p.put("petName", f(pet, "nikname"));
                p.put("petHead", f(pet, "peticon"));
                p.put("division", f(pet, "division"));
                p.put("text", post.text);
                p.put("postType", post.video.isEmpty() ? 1 : 2);
                p.put("picUrl", post.pics);
                p.put("vedioUrl", post.video);
                p.put("likes", post.likes.size());
                p.put("likeCount", post.likes.contains(request.userId().trim()) ? 1 : 0);
                int comments = 0;
                for (Store.Comment c : backend.store.comments) {
                    comments += c.postId == post.postId ? 1 : 0;
                }
                p.put("comments", comments);
                p.put("tags", post.tags);
                p.put("mentions", new ArrayList<String>());
                p.put("createdate", format.format(new Date(post.createdate)));
                list.add(p);
            }
            return Backend.ok(list.isEmpty() ? "暂无相册" : "查询成功", list);
        });
    }

    private List<Store.Pet> petsOf(String userId) {
        List<Store.Pet> list = new ArrayList<>();
        for (Store.Pet pet : backend.store.pets.values()) {
            if (pet.userId.equals(userId.trim())) {
                list.add(pet);
            }
        }
        return list;
    }

    private Store.Pet pet(String petId) {
        try {
            return backend.store.pets.get(Integer.parseInt(petId.trim()));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private JsonObject division(int id) {
        for (JsonElement e : backend.data.getAsJsonArray("divisions")) {
            if (e.getAsJsonObject().get("divisionid").getAsInt() == id) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static String f(Store.Pet pet, String name) {
        String v = pet == null ? null : pet.fields.get(name);
        return v == null ? "" : v;
    }

    private static int n(Store.Pet pet, String name) {
        try {
            return Integer.parseInt(f(pet, name).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** One row of /pet/mypetlist and /pet/allpetlist. */
    private static Map<String, Object> listItem(Store.Pet pet) {
        Map<String, Object> p = new LinkedHashMap<>();
        p.put("petid", String.valueOf(pet.petId));
        p.put("pettype", pet.type);
        p.put("nickname", f(pet, "nikname"));
        p.put("peticon", f(pet, "peticon"));
        p.put("division", f(pet, "division"));
        p.put("position", f(pet, "position"));
        p.put("savetype", f(pet, "savetype"));
        p.put("price", pet.fund);
        return p;
    }

    /** The pet's file as /pet/petinfo answers it: codes as numbers, texts never null. */
    private static Map<String, Object> info(Store.Pet pet) {
        Map<String, Object> p = new LinkedHashMap<>();
        p.put("petId", String.valueOf(pet.petId));
        p.put("type", pet.type);
        for (String name : FIELDS) {
            p.put(name, f(pet, name));
        }
        for (String name : new String[]{"savetype", "gender", "size", "sterilization", "status"}) {
            p.put(name, n(pet, name));
        }
        p.put("divisionId", n(pet, "divisionId"));
        p.put("division", f(pet, "division"));
        return p;
    }
}
