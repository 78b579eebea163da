/*
 * Drives the auction market screens end to end under Robolectric, against a backend object built
 * fresh for each test and reached both through the app and through direct form posts. Each test
 * seeds server state with helpers such as auction, draft, bid, qualify and address, walks the
 * screens with taps and typed text, then checks the UI, the local PetDao drafts, the users' gold
 * and the server's JSON replies. Screen changes are followed through started intents, and results
 * go back by hand with returnTo, because nothing here starts or finishes activities for real. The
 * shared state is the backend, the logged-in user me and the app's preferences (userId,
 * current_aid), so the order of seeding and navigation matters.
 */
package com.quavitia;

import static com.quavitia.TestSupport.awaitText;
import static com.quavitia.TestSupport.await;
import static com.quavitia.TestSupport.laidOut;
import static com.quavitia.TestSupport.text;
import static com.quavitia.TestSupport.type;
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
import android.os.Environment;
import android.provider.MediaStore;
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
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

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
public class MarketTest {
    /**
     * One day in milliseconds: 24 × 3,600 × 1,000 = 86,400,000. Advancing the backend clock by 2 ×
     * DAY moves past a 24-hour auction that started today, so it counts as ended.
     */
    private static final long DAY = 24 * 3600 * 1000L;
    /**
     * Rebuilt in setUp, so no test sees another test's users, auctions or bids.
     */
    private Backend backend;
    /**
     * The logged-in user. Tests change its gold directly to set up or check balances, since the
     * backend reads the same object.
     */
    private Store.User me;

    @Before
    public void setUp() {
        // Order matters: login needs the backend instance, and every helper that posts or reads
        // backend.store depends on it.
        backend = TestSupport.backend();
        me = TestSupport.login(backend, "13900000001", "pw123456", "小王");
    }

    // ---- jobs ------------------------------------------------------------------------------------

    /** I1: 发布 asks to accept the market agreement once, then sends a user who meets nothing to the qualification steps. */
    @Test
    public void publishingStartsWithTheAgreement() {
        // Starts from the home screen, so each run goes through the real entry point and the user
        // logged in by setUp.
        MarketMainActivity market = market();
        market.findViewById(R.id.publish).performClick();
        // The agreement is only shown after an asynchronous check, so the test waits until a
        // dialog exists and is showing.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        android.app.AlertDialog agreement = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(hasText(agreement.getWindow().getDecorView(), "草市用户协议"));
        agreement.findViewById(R.id.btn_agreement).performClick();
        // The next screen is only started after the agreement is recorded, so the test waits for a
        // started intent before reading it.
        await(() -> shadowOf(market).peekNextStartedActivity() != null);
        Intent next = shadowOf(market).getNextStartedActivity();
        assertEquals(PublishQualificationActivity.class.getName(), next.getComponent().getClassName());
        // The qualification screen gets the state of its steps as the string extra "date"; for a
        // user who has met nothing the test expects "000".
        assertEquals("000", next.getStringExtra("date"));
        assertFalse(agreement.isShowing());
        // The acceptance must also reach the server, which agreementcheck confirms.
        assertTrue(call("/auction_v1/agreementcheck/" + me.userId).get("success").getAsBoolean());
    }

    /** I2: each qualification step turns done once the user meets it. */
    @Test
    public void qualificationStepsTurnDone() {
        PublishQualificationActivity steps = qualification();
        // Compares the resource id the drawable was created from, so the location row starts with
        // its not-yet-met icon.
        assertEquals(R.drawable.icon_address_neg, image(steps, R.id.iv_location_check));

        steps.findViewById(R.id.iv_authentication_state).performClick();
        Intent auth = shadowOf(steps).getNextStartedActivity();
        assertEquals(AuthenticationActivity.class.getName(), auth.getComponent().getClassName());
        // Each step screen is answered with RESULT_OK by hand, and the qualification screen must
        // redraw that row's icon in its result handler.
        shadowOf(steps).receiveResult(auth, Activity.RESULT_OK, null);
        // Real-name verification turns to an under-review icon, not a done icon, after its screen
        // returns OK.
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
        // The deposit step is tapped on iv_deposit_state, but its done icon is read from
        // iv_deposit.
        assertEquals(R.drawable.icon_deposit_pos, image(steps, R.id.iv_deposit));
    }

    /** I3: the region wheel, address and contact verify the seller's location. */
    @Test
    public void addressCheckVerifiesTheLocation() throws IOException {
        PublishQualificationActivity steps = qualification();
        steps.findViewById(R.id.iv_location_check_state).performClick();
        MarketLocationCheckActivity check = follow(steps, MarketLocationCheckActivity.class);
        // Opens the region wheel. Confirming it without scrolling takes the wheel's default
        // region, so tv_area only has to become non-empty.
        check.findViewById(R.id.layout_area).performClick();
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        await(() -> !text(check, R.id.tv_area).isEmpty());
        type(check, R.id.et_contact_name, "王小");
        type(check, R.id.et_contact_phone, "13900000001");
        type(check, R.id.et_address, "文三路1号");
        check.findViewById(R.id.btn_confirm).performClick();
        // The success message comes from the server reply, and the screen only finishes after this
        // dialog is confirmed.
        TestSupport.confirmDialog("地址认证成功");
        await(check::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(check).getResultCode());
        // After the address check the server's checkauth reply carries date "010", where it was
        // "000" in the agreement test.
        assertEquals("010", call("/auction_v1/checkauth/" + me.userId).get("date").getAsString());
    }

