/*
 * Robolectric tests that walk the pet circle from the home screen. Tests seed users, pets, posts,
 * comments and follows straight into backend.store, then open PetCircleActivity and its feed,
 * detail, editor, picker and popup screens. Each test checks both what the views show and what the
 * store recorded. setUp creates a second user and logs in "me"; pet and post URL-encode names and
 * texts, and post stamps each post from a rising clock so the newest-first order is fixed. Screens
 * opened for a result are entered with startedForResult and closed with returnResult, which hands
 * the result back by hand.
 */
package com.quavitia;

import static com.quavitia.TestSupport.await;
import static com.quavitia.TestSupport.awaitDialog;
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
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.luck.picture.lib.PickActivity;
import com.lzy.ninegrid.NineGridView;
import com.quavitia.granary.GranaryActivity;
import com.quavitia.newpetcircle.activity.PetCircleActivity;
import com.quavitia.newpetcircle.activity.PhotoPostEditActivity;
import com.quavitia.newpetcircle.activity.PickPetAlbumActivity;
import com.quavitia.newpetcircle.activity.PostActionActivity;
import com.quavitia.newpetcircle.activity.PostDetailActivity;
import com.quavitia.newpetcircle.activity.TagListActivity;
import com.quavitia.newpetcircle.activity.VideoPostEditActivity;
import com.quavitia.newpetfile.PersonCenterNewActivity;
import com.quavitia.newpetfile.PersonDataNewActivity;
import com.quavitia.newpetfile.PetFileActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import backend.Backend;
import backend.Store;

