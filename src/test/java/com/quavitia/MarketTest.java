package com.quavitia;

import static com.quavitia.TestSupport.await;
import static com.quavitia.TestSupport.awaitText;
import static com.quavitia.TestSupport.awaitToast;
import static com.quavitia.TestSupport.follow;
import static com.quavitia.TestSupport.hasText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.luck.picture.lib.PickActivity;
import com.quavitia.market.activity.*;
import com.quavitia.market.database.PetDao;
import com.quavitia.protocol.AuctionProtocol;
import com.quavitia.util.PreferenceUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import backend.Backend;
import backend.Store;

/** The auction market (草市): jobs I1–I3 and I7–I16, then the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MarketTest {
    private static final long DAY = 24 * 3600 * 1000L;
    private Backend backend;
    private Store.User me;

    @Before
    public void setUp() {
        backend = TestSupport.backend();
        me = TestSupport.login(backend, "13900000001", "pw123456", "小王");
    }

    // ---- jobs ------------------------------------------------------------------------------------

    /** I2: each qualification step turns done once the user meets it. */
    @Test
    public void qualificationStepsTurnDone() {
        PublishQualificationActivity steps = qualification("000");
        assertEquals(R.drawable.icon_address_neg, image(steps, R.id.iv_location_check));

        steps.findViewById(R.id.iv_authentication_state).performClick();
        Intent auth = shadowOf(steps).getNextStartedActivity();
        assertEquals(AuthenticationActivity.class.getName(), auth.getComponent().getClassName());
        shadowOf(steps).receiveResult(auth, Activity.RESULT_OK, null);
        assertEquals(R.drawable.icon_under_review, image(steps, R.id.iv_authentication_state));

        steps.findViewById(R.id.iv_location_check_state).performClick();
        Intent location = shadowOf(steps).getNextStartedActivity();
        assertEquals(MarketLocationCheckActivity.class.getName(), location.getComponent().getClassName());
        shadowOf(steps).receiveResult(location, Activity.RESULT_OK, null);
        assertEquals(R.drawable.icon_address_pos, image(steps, R.id.iv_location_check));

        steps.findViewById(R.id.iv_deposit_state).performClick();
        Intent deposit = shadowOf(steps).getNextStartedActivity();
        assertEquals(ShopGradeListActivity.class.getName(), deposit.getComponent().getClassName());
        shadowOf(steps).receiveResult(deposit, Activity.RESULT_OK, null);
        assertEquals(R.drawable.icon_deposit_pos, image(steps, R.id.iv_deposit));
    }

    /** I3: the region wheel, address and contact verify the seller's location. */
    @Test
    public void addressCheckVerifiesTheLocation() throws IOException {
        PublishQualificationActivity steps = qualification("000");
        steps.findViewById(R.id.iv_location_check_state).performClick();
        MarketLocationCheckActivity check = follow(steps, MarketLocationCheckActivity.class);
        check.findViewById(R.id.layout_area).performClick();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        await(() -> !text(check, R.id.tv_area).isEmpty());
        type(check, R.id.et_contact_name, "王小");
        type(check, R.id.et_contact_phone, "13900000001");
        type(check, R.id.et_address, "文三路1号");
        check.findViewById(R.id.btn_confirm).performClick();
        await(check::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(check).getResultCode());
        assertEquals("010", call("/auction_v1/checkauth/" + me.userId).get("date").getAsString());
    }

    /** I8: a pet is added with its pictures and video, then edited; both kept as local drafts. */
    @Test
    public void petDraftIsAddedAndEdited() throws IOException {
        String aid = auction(me, 0, 0);
        PreferenceUtils.setPrefString(RuntimeEnvironment.getApplication(), "current_aid", aid);
        PublishPetListActivity list = Robolectric.buildActivity(PublishPetListActivity.class).setup().get();
        list.findViewById(R.id.btn_add_pet).performClick();
        PublishPetDataActivity form = follow(list, PublishPetDataActivity.class);
        choose(form, R.id.pet_sex_layout, 0);
        type(form, R.id.et_pet_age, "2岁");
        choose(form, R.id.health_layout, 0);
        choose(form, R.id.vaccine_layout, 1);
        choose(form, R.id.cfa_layout, 1);
        form.findViewById(R.id.btn_add_video).performClick();
        option("相册");
        pick(form, file("clip.mp4", null));
        form.findViewById(R.id.btn_add_pic).performClick();
        PublishPetIconAndPicActivity media = follow(form, PublishPetIconAndPicActivity.class);
        media.findViewById(R.id.add_pet_icon).performClick();
        option("相册");
        pick(media, file("icon.jpg", Bitmap.CompressFormat.JPEG));
        laidOut(media, R.id.pic_grid_view).getChildAt(0).findViewById(R.id.iv_grid_image).performClick();
        option("相册");
        pick(media, file("photo.jpg", Bitmap.CompressFormat.JPEG));
        media.findViewById(R.id.btn_save).performClick();
        returnTo(form, media);
        type(form, R.id.et_start_price, "500");
        type(form, R.id.et_step_price, "50");
        form.findViewById(R.id.btn_save_pet).performClick();
        await(form::isFinishing);
        returnTo(list, form);
        awaitText(list.findViewById(R.id.publish_pet_list), "年龄：2岁");
        AuctionProtocol.PetDataProtocol draft = new PetDao(list).query(null, null).get(0);
        assertEquals(aid, draft.auctionId);
        assertTrue(draft.pic.startsWith("http://") && draft.videoUrl.endsWith(".mp4"));

        laidOut(list, R.id.publish_pet_list).getChildAt(0).findViewById(R.id.btn_modify).performClick();
        PublishPetDataActivity edit = follow(list, PublishPetDataActivity.class);
        assertEquals("2岁", text(edit, R.id.et_pet_age));
        type(edit, R.id.et_pet_age, "3岁");
        edit.findViewById(R.id.btn_save_pet).performClick();
        await(edit::isFinishing);
        returnTo(list, edit);
        awaitText(list.findViewById(R.id.publish_pet_list), "年龄：3岁");
        assertEquals(1, new PetDao(list).query(null, null).size());
    }

    /** I9: the drafts are published, the review page returns OK, the drafts are gone and the auction is listed. */
    @Test
    public void draftsArePublished() {
        String aid = auction(me, 0, 0, false);
        PreferenceUtils.setPrefString(RuntimeEnvironment.getApplication(), "current_aid", aid);
        PublishPetListActivity list = listWithDrafts(aid, 2);
        list.findViewById(R.id.btn_save_pet).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
        await(() -> shadowOf(list).peekNextStartedActivity() != null);
        PublishUnderReviewActivity review = follow(list, PublishUnderReviewActivity.class);
        review.findViewById(R.id.btn_confirm).performClick();
        returnTo(list, review);

        assertTrue(list.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        assertTrue(new PetDao(list).query(null, null).isEmpty());
        assertEquals(2, call("/auction_v1/auctionpetinfo/" + aid).getAsJsonArray("data").size());
        assertTrue(call("/auction_v1/auctionlist/1").toString().contains(aid));
    }

    // ---- rules -----------------------------------------------------------------------------------

    /** Drafts stay in the local store when the list is left, and a sixth pet is refused. */
    @Test
    public void draftsSurviveLeavingTheListAndASixthPetIsRefused() {
        String aid = auction(me, 0, 0, false);
        listWithDrafts(aid, 4).findViewById(R.id.top_back).performClick();
        PublishPetListActivity list = listWithDrafts(aid, 1);
        assertEquals(5, laidOut(list, R.id.publish_pet_list).getAdapter().getItemCount());

        list.findViewById(R.id.btn_add_more).performClick();
        assertTrue(hasText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "每个拍卖最多5个宠物"));
        assertNull(shadowOf(list).getNextStartedActivity());
    }

    // ---- helpers ---------------------------------------------------------------------------------

    /** The qualification screen as the market's 发布 opens it for the flags checkauth gave. */
    private PublishQualificationActivity qualification(String date) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PublishQualificationActivity.class).putExtra("date", date);
        return Robolectric.buildActivity(PublishQualificationActivity.class, intent).setup().get();
    }

    /** The pet list holding drafts saved through PetDao, shown as it shows them after a pet form returns. */
    private PublishPetListActivity listWithDrafts(String aid, int count) {
        PetDao dao = new PetDao(RuntimeEnvironment.getApplication());
        for (int i = 0; i < count; i++) {
            AuctionProtocol.PetDataProtocol pet = new AuctionProtocol.PetDataProtocol();
            pet.auctionId = aid;
            pet.petSex = 1;
            pet.petAge = (i + 1) + "岁";
            pet.healthState = 1;
            pet.petIcon = "http://www.app-backend.example:30152/upload/icon.jpg";
            pet.pic = "http://www.app-backend.example:30152/upload/a.jpg,http://www.app-backend.example:30152/upload/b.jpg";
            pet.videoUrl = "http://www.app-backend.example:30152/upload/v.mp4";
            pet.startPrice = "500";
            pet.stepPrice = "50";
            dao.insert(pet);
        }
        PublishPetListActivity list = Robolectric.buildActivity(PublishPetListActivity.class).setup().get();
        list.findViewById(R.id.btn_add_pet).performClick();
        shadowOf(list).receiveResult(shadowOf(list).getNextStartedActivity(), Activity.RESULT_OK, null);
        return list;
    }

    /** The screen that started another for a result gets what it set when it finished. */
    private static void returnTo(Activity caller, Activity callee) {
        shadowOf(caller).receiveResult(callee.getIntent(), shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
    }

    /** An auction of one cat with its pet published, starting in the given days (0: running now). */
    private String auction(Store.User seller, int startInDays, int freeship) {
        return auction(seller, startInDays, freeship, true);
    }

    private String auction(Store.User seller, int startInDays, int freeship, boolean withPet) {
        Calendar start = Calendar.getInstance();
        start.add(Calendar.DAY_OF_MONTH, startInDays);
        String day = new SimpleDateFormat("yyyy-M-d").format(start.getTime());
        String aid = call("/auction_v1/newauction", "current_aid", "", "userid", seller.userId, "title", "英短宝宝",
                "coverimage", "", "memo", "健康活泼", "species", "1", "division", "101", "deadlineprice", "800",
                "startdate", day, "auctiontime", "24", "tradedate", day, "delivertype", "1", "freeship", String.valueOf(freeship))
                .get("auctionid").getAsString();
        if (withPet) {
            call("/auction_v1/newpet", "userid", seller.userId, "auctionid", aid, "cfa", "0", "healthstatus", "1", "petage", "2岁",
                    "gender", "1", "peticon", "", "startprice", "500", "stepprice", "50", "vaccine", "0", "pic", "", "vediourl", "", "webUrl", "");
        }
        return aid;
    }

    /** Posts to the market's stand-in as the app does. */
    private static JsonObject call(String path, String... pairs) {
        try {
            StringBuilder form = new StringBuilder();
            for (int i = 0; i + 1 < pairs.length; i += 2) {
                form.append(i > 0 ? "&" : "").append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
            }
            HttpURLConnection c = (HttpURLConnection) new URL("http://www.market.example:30153" + path).openConnection();
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.toString().getBytes(StandardCharsets.UTF_8));
            }
            try (InputStream in = c.getInputStream()) {
                byte[] body = new byte[1 << 16];
                int n = 0, r;
                while ((r = in.read(body, n, body.length - n)) > 0) {
                    n += r;
                }
                return Backend.GSON.fromJson(new String(body, 0, n, StandardCharsets.UTF_8), JsonObject.class);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A file to pick: a small picture, or a few bytes standing for a video. */
    private static File file(String name, Bitmap.CompressFormat format) throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            if (format == null) {
                out.write(new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p'});
            } else {
                Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(format, 90, out);
            }
        }
        return file;
    }

    /** The file chosen in the system picker that the picker stand-in opened for the screen. */
    private static void pick(Activity screen, File file) {
        PickActivity picker = follow(screen, PickActivity.class);
        Intent chooser = shadowOf(picker).getNextStartedActivityForResult().intent;
        shadowOf(picker).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        await(picker::isFinishing);
    }

    /** Taps the option with this text in the bottom sheet (IOSBottomDialog) that is showing. */
    private static void option(String text) {
        View row = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
        row.performClick();
    }

    /** Opens the drop-down of a form row and picks the entry at the position. */
    private static void choose(Activity screen, int row, int position) {
        screen.findViewById(row).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView list = find(popup.getContentView(), ListView.class);
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    private static View find(View root, String text) {
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static <T extends View> T find(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static RecyclerView laidOut(Activity activity, int id) {
        RecyclerView list = activity.findViewById(id);
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 2000);
        return list;
    }

    private static void type(Activity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static int image(Activity activity, int id) {
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }
}