    /** I7: a qualified seller creates an auction; its id is kept as current_aid and the pet list opens. */
    @Test
    public void auctionIsCreated() throws IOException {
        // A 流拍价 of 1000 is above the breed minimum of 800 that auctionForm waits for, so the
        // server accepts it.
        PublishAuctionDataActivity form = auctionForm("1000");
        form.findViewById(R.id.btn_next).performClick();
        await(() -> shadowOf(form).peekNextStartedActivity() != null);
        assertEquals(PublishPetListActivity.class.getName(), shadowOf(form).getNextStartedActivity().getComponent().getClassName());
        // The first entry of my auction list is the one just made, because the backend is fresh
        // for each test.
        JsonObject auction = call("/auction_v1/myauctionlist/" + me.userId).getAsJsonArray("data").get(0).getAsJsonObject();
        // The pet screens read current_aid from preferences to know which auction they add to, so
        // the form has to store the server's id.
        assertEquals(auction.get("auctionid").getAsString(), PreferenceUtils.getPrefString(form, "current_aid", ""));
        assertEquals("英短宝宝", auction.get("title").getAsString());
        assertEquals("英国短毛猫", auction.get("division").getAsString());
        assertEquals(1000, auction.get("deadlineprice").getAsInt());
        // These values come from auctionForm: auction time option 0 gives 24 hours, and
        // free-shipping option 1 is stored as freeship 0.
        assertEquals(24, auction.get("auctiontime").getAsInt());
        assertEquals(0, auction.get("freeship").getAsInt());
        // The cover picked from cache must have been uploaded, so the server stores an http URL
        // and not a local path.
        assertTrue(auction.get("coverimage").getAsString().startsWith("http://"));
    }

    /** I8: a pet is added with its icon (camera and crop), pictures and video, then edited (a picture added, a vaccine certificate photographed); kept as a local draft. */
    @Test
    public void petDraftIsAddedAndEdited() throws IOException {
        // Camera and storage permissions are granted first, so that the screens open the camera
        // and picker instead of asking for permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        String aid = auction(me, 0, 0);
        // The pet list reads its auction id from this preference, just as it would after the
        // auction form.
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
        // The video button opens a bottom sheet; the album option leads through the picker to a
        // file whose eight bytes are all the app checks here.
        option("相册");
        pick(form, file("clip.mp4", null));
        form.findViewById(R.id.btn_add_pic).performClick();
        PublishPetIconAndPicActivity media = follow(form, PublishPetIconAndPicActivity.class);
        media.findViewById(R.id.add_pet_icon).performClick();
        option("拍照");
        // Camera first, then crop. photo answers both steps in that order and writes a file to
        // each requested output.
        photo(media);
        // The first cell of the grid is its add slot, so this adds the first picture.
        laidOut(media, R.id.pic_grid_view).getChildAt(0).findViewById(R.id.iv_grid_image).performClick();
        option("相册");
        pick(media, file("photo.jpg", Bitmap.CompressFormat.JPEG));
        media.findViewById(R.id.btn_save).performClick();
        // The media screen's result only reaches the pet form when it is handed back, and without
        // that the pet has no icon or pictures.
        returnTo(form, media);
        type(form, R.id.et_start_price, "500");
        type(form, R.id.et_step_price, "50");
        form.findViewById(R.id.btn_save_pet).performClick();
        await(form::isFinishing);
        returnTo(list, form);
        // The list refreshes from the local store once the form's result arrives, which shows as
        // the age row of the new draft.
        awaitText(list.findViewById(R.id.publish_pet_list), "年龄：2岁");
        AuctionProtocol.PetDataProtocol draft = new PetDao(list).query(null, null).get(0);
        assertEquals(aid, draft.auctionId);
        // Icon, pictures and video were uploaded while editing, so the draft holds server URLs;
        // the video URL keeps the .mp4 ending.
        assertTrue(draft.pic.startsWith("http://") && draft.videoUrl.endsWith(".mp4"));

        // The modify button opens the same form filled from the draft, which the age field shows.
        laidOut(list, R.id.publish_pet_list).getChildAt(0).findViewById(R.id.btn_modify).performClick();
        PublishPetDataActivity edit = follow(list, PublishPetDataActivity.class);
        assertEquals("2岁", text(edit, R.id.et_pet_age));
        type(edit, R.id.et_pet_age, "3岁");
        edit.findViewById(R.id.btn_add_pic).performClick();
        PublishPetIconAndPicActivity again = follow(edit, PublishPetIconAndPicActivity.class);
        android.support.v7.widget.RecyclerView grid = laidOut(again, R.id.pic_grid_view);
        // The last grid cell is used, since after one picture the add slot sits at the end.
        grid.getChildAt(grid.getChildCount() - 1).findViewById(R.id.iv_grid_image).performClick();
        option("相册");
        pick(again, file("second.jpg", Bitmap.CompressFormat.JPEG));
        again.findViewById(R.id.btn_save).performClick();
        returnTo(edit, again);
        // Vaccine option 0 is the one that lets a certificate be uploaded, and it is stored as
        // vaccine 1 below.
        choose(edit, R.id.vaccine_layout, 0);
        edit.findViewById(R.id.upload_vaccine).performClick();
        option("拍照");
        photo(edit);
        edit.findViewById(R.id.btn_save_pet).performClick();
        await(edit::isFinishing);
        returnTo(list, edit);
        awaitText(list.findViewById(R.id.publish_pet_list), "年龄：3岁");
        List<AuctionProtocol.PetDataProtocol> drafts = new PetDao(list).query(null, null);
        // Editing replaces the draft rather than adding one, so the store still holds one pet, now
        // with two comma-separated picture URLs.
        assertEquals(1, drafts.size());
        assertEquals(1, drafts.get(0).vaccine);
        assertTrue(drafts.get(0).vaccinePic.startsWith("http://"));
        assertEquals(2, drafts.get(0).pic.split(",").length);
    }

