/*
 * Drives the pet-file screens end to end in Robolectric against an in-process backend, then checks
 * both what the screens show and what the backend's store holds afterward. Each test starts from a
 * fresh backend with one logged-in user. Pets and posts are usually seeded straight into that
 * store, and a pause and resume makes a screen load them again. The private helpers act like a
 * user: they tap rows, answer pop-up lists, hand results back from the picker and breed screens,
 * and drag region wheels. Some tests read a screen's private fields by reflection to know when a
 * load or pick has finished.
 */
package com.quavitia;

import static com.quavitia.TestSupport.type;
import static com.quavitia.TestSupport.await;
import static com.quavitia.TestSupport.awaitText;
import static com.quavitia.TestSupport.awaitToast;
import static com.quavitia.TestSupport.follow;
import static com.quavitia.TestSupport.hasText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.luck.picture.lib.PickActivity;
import com.quavitia.market.activity.PetTypeActivity;
import com.quavitia.newpetcircle.activity.PostDetailActivity;
import com.quavitia.newpetfile.AddPetHouseActivity;
import com.quavitia.newpetfile.AddStaryPetActivity;
import com.quavitia.newpetfile.ChangePetDetailActivity;
import com.quavitia.newpetfile.ChangeStrayDetailActivity;
import com.quavitia.newpetfile.FileMassageActivity;
import com.quavitia.newpetfile.FileMassageOterActivity;
import com.quavitia.newpetfile.PersonDataNewActivity;
import com.quavitia.newpetfile.PetFileActivity;
import com.quavitia.view.wheel_view_widget.WheelView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import backend.Backend;
import backend.Store;

/** Pet files (issue 7, F1–F6) and another user's page (B13), from PetFileActivity as the personal centre opens it. */
@RunWith(RobolectricTestRunner.class)

public class PetFilesTest {
    /**
     * Fresh for each test, so the store starts empty, and an assertion can take the first pet or
     * upload as the one just made.
     */
    private Backend backend;
    /**
     * The logged-in user, who owns the pets these tests create unless another owner is passed to
     * pet().
     */
    private Store.User me;

    @Before
    public void setUp() {
        backend = TestSupport.backend();
        // Runs before every test, so all screens act as this user.
        me = TestSupport.login(backend, "13900000001", "123456", "小明");
    }

    /** F1: no pets shows the empty note; pets made meanwhile show on return, house and stray lists apart. */
    @Test
    public void myPetFilesListHouseAndStrayPets() throws Exception {
        ActivityController<PetFileActivity> controller = Robolectric.buildActivity(PetFileActivity.class).setup();
        PetFileActivity files = controller.get();
        // Waits for the empty-list note before any pet exists.
        await(() -> files.findViewById(R.id.rl_pet_file).getVisibility() == View.VISIBLE);

        // Both pets are put into the store after the screen has loaded, so they can only appear
        // once it reloads.
        pet(me, 1, "咪咪", 103);
        pet(me, 2, "", 201);
        // The pause and resume pair is what makes the already open list fetch again.
        controller.pause().resume();
        awaitText(files.findViewById(R.id.lv_pet_file), "咪咪");
        assertTrue(hasText(files.findViewById(R.id.lv_pet_file), "布偶猫"));
        assertEquals(View.GONE, files.findViewById(R.id.rl_pet_file).getVisibility());

        files.findViewById(R.id.bt_stray_pet).performClick();
        // The stray has no name, so its street, which pet() sets only for type 2, is what
        // identifies its row.
        awaitText(files.findViewById(R.id.lv_pet_file_stary), "人民路12号");
        assertEquals(View.VISIBLE, files.findViewById(R.id.tv_add_stray_pet).getVisibility());
        assertEquals(View.GONE, files.findViewById(R.id.lv_pet_file).getVisibility());
    }

