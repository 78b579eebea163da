/*
 * End-to-end Robolectric tests of the pet-club screens against the backend from TestSupport. setUp
 * adds two users, logs in as one of them and gives each a pet. Most tests then seed posts straight
 * into backend.store, reach the screens as a user would (home screen, club, feed row, account
 * centre), tap views, and assert both on the screen and on the store's records. The helpers find
 * fragments, rows and adapter items by their visible text, press buttons in the latest popup
 * window, wait for dialogs, write small JPEG files to stand in for picker and crop results, and
 * send GETs to the backend's own endpoints to seed or read album data. Screens load
 * asynchronously, so lookups go through await and awaitText.
 */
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
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.quavitia.event.RefreshEvent;
import com.quavitia.fragment.DiscoverFragment;
import com.quavitia.fragment.FileDetailsFragment;
import com.quavitia.fragment.FollowFragment;
import com.quavitia.fragment.PartnerFragment;
import com.quavitia.protocol.PostProtocol;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.simple.eventbus.EventBus;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.atomic.AtomicInteger;

import backend.Backend;
import backend.Store;

@RunWith(RobolectricTestRunner.class)
public class OldCircleTest {
    /**
     * Every seeded post carries this as its only picture, and the album test adds it as a photo.
     */
    private static final String PIC = "http://www.app-backend.example:30152/upload/1.jpg";
    private Backend backend;
    private Store.User me;
    private Store.User other;
    private Store.Pet myPet;
    private Store.Pet otherPet;

    @Before
    public void setUp() {
        // A 2400dp-tall screen lays out enough list rows as children for row() to find the posts,
        // since row() only searches the ListView's current children.
        RuntimeEnvironment.setQualifiers("w360dp-h2400dp");
        backend = TestSupport.backend();
        // The other user is only added to the store; the login helper creates the user the app
        // acts as.
        other = backend.store.addUser("13800000002", "123456", "阿花");
        me = TestSupport.login(backend, "13800000001", "123456", "小明");
        myPet = pet(me, "咪咪", "布偶猫");
        otherPet = pet(other, "旺财", "金毛");
    }

    /** E1: the 关注 feed lists each post once; like and collect change the count and the server's. */
    @Test
    public void followFeedLikeAndCollect() {
        Store.Post p = post(other, otherPet, "今天散步");
        FollowFragment feed = fragment(openClub(), FollowFragment.class);
        View row = row(feed, "今天散步");
        // shown() counts adapter items rather than views, so a post listed twice in the feed's
        // data would make this 2 even if only one row is on screen.
        assertEquals(1, shown(feed, "今天散步"));
        row.findViewById(R.id.liked_img).performClick();
        // The row's count changes on the tap itself, while the server's record changes later,
        // which is why the like and collect lists are awaited.
        assertEquals("1", text(row, R.id.like_count));
        await(() -> p.likes.contains(me.userId));
        row.findViewById(R.id.collect_img).performClick();
        assertEquals("1", text(row, R.id.collect_count));
        await(() -> p.collects.contains(me.userId));
    }

    /** E2: 屏蔽 and 举报 another's post, 删除 my own: the server's dialog, and the feed no longer lists them. */
    @Test
    public void blockReportAndDelete() {
        Store.Post theirs = post(other, otherPet, "别人的帖子");
        Store.Post mine = post(me, myPet, "我的帖子");
        post(other, otherPet, "留下的帖子");
        FollowFragment feed = fragment(openClub(), FollowFragment.class);

        // In the popup for another user's post, btn_pick_delete reports and btn_take_photo blocks;
        // on my own post the same btn_take_photo deletes, as the dialogs awaited below confirm.
        row(feed, "别人的帖子").findViewById(R.id.show_dialog_image).performClick();
        popupButton(R.id.btn_pick_delete);
        awaitDialog("举报成功");
        row(feed, "别人的帖子").findViewById(R.id.show_dialog_image).performClick();
        popupButton(R.id.btn_take_photo);
        awaitDialog("屏蔽成功");

        row(feed, "我的帖子").findViewById(R.id.show_dialog_image).performClick();
        popupButton(R.id.btn_take_photo);
        awaitDialog("删除成功");
        // Deleting sets the post's deleted flag instead of removing it from the store, and
        // blocking or reporting another's post leaves its flag false.
        assertTrue(mine.deleted);
        // Both the deleted and the blocked post must leave the feed, while the untouched third
        // post is still listed exactly once.
        await(() -> shown(feed, "我的帖子") + shown(feed, "别人的帖子") == 0 && shown(feed, "留下的帖子") == 1);
        assertFalse(theirs.deleted);
    }