    /** I9: the drafts are published, the review page returns OK, the drafts are gone and the auction is listed. */
    @Test
    public void draftsArePublished() {
        // draft creates the auction on the server without pets, which is how the auction form
        // leaves it.
        String aid = draft(me, 0, 0, "英短宝宝");
        PreferenceUtils.setPrefString(RuntimeEnvironment.getApplication(), "current_aid", aid);
        PublishPetListActivity list = listWithDrafts(aid, 2);
        list.findViewById(R.id.btn_save_pet).performClick();
        // Publishing asks for confirmation before uploading the drafts.
        ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
        await(() -> shadowOf(list).peekNextStartedActivity() != null);
        PublishUnderReviewActivity review = follow(list, PublishUnderReviewActivity.class);
        review.findViewById(R.id.btn_confirm).performClick();
        // The review screen finishes with its result, and the list only closes itself with
        // RESULT_OK once that result is handed back.
        returnTo(list, review);

        assertTrue(list.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
        // After upload the local drafts are deleted, and the server now holds both pets under the
        // auction.
        assertTrue(new PetDao(list).query(null, null).isEmpty());
        assertEquals(2, call("/auction_v1/auctionpetinfo/" + aid).getAsJsonArray("data").size());
        // Page 1 of the public auction list must contain the new id, which shows the auction left
        // draft state.
        assertTrue(call("/auction_v1/auctionlist/1").toString().contains(aid));
    }


    /** I10: an auction published in a category is found by browsing that category. */
    @Test
    public void auctionsAreBrowsedByCategory() {
        // The seller is another user, so the auction is browsed as a buyer would see it.
        auction(seller(), 0, 0);
        MarketCategoryListActivity categories = visit();
        // The category grid is filled from the server and holds 8 categories; only once all are
        // laid out can the first, the cat category, be tapped.
        await(() -> laidOut(categories, R.id.category_list).getChildCount() == 8);
        assertTrue(hasText(categories.findViewById(R.id.category_list), "猫"));
        laidOut(categories, R.id.category_list).getChildAt(0).findViewById(R.id.category_pic).performClick();
        MarketAuctionListActivity list = follow(categories, MarketAuctionListActivity.class);
        await(() -> laidOut(list, R.id.auction_list).getChildCount() == 1);
        View item = laidOut(list, R.id.auction_list).getChildAt(0);
        // Title, pet count and start price come from the seeded auction: one pet with start price
        // 500, shown as 500.0.
        assertTrue(hasText(item, "英短宝宝") && hasText(item, "猫1只") && hasText(item, "500.0元起"));
    }

    /** I11: an auction shows its data and its pets; a pet opens its page. */
    @Test
    public void auctionShowsItsPets() {
        auction(seller(), 0, 0);
        MarketAuctionDataActivity auction = openAuction();
        // The auction started today and runs 24 hours, so at the current clock its status is
        // running.
        awaitText(auction.findViewById(R.id.tv_status), "正在进行中");
        View pet = laidOut(auction, R.id.auction_pet_list).getChildAt(0);
        // Age and sex come from the newpet post in auction: petage 2岁 and gender 1, shown as male.
        assertTrue(hasText(pet, "年龄：2岁") && hasText(pet, "性别：公"));
        pet.findViewById(R.id.btn_pet_data).performClick();
        MarketPetDataActivity page = follow(auction, MarketPetDataActivity.class);
        // The pet page shows the auction's memo as description and healthstatus 1 as its health
        // label.
        assertEquals("健康活泼", text(page, R.id.tv_description));
        assertEquals("优良", text(page, R.id.tv_health));
    }

    /** I12: a bid from 口粮 is listed among the pet's bids. */
    @Test
    public void bidIsListed() {
        auction(seller(), 0, 0);
        // 1000 gold is enough for the 600 bid; without an address the bid would be refused before
        // any money moves.
        me.gold = 1000;
        address(me);
        MarketPetDataActivity page = openPet();
        assertEquals(View.VISIBLE, page.findViewById(R.id.layout_bid).getVisibility());
        // The bid is only allowed once the page has loaded the user's saved addresses into its
        // private field, read here by reflection.
        await(() -> !((List<?>) field(page, "addressList")).isEmpty());
        type(page, R.id.et_bid_price, "600");
        page.findViewById(R.id.btn_bid).performClick();
        awaitToast("出价成功");
        awaitText(page.findViewById(R.id.bid_list), "￥600.0");
        assertTrue(hasText(laidOut(page, R.id.bid_list), "小王"));
        // The bid takes its amount from gold at once: 1000 − 600 = 400.
        assertEquals(400, me.gold, 0);
    }

    /** I13: my market lists the auctions I published and those I bid on, a won one marked. */
    @Test
    public void myMarketListsMyAuctionsAndBids() {
        auction(me, 0, 0);
        Store.User seller = seller();
        // A second auction by someone else, under its own title, so the two tabs of my market can
        // be told apart.
        String other = auction(seller, 0, 0, "布偶猫咪");
        me.gold = 1000;
        // A bid of 900 on the other user's auction; once the clock passes its end, this user is
        // the winner.
        bid(me, other, 900);
        backend.advanceClock(2 * DAY);
        MarketMineActivity mine = mine();
        await(() -> shows(mine, "英短宝宝"));
        ((android.support.v4.view.ViewPager) mine.findViewById(R.id.pager)).setCurrentItem(1, false);
        await(() -> shows(mine, "布偶猫咪"));
        // The won auction is the only one in the bid tab, so its first row must carry the visible
        // tag.
        View won = ((ViewGroup) mine.findViewById(R.id.my_bid_list)).getChildAt(0).findViewById(R.id.iv_tag);
        assertEquals(View.VISIBLE, won.getVisibility());
    }


    /** I14: the owner takes an auction down before it starts; it is gone from the lists. */
    @Test
    public void upcomingAuctionIsTakenDown() {
        // Starts one day from now, so the auction has not begun and its owner is offered 下架.
        auction(me, 1, 0);
        MarketMineActivity mine = mine();
        await(() -> shows(mine, "英短宝宝"));
        ((ViewGroup) mine.findViewById(R.id.my_publish_list)).getChildAt(0).performClick();
        MarketAuctionDataActivity auction = follow(mine, MarketAuctionDataActivity.class);
        assertEquals("下架", text(auction, R.id.top_right_textview));
        auction.findViewById(R.id.top_right_textview).performClick();
        // Taking down asks for confirmation, then the server's success message is shown in a
        // dialog that must be confirmed before the screen finishes.
        ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
        TestSupport.confirmDialog("删除成功");
        await(auction::isFinishing);
        // The auction must be gone from the server as well, not only from the screen.
        assertEquals(0, call("/auction_v1/myauctionlist/" + me.userId).getAsJsonArray("data").size());
    }

    /** I15: the seller of a won pet fills the air waybill with a live photo and pays the quoted fee. */
    @Test
    public void sellerShipsByAirAndPaysTheFee() throws IOException {
        // freeship 1 makes the seller pay the shipping, which is why the fee is charged to me
        // below.
        String aid = auction(me, 0, 1);
        Store.User buyer = seller();
        buyer.gold = 1000;
        bid(buyer, aid, 900);
        backend.advanceClock(2 * DAY);
        // The buyer's waybill is posted straight to the server, so the seller's screen already
        // shows the receiver.
        String petid = String.valueOf(petId(aid));
        call("/Shipping_V1/buyeradd", "to_userid", buyer.userId, "auctionid", aid, "petid", petid, "to", "老李", "to_mobile", "13900000002", "to_address", "北京");
        me.gold = 500;
        // The form saves its camera photo to external storage, so storage is mounted first.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ActivityController<MarketShipDataForSellerActivity> deal = shipping(MarketShipDataForSellerActivity.class, 0);
        MarketShipDataForSellerActivity seller = deal.get();
        await(() -> seller.findViewById(R.id.tl_ship_choice).getVisibility() == View.VISIBLE);
        assertTrue(shows(seller, "老李"));
        seller.findViewById(R.id.btn_air_logistics).performClick();
        MarketShipFormForSellerActivity form = follow(seller, MarketShipFormForSellerActivity.class);
        // Field names are resource id names; they are looked up with getIdentifier so the table
        // stays plain strings.
        String[][] fields = {{"et_departure", "杭州"}, {"et_departure_airport", "萧山机场"}, {"et_from", "王小"},
                {"et_from_mobile", "13900000001"}, {"et_from_address", "文三路1号"}, {"et_travel_memo", "直飞"}, {"et_note", "无"},
                {"et_value", "900"}, {"et_quantity", "1"}, {"et_weight", "3"}, {"et_height", "25"}, {"et_length", "40"}, {"et_health", "健康"}};
        for (String[] f : fields) {
            type(form, form.getResources().getIdentifier(f[0], "id", form.getPackageName()), f[1]);
        }
        // Clearing the declared value clears the computed insurance fee too, and an empty value
        // must not break the screen.
        type(form, R.id.et_value, "");
        assertEquals("", text(form, R.id.tv_insurance_fee));
        type(form, R.id.et_value, "900");
        form.findViewById(R.id.pic).performClick();
        Intent camera = shadowOf(form).getNextStartedActivity();
        // The form reads the photo from its fixed temp file, so a 64 × 48 JPEG is written there
        // before the camera result is sent.
        try (FileOutputStream out = new FileOutputStream(MarketShipFormForSellerActivity.getTempImageFile())) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(form).receiveResult(camera, Activity.RESULT_OK, null);
        form.findViewById(R.id.btn_confirm).performClick();
        TestSupport.confirmDialog("空运单提交成功");
        await(form::isFinishing);
        returnTo(seller, form);
        // Pausing and resuming the deal screen makes it reload its progress, which now carries the
        // quoted fee.
        deal.pause().resume();
        // The backend quotes 160 for this waybill; the seller held 500 gold, so paying leaves 500
        // − 160 = 340.
        awaitText(seller.findViewById(R.id.ship_fee_num), "运费：160口粮");

        seller.findViewById(R.id.btn_pay_ship_fee).performClick();
        PayShipFeeActivity pay = follow(seller, PayShipFeeActivity.class);
        assertEquals("￥160", text(pay, R.id.tv_ship_fee));
        pay.findViewById(R.id.btn_confirm).performClick();
        // Payment asks for confirmation before it charges.
        ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
        awaitToast("支付成功");
        assertTrue(pay.isFinishing());
        assertEquals(340, me.gold, 0);
        // After the seller pays, the server records shipstatus 7 for the pet.
        assertEquals(7, pet(aid).get("shipstatus").getAsInt());
    }

    /** I16: the buyer of a won pet fills the receiver's waybill, pays the fee (refused while 口粮 fall short) and confirms receipt. */
    @Test
    public void buyerReceivesByAir() {
        Store.User seller = seller();
        String aid = auction(seller, 0, 0);
        // 1200 gold covers the 900 bid and leaves 300, though the test sets gold again before
        // paying.
        me.gold = 1200;
        bid(me, aid, 900);
        backend.advanceClock(2 * DAY);
        // Tab 1 is my bid list, and a won pet opens the buyer's deal screen.
        ActivityController<MarketShipDataForBuyerActivity> deal = shipping(MarketShipDataForBuyerActivity.class, 1);
        MarketShipDataForBuyerActivity buyer = deal.get();
        await(() -> buyer.findViewById(R.id.tl_ship_choice).getVisibility() == View.VISIBLE);
        buyer.findViewById(R.id.btn_air_logistics).performClick();
        MarketShipFormForBuyerActivity form = follow(buyer, MarketShipFormForBuyerActivity.class);
        type(form, R.id.et_destination, "北京");
        type(form, R.id.et_destination_airport, "首都机场");
        type(form, R.id.et_to, "王小");
        type(form, R.id.et_to_mobile, "13900000001");
        type(form, R.id.et_to_address, "长安街1号");
        type(form, R.id.et_to_id, "110101900101123");
        // Retyping replaces the whole text, so an eleven-digit value is set and then overwritten
        // by 900 before submitting.
        type(form, R.id.et_value, "99999999999");
        type(form, R.id.et_value, "900");
        form.findViewById(R.id.btn_confirm).performClick();
        TestSupport.confirmDialog("空运单提交成功");
        await(form::isFinishing);
        returnTo(buyer, form);
        // With only the buyer's waybill on file, the screen waits for the seller.
        assertEquals("等待卖家填写空运单", text(buyer, R.id.tv_ship_data));

        // The seller's waybill is posted directly with weight 3, which gives the same 160 fee as
        // the seller test.
        call("/Shipping_V1/selleradd", "from_userid", seller.userId, "auctionid", aid, "petid", String.valueOf(petId(aid)), "weight", "3");
        deal.pause().resume();
        awaitText(buyer.findViewById(R.id.ship_fee_num), "运费：160口粮");
        buyer.findViewById(R.id.btn_pay_ship_fee).performClick();
        PayShipFeeActivity pay = follow(buyer, PayShipFeeActivity.class);
        // 100 gold is below the 160 fee, so payment must be refused, the screen must stay open and
        // gold must not move.
        me.gold = 100;
        pay.findViewById(R.id.btn_confirm).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
        awaitToast("您的粮仓余额不足以支付运费，请先充值");
        assertFalse(pay.isFinishing());
        me.gold = 300;
        pay.findViewById(R.id.btn_confirm).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
        // With 300 gold the payment goes through: 300 − 160 = 140.
        await(() -> me.gold == 140);
        deal.pause().resume();
        await(() -> buyer.findViewById(R.id.btn_confirm_receipt).getVisibility() == View.VISIBLE);
        assertEquals("等待买家确认收货", text(buyer, R.id.tv_ship_data));
        // Once paid, the pay-fee row is hidden and confirming receipt is offered instead.
        assertEquals(View.GONE, buyer.findViewById(R.id.rl_pay_ship_fee).getVisibility());
        buyer.findViewById(R.id.btn_confirm_receipt).performClick();
        // Confirming receipt pays the seller; the test waits until the seller's gold reaches 855
        // and then checks that the pet's shipstatus is 9.
        await(() -> seller.gold == 855);
        assertEquals(9, pet(aid).get("shipstatus").getAsInt());
    }

    // ---- rules -----------------------------------------------------------------------------------

    /** A 流拍价 under the breed's minimum (the hint the form shows) is refused with the server's message; no auction is made. */
    @Test
    public void priceUnderTheMinimumIsRefused() throws IOException {
        // 500 is under the breed minimum of 800 that the form's hint shows.
        PublishAuctionDataActivity form = auctionForm("500");
        form.findViewById(R.id.btn_next).performClick();
        // The server's refusal comes back asynchronously and is shown in a dialog whose text must
        // match the server's message.
        await(() -> ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog
                && hasText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "流拍价不能低于该品种的最低流拍价800"));
        // No next screen was started and the server holds no auction, so nothing is half-made.
        assertNull(shadowOf(form).getNextStartedActivity());
        assertEquals(0, call("/auction_v1/myauctionlist/" + me.userId).getAsJsonArray("data").size());
    }