    /** F2: a house pet with cover, breed, choices and texts is uploaded, saved and listed. */
    @Test
    public void addHousePet() throws Exception {
        ActivityController<PetFileActivity> controller = Robolectric.buildActivity(PetFileActivity.class).setup();
        controller.get().findViewById(R.id.tv_add_new_pet).performClick();
        AddPetHouseActivity add = follow(controller.get(), AddPetHouseActivity.class);
        pickCover(add);
        // Choice positions are zero-based and stored one higher: gender position 1 becomes "2",
        // shape 2 becomes "3", sterilization 1 becomes "2" and insect 0 becomes "1", as the
        // assertions below check.
        choose(add, R.id.ll_pet_gender, 1);
        pickBreed(add, R.id.ll_pet_varieties, 2);
        type(add, R.id.et_pet_name, "咪咪");
        choose(add, R.id.ll_pet_shape, 2);
        type(add, R.id.et_pet_hair_color, "白色");
        type(add, R.id.et_pet_vaccine, "已打三针");
        type(add, R.id.et_pet_description, "粘人 爱睡觉");
        type(add, R.id.et_pet_essage, "我是小公主");
        choose(add, R.id.ll_pet_sterilization, 1);
        choose(add, R.id.ll_pet_insect, 0);
        // Captured before submitting so the uploaded byte count can be compared with the file the
        // picker returned.
        File picked = new File((String) ((List<?>) field(add, "coverResult")).get(0));
        add.findViewById(R.id.tv_add_house_pet).performClick();
        awaitToast("添加成功");
        assertTrue(add.isFinishing());

        // The store was empty, so the only pet is the one this screen saved.
        Store.Pet pet = backend.store.pets.values().iterator().next();
        assertEquals(me.userId, pet.userId);
        assertEquals(1, pet.type);
        // Texts are stored URL-encoded as UTF-8, so the expected value is encoded the same way
        // rather than compared raw.
        assertEquals(URLEncoder.encode("咪咪", "UTF-8"), pet.fields.get("nikname"));
        assertEquals("布偶猫", pet.fields.get("division"));
        assertEquals("2", pet.fields.get("gender"));
        assertEquals("3", pet.fields.get("size"));
        assertEquals("2", pet.fields.get("sterilization"));
        assertEquals("1", pet.fields.get("repellent"));
        assertEquals(URLEncoder.encode("粘人 爱睡觉", "UTF-8"), pet.fields.get("characters"));
        Store.Upload cover = backend.store.uploads.values().iterator().next();
        // The saved icon address must end with the id of the upload, which ties the pet to the
        // cover sent before it.
        assertTrue(pet.fields.get("peticon").endsWith("/upload/" + cover.id));
        // Checks that the upload is not empty and that its length equals the picked JPEG, so the
        // whole file was sent.
        assertTrue(cover.bytes.length > 0 && cover.bytes.length == picked.length());

        controller.pause().resume();
        awaitText(controller.get().findViewById(R.id.lv_pet_file), "咪咪");
    }