/** The pet circle (宠圈), jobs D1–D13, from the home screen's entry, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CircleTest {
    private Backend backend;
    private Store.User me;
    private Store.User other;
    /**
     * Set by openCircle; tests pause and resume it to make the circle reload its feed after a
     * change.
     */
    private ActivityController<PetCircleActivity> circleController;
    /**
     * Post timestamp counter, starting at 0 for each test instance. post raises it before use, so
     * posts get createdate 1, 2, 3… in the order they are created.
     */
    private long clock;

    @Before
    public void setUp() {
        backend = TestSupport.backend();
        // The other user is only added; logging in "me" last leaves the app signed in as "me".
        other = backend.store.addUser("13900000002", "123456", "阿花");
        me = TestSupport.login(backend, "13900000001", "123456", "小明");
    }

    /** D1: the five tabs list their posts (pictures in the nine-grid, a video its player); pulling reloads. */
    @Test
    public void browseTheFeeds() throws Exception {
        Store.User third = backend.store.addUser("13900000003", "123456", "阿强");
        // pet(owner, type, name, speciesid): type 1 with speciesid "1" or "2" gives a named house
        // cat or dog in these tests.
        post(other, pet(other, 1, "咪咪", "1"), "猫的日常", "http://p/1.jpg", "http://p/2.jpg", "http://p/3.jpg");
        Store.Post video = post(other, pet(other, 1, "旺财", "2"), "狗的视频");
        video.video = "http://p/dog.mp4";
        // Type 2 with an empty name is the stray; only its post appears in tab 4 and carries the
        // 助养它 button.
        post(other, pet(other, 2, "", "1"), "流浪猫求助养");
        post(third, pet(third, 1, "大黄", "2"), "陌生人的狗");
        // Tab 1 lists only posts by users "me" follows, which is why the third user's post is
        // missing there.
        follows(me, other);

        PetCircleActivity circle = openCircle();
        // Tab 0 holds all four posts newest first: the third user's post, created last, comes
        // first.
        assertEquals(listOf("陌生人的狗", "流浪猫求助养", "狗的视频", "猫的日常"), texts(feed(circle, 0), 4));
        assertEquals(listOf("流浪猫求助养", "狗的视频", "猫的日常"), texts(feed(circle, 1), 3));
        // Tabs 2 and 3 split the posts by the pet's speciesid: "1" in tab 2 and "2" in tab 3.
        assertEquals(listOf("流浪猫求助养", "猫的日常"), texts(feed(circle, 2), 2));
        assertEquals(listOf("陌生人的狗", "狗的视频"), texts(feed(circle, 3), 2));
        RecyclerView adopt = feed(circle, 4);
        assertEquals(listOf("流浪猫求助养"), texts(adopt, 1));
        View stray = item(adopt, 0);
        assertEquals("助养它", ((TextView) stray.findViewById(R.id.btn_feed)).getText().toString());
        assertEquals("等待领养", ((TextView) stray.findViewById(R.id.tv_post_type)).getText().toString());

        RecyclerView all = feed(circle, 0);
        // Row 3 is the oldest post, which has three pictures, so the nine-grid has three children.
        View photo = item(all, 3);
        assertEquals(3, ((NineGridView) photo.findViewById(R.id.nineGrid)).getChildCount());
        assertEquals("咪咪", ((TextView) photo.findViewById(R.id.tv_post_type)).getText().toString());
        assertEquals("送礼物", ((TextView) photo.findViewById(R.id.btn_feed)).getText().toString());
        // Row 2 is the video post; its player must hold the post's video URL.
        View player = item(all, 2).findViewById(R.id.video_view);
        assertEquals("http://p/dog.mp4", shadowOf((VideoView) player).getVideoURIString());

        // Created after the feed has loaded, so only the pull below can bring it in.
        post(third, pet(third, 1, "小白", "2"), "刚发的");
        SwipeRefreshLayout refresh = (SwipeRefreshLayout) all.getParent();
        pull(refresh);
        // Five posts now, with the new one at the top because its createdate is highest.
        await(() -> all.getAdapter().getItemCount() == 5);
        assertEquals("刚发的", text(all, 0));
        assertFalse(refresh.isRefreshing());
    }

    /** D2: a feed title opens the post with its text and comments. */
    @Test
    public void openAPost() throws Exception {
        Store.Post p = post(other, pet(other, 1, "咪咪", "1"), "猫的日常", "http://p/1.jpg");
        comment(p, other, "好可爱");
        PostDetailActivity detail = openDetail(openCircle(), 0);
        View root = detail.findViewById(android.R.id.content);
        // Waits for the comment text, since the comments may reach the screen after the post
        // itself.
        awaitText(root, "好可爱");
        assertTrue(hasText(root, "猫的日常"));
        assertTrue(hasText(root, "咪咪"));
        assertEquals(1, ((NineGridView) detail.findViewById(R.id.nineGrid)).getChildCount());
    }

    /** D3: the heart and the count turn on and off as the server answers, and the server counts the like. */
    @Test
    public void likeAPost() throws Exception {
        Store.Post p = post(other, pet(other, 1, "咪咪", "1"), "猫的日常", "http://p/1.jpg");
        PostDetailActivity detail = openDetail(openCircle(), 0);
        ImageView heart = detail.findViewById(R.id.iv_like);
        heart.performClick();
        TextView count = detail.findViewById(R.id.tv_like_number);
        // Still "0" right after the tap: the heart and the count change only once the server
        // answers.
        assertEquals("0", count.getText().toString());
        await(() -> drawable(heart) == R.drawable.ic_like_press);
        assertEquals("1", count.getText().toString());
        assertEquals(listOf(me.userId), p.likes);
        heart.performClick();
        await(() -> drawable(heart) == R.drawable.ic_like);
        assertEquals("0", count.getText().toString());
        assertTrue(p.likes.isEmpty());
    }

    /** D4: a comment sent shows in the list after, and the server holds it. */
    @Test
    public void commentOnAPost() throws Exception {
        Store.Post p = post(other, pet(other, 1, "咪咪", "1"), "猫的日常", "http://p/1.jpg");
        PostDetailActivity detail = openDetail(openCircle(), 0);
        EditText box = detail.findViewById(R.id.et_comment);
        // The ampersand and spaces must survive the request and come back unchanged in the list.
        box.setText("真好看 & 可爱");
        // iv_placeholder is the send control for the comment box.
        detail.findViewById(R.id.iv_placeholder).performClick();
        awaitText(detail.findViewById(R.id.rv_comment), "真好看 & 可爱");
        assertTrue(hasText(detail.findViewById(R.id.rv_comment), "小明"));
        assertEquals("", box.getText().toString());
        assertEquals(1, backend.store.comments.size());
        assertEquals(me.userId, backend.store.comments.get(0).userId);
    }

    /** D5: sharing hands the 30151 /share/{id} link to the share sheet; the link shows the post. */
    @Test
    public void shareAPost() throws Exception {
        Store.Post p = post(other, pet(other, 1, "咪咪", "1"), "猫的日常", "http://p/1.jpg");
        PostDetailActivity detail = openDetail(openCircle(), 0);
        detail.findViewById(R.id.iv_share).performClick();
        // The share goes through a chooser; the original send Intent rides in its EXTRA_INTENT.
        Intent chooser = shadowOf(detail).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        // Takes everything from the first "http" to the end as the link, so any text before it is
        // dropped.
        String link = text.substring(text.indexOf("http"));
        assertTrue(link, link.endsWith(":30151/share/" + p.postId));
        // Fetches the link over HTTP; the "\\A" delimiter makes Scanner return the whole stream as
        // one token.
        try (InputStream in = new URL(link).openStream()) {
            String page = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
            assertTrue(page, page.contains("猫的日常") && page.contains("咪咪") && page.contains("http://p/1.jpg"));
        }
    }

    /** D6: the follow icon follows the author and unfollows on a second tap. */
    @Test
    public void followTheAuthor() throws Exception {
        post(other, pet(other, 1, "咪咪", "1"), "猫的日常", "http://p/1.jpg");
        PostDetailActivity detail = openDetail(openCircle(), 0);
        ImageView followIcon = detail.findViewById(R.id.iv_follow);
        followIcon.performClick();
        await(() -> drawable(followIcon) == R.drawable.ic_follow_press);
        // The first tap creates the only follow record. The second tap leaves it in place and sets
        // active to false.
        assertTrue(backend.store.follows.get(0).active);
        assertEquals(me.userId, backend.store.follows.get(0).fanId);
        followIcon.performClick();
        await(() -> drawable(followIcon) == R.drawable.ic_follow);
        assertFalse(backend.store.follows.get(0).active);
    }

    /** D7: my own post shows delete instead of follow; confirming deletes it and it is gone from the feed. */
    @Test
    public void deleteMyPost() throws Exception {
        post(other, pet(other, 1, "咪咪", "1"), "别人的帖子", "http://p/1.jpg");
        // Created second, so it is row 0 in tab 0 and is the post openDetail opens.
        Store.Post mine = post(me, pet(me, 1, "豆豆", "2"), "我的帖子", "http://p/2.jpg");
        PetCircleActivity circle = openCircle();
        PostDetailActivity detail = openDetail(circle, 0);
        assertEquals(View.VISIBLE, detail.findViewById(R.id.iv_delete).getVisibility());
        assertEquals(View.GONE, detail.findViewById(R.id.iv_follow).getVisibility());
        detail.findViewById(R.id.iv_delete).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        awaitToast("删除成功");
        await(detail::isFinishing);
        // Deletion marks the post deleted in the store rather than removing it.
        assertTrue(mine.deleted);

        // Pausing and resuming the circle reloads the feed, which now leaves out the deleted post.
        circleController.pause().resume();
        RecyclerView all = feed(circle, 0);
        await(() -> all.getAdapter().getItemCount() == 1);
        assertEquals("别人的帖子", text(all, 0));
    }

    /** D8: +, 图片, one of my pets, two photos, text and a #tag, 发送: each photo uploaded, the post in the feed. */
    @Test
    public void postPhotos() throws Exception {
        // Exactly one pet, which is what choosePet's wait for a single row requires.
        pet(me, 1, "豆豆", "2");
        PetCircleActivity circle = openCircle();
        PostActionActivity action = openActions(circle);
        action.findViewById(R.id.btn_post_photo).performClick();
        PickPetAlbumActivity pick = startedForResult(action, PickPetAlbumActivity.class);
        PhotoPostEditActivity edit = choosePet(pick, PhotoPostEditActivity.class);

        ((EditText) edit.findViewById(R.id.et_post)).setText("豆豆晒太阳");
        pickTag(edit);

        RecyclerView grid = edit.findViewById(R.id.pic_grid_view);
        // Before any photo is picked the grid shows one cell, the one that opens the picker.
        await(() -> grid.getChildCount() == 1);
        grid.getChildAt(0).findViewById(R.id.iv_grid_image).performClick();
        pickMedia(edit, image(edit, "a.jpg"), image(edit, "b.jpg"));
        // The count rises from 1 to 3 once the two picked images are added.
        await(() -> grid.getAdapter().getItemCount() == 3);

        edit.findViewById(R.id.top_right_textview).performClick();
        awaitToast("发帖成功");
        await(edit::isFinishing);
        // Results are handed back in reverse order of opening: the editor's to the pet picker,
        // then the picker's to the action screen, which then finishes.
        returnResult(pick, edit);
        returnResult(action, pick);
        assertTrue(action.isFinishing());

        Store.Post p = backend.store.posts.values().iterator().next();
        assertEquals(me.userId, p.userId);
        assertEquals(2, p.pics.size());
        // Each photo is uploaded once, so two uploads for two pictures.
        assertEquals(2, backend.store.uploads.size());
        assertEquals(listOf("#猫"), p.tags);
        circleController.pause().resume();
        RecyclerView all = feed(circle, 0);
        await(() -> all.getAdapter().getItemCount() == 1);
        View item = item(all, 0);
        assertEquals("豆豆晒太阳", ((TextView) item.findViewById(R.id.tv_post_text)).getText().toString());
        assertEquals(2, ((NineGridView) item.findViewById(R.id.nineGrid)).getChildCount());
        assertEquals("#猫", ((TextView) item.findViewById(R.id.tv_post_tag)).getText().toString());
    }

    /** D8: with no pet yet, the pet picker sends the user to create one. */
    @Test
    public void postingWithoutAPetLeadsToThePetFiles() throws Exception {
        PostActionActivity action = openActions(openCircle());
        action.findViewById(R.id.btn_post_photo).performClick();
        PickPetAlbumActivity pick = startedForResult(action, PickPetAlbumActivity.class);
        ((android.support.v7.app.AlertDialog) awaitDialog("您还没有小伙伴")).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the main looper so the start caused by the dialog button is recorded before follow
        // looks for it.
        ShadowLooper.idleMainLooper();
        follow(pick, PetFileActivity.class);
    }

    /** D9: 视频 asks for the camera and storage, takes a picked video of at most 10 MB, uploads it and posts it with its #tag. */
    @Test
    public void postAVideo() throws Exception {
        // A stray cat, so the video post is tagged with the stray.
        pet(me, 2, "", "1");
        PostActionActivity action = openActions(openCircle());
        action.findViewById(R.id.btn_post_video).performClick();
        PickPetAlbumActivity pick = startedForResult(action, PickPetAlbumActivity.class);
        VideoPostEditActivity edit = choosePet(pick, VideoPostEditActivity.class);
        ((EditText) edit.findViewById(R.id.et_post)).setText("小猫视频");
        pickTag(edit);

        edit.findViewById(R.id.btn_add_video).performClick();
        String[] asked = shadowOf(edit).getLastRequestedPermission().requestedPermissions;
        assertEquals(listOf("android.permission.CAMERA", "android.permission.WRITE_EXTERNAL_STORAGE"), listOf(asked));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked);
        // Calls the permission callback by hand with request code 200 and both results 0, which is
        // PERMISSION_GRANTED.
        edit.onRequestPermissionsResult(200, asked, new int[]{0, 0});
        // 10 × 1024 × 1024 + 1 = 10,485,761 bytes, one byte over the limit, so the editor must
        // refuse it.
        File big = file(edit, "big.mp4", 10 * 1024 * 1024 + 1);
        pickMedia(edit, big);
        awaitDialog("视频大小超过10mb，请重新选择");
        edit.findViewById(R.id.top_right_textview).performClick();
        // Posting without an accepted video gives a toast, and nothing is uploaded.
        awaitToast("请选择视频");
        assertTrue(backend.store.uploads.isEmpty());

        edit.findViewById(R.id.btn_add_video).performClick();
        pickMedia(edit, file(edit, "small.mp4", 2048));
        edit.findViewById(R.id.top_right_textview).performClick();
        awaitToast("发帖成功");
        Store.Post p = backend.store.posts.values().iterator().next();
        assertTrue(p.video.endsWith(".mp4"));
        assertEquals(listOf("#猫"), p.tags);
        // The upload holds all 2048 bytes of the picked file.
        assertEquals(2048, backend.store.uploads.values().iterator().next().bytes.length);
        assertTrue(p.pics.isEmpty());
    }

    /** D10: a gift from the feed to a house pet: the sender's 爱心 go down by its price, the receiver's gifts up. */
    @Test
    public void sendAGift() throws Exception {
        me.lovecoin = 100;
        post(other, pet(other, 1, "咪咪", "1"), "猫的日常", "http://p/1.jpg");
        RecyclerView all = feed(openCircle(), 0);
        item(all, 0).findViewById(R.id.btn_feed).performClick();
        View popup = awaitPopup(R.id.btn_send_gift);
        assertEquals("爱心：100枚", ((TextView) popup.findViewById(R.id.tv_love_coin)).getText().toString());
        popup.findViewById(R.id.btn_send_gift).performClick();
        awaitToast("请选择礼物");
        assertTrue(backend.store.giftRecords.isEmpty());
        // Gift index 2 on the first page is 猫粮, which costs 50: 100 爱心 become 50.
        chooseGift(popup, 2);
        popup.findViewById(R.id.btn_send_gift).performClick();
        awaitToast("送礼成功");
        assertEquals(50, me.lovecoin);
        assertEquals(50, other.receivedLove);
        assertEquals("猫粮", backend.store.giftRecords.get(0).giftName);
        // Reopening the popup reloads the balance from the server, so it must now read 50.
        item(all, 0).findViewById(R.id.btn_feed).performClick();
        TextView love = awaitPopup(R.id.btn_send_gift).findViewById(R.id.tv_love_coin);
        await(() -> love.getText().toString().equals("爱心：50枚"));
    }

    /** D11: 助养它 on a stray's post moves the 口粮 entered from the sponsor to the pet's fund. */
    @Test
    public void sponsorAStray() throws Exception {
        me.gold = 100;
        Store.Pet stray = pet(other, 2, "", "1");
        post(other, stray, "流浪猫求助养", "http://p/1.jpg");
        RecyclerView all = feed(openCircle(), 0);
        item(all, 0).findViewById(R.id.btn_feed).performClick();
        View popup = awaitPopup(R.id.btn_support);
        assertTrue(((TextView) popup.findViewById(R.id.tv_has_gold)).getText().toString().startsWith("已有0人助养它，共获得0g口粮"));
        ((EditText) popup.findViewById(R.id.et_donate)).setText("30");
        popup.findViewById(R.id.btn_support).performClick();
        awaitToast("助养成功");
        // Gold and fund are compared as doubles, with a delta of 0.
        assertEquals(70, me.gold, 0);
        assertEquals(30, stray.fund, 0);
        item(all, 0).findViewById(R.id.btn_feed).performClick();
        TextView sponsored = awaitPopup(R.id.btn_support).findViewById(R.id.tv_has_gold);
        // The second popup reports one sponsor and the 30g just given.
        await(() -> sponsored.getText().toString().startsWith("已有1人助养它，共获得30g口粮"));
    }

    /** D12: an avatar opens my own centre for my post, another user's page (with the id) for theirs. */
    @Test
    public void avatarsOpenTheAuthorsPage() throws Exception {
        post(other, pet(other, 1, "咪咪", "1"), "别人的帖子", "http://p/1.jpg");
        // My post is newer, so it is row 0 and the other user's is row 1.
        post(me, pet(me, 1, "豆豆", "2"), "我的帖子", "http://p/2.jpg");
        PetCircleActivity circle = openCircle();
        RecyclerView all = feed(circle, 0);
        item(all, 0).findViewById(R.id.iv_head).performClick();
        Intent own = shadowOf(circle).getNextStartedActivity();
        assertEquals(PersonCenterNewActivity.class.getName(), own.getComponent().getClassName());
        item(all, 1).findViewById(R.id.iv_head).performClick();
        Intent others = shadowOf(circle).getNextStartedActivity();
        assertEquals(PersonDataNewActivity.class.getName(), others.getComponent().getClassName());
        // Another user's page must receive that user's id in the "userId" extra.
        assertEquals(other.userId, others.getStringExtra("userId"));

        PostDetailActivity detail = openDetail(circle, 1);
        detail.findViewById(R.id.iv_head).performClick();
        assertEquals(other.userId, follow(detail, PersonDataNewActivity.class).getIntent().getStringExtra("userId"));
    }

    /** D13: 领养 and 寻宠 only tell when they come. */
    @Test
    public void adoptionAndLostPetEntries() throws Exception {
        PostActionActivity action = openActions(openCircle());
        action.findViewById(R.id.btn_post_adopt).performClick();
        // The first dialog is dismissed so that the second tap must show its own dialog.
        awaitDialog("5月20号，爱心上线").dismiss();
        action.findViewById(R.id.btn_post_find).performClick();
        awaitDialog("5月20号，爱心上线");
        assertNull(shadowOf(action).getNextStartedActivity());
    }

    // ---- the rules the jobs rest on ---------------------------------------------------------

    /** A blank comment is not sent; the next real one is the only one the server gets. */
    @Test
    public void blankCommentRefused() throws Exception {
        post(other, pet(other, 1, "咪咪", "1"), "猫的日常", "http://p/1.jpg");
        PostDetailActivity detail = openDetail(openCircle(), 0);
        EditText box = detail.findViewById(R.id.et_comment);
        // Only spaces: this send must be dropped, so the store ends with just the next comment.
        box.setText("   ");
        detail.findViewById(R.id.iv_placeholder).performClick();
        box.setText("第二条");
        detail.findViewById(R.id.iv_placeholder).performClick();
        awaitText(detail.findViewById(R.id.rv_comment), "第二条");
        assertEquals(1, backend.store.comments.size());
    }

    /** A gift dearer than the 爱心 held is refused: nothing moves, and the dialog leads to the granary. */
    @Test
    public void giftWithoutEnoughLoveRefused() throws Exception {
        // Five 爱心 is less than the price of gift 0, so the send must be refused.
        me.lovecoin = 5;
        post(other, pet(other, 1, "咪咪", "1"), "猫的日常", "http://p/1.jpg");
        PostDetailActivity detail = openDetail(openCircle(), 0);
        detail.findViewById(R.id.btn_feed).performClick();
        View popup = awaitPopup(R.id.btn_send_gift);
        chooseGift(popup, 0);
        popup.findViewById(R.id.btn_send_gift).performClick();
        android.support.v7.app.AlertDialog dialog = (android.support.v7.app.AlertDialog) awaitDialog("您的爱心不足以支付本次交易!");
        assertEquals(5, me.lovecoin);
        assertEquals(0, other.receivedLove);
        assertTrue(backend.store.giftRecords.isEmpty());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the looper so the granary start from the dialog button is recorded before follow.
        ShadowLooper.idleMainLooper();
        follow(detail, GranaryActivity.class);
    }

    /** Paging: ten posts a page, the next page when the tenth shows, none twice. */
    @Test
    public void feedPages() throws Exception {
        // Twelve posts, two more than one page of ten.
        Store.Pet cat = pet(other, 1, "咪咪", "1");
        for (int i = 1; i <= 12; i++) {
            post(other, cat, "帖子" + i, "http://p/" + i + ".jpg");
        }
        RecyclerView all = feed(openCircle(), 0);
        await(() -> all.getAdapter().getItemCount() == 10);
        // Scrolling row 9, the tenth, into view is what asks for the next page.
        item(all, 9);
        await(() -> all.getAdapter().getItemCount() == 12);
        List<String> expected = new ArrayList<>();
        for (int i = 12; i >= 1; i--) {
            expected.add("帖子" + i);
        }
        // Twelve texts, newest first, each once, so the second page repeats none of the first.
        assertEquals(expected, texts(all, 12));
    }

    // ---- helpers -------------------------------------------------------------------------

    private PetCircleActivity openCircle() {
        // Enters through MainActivity's entry and builds PetCircleActivity from the intent it
        // started, so any extras that entry adds reach the circle.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.main_pet_circle).performClick();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(PetCircleActivity.class.getName(), next.getComponent().getClassName());
        circleController = Robolectric.buildActivity(PetCircleActivity.class, next).setup();
        return circleController.get();
    }

    /** The feed list of tab i (0 热门 … 4 助养), selected as a tap on the tab does. */
    private RecyclerView feed(PetCircleActivity circle, int tab) {
        ViewPager pager = circle.findViewById(R.id.view_pager);
        // setCurrentItem selects the tab as a tap would; the wait below requires the fragment to
        // have a view and be resumed before its list is used.
        pager.setCurrentItem(tab);
        final Fragment fragment = ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(tab);
        await(() -> fragment.getView() != null && fragment.isResumed());
        return fragment.getView().findViewById(R.id.rv_post_list);
    }

    /** Row i of a list, scrolled into view. */
    private static View item(final RecyclerView list, final int i) {
        // Waits for more than i rows, scrolls to row i, then waits for a bound view holder,
        // because rows off-screen have no view yet.
        await(() -> list.getAdapter().getItemCount() > i);
        list.scrollToPosition(i);
        await(() -> list.findViewHolderForAdapterPosition(i) != null);
        return list.findViewHolderForAdapterPosition(i).itemView;
    }

    private static String text(RecyclerView list, int i) {
        return ((TextView) item(list, i).findViewById(R.id.tv_post_text)).getText().toString();
    }

    /** The texts of a feed once it holds n posts. */
    private static List<String> texts(final RecyclerView list, final int n) {
        // Waits for exactly n rows, so a feed with more or fewer posts never passes.
        await(() -> list.getAdapter().getItemCount() == n);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            texts.add(text(list, i));
        }
        return texts;
    }

    /** A pull on the list, as the refresh layout reports it. */
    private static void pull(SwipeRefreshLayout refresh) throws Exception {
        // setRefreshing(true) shows the spinner but does not call the listener. The private
        // mListener field is read by reflection so that onRefresh runs as a real pull would make
        // it run.
        refresh.setRefreshing(true);
        java.lang.reflect.Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
        f.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) f.get(refresh)).onRefresh();
    }

    private PostDetailActivity openDetail(PetCircleActivity circle, int row) {
        // Taps the title of a row in tab 0, then waits until the detail's text is filled, meaning
        // the post has loaded.
        item(feed(circle, 0), row).findViewById(R.id.pet_circle_item_title).performClick();
        PostDetailActivity detail = follow(circle, PostDetailActivity.class);
        TextView text = detail.findViewById(R.id.tv_msg);
        await(() -> text.getText().length() > 0);
        return detail;
    }

    /** The feed's + (the last view the feed adds to its layout) opens the post actions. */
    private PostActionActivity openActions(PetCircleActivity circle) {
        RecyclerView all = feed(circle, 0);
        // Goes two parents up from the list to the layout whose last child is the + button.
        RelativeLayout layout = (RelativeLayout) all.getParent().getParent();
        layout.getChildAt(layout.getChildCount() - 1).performClick();
        return follow(circle, PostActionActivity.class);
    }

    /** Picks the first pet in the list and confirms; the editor starts for a result. */
    private static <T extends Activity> T choosePet(PickPetAlbumActivity pick, Class<T> editor) {
        RecyclerView pets = pick.findViewById(R.id.recycler_view);
        // Expects exactly one pet row, so tests that call this create one pet for "me".
        await(() -> pets.getChildCount() == 1);
        pets.getChildAt(0).findViewById(R.id.rl_pet_album_item).performClick();
        pick.findViewById(R.id.confirm_btn).performClick();
        return startedForResult(pick, editor);
    }

    private static <T extends Activity> T startedForResult(Activity from, Class<T> expected) {
        // Peeks without consuming, so follow can still take the same intent after the class is
        // checked.
        Intent next = shadowOf(from).peekNextStartedActivityForResult().intent;
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return follow(from, expected);
    }

    /** Hands a finished screen's result to the one that started it for a result. */
    private static void returnResult(Activity caller, Activity started) {
        assertTrue(started.isFinishing());
        // Passes the started screen's own intent as the request, with its result code and result
        // data.
        shadowOf(caller).receiveResult(started.getIntent(), shadowOf(started).getResultCode(), shadowOf(started).getResultIntent());
    }

    /** Answers the picker the screen opened with the files, as the system picker would. */
    private static void pickMedia(Activity screen, File... files) {
        // The screen opens PickActivity, which in turn starts a chooser for a result; the reply is
        // delivered to PickActivity.
        PickActivity picker = follow(screen, PickActivity.class);
        Intent chooser = shadowOf(picker).getNextStartedActivityForResult().intent;
        // The first file always goes in the data URI. With more than one, a ClipData carries all
        // of them, the first included.
        Intent data = new Intent().setData(Uri.fromFile(files[0]));
        if (files.length > 1) {
            ClipData clip = ClipData.newRawUri("", Uri.fromFile(files[0]));
            for (int i = 1; i < files.length; i++) {
                clip.addItem(new ClipData.Item(Uri.fromFile(files[i])));
            }
            data.setClipData(clip);
        }
        // Replies RESULT_OK, then waits until the picker has passed the files on and finished.
        shadowOf(picker).receiveResult(chooser, Activity.RESULT_OK, data);
        await(picker::isFinishing);
    }

    private static File image(Activity activity, String name) throws Exception {
        File file = new File(activity.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A real 40×30 JPEG at quality 90, so the editor can decode it as an image.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    private static File file(Activity activity, String name, int size) throws Exception {
        File file = new File(activity.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Only the size matters; the content is all zero bytes.
            out.write(new byte[size]);
        }
        return file;
    }

    /** The content of the bottom popup once its button is there. */
    private static View awaitPopup(final int buttonId) {
        await(() -> {
            // Matches only a showing popup that holds the given button, which tells the gift popup
            // from the sponsor popup.
            PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            return popup != null && popup.isShowing() && popup.getContentView().findViewById(buttonId) != null;
        });
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    /** Taps gift n (0-based) on the popup's first page. */
    private static void chooseGift(View popup, final int n) {
        ViewPager pager = popup.findViewById(R.id.view_pager);
        // The pager has no children until laid out. The second pass lets the first page's grid lay
        // out its gift cells.
        layOut(popup);
        final RecyclerView grid = (RecyclerView) pager.getChildAt(0);
        layOut(popup);
        await(() -> grid.getChildCount() > n);
        grid.getChildAt(n).findViewById(R.id.layout_gift_item).performClick();
    }

    private static void layOut(View root) {
        // 720 wide exactly and at most 1280 high; the looper then runs any work queued by the
        // layout.
        root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.AT_MOST));
        root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
        ShadowLooper.idleMainLooper();
    }

    /** The latest dialog once it shows the text. */
    private static int drawable(ImageView view) {
        // Returns the resource id the drawable was created from, for comparison with R.drawable
        // ids.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    private Store.Pet pet(Store.User owner, int type, String name, String speciesid) throws Exception {
        Store.Pet pet = new Store.Pet();
        // Ids come from the store's own counter, so they cannot clash with ids the server hands
        // out.
        pet.petId = backend.store.nextId();
        pet.userId = owner.userId;
        pet.type = type;
        // The name is stored URL-encoded; an empty name stays "" and goes with the stray pets of
        // type 2.
        pet.fields.put("nikname", URLEncoder.encode(name, "UTF-8"));
        pet.fields.put("peticon", "");
        // The breed follows speciesid: "1" gives 英短 and anything else gives 柯基.
        pet.fields.put("division", "1".equals(speciesid) ? "英短" : "柯基");
        pet.fields.put("speciesid", speciesid);
        pet.fields.put("savetype", "2");
        pet.fields.put("position", "上海");
        backend.store.pets.put(pet.petId, pet);
        return pet;
    }

    private Store.Post post(Store.User author, Store.Pet pet, String text, String... pics) throws Exception {
        Store.Post p = new Store.Post();
        p.postId = backend.store.nextId();
        p.userId = author.userId;
        p.petId = pet.petId;
        // The text is stored URL-encoded, and the feeds show it decoded.
        p.text = URLEncoder.encode(text, "UTF-8");
        for (String pic : pics) {
            p.pics.add(pic);
        }
        // Pre-increment, so the first post gets 1 and each later post a larger createdate.
        p.createdate = ++clock;
        backend.store.posts.put(p.postId, p);
        return p;
    }

    private void comment(Store.Post p, Store.User author, String text) throws Exception {
        Store.Comment c = new Store.Comment();
        c.id = backend.store.nextId();
        c.postId = p.postId;
        c.userId = author.userId;
        // Stored URL-encoded, like post texts.
        c.comment = URLEncoder.encode(text, "UTF-8");
        backend.store.comments.add(c);
    }

    private void follows(Store.User fan, Store.User followee) {
        Store.Follow f = new Store.Follow();
        f.fanId = fan.userId;
        f.followeeId = followee.userId;
        backend.store.follows.add(f);
    }

    @SafeVarargs
    private static <T> List<T> listOf(T... items) {
        List<T> list = new ArrayList<>();
        for (T t : items) {
            list.add(t);
        }
        return list;
    }

    /** The tag screen from a post editor: #猫 picked and shown. */
    private static void pickTag(Activity edit) {
        edit.findViewById(R.id.icon_post_tag).performClick();
        TagListActivity tags = startedForResult(edit, TagListActivity.class);
        RecyclerView tagList = tags.findViewById(R.id.rv_tag_list);
        // The tag screen lists three tags; the first is #猫, which must then show in the editor's
        // tv_tags.
        await(() -> tagList.getChildCount() == 3);
        tagList.getChildAt(0).findViewById(R.id.pet_type_name_textview).performClick();
        returnResult(edit, tags);
        assertEquals("#猫", ((TextView) edit.findViewById(R.id.tv_tags)).getText().toString());
    }
}