    /** E3: share hands the post's link (30151 /share/{tid}) to the share sheet; the link shows the post. */
    @Test
    public void sharePostLink() throws Exception {
        Store.Post p = post(other, otherPet, "分享我");
        PetClubActivity club = openClub();
        row(fragment(club, FollowFragment.class), "分享我").findViewById(R.id.share_img).performClick();
        // Sharing starts a chooser, so the intent that actually carries the text is nested inside
        // it as EXTRA_INTENT.
        Intent send = shadowOf(club).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        // With (?s) the pattern matches across lines up to the last newline, so only the final
        // line is kept: for "title\nlink" the result is "link".
        String link = send.getStringExtra(Intent.EXTRA_TEXT).replaceAll("(?s).*\n", "");
        assertEquals("http://www.service.example:30151/share/" + p.postId, link);
        // Opening the link fetches the share page from the backend, which must contain the post's
        // text.
        try (InputStream in = new URL(link).openStream()) {
            assertTrue(new String(in.readAllBytes(), "UTF-8").contains("分享我"));
        }
    }

    /** E4: the 发现 grid shows the posts (a video as its placeholder); tapping another's does nothing, my own opens the account centre. */
    @Test
    public void discoverGridOpensMyAccountCentre() {
        Store.Post mine = post(me, myPet, "我的视频");
        // Clearing the pictures and setting a video turns this post into a video post for the
        // grid.
        mine.pics.clear();
        mine.video = "http://media.example/v.mp4";
        post(other, otherPet, "别人的帖子");
        PetClubActivity club = openClub();
        RecyclerView grid = (RecyclerView) fragment(club, DiscoverFragment.class).getView().findViewById(R.id.recycler_view);
        await(() -> grid.getChildCount() == 2);
        // The child whose item view type is 1 is taken as the video post and the other as the
        // photo, so the test does not depend on the order of the grid's children.
        View video = grid.getChildViewHolder(grid.getChildAt(0)).getItemViewType() == 1 ? grid.getChildAt(0) : grid.getChildAt(1);
        View photo = video == grid.getChildAt(0) ? grid.getChildAt(1) : grid.getChildAt(0);
        photo.findViewById(R.id.iv_pet_album).performClick();
        // Tapping another user's post starts no activity at all.
        assertNull(shadowOf(club).getNextStartedActivity());
        video.findViewById(R.id.iv_pet_album).performClick();
        follow(club, AccountCenterActivity.class);
    }

    /** E5: the post's detail: like and collect count up, a comment shows under the post and on the server. */
    @Test
    public void postDetailLikeCollectComment() {
        Store.Post p = post(other, otherPet, "看我的新玩具");
        PetClubActivity club = openClub();
        row(fragment(club, FollowFragment.class), "看我的新玩具").findViewById(R.id.content_img).performClick();
        PostDetailsActivity detail = follow(club, PostDetailsActivity.class);
        detail.findViewById(R.id.liked_img).performClick();
        awaitText(detail.findViewById(R.id.like_count), "1");
        detail.findViewById(R.id.collect_img).performClick();
        awaitText(detail.findViewById(R.id.collect_count), "1");
        assertTrue(p.likes.contains(me.userId) && p.collects.contains(me.userId));

        EditText input = detail.findViewById(R.id.input_edit);
        shadowOf(detail).setCurrentFocus(input);
        input.setText("真可爱");
        detail.findViewById(R.id.btn).performClick();
        awaitToast("评论成功!");
        // The comment is shown as the commenter's name, a colon and the text, and the comment
        // counter goes from 0 to 1.
        assertEquals("小明:真可爱", text(detail.getWindow().getDecorView(), R.id.comment_textview));
        assertEquals("1", text(detail.getWindow().getDecorView(), R.id.pinglun_count));
        assertEquals(1, backend.store.comments.size());
        assertEquals(me.userId, backend.store.comments.get(0).userId);
    }