    /** F3: a stray with rescue type, a region from the wheels and a street is saved and shown in the stray list. */
    @Test
    public void addStrayPet() throws Exception {
        ActivityController<PetFileActivity> controller = Robolectric.buildActivity(PetFileActivity.class).setup();
        PetFileActivity files = controller.get();
        files.findViewById(R.id.bt_stray_pet).performClick();
        files.findViewById(R.id.tv_add_stray_pet).performClick();
        AddStaryPetActivity add = follow(files, AddStaryPetActivity.class);
        pickCover(add);
        choose(add, R.id.ll_pet_gender, 0);
        pickBreed(add, R.id.ll_pey_varieties, 4);
        // For a stray, rescue position 1 is stored as savetype "2", and sterilization position 0
        // as "1".
        choose(add, R.id.ll_pet_rescue, 1);
        choose(add, R.id.ll_pet_shape, 1);
        type(add, R.id.et_pet_hair_color, "橘色");
        type(add, R.id.et_pet_vaccine, "未接种");
        type(add, R.id.et_pet_description, "胆小");
        choose(add, R.id.ll_pey_sterilization, 0);
        add.findViewById(R.id.ll_pey_position).performClick();
        // The region picker is the latest dialog the screen opened, as a support AlertDialog whose
        // wheels sit inside it.
        android.support.v7.app.AlertDialog area = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        // Moves only the province wheel one item; the city and county wheels are left where they
        // settle after it.
        drag((WheelView) area.findViewById(R.id.id_province), 1);
        area.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the confirm handler's posted work run before the position label is read.
        ShadowLooper.idleMainLooper();
        assertTrue(hasText(add.findViewById(R.id.tv_pet_position), "天津市天津市和平区"));
        type(add, R.id.et_pet_hair_position, "南京路8号");
        choose(add, R.id.ll_pet_insect, 1);
        type(add, R.id.et_pet_essage, "求领养");
        add.findViewById(R.id.tv_add_stray_pet).performClick();
        awaitToast("添加成功");

        Store.Pet pet = backend.store.pets.values().iterator().next();
        assertEquals(2, pet.type);
        assertEquals("2", pet.fields.get("savetype"));
        assertEquals("1", pet.fields.get("sterilization"));
        // Province and county are stored as separate fields, although the label joins province,
        // city and county into one line.
        assertEquals("天津市", pet.fields.get("province"));
        assertEquals("和平区", pet.fields.get("county"));
        assertEquals("中华田园猫", pet.fields.get("division"));

        controller.pause().resume();
        // Stray rows show the street typed in the form.
        awaitText(files.findViewById(R.id.lv_pet_file_stary), "南京路8号");
    }