    /** Drafts stay in the local store when the list is left, and a sixth pet is refused. */
    @Test
    public void draftsSurviveLeavingTheListAndASixthPetIsRefused() {
        String aid = draft(me, 0, 0, "英短宝宝");
        // Four drafts are stored before the first list is left with its back button, so leaving
        // must not delete them.
        listWithDrafts(aid, 4).findViewById(R.id.top_back).performClick();
        // One more draft gives 4 + 1 = 5 in the store, which the new list must show as five rows.
        PublishPetListActivity list = listWithDrafts(aid, 1);
        assertEquals(5, laidOut(list, R.id.publish_pet_list).getAdapter().getItemCount());

        // With five pets, adding a sixth is refused in a dialog and no pet form is started.
        list.findViewById(R.id.btn_add_more).performClick();
        assertTrue(hasText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "每个拍卖最多5个宠物"));
        assertNull(shadowOf(list).getNextStartedActivity());
    }

    /** A bid needs a saved address (refused on the screen) and enough 口粮 (the exact message, its way to the granary); neither moves anything. */
    @Test
    public void bidWithoutAddressOrEnough口粮MovesNothing() {
        String aid = auction(seller(), 0, 0);
        me.gold = 100;
        // No address has been saved yet, so the page refuses the bid on the spot, before any
        // request.
        MarketPetDataActivity page = openPet();
        type(page, R.id.et_bid_price, "600");
        page.findViewById(R.id.btn_bid).performClick();
        assertTrue(hasText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "请到个人中心，设置里添加地址"));

        address(me);
        // A new page is opened so that it loads the newly saved address.
        MarketPetDataActivity again = openPet();
        await(() -> !((List<?>) field(again, "addressList")).isEmpty());
        type(again, R.id.et_bid_price, "600");
        again.findViewById(R.id.btn_bid).performClick();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && hasText(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), "您的口粮不足以支付本次出价，请先到粮仓充值！"));
        ShadowAlertDialog.getLatestAlertDialog().getButton(Dialog.BUTTON_POSITIVE).performClick();
        await(() -> shadowOf(again).peekNextStartedActivity() != null);
        // Confirming the message leads to the granary screen to top up.
        assertEquals(com.quavitia.granary.GranaryActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertEquals(100, me.gold, 0);
        // The refused bid moves nothing: gold stays 100, nothing is held as a bid, and the pet has
        // no bids.
        assertEquals(0, me.auctionBid, 0);
        assertEquals(0, call("/auction_v1/bids/" + petId(aid)).getAsJsonArray("data").size());
    }

    /** The seller's and the buyer's steps are one progress: face to face chosen by the seller shows on the buyer's screen. */
    @Test
    public void buyerAndSellerStepsMeetInOneProgress() {
        Store.User buyer = seller();
        String aid = auction(me, 0, 0);
        buyer.gold = 1000;
        bid(buyer, aid, 900);
        backend.advanceClock(2 * DAY);
        MarketShipDataForSellerActivity seller = shipping(MarketShipDataForSellerActivity.class, 0).get();
        await(() -> seller.findViewById(R.id.tl_ship_choice).getVisibility() == View.VISIBLE);
        seller.findViewById(R.id.btn_face_to_face).performClick();
        // Choosing face to face on the seller's screen updates the shared progress right away.
        awaitText(seller.findViewById(R.id.tv_ship_data), "双方选择面交");

        // The app reads the current user from this preference, so switching it makes the next
        // screens act as the buyer.
        PreferenceUtils.setPrefString(RuntimeEnvironment.getApplication(), "userId", buyer.userId);
        MarketShipDataForBuyerActivity other = shipping(MarketShipDataForBuyerActivity.class, 1).get();
        awaitText(other.findViewById(R.id.tv_ship_data), "双方选择面交");
        // The buyer sees the seller's choice and is offered no choice of his own.
        assertEquals(View.GONE, other.findViewById(R.id.tl_ship_choice).getVisibility());
    }

    // ---- helpers ---------------------------------------------------------------------------------

    /** Another user, who sells. */
    private Store.User seller() {
        // Each call adds a new user with the same phone number, so one test should call this once.
        return backend.store.addUser("13900000002", "pw123456", "老李");
    }

    /** 草市, opened from the home screen. */
    private static MarketMainActivity market() {
        // A new home activity per call, so each helper starts from a fresh screen stack.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.main_market).performClick();
        return follow(main, MarketMainActivity.class);
    }

    /** 逛: the category grid. */
    private static MarketCategoryListActivity visit() {
        MarketMainActivity market = market();
        market.findViewById(R.id.visit).performClick();
        return follow(market, MarketCategoryListActivity.class);
    }

    /** 我的: my market. */
    private static MarketMineActivity mine() {
        MarketMainActivity market = market();
        market.findViewById(R.id.mine).performClick();
        return follow(market, MarketMineActivity.class);
    }

    /** 发布 once the agreement is accepted: the screen checkauth sends the user to. */
    private static Activity publish() {
        MarketMainActivity market = market();
        market.findViewById(R.id.publish).performClick();
        await(() -> shadowOf(market).peekNextStartedActivity() != null);
        Intent next = shadowOf(market).getNextStartedActivity();
        // Only the qualification screen is told apart by name; any other target is taken to be the
        // auction form.
        Class<? extends Activity> screen = PublishQualificationActivity.class.getName().equals(next.getComponent().getClassName())
                ? PublishQualificationActivity.class : PublishAuctionDataActivity.class;
        return Robolectric.buildActivity(screen, next).setup().get();
    }

    /** A user who has met every step: agreement, real-name verification, address check and shop deposit. */
    private void qualify(Store.User user) {
        // Writes every qualification straight to the server and store: the agreement and address
        // through posts, the verification with status 1 and a shop of grade 1 put into the store's
        // maps.
        call("/auction_v1/agreement/" + user.userId);
        call("/auction_v1/checklocation", "userid", user.userId, "province", "浙江省", "city", "杭州市", "district", "西湖区",
                "address", "文三路1号", "phone", user.phoneNumber, "name", "王小", "fixphone", "");
        Store.Verification v = new Store.Verification();
        v.userid = user.userId;
        v.idnumber = "110101900101123";
        v.status = 1;
        backend.store.verifications.put(user.userId, v);
        Store.Shop shop = new Store.Shop();
        shop.userId = user.userId;
        shop.gradeId = 1;
        backend.store.shops.put(user.userId, shop);
    }

    /** The auction form filled in (a British shorthair, running from today for 24 h, by air, with a cover) but for the 流拍价. */
    private PublishAuctionDataActivity auctionForm(String deadlinePrice) throws IOException {
        // The user must be qualified before 发布, or publish opens the qualification screen and the
        // cast fails.
        qualify(me);
        PublishAuctionDataActivity form = (PublishAuctionDataActivity) publish();
        type(form, R.id.et_pet_title, "英短宝宝");
        type(form, R.id.et_pet_description, "健康活泼");
        form.findViewById(R.id.pet_type_layout).performClick();
        // The breed picker is its own activity. Its first entry, the British shorthair, is tapped
        // once the list has loaded, then handed back to the form.
        com.quavitia.market.activity.PetTypeActivity types = follow(form, com.quavitia.market.activity.PetTypeActivity.class);
        ListView breeds = types.findViewById(R.id.name_listview);
        await(() -> breeds.getAdapter().getCount() > 0);
        breeds.performItemClick(null, 0, 0);
        returnTo(form, types);
        assertEquals("英国短毛猫", text(form, R.id.tv_pet_type));
        // The form fetches the breed's minimum price after the breed is chosen and shows it as the
        // hint, so typing before that would race the fetch.
        await(() -> "英国短毛猫的最低流拍价为800".equals(String.valueOf(((EditText) form.findViewById(R.id.et_deadline_price)).getHint())));
        type(form, R.id.et_deadline_price, deadlinePrice);
        Calendar day = Calendar.getInstance();
        // Starts today, runs 24 hours (option 0) and trades two days later, so the trade date
        // falls after the auction ends.
        date(form, R.id.start_date_layout, day);
        choose(form, R.id.auction_time_layout, 0);
        day.add(Calendar.DAY_OF_MONTH, 2);
        date(form, R.id.trade_date_layout, day);
        choose(form, R.id.logistics_type_layout, 0);
        // Option 1 of free shipping is stored as freeship 0, which the creation test checks.
        choose(form, R.id.free_ship_layout, 1);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Adding a cover goes through the picker screen with a 64 × 64 JPEG from cache.
        form.findViewById(R.id.add_cover).performClick();
        pick(form, file("cover.jpg", Bitmap.CompressFormat.JPEG));
        return form;
    }

    /** Picks the day in the date dialog that the row opens. */
    private static void date(Activity screen, int row, Calendar day) {
        screen.findViewById(row).performClick();
        // The row opens a DatePickerDialog; updateDate sets the day and onClick with
        // BUTTON_POSITIVE delivers it as if OK were tapped.
        android.app.DatePickerDialog dialog = (android.app.DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        dialog.onClick(dialog, Dialog.BUTTON_POSITIVE);
    }

    /** The first auction of the cat category, opened from the list once its detail has arrived. */
    private MarketAuctionDataActivity openAuction() {
        MarketCategoryListActivity categories = visit();
        // Same path as the browse test: wait for all 8 categories, tap the first, wait for the
        // single auction.
        await(() -> laidOut(categories, R.id.category_list).getChildCount() == 8);
        laidOut(categories, R.id.category_list).getChildAt(0).findViewById(R.id.category_pic).performClick();
        MarketAuctionListActivity list = follow(categories, MarketAuctionListActivity.class);
        await(() -> laidOut(list, R.id.auction_list).getChildCount() == 1);
        laidOut(list, R.id.auction_list).getChildAt(0).performClick();
        MarketAuctionDataActivity auction = follow(list, MarketAuctionDataActivity.class);
        // The detail arrives after the list row is opened; waiting for the trade-date label and
        // the one pet row means the data is on screen.
        awaitText(auction.findViewById(R.id.tv_trade_date), "交货日期");
        await(() -> laidOut(auction, R.id.auction_pet_list).getChildCount() == 1);
        return auction;
    }

    /** The first pet of the first cat auction. */
    private MarketPetDataActivity openPet() {
        MarketAuctionDataActivity auction = openAuction();
        laidOut(auction, R.id.auction_pet_list).getChildAt(0).findViewById(R.id.btn_pet_data).performClick();
        return follow(auction, MarketPetDataActivity.class);
    }

    /** A shipping address in the mall, which a bid needs. */
    private static void address(Store.User user) {
        // The address goes to the deliver-address endpoint as one JSON string in the form field
        // data, which is the shape this post uses.
        JsonObject data = new JsonObject();
        data.addProperty("userId", user.userId);
        data.addProperty("deliver_name", "王小");
        data.addProperty("telephone", user.phoneNumber);
        data.addProperty("county_code", "330106");
        data.addProperty("address", "文三路1号");
        call("/deliver-address/add", "data", data.toString());
    }

    /** The deal screen of my first won or sold pet: 我的草市, the tab, the auction, its pet. */
    private <T extends Activity> ActivityController<T> shipping(Class<T> screen, int tab) {
        MarketMineActivity mine = mine();
        ((android.support.v4.view.ViewPager) mine.findViewById(R.id.pager)).setCurrentItem(tab, false);
        int list = tab == 0 ? R.id.my_publish_list : R.id.my_bid_list;
        // Both the title and a row in the chosen list must be present, since the pager fills its
        // pages separately.
        await(() -> shows(mine, "英短宝宝") && ((ViewGroup) mine.findViewById(list)).getChildCount() > 0);
        ((ViewGroup) mine.findViewById(list)).getChildAt(0).performClick();
        MarketAuctionDataActivity auction = follow(mine, MarketAuctionDataActivity.class);
        // The pet button leads to the deal screens only once the auction has ended, so this status
        // is awaited first.
        awaitText(auction.findViewById(R.id.tv_status), "已经结束");
        await(() -> laidOut(auction, R.id.auction_pet_list).getChildCount() == 1);
        laidOut(auction, R.id.auction_pet_list).getChildAt(0).findViewById(R.id.btn_pet_data).performClick();
        Intent next = shadowOf(auction).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        // The screen is built from the captured intent so it gets the auction and pet ids the
        // auction screen put there.
        return Robolectric.buildActivity(screen, next).setup();
    }

    /**
     * The first pet of the auction, read from the server; every auction seeded here has exactly
     * one pet.
     */
    private static JsonObject pet(String aid) {
        return call("/auction_v1/auctionpetinfo/" + aid).getAsJsonArray("data").get(0).getAsJsonObject();
    }

    private static int petId(String aid) {
        return pet(aid).get("petid").getAsInt();
    }

    /**
     * Places a bid through the server, as the pet page would, on the first pet of the auction. The
     * keys are kept as the endpoint expects them.
     */
    private static JsonObject bid(Store.User user, String aid, int amount) {
        String petid = String.valueOf(petId(aid));
        return call("/auction_v1/auctionpetinfo/bid", "userid", user.userId, "acutionid", aid, "petid", petid, "bid", String.valueOf(amount));
    }

    /**
     * Reads a private field by reflection, looking it up only in the object's own class and not in
     * its superclasses.
     */
    private static Object field(Object owner, String name) throws Exception {
        java.lang.reflect.Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /** The qualification screen that 发布 opens for a user who accepted the agreement and met no step. */
    private PublishQualificationActivity qualification() {
        // Only the agreement is recorded, so publish lands on the qualification screen with no
        // step met.
        call("/auction_v1/agreement/" + me.userId);
        return (PublishQualificationActivity) publish();
    }

    /** The pet list holding drafts saved through PetDao, shown as it shows them after a pet form returns. */
    private PublishPetListActivity listWithDrafts(String aid, int count) {
        // Drafts go into the app's local store before the list is built, so the list finds them
        // when it loads.
        PetDao dao = new PetDao(RuntimeEnvironment.getApplication());
        for (int i = 0; i < count; i++) {
            AuctionProtocol.PetDataProtocol pet = new AuctionProtocol.PetDataProtocol();
            pet.auctionId = aid;
            pet.petSex = 1;
            // Ages run 1岁, 2岁, … so the rows differ.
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
        // Taps add and answers the started pet form with RESULT_OK at once. The list reloads its
        // drafts in the result handler, which is how the drafts become rows.
        list.findViewById(R.id.btn_add_pet).performClick();
        shadowOf(list).receiveResult(shadowOf(list).getNextStartedActivity(), Activity.RESULT_OK, null);
        return list;
    }

    /** The screen that started another for a result gets what it set when it finished. */
    private static void returnTo(Activity caller, Activity callee) {
        // The callee's own intent is passed back so Robolectric can match it to the request code
        // the caller used, and the callee's result code and data go with it.
        shadowOf(caller).receiveResult(callee.getIntent(), shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
    }

    /** An auction of one cat with its pet published, starting in the given days (0: running now). */
    private String auction(Store.User seller, int startInDays, int freeship) {
        return auction(seller, startInDays, freeship, "英短宝宝");
    }

    private String auction(Store.User seller, int startInDays, int freeship, String title) {
        // The auction is made as a draft, then one pet is posted, which publishes it with start
        // price 500 and step 50.
        String aid = draft(seller, startInDays, freeship, title);
        call("/auction_v1/newpet", "userid", seller.userId, "auctionid", aid, "cfa", "0", "healthstatus", "1", "petage", "2岁",
                "gender", "1", "peticon", "", "startprice", "500", "stepprice", "50", "vaccine", "0", "pic", "", "vediourl", "", "webUrl", "");
        return aid;
    }

    /** An auction as 下一步 of the auction form leaves it, its pets not yet published. */
    private String draft(Store.User seller, int startInDays, int freeship, String title) {
        Calendar start = Calendar.getInstance();
        start.add(Calendar.DAY_OF_MONTH, startInDays);
        // The date is formatted as year-month-day with no leading zeros on month or day. Start and
        // trade date are the same day.
        String day = new SimpleDateFormat("yyyy-M-d").format(start.getTime());
        // current_aid is empty, so the server creates a new auction rather than changing one;
        // species 1 and division 101 are the ids the form sends for the British shorthair.
        return call("/auction_v1/newauction", "current_aid", "", "userid", seller.userId, "title", title,
                "coverimage", "", "memo", "健康活泼", "species", "1", "division", "101", "deadlineprice", "800",
                "startdate", day, "auctiontime", "24", "tradedate", day, "delivertype", "1", "freeship", String.valueOf(freeship))
                .get("auctionid").getAsString();
    }

    /** Posts to the market's stand-in as the app does. */
    private static JsonObject call(String path, String... pairs) {
        try {
            StringBuilder form = new StringBuilder();
            // Pairs are read two at a time; a trailing key without a value is dropped. Only values
            // are URL-encoded as UTF-8, so keys must already be safe.
            for (int i = 0; i + 1 < pairs.length; i += 2) {
                form.append(i > 0 ? "&" : "").append(pairs[i]).append('=').append(URLEncoder.encode(pairs[i + 1], "UTF-8"));
            }
            HttpURLConnection c = (HttpURLConnection) new URL("http://www.market.example:30153" + path).openConnection();
            // setDoOutput makes the connection send a request body, which is posted even when
            // there are no pairs.
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.toString().getBytes(StandardCharsets.UTF_8));
            }
            try (InputStream in = c.getInputStream()) {
                // The reply is read into one 65,536-byte buffer. The loop ends at end of stream,
                // or when the buffer is full and read returns 0.
                byte[] body = new byte[1 << 16];
                int n = 0, r;
                while ((r = in.read(body, n, body.length - n)) > 0) {
                    n += r;
                }
                return Backend.GSON.fromJson(new String(body, 0, n, StandardCharsets.UTF_8), JsonObject.class);
            }
        } catch (IOException e) {
            // Wrapped unchecked so tests and lambdas can post without declaring IOException.
            throw new IllegalStateException(e);
        }
    }

    /** A file to pick: a small picture, or a few bytes standing for a video. */
    private static File file(String name, Bitmap.CompressFormat format) throws IOException {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A null format writes a fixed eight-byte array as a video file; any other format
            // writes a 64 × 64 bitmap compressed at quality 90.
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
        // The app's picker screen itself starts a system chooser, which is answered with the
        // file's URI. The helper then waits until the picker has passed it on and finished.
        PickActivity picker = follow(screen, PickActivity.class);
        Intent chooser = shadowOf(picker).getNextStartedActivity();
        shadowOf(picker).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        await(picker::isFinishing);
    }

    /** The photo taken with the camera the screen opened, then cropped square by the crop library it opens next. */
    private static void photo(Activity screen) throws IOException {
        // Two rounds, camera then crop. Each writes a 64 × 64 JPEG to the path the intent asked
        // for and returns that URI, so the screen finds a real file at each step.
        for (int step = 0; step < 2; step++) {
            Intent intent = shadowOf(screen).getNextStartedActivity();
            Uri output = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
            try (FileOutputStream out = new FileOutputStream(output.getPath())) {
                Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            shadowOf(screen).receiveResult(intent, Activity.RESULT_OK, new Intent().putExtra(MediaStore.EXTRA_OUTPUT, output));
        }
    }

    /** Taps the option with this text in the bottom sheet (IOSBottomDialog) that is showing. */
    private static void option(String text) {
        // The first view whose whole text equals the option is tapped; if none matches, find
        // returns null and the tap throws.
        View row = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
        row.performClick();
    }

    /** Opens the drop-down of a form row and picks the entry at the position. */
    private static void choose(Activity screen, int row, int position) {
        screen.findViewById(row).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // The drop-down's content holds one ListView, found by walking its view tree.
        ListView list = find(popup.getContentView(), ListView.class);
        // A fresh row view is made for the position, and the position doubles as the item id,
        // since the form only reads the position.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    /**
     * Depth-first search, parent before children, for a TextView whose full text equals the given
     * text; returns the first match or null.
     */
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

    /**
     * Depth-first search for the first view of the given type, the root itself included; returns
     * null if none.
     */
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


    /** Lays the screen out (the looper here draws no frames) and looks for the text in it. */
    private static boolean shows(Activity activity, String text) {
        // The decor is measured and laid out at exactly 480 × 4000, tall enough that list and
        // pager rows are bound and placed before the text is searched.
        View decor = activity.getWindow().getDecorView();
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 4000);
        return hasText(decor, text);
    }




    /**
     * Returns the resource id the ImageView's current drawable was created from, so icons are
     * compared by id rather than by pixels.
     */
    private static int image(Activity activity, int id) {
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }
}