    /** E6: + → a gallery photo, cropped → text → 继续 → my pet → uploaded, added to its album, published; the feed shows it. */
    @Test
    public void publishPhotoPost() throws Exception {
        PetClubActivity club = openClub();
        FollowFragment feed = fragment(club, FollowFragment.class);
        android.widget.RelativeLayout rl = feed.getView().findViewById(R.id.rl_follow);
        // The "+" that opens the compose screen is taken to be the last child of the feed's
        // rl_follow layout.
        rl.getChildAt(rl.getChildCount() - 1).performClick();
        PostActivity compose = follow(club, PostActivity.class);

        compose.findViewById(R.id.btn_add_pic).performClick();
        // In the picture popup, btn_pick_delete chooses the gallery, which the ACTION_PICK check
        // below confirms.
        popupButton(R.id.btn_pick_delete);
        Intent pick = shadowOf(compose).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // No gallery runs under Robolectric, so the result hands back a JPEG file that the test
        // has just written.
        shadowOf(compose).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpeg(compose, "pick.jpg"))));
        Intent crop = shadowOf(compose).getNextStartedActivityForResult().intent;
        // The screen then requests a crop whose output goes to EXTRA_OUTPUT; the test writes a
        // JPEG at that path itself before reporting success.
        Uri cropped = crop.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        jpegTo(new File(cropped.getPath()));
        shadowOf(compose).receiveResult(crop, Activity.RESULT_OK, new Intent());

        ((EditText) compose.findViewById(R.id.input_edit)).setText("第一次发帖");
        compose.findViewById(R.id.top_right_textview).performClick();
        SelectPetActivity select = follow(compose, SelectPetActivity.class);
        RecyclerView pets = select.findViewById(R.id.recycler_view);
        awaitText(pets, "咪咪");
        pets.getChildAt(0).findViewById(R.id.radio_button).performClick();
        select.findViewById(R.id.confirm_btn).performClick();
        awaitToast("发帖成功");
        assertTrue(select.isFinishing());

        // setUp seeds pets but no posts, so the only post in the store is the one just published.
        Store.Post p = backend.store.posts.values().iterator().next();
        assertEquals(myPet.petId, p.petId);
        // The server stores the post text URL-encoded, so it is decoded before comparing.
        assertEquals("第一次发帖", java.net.URLDecoder.decode(p.text, "UTF-8"));
        assertTrue(p.pics.get(0).endsWith(".jpg"));
        // The published picture must also appear in the pet's album, read through the backend's
        // own album endpoint.
        assertTrue(get("/user_getAlbum.action?albumset=" + myPet.petId).contains(p.pics.get(0)));
        // The feed does not update on its own here; onRefresh reloads it from the server.
        feed.onRefresh();
        row(feed, "第一次发帖");
    }

    /** E6 rules: a failed upload lets 确认 be pressed again; far down a long pet list, the pet tapped is the one ticked and posted with. */
    @Test
    public void selectPetFarDownALongListAfterAFailedUpload() throws Exception {
        // A 400dp screen forces the pet list to scroll and recycle its rows: with 咪咪 and 15 more
        // pets there are 16 positions, 0 to 15, and position 15 is 宠物15, the last pet added.
        RuntimeEnvironment.setQualifiers("w360dp-h400dp");
        Store.Pet last = null;
        for (int i = 1; i <= 15; i++) {
            last = pet(me, "宠物" + i, "布偶猫");
        }
        PostProtocol.Post post = new PostProtocol.Post();
        post.shuoshuo = "长列表";
        post.type = "1";
        // The photo file is not written yet, so the first upload fails; it is written only before
        // the second attempt.
        File photo = new File(RuntimeEnvironment.getApplication().getFilesDir(), "later.jpg");
        post.filePath.add(photo.getPath());
        SelectPetActivity select = Robolectric.buildActivity(SelectPetActivity.class, new Intent(
                RuntimeEnvironment.getApplication(), SelectPetActivity.class).putExtra("post", post)).setup().get();
        RecyclerView pets = select.findViewById(R.id.recycler_view);
        awaitText(pets, "咪咪");
        TestSupport.runFrames();
        // Ticking the first pet before the far one checks that a later tap replaces the choice and
        // that a recycled row does not carry the first tick.
        pets.getChildAt(0).findViewById(R.id.radio_button).performClick();
        pets.scrollToPosition(15);
        TestSupport.runFrames();
        View row = pets.findViewHolderForAdapterPosition(15).itemView;
        assertTrue(hasText(row, "宠物15"));
        // Position 15 must show as unticked before its tap, even though the row at position 0 was
        // ticked and rows are reused when scrolling.
        assertEquals(R.drawable.ic_cb_unchecked, TestSupport.drawableOf(row, R.id.radio_button));
        row.findViewById(R.id.radio_button).performClick();
        TestSupport.runFrames();
        assertEquals(R.drawable.ic_cb_checked, TestSupport.drawableOf(pets.findViewHolderForAdapterPosition(15).itemView, R.id.radio_button));

        select.findViewById(R.id.confirm_btn).performClick();
        awaitToast("上传图片失败");
        // After a failed upload the confirm button must stay enabled so that it can be pressed
        // again.
        assertTrue(select.findViewById(R.id.confirm_btn).isEnabled());
        jpegTo(photo);
        select.findViewById(R.id.confirm_btn).performClick();
        awaitToast("发帖成功");
        // The post must be saved with the last pet, the one tapped at position 15, and not 咪咪 at
        // position 0.
        assertEquals(last.petId, backend.store.posts.values().iterator().next().petId);
    }

    /** B6: the older account centre shows my name, level, fans and follows; its tabs switch between 伙伴 and 档案. */
    @Test
    public void accountCentreShowsMeAndSwitchesTabs() {
        // Grade 3 is expected to be shown as "3级".
        me.grade = 3;
        Store.Follow f = new Store.Follow();
        f.fanId = other.userId;
        f.followeeId = me.userId;
        // A follow record with the other user as fan and me as followee gives me 1 fan and 0
        // follows.
        backend.store.follows.add(f);
        AccountCenterActivity centre = openAccountCentre();
        View root = centre.getWindow().getDecorView();
        awaitText(root.findViewById(R.id.name_textview), "小明");
        assertEquals("3级", text(root, R.id.level_textview));
        assertEquals("1", text(root, R.id.fans_count));
        assertEquals("0", text(root, R.id.concern_count));
        // The first fragment of the account centre is taken to be the 伙伴 tab.
        PartnerFragment partner = (PartnerFragment) centre.getSupportFragmentManager().getFragments().get(0);
        awaitText(partner.getView(), "咪咪");

        centre.findViewById(R.id.files_textview).performClick();
        // The 档案 card sits in a child fragment that appears only after the tab switch, so
        // fileCard() is polled until it returns one that shows the pet.
        await(() -> fileCard(centre) != null && hasText(fileCard(centre).getView(), "咪咪"));
        assertTrue(partner.isHidden());
        centre.findViewById(R.id.partner_textview).performClick();
        await(() -> !partner.isHidden());
    }

    /** E7: 伙伴 → a pet → its album; a photo opens the full-screen picture, a video the player. */
    @Test
    public void petAlbumOpensPhotoAndVideo() throws Exception {
        get("/user_addPicToAlbum.action?albumtype=2&fileid=1&albumset=" + myPet.petId + "&url=" + PIC);
        get("/user_addPicToAlbum.action?albumtype=2&fileid=2&albumset=" + myPet.petId + "&url=http://media.example/v.mp4");
        AccountCenterActivity centre = openAccountCentre();
        PartnerFragment partner = (PartnerFragment) centre.getSupportFragmentManager().getFragments().get(0);
        ListView pets = partner.getView().findViewById(R.id.partner_listview);
        awaitText(pets, "咪咪");
        pets.performItemClick(pets.getChildAt(0), 0, 0);
        PetAlbumActivity album = follow(centre, PetAlbumActivity.class);
        RecyclerView grid = album.findViewById(R.id.pet_album_grid_view);
        await(() -> grid.getChildCount() == 2);

        // The video was added to the album second but is expected in the first cell, and the photo
        // in the second.
        grid.getChildAt(0).findViewById(R.id.iv_pet_album).performClick();
        Intent video = shadowOf(album).getNextStartedActivity();
        assertEquals(VideoViewActivity.class.getName(), video.getComponent().getClassName());
        assertEquals("http://media.example/v.mp4", video.getStringExtra("url"));
        grid.getChildAt(1).findViewById(R.id.iv_pet_album).performClick();
        Intent photo = shadowOf(album).getNextStartedActivity();
        assertEquals(SpaceImageDetailActivity.class.getName(), photo.getComponent().getClassName());
        assertEquals(PIC, photo.getStringExtra("picurl"));
    }

    /** F7: the pet card screen shows the details of a pet as 档案 holds it (nothing in the code opens it, so it is started with that data). */
    @Test
    public void petCardShowsPetDetails() {
        AccountCenterActivity centre = openAccountCentre();
        centre.findViewById(R.id.files_textview).performClick();
        await(() -> fileCard(centre) != null && fileCard(centre).getView() != null);
        FileDetailsFragment card = fileCard(centre);
        awaitText(card.getView(), "我的生日：2016-1-1");
        // The pet card screen is given the same serialized "data" that the 档案 card holds in its
        // arguments.
        Intent intent = new Intent(centre, PersonPetDetailsActivity.class).putExtra("data", card.getArguments().getSerializable("data"));
        PersonPetDetailsActivity details = Robolectric.buildActivity(PersonPetDetailsActivity.class, intent).setup().get();
        View root = details.getWindow().getDecorView();
        assertEquals("咪咪", text(root, R.id.nickname_textview));
        assertEquals("公", text(root, R.id.sexy_textview));
        assertEquals("布偶猫", text(root, R.id.pet_type_textview));
        assertEquals("2016-1-1", text(root, R.id.birthday_textview));
    }

    /** E8: 伙伴 添加 → avatar, name, sex, breed (the pet-type screen), birthday → the pet is saved and listed. */
    @Test
    public void addPet() throws Exception {
        AccountCenterActivity centre = openAccountCentre();
        PartnerFragment partner = (PartnerFragment) centre.getSupportFragmentManager().getFragments().get(0);
        awaitText(partner.getView(), "咪咪");
        partner.getView().findViewById(R.id.add_partner_layout).performClick();
        AddPetActivity add = follow(centre, AddPetActivity.class);

        add.findViewById(R.id.civ_user_head).performClick();
        popupButton(R.id.btn_pick_delete);
        Intent pick = shadowOf(add).getNextStartedActivityForResult().intent;
        shadowOf(add).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpeg(add, "head.jpg"))));
        ((EditText) add.findViewById(R.id.nickname_edit)).setText("豆豆");
        add.findViewById(R.id.sexy_layout).performClick();
        ListView genders = ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.lv_choose);
        genders.performItemClick(null, 1, 1);
        add.findViewById(R.id.pet_type_layout).performClick();
        // The request is peeked and not taken, so the started intent is still there for follow()
        // below, and the test keeps it to deliver the result by hand.
        Intent typeRequest = shadowOf(add).peekNextStartedActivityForResult().intent;
        PetTypeActivity types = follow(add, PetTypeActivity.class);
        ListView names = types.findViewById(R.id.name_listview);
        names.performItemClick(null, 1, 1);
        // Robolectric does not pass one activity's result back to another, so the pet-type
        // screen's result intent is delivered to the add screen here.
        shadowOf(add).receiveResult(typeRequest, Activity.RESULT_OK, shadowOf(types).getResultIntent());
        add.findViewById(R.id.birthday_layout).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from zero, so month 4 is May and the pet is stored with birthday
        // "2018-5-6", without zero padding.
        date.updateDate(2018, 4, 6);
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        add.findViewById(R.id.confirm_btn).performClick();
        awaitToast("已成功添加宠物!");

        Store.Pet pet = null;
        // The loop keeps the last pet the store yields, which relies on the store's iteration
        // order putting the newly added pet last.
        for (Store.Pet p : backend.store.pets.values()) {
            pet = p;
        }
        // The nickname is sent URL-encoded under the field name "nikname"; list position 1 of the
        // sex dialog is stored as gender "2", and position 1 of the pet types as "泰迪".
        assertEquals(URLEncoder.encode("豆豆", "UTF-8"), pet.fields.get("nikname"));
        assertEquals("2", pet.fields.get("gender"));
        assertEquals("泰迪", pet.fields.get("division"));
        assertEquals("2018-5-6", pet.fields.get("birthday"));
        assertTrue(pet.fields.get("peticon").endsWith(".jpg"));
        awaitText(partner.getView(), "豆豆");
    }

    // ---- the rules the jobs rest on --------------------------------------------------------

    /** A like toggled twice is back where it was, on the screen and on the server, also after the feed reloads. */
    @Test
    public void likeToggledTwiceIsBackWhereItWas() {
        Store.Post p = post(other, otherPet, "点赞两次");
        // The post starts out already liked by me, so the first tap must take the like away.
        p.likes.add(me.userId);
        FollowFragment feed = fragment(openClub(), FollowFragment.class);
        View row = row(feed, "点赞两次");
        assertEquals("1", text(row, R.id.like_count));
        row.findViewById(R.id.liked_img).performClick();
        assertEquals("0", text(row, R.id.like_count));
        await(() -> p.likes.isEmpty());
        feed.onRefresh();
        row = row(feed, "点赞两次");
        // After the reload, the item rebuilt from the server's data must no longer be marked as
        // liked.
        assertFalse(((PostProtocol.Post) itemOf(feed, "点赞两次")).isLiked);
        row.findViewById(R.id.liked_img).performClick();
        await(() -> p.likes.contains(me.userId));
        row.findViewById(R.id.liked_img).performClick();
        await(() -> p.likes.isEmpty());
        assertEquals("0", text(row, R.id.like_count));
    }

    /** An empty post is refused at 继续 (no picture, no text); an empty comment is not sent. */
    @Test
    public void emptyPostAndCommentRefused() {
        Store.Post p = post(other, otherPet, "空评论");
        PetClubActivity club = openClub();
        View row = row(fragment(club, FollowFragment.class), "空评论");
        row.findViewById(R.id.expand_img).performClick();
        PostDetailsActivity detail = follow(club, PostDetailsActivity.class);
        ((EditText) detail.findViewById(R.id.input_edit)).setText("   ");
        // A comment of only spaces counts as empty, so nothing is sent and no dialog opens.
        detail.findViewById(R.id.btn).performClick();
        assertNull(ShadowDialog.getLatestDialog());

        // The compose screen is built directly with no picture and no text, so pressing 继续 must be
        // refused with a toast and start no activity.
        PostActivity compose = Robolectric.buildActivity(PostActivity.class).setup().get();
        compose.findViewById(R.id.top_right_textview).performClick();
        awaitToast("请填写内容");
        assertNull(shadowOf(compose).getNextStartedActivity());
        assertTrue(backend.store.comments.isEmpty());
    }

    /** The feed refreshes on the event the posting and detail screens send. */
    @Test
    public void feedRefreshesOnPostersEvent() {
        post(other, otherPet, "刷新");
        FollowFragment feed = fragment(openClub(), FollowFragment.class);
        ListView list = feed.getView().findViewById(R.id.listview);
        row(feed, "刷新");
        AtomicInteger changes = new AtomicInteger();
        list.getAdapter().registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                changes.incrementAndGet();
            }
        });
        // The event is posted with the same tag string the feed subscribes with; a different tag
        // would not reach it.
        EventBus.getDefault().post(new RefreshEvent(), "com.quavitia.refresh_list");
        await(() -> changes.get() > 0);
    }

    /** The older centre's sign-in: the experience earned, then "already signed" the same day. */
    @Test
    public void signInOncePerDay() {
        AccountCenterActivity centre = openAccountCentre();
        centre.findViewById(R.id.sign_layout).performClick();
        awaitDialog("签到成功，获取10经验值");
        centre.findViewById(R.id.sign_layout).performClick();
        awaitDialog("您今天已经签过到了...");
        // The second sign-in on the same day adds nothing, so the experience stays at the 10
        // earned by the first.
        assertEquals(10, me.exp);
    }

    // ---- helpers -------------------------------------------------------------------------

    private Store.Pet pet(Store.User owner, String name, String breed) {
        Store.Pet pet = new Store.Pet();
        // Pets and posts draw ids from the same nextId counter of the store.
        pet.petId = backend.store.nextId();
        pet.userId = owner.userId;
        // Names are stored URL-encoded as the app sends them, and gender "1" is what the pet card
        // shows as "公".
        pet.fields.put("nikname", encode(name));
        pet.fields.put("division", breed);
        pet.fields.put("gender", "1");
        pet.fields.put("birthday", "2016-1-1");
        backend.store.pets.put(pet.petId, pet);
        return pet;
    }

    private Store.Post post(Store.User author, Store.Pet pet, String text) {
        Store.Post p = new Store.Post();
        p.postId = backend.store.nextId();
        p.userId = author.userId;
        p.petId = pet.petId;
        p.text = encode(text);
        p.pics.add(PIC);
        // Adding the post id to the creation time gives every post a distinct time, so a post
        // seeded later counts as newer: ids 5 and 6 give now()+5 and now()+6.
        p.createdate = backend.now() + p.postId;
        backend.store.posts.put(p.postId, p);
        return p;
    }

    private static String encode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The home screen's 老宠圈 entry, followed to the pet club. */
    private PetClubActivity openClub() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.main_pet_club).performClick();
        return follow(main, PetClubActivity.class);
    }

    /** The pet club, then my avatar on my post in the 关注 feed. */
    private AccountCenterActivity openAccountCentre() {
        // My own post is seeded so that my avatar has a feed row that can be tapped to reach the
        // account centre.
        post(me, myPet, "我的头像");
        PetClubActivity club = openClub();
        row(fragment(club, FollowFragment.class), "我的头像").findViewById(R.id.head_img).performClick();
        return follow(club, AccountCenterActivity.class);
    }

    /**
     * Returns the first fragment of the requested class in the club's fragment manager, and fails
     * the test if there is none.
     */
    private static <T extends Fragment> T fragment(PetClubActivity club, Class<T> type) {
        for (Fragment f : club.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        throw new AssertionError("no " + type.getSimpleName());
    }

    /** The card the 档案 tab shows, once it is there. */
    private static FileDetailsFragment fileCard(AccountCenterActivity centre) {
        for (Fragment f : centre.getSupportFragmentManager().getFragments()) {
            // Only added, visible fragments that already have a view are searched; the 档案 card is
            // the FileDetailsFragment in the child fragments of the one holding files_viewpager.
            if (f.isAdded() && !f.isHidden() && f.getView() != null) {
                ViewPager pager = f.getView().findViewById(R.id.files_viewpager);
                if (pager != null) {
                    for (Fragment child : f.getChildFragmentManager().getFragments()) {
                        if (child instanceof FileDetailsFragment) {
                            return (FileDetailsFragment) child;
                        }
                    }
                }
            }
        }
        // Returning null instead of failing lets callers poll this inside await until the card
        // exists.
        return null;
    }

    /** The feed's row that shows the text, once the feed has loaded it. */
    private static View row(FollowFragment feed, String text) {
        // awaitText waits until the text is somewhere in the list; the loop below then returns the
        // child row that shows it, which only works while that row is laid out.
        ListView list = (ListView) feed.getView().findViewById(R.id.listview);
        awaitText(list, text);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (hasText(list.getChildAt(i), text)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + text);
    }

    /** How many of the feed's posts show the text. */
    private static int shown(FollowFragment feed, String text) {
        ListView list = (ListView) feed.getView().findViewById(R.id.listview);
        int n = 0;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // Counts adapter items whose decoded shuoshuo equals the text exactly, so rows
            // scrolled off screen are counted too.
            n += item instanceof PostProtocol.Post && text.equals(((PostProtocol.Post) item).shuoshuo) ? 1 : 0;
        }
        return n;
    }

    private static Object itemOf(FollowFragment feed, String text) {
        ListView list = (ListView) feed.getView().findViewById(R.id.listview);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof PostProtocol.Post && text.equals(((PostProtocol.Post) item).shuoshuo)) {
                return item;
            }
        }
        throw new AssertionError("no post " + text);
    }

    private static void popupButton(int id) {
        // Clicks the view with the given id in the most recently shown popup window, whichever
        // screen opened it.
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id).performClick();
    }

    /** Waits for a dialog with the message. */
    private static void awaitDialog(String message) {
        await(() -> {
            android.app.Dialog d = ShadowDialog.getLatestDialog();
            // The dialog must still be showing and contain the message, so an older or dismissed
            // dialog with other text does not satisfy the wait.
            return d != null && d.isShowing() && hasText(d.getWindow().getDecorView(), message);
        });
    }

    /** A GET to the stand-in (test data through its own endpoints). */
    private static String get(String path) throws Exception {
        // Requests on port 30153 go to the backend's own endpoints, through which tests seed and
        // read album data outside the app.
        try (InputStream in = new URL("http://www.app-backend.example:30153" + path).openStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    private static File jpeg(Activity activity, String name) throws Exception {
        return jpegTo(new File(activity.getFilesDir(), name));
    }

    private static File jpegTo(File file) throws Exception {
        // The parent directories are created first because a crop output path may point into a
        // folder that does not exist yet.
        file.getParentFile().mkdirs();
        // A 40×40 bitmap filled with one colour and compressed at quality 90 is enough for the app
        // to decode it as a real JPEG.
        Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff336699);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