    /** F4: the file shows the header, the album from the pet's posts (a tap opens the post) and the about page. */
    @Test
    public void viewHousePetFile() throws Exception {
        // The icon below is a real 160 by 160 PNG in the uploads map, so the header image can
        // decode and get a drawable.
        Store.Pet pet = pet(me, 1, "咪咪", 103);
        Store.Upload icon = new Store.Upload();
        icon.id = "icon.png";
        icon.contentType = "image/png";
        java.io.ByteArrayOutputStream png = new java.io.ByteArrayOutputStream();
        Bitmap.createBitmap(160, 160, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        icon.bytes = png.toByteArray();
        backend.store.uploads.put(icon.id, icon);
        pet.fields.put("peticon", "http://www.app-backend.example:30152/upload/icon.png");
        Store.Post post = new Store.Post();
        post.postId = backend.store.nextId();
        post.userId = me.userId;
        post.petId = pet.petId;
        // Post text is stored URL-encoded, the same way the backend stores pet texts.
        post.text = URLEncoder.encode("晒太阳", "UTF-8");
        post.pics.add("http://www.app-backend.example:30152/upload/none.jpg");
        // The time is parsed in the default time zone; the album shows it as a day number and a
        // month word, which the check after it relies on.
        post.createdate = new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm").parse("2017-10-18 09:30").getTime();
        backend.store.posts.put(post.postId, post);

        FileMassageActivity file = openFile(FileMassageActivity.class);
        awaitText(file.findViewById(R.id.tv_autograph), "我是小公主");
        // The viewer owns this pet, so the edit control is visible; compare the other user's page,
        // where it is hidden.
        assertEquals(View.VISIBLE, file.findViewById(R.id.file_massage_edit_layout).getVisibility());
        await(() -> ((android.widget.ImageView) file.findViewById(R.id.iv_pet_vague)).getDrawable() != null);
        ListView album = file.findViewById(R.id.pet_file_lv);
        awaitText(album, "晒太阳");
        assertTrue(hasText(album, "18") && hasText(album, "十月"));
        // Tapping the first album row must start the post screen, with the post id as a string and
        // the house pet type 1.
        album.performItemClick(null, 0, 0);
        Intent open = shadowOf(file).getNextStartedActivity();
        assertEquals(PostDetailActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(String.valueOf(post.postId), open.getStringExtra("postId"));
        assertEquals(1, open.getIntExtra("petType", 0));

        file.findViewById(R.id.rb_house_about).performClick();
        // The about page is built only after its tab is chosen, so the test waits for one of its
        // views and then searches the whole root view.
        await(() -> file.findViewById(R.id.pet_type) != null);
        View about = file.findViewById(R.id.pet_type).getRootView();
        awaitText(about, "品种：布偶猫");
        assertTrue(hasText(about, "性别：母") && hasText(about, "绝育：已绝育") && hasText(about, "粘人"));
    }

    /** F5: a new name and cover are saved through /pet/newpet and shown after. */
    @Test
    public void editHousePet() throws Exception {
        Store.Pet pet = pet(me, 1, "咪咪", 103);
        // Snapshot of every field, used later to prove the edit changed only the name and the
        // icon.
        Map<String, String> before = new HashMap<>(pet.fields);
        ActivityController<PetFileActivity> files = Robolectric.buildActivity(PetFileActivity.class).setup();
        awaitText(files.get().findViewById(R.id.lv_pet_file), "咪咪");
        ((ListView) files.get().findViewById(R.id.lv_pet_file)).performItemClick(null, 0, 0);
        FileMassageActivity file = follow(files.get(), FileMassageActivity.class);
        // Waits for the album adapter, so the file has loaded before the edit screen opens from
        // it.
        await(() -> ((ListView) file.findViewById(R.id.pet_file_lv)).getAdapter() != null);
        file.findViewById(R.id.file_massage_edit_layout).performClick();
        ChangePetDetailActivity edit = follow(file, ChangePetDetailActivity.class);
        awaitText(edit.findViewById(R.id.et_pet_name), "咪咪");
        pickCover(edit);
        type(edit, R.id.et_pet_name, "大咪");
        edit.findViewById(R.id.tv_add_house_pet).performClick();
        awaitToast("修改成功");
        assertTrue(edit.isFinishing());

        assertEquals(URLEncoder.encode("大咪", "UTF-8"), pet.fields.get("nikname"));
        // Only one upload exists, the new cover, so its id must end the saved icon address.
        assertTrue(pet.fields.get("peticon").endsWith("/upload/" + backend.store.uploads.keySet().iterator().next()));
        // After removing the two edited keys, every other field must match its old value, so the
        // edit sent the full record back.
        before.keySet().removeAll(java.util.Arrays.asList("nikname", "peticon"));
        for (Map.Entry<String, String> e : before.entrySet()) {
            assertEquals(e.getKey(), e.getValue(), pet.fields.get(e.getKey()));
        }
        files.pause().resume();
        awaitText(files.get().findViewById(R.id.lv_pet_file), "大咪");
    }

    /** F6: a stray's new rescue type and region are saved; its file also shows the adoption notes. */
    @Test
    public void editStrayPet() throws Exception {
        Store.Pet pet = pet(me, 2, "", 201);
        // A region set up front, so the edit screen can be checked for showing the stored region
        // before any change.
        pet.fields.put("province", "上海市");
        pet.fields.put("city", "上海市");
        pet.fields.put("county", "黄浦区");
        FileMassageOterActivity file = openFile(FileMassageOterActivity.class);
        // The adoption-notes tab is checked after the looper has run, since switching pages
        // happens on the main thread.
        file.findViewById(R.id.rb_stary_adopt).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(hasText(file.findViewById(R.id.vp_file_massage), "领养须知"));
        await(() -> ((ListView) file.findViewById(R.id.pet_file_lv)).getAdapter() != null);
        file.findViewById(R.id.file_massage_edit_layout).performClick();
        ChangeStrayDetailActivity edit = follow(file, ChangeStrayDetailActivity.class);
        awaitText(edit.findViewById(R.id.tv_pet_position), "上海市上海市黄浦区");
        assertTrue(hasText(edit.findViewById(R.id.tv_pet_sterilization), "已绝育"));
        choose(edit, R.id.ll_pet_rescue, 1);
        edit.findViewById(R.id.ll_pey_position).performClick();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        edit.findViewById(R.id.tv_add_stray_pet).performClick();
        awaitToast("修改成功");

        assertEquals("2", pet.fields.get("savetype"));
        assertEquals("北京市", pet.fields.get("province"));
        assertEquals("东城区", pet.fields.get("county"));
        // Sterilization and position were not touched in the form, so they must keep the values
        // pet() gave them.
        assertEquals("2", pet.fields.get("sterilization"));
        assertEquals("人民路12号", pet.fields.get("position"));
    }

    /** B13: another user's page from the post's avatar: profile, follow state, follow, their pets (files read-only). */
    @Test
    public void anotherUsersPage() throws Exception {
        // A second account owns the pets and the post; the logged-in user only views them.
        Store.User other = backend.store.addUser("13900000002", "123456", "阿花");
        Store.Pet cat = pet(other, 1, "团子", 101);
        pet(other, 2, "", 201);
        Store.Post post = new Store.Post();
        post.postId = backend.store.nextId();
        post.userId = other.userId;
        post.petId = cat.petId;
        post.pics.add("http://www.app-backend.example:30152/upload/none.jpg");
        post.createdate = backend.now();
        backend.store.posts.put(post.postId, post);

        // The post screen is opened directly with the same extras the album tap sends.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PostDetailActivity.class)
                .putExtra("postId", String.valueOf(post.postId)).putExtra("petType", 1);
        PostDetailActivity detail = Robolectric.buildActivity(PostDetailActivity.class, intent).setup().get();
        // Waits until the post screen holds its loaded model, so the avatar tap has an author to
        // open.
        await(() -> field(detail, "postDetailModel") != null);
        detail.findViewById(R.id.iv_head).performClick();
        PersonDataNewActivity page = follow(detail, PersonDataNewActivity.class);
        View root = page.findViewById(android.R.id.content);
        awaitText(root, "阿花");
        awaitText(root, "团子");
        // The street comes from the other user's stray, so both of their pets are listed on the
        // page.
        assertTrue(hasText(root, "人民路12号") && hasText(root, "Lv.0"));
        // The spaces are part of the label the unfollowed state shows, and must match exactly.
        assertTrue(hasText(page.findViewById(R.id.tv_concern_state), " 关注 "));

        page.findViewById(R.id.concern_layout).performClick();
        awaitText(page.findViewById(R.id.tv_concern_state), "已关注");
        // One follow record, with the logged-in user as fan, proves the tap reached the backend.
        assertEquals(1, backend.store.follows.size());
        assertEquals(me.userId, backend.store.follows.get(0).fanId);
        // A second page built from the same intent must read the follow state back from the
        // backend, not from the first page's label.
        PersonDataNewActivity again = Robolectric.buildActivity(PersonDataNewActivity.class, page.getIntent()).setup().get();
        awaitText(again.findViewById(R.id.tv_concern_state), "已关注");

        android.support.v7.widget.RecyclerView pets = page.findViewById(R.id.pet_recycler_view);
        pets.findViewHolderForAdapterPosition(0).itemView.performClick();
        FileMassageActivity file = follow(page, FileMassageActivity.class);
        // The viewer does not own this pet, so its file opens without the edit control.
        assertEquals(View.GONE, file.findViewById(R.id.file_massage_edit_layout).getVisibility());
    }

    /** Rules: a required field left empty is refused before anything is sent; an edit of one field, after a cover pick given up, keeps the others. */
    @Test
    public void emptyFieldRefusedAndEditKeepsOtherFields() throws Exception {
        AddPetHouseActivity add = Robolectric.buildActivity(AddPetHouseActivity.class).setup().get();
        pickCover(add);
        add.findViewById(R.id.tv_add_house_pet).performClick();
        // The cover alone is not enough: the first missing choice, gender, is refused with a
        // message.
        awaitToast("请选择宠物性别");
        // Runs the main looper a second ahead, so any delayed send would have reached the store
        // before the empty check.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(backend.store.uploads.isEmpty() && backend.store.pets.isEmpty());

        Store.Pet pet = pet(me, 1, "咪咪", 103);
        Map<String, String> before = new HashMap<>(pet.fields);
        ChangePetDetailActivity edit = Robolectric.buildActivity(ChangePetDetailActivity.class,
                new Intent().putExtra("petid", String.valueOf(pet.petId))).setup().get();
        awaitText(edit.findViewById(R.id.et_pet_vaccine), "已打三针");
        edit.findViewById(R.id.add_cover).performClick();
        PickActivity picker = follow(edit, PickActivity.class);
        // Cancels the system picker with no data, so the cover is not replaced.
        shadowOf(picker).receiveResult(shadowOf(picker).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        type(edit, R.id.et_pet_vaccine, "已打四针");
        edit.findViewById(R.id.tv_add_house_pet).performClick();
        awaitToast("修改成功");
        before.put("vaccines", "已打四针");
        // The whole map must equal the old one with only vaccines changed; a kept icon means no
        // upload was made.
        assertEquals(before, pet.fields);
        assertTrue(backend.store.uploads.isEmpty());
    }

    // ---- helpers ---------------------------------------------------------------------------

    /** A pet in the stand-in as /pet/newpet stores it (texts URL-encoded). */
    private Store.Pet pet(Store.User owner, int type, String name, int divisionId) throws Exception {
        Store.Pet pet = new Store.Pet();
        pet.petId = backend.store.nextId();
        pet.userId = owner.userId;
        pet.type = type;
        // Flat key and value pairs read two at a time below, so the array must have an even
        // length. Only a stray (type 2) gets a street and savetype "1". speciesid is integer
        // division: 103 gives "1" and 201 gives "2".
        String[] f = {"nikname", URLEncoder.encode(name, "UTF-8"), "peticon", "http://www.app-backend.example:30152/upload/old.jpg",
                "gender", "2", "size", "2", "haircolor", "白色", "vaccines", "已打三针", "repellent", "2", "sterilization", "2",
                "characters", URLEncoder.encode("粘人", "UTF-8"), "signature", URLEncoder.encode("我是小公主", "UTF-8"), "memo", "",
                "position", type == 2 ? "人民路12号" : "",
                "province", "", "city", "", "county", "", "savetype", type == 2 ? "1" : "", "status", "1",
                "divisionId", String.valueOf(divisionId), "speciesid", String.valueOf(divisionId / 100)};
        for (int i = 0; i < f.length; i += 2) {
            pet.fields.put(f[i], f[i + 1]);
        }
        // The breed name comes from the backend's divisions data; an id that matches no entry
        // leaves the division field out.
        for (com.google.gson.JsonElement d : backend.data.getAsJsonArray("divisions")) {
            if (d.getAsJsonObject().get("divisionid").getAsInt() == divisionId) {
                pet.fields.put("division", d.getAsJsonObject().get("division").getAsString());
            }
        }
        backend.store.pets.put(pet.petId, pet);
        return pet;
    }

    /** Opens the only pet's file from PetFileActivity's list of its kind. */
    private <T extends Activity> T openFile(Class<T> kind) {
        PetFileActivity files = Robolectric.buildActivity(PetFileActivity.class).setup().get();
        // The stray file screen is the only kind found in the stray list; any other kind uses the
        // house list.
        boolean stray = kind == FileMassageOterActivity.class;
        if (stray) {
            files.findViewById(R.id.bt_stray_pet).performClick();
        }
        ListView list = files.findViewById(stray ? R.id.lv_pet_file_stary : R.id.lv_pet_file);
        // Taps only once the adapter reports more than one row.
        await(() -> list.getAdapter() != null && list.getAdapter().getCount() > 1);
        list.performItemClick(null, 0, 0);
        return follow(files, kind);
    }

    /** Taps the cover, and answers the system picker the picker stand-in opens with a photo. */
    private void pickCover(Activity screen) throws Exception {
        screen.findViewById(R.id.add_cover).performClick();
        PickActivity picker = follow(screen, PickActivity.class);
        // The uptime in the name gives each pick its own file, so a second pick in one test writes
        // a new photo.
        File photo = new File(screen.getCacheDir(), "photo" + SystemClock.uptimeMillis() + ".jpg");
        Bitmap bitmap = Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888);
        // A solid colour fill, so the compressed JPEG has real content and a length above zero.
        bitmap.eraseColor(0xff66aa33);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The picker screen starts a system chooser for a result; answering that request with the
        // file URI is what completes the pick.
        Intent chooser = shadowOf(picker).getNextStartedActivityForResult().intent;
        shadowOf(picker).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // The pick is done only when the screen's own cover list holds an entry; an error is
        // raised if the screen has no such field.
        await(() -> !((List<?>) field(screen, "coverResult")).isEmpty());
    }

    /** Taps a choice row and picks the item at the position in the pop-up list. */
    private static void choose(Activity screen, int rowId, int position) {
        screen.findViewById(rowId).performClick();
        // The pop-up is the latest one the application shadow recorded, so the row tap must be
        // what opened it.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView list = (ListView) popup.getContentView().findViewById(android.R.id.list) != null
                ? (ListView) popup.getContentView().findViewById(android.R.id.list) : findList(popup.getContentView());
        // The position is also passed as the row id.
        list.performItemClick(null, position, position);
    }

    /**
     * Depth-first search returning the first ListView in child order, or null when the tree has
     * none.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) {
            return (ListView) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                ListView found = findList(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Opens the breed picker from the row, picks the cat breed at the position and hands the result back. */
    private static void pickBreed(Activity screen, int rowId, int position) {
        screen.findViewById(rowId).performClick();
        PetTypeActivity breeds = follow(screen, PetTypeActivity.class);
        ListView names = breeds.findViewById(R.id.name_listview);
        // Breed names load asynchronously; waiting for more rows than the position keeps the tap
        // from landing on a missing row.
        await(() -> names.getAdapter().getCount() > position);
        names.performItemClick(null, position, position);
        // Picking a breed must close the breed screen.
        assertTrue(breeds.isFinishing());
        // The result is handed back by hand, matched by the breed screen's intent, with the code
        // and data that screen set.
        shadowOf(screen).receiveResult(breeds.getIntent(), shadowOf(breeds).getResultCode(), shadowOf(breeds).getResultIntent());
    }


    /** Drags the wheel up by the given number of items, slowly, and lets it settle. */
    private static void drag(WheelView wheel, int items) {
        // One item is taken as 40 density-independent pixels; with density 1 and one item, the
        // finger goes from 300 to 260 in ten moves of 4 pixels, 100 ms apart.
        float step = 40 * wheel.getResources().getDisplayMetrics().density;
        long t = SystemClock.uptimeMillis();
        float y = 300;
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 50, y, 0));
        for (int i = 1; i <= 10; i++) {
            wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 100, MotionEvent.ACTION_MOVE, 50, y - step * items * i / 10, 0));
        }
        // A final move at the end point, 900 ms after the last step, so the lift adds no further
        // movement.
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 2000, MotionEvent.ACTION_MOVE, 50, y - step * items, 0));
        wheel.dispatchTouchEvent(MotionEvent.obtain(t, t + 2100, MotionEvent.ACTION_UP, 50, y - step * items, 0));
        // Runs two seconds of main-looper time so the wheel's scroll and any linked wheels settle
        // before the dialog is read.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
    }

    /** A screen's private field (to wait for what it holds). */
    private static Object field(Object owner, String name) throws Exception {
        // Only fields declared on the runtime class itself are found; a field declared in a
        // superclass raises NoSuchFieldException.
        java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }
}
