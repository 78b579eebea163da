/*
 * Lets the user write a photo post: pick images into a grid, append a chosen tag, then send.
 * Images come from the PictureConfig picker into picMedia, which the picker options and the grid
 * adapter both use. Sending validates the text and images, then uploads the images one at a time
 * through UpLoadPresenter. Each result arrives in success(content, filepath), which stores the
 * returned URL and starts the next upload, tracked by picPosition. After the last image,
 * doPostData serialises a PostWrapBean with Gson and posts it. On success it returns RESULT_OK and
 * finishes.
 */
package com.quavitia.newpetcircle.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.luck.picture.lib.model.FunctionOptions;
import com.luck.picture.lib.model.PictureConfig;
import com.quavitia.BaseActivity;
import com.quavitia.R;
import com.quavitia.market.adapter.GridImageAdapter;
import com.quavitia.newpetcircle.bean.PostWrapBean;
import com.quavitia.presenter.UpLoadPresenter;
import com.quavitia.presenter.view.UploadView;
import com.quavitia.util.BitmapUtils;
import com.quavitia.util.PreferenceUtils;
import com.quavitia.util.TempData;
import com.quavitia.util.ToastUtils;
import com.quavitia.util.http.AsyncHttpUtils;
import com.quavitia.util.http.callback.ValidateCallback;
import com.quavitia.view.FullyGridLayoutManager;
import com.yalantis.ucrop.entity.LocalMedia;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class PhotoPostEditActivity extends BaseActivity implements View.OnClickListener,
        GridImageAdapter.onAddPicClickListener, UploadView {

    private EditText et_post;
    private ImageView icPostMention,icPostTag;
    private RecyclerView picGridView;

    private FullyGridLayoutManager layoutManager;
    private GridImageAdapter adapter;
    private FunctionOptions multipleOptions;
    /**
     * This same list instance is handed to the picker options via setSelectMedia, so the picker
     * opens with the current selection already marked.
     */
    private List<LocalMedia> picMedia = new ArrayList<>();
    private PostWrapBean postWrapBean;
    private TextView rightTopTextView;
    private String petid;
    private UpLoadPresenter upLoadPresenter;
    private TextView tvTags;
    /**
     * Distinguishes the tag picker's result in onActivityResult.
     */
    private static final int PICK_TAG_REQUEST_CODE=100;

    /**
     * URLs are appended in upload order, which matches the order of picMedia.
     */
    private List<String> picurl;//存放上传的图片url

    /**
     * Index in picMedia of the image currently being uploaded. It starts at 0 and advances in the
     * upload success callback.
     */
    private int picPosition=0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_post_edit);
        initParameters();
        initViews();
    }

    private void initParameters() {
        petid=getIntent().getStringExtra("petid");
        // Picks images only, at most nine, with camera, preview and crop to 1280×1280. It then
        // compresses at quality 100, shows four per row and numbers the checked items.
        multipleOptions = new FunctionOptions.Builder()
                .setType(1) // 图片or视频
                .setCropMode(11) // 裁剪模式
                .setCompress(true) // 是否压缩 true or false
                .setEnablePixelCompress(true) // 是否启用像素压缩 true or false
                .setEnableQualityCompress(true) // 是否启质量压缩 true or false
                .setMaxSelectNum(9) // 可选择图片的数量
                .setSelectMode(1) // 选择模式
                .setShowCamera(true) // 是否显示拍照按钮 true or false
                .setEnablePreview(true) // 是否打开预览选项
                .setEnableCrop(true) // 是否打开剪切选项
                .setCropW(1280)
                .setCropH(1280)
                .setCheckNumMode(true) // 是否显示勾选图片的数字，类似qq选择图片一样的模式
                .setCompressQuality(100)
                .setImageSpanCount(4)
                .setSelectMedia(picMedia)// 是否传入已选图片
                .setCompressFlag(1)
                .setCheckedBoxDrawable(R.drawable.select_cb)
                .create();

        // The presenter is built with this activity as its UploadView, so upload outcomes come
        // back through success(String, String) and failure(String) below.
        upLoadPresenter=new UpLoadPresenter(this);
        picurl=new ArrayList<>();
    }

    private void initViews() {
        setTitle("编辑");
        setTopTitle("发帖");
        setTopBackListener();
        et_post=(EditText)findViewById(R.id.et_post);

        //发送按钮
        rightTopTextView=(TextView)findViewById(R.id.top_right_textview);
        rightTopTextView.setText("发送");
        rightTopTextView.setVisibility(View.VISIBLE);
        rightTopTextView.setOnClickListener(this);

        //图片网格
        picGridView=(RecyclerView) findViewById(R.id.pic_grid_view);
        layoutManager = new FullyGridLayoutManager(this,
                4, GridLayoutManager.VERTICAL, false);
        picGridView.setLayoutManager(layoutManager);
        adapter = new GridImageAdapter(this, this);
        adapter.setSelectMax(8);
        picGridView.setAdapter(adapter);

        //标签
        tvTags=(TextView)findViewById(R.id.tv_tags);
        //提及
        icPostMention=(ImageView)findViewById(R.id.icon_post_mention);
        icPostMention.setOnClickListener(this);
        //话题
        icPostTag=(ImageView)findViewById(R.id.icon_post_tag);
        icPostTag.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.icon_post_tag:
                Intent intent=new Intent(this,TagListActivity.class);
                startActivityForResult(intent,PICK_TAG_REQUEST_CODE);
                break;
            case R.id.top_right_textview:
                if (validate()){

                    // The progress dialog stays up across all image uploads and the post request.
                    // Each failure path and the final success dismiss it.
                    dialogShow();
                    //只上传压缩后的图片
                    String compressPath = picMedia.get(picPosition).getCompressPath();
                    // Copies the image to a .jpg-named path before upload. If the path contains no
                    // ".png", replace returns it unchanged and destPath equals compressPath.
                    String destPath = compressPath.replace(".png", ".jpg");
                    try {
                        BitmapUtils.copyFile(compressPath, destPath);
                        upLoadPresenter.uploadPicture(this,new File(destPath));
                    } catch (Exception e) {
                        e.printStackTrace();
                        dialogDismiss();
                        ToastUtils.showLongToast(this,"图片处理失败");
                    }

                }
                break;

            default:
                break;
        }

    }

    /**
     * Checks the text first, so with empty text and no images only the text message is shown.
     * Whitespace-only text counts as empty because of trim.
     */
    private boolean validate() {
        boolean validate=true;

        if (TextUtils.isEmpty(et_post.getText().toString().trim())){
            validate=false;
            ToastUtils.showLongToast(this,"请填写帖子说明");
        }else if(picMedia.size()<1){
            validate=false;
            ToastUtils.showLongToast(this,"请选择图片");
        }
        return validate;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode==RESULT_OK) {
            switch (requestCode){
                case PICK_TAG_REQUEST_CODE:
                    // Expects the tag extra to be a SpannableString; appending it keeps its spans,
                    // and each pick adds to the end of the existing tags.
                    SpannableString spannableStr = (SpannableString)data.getCharSequenceExtra("tag");
                    tvTags.append(spannableStr);
                    break;
            }

        }
    }

    private void doPostData() {
        HashMap<String ,String> hashMap=new HashMap<>();
        postWrapBean=new PostWrapBean();
        postWrapBean.userid= PreferenceUtils.getPrefString(this,"userId","");
        postWrapBean.picurl=picurl;
        postWrapBean.type=1;
        //替换特殊字符
        try {
            // Form-encodes the text. For example, "a b&c" becomes "a+b%26c", and non-ASCII
            // characters become %XX bytes of their UTF-8 form.
            postWrapBean.text=URLEncoder.encode(et_post.getText().toString(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is a charset every Java platform must support, so this fallback sends the raw
            // text only if encoding still throws.
            postWrapBean.text=et_post.getText().toString();
            e.printStackTrace();
        }
        postWrapBean.petid=petid;
        postWrapBean.tag=new ArrayList<>();
        // All appended tags go into a single list entry as one trimmed string.
        postWrapBean.tag.add(tvTags.getText().toString().trim());
        postWrapBean.mention=new ArrayList<>();
        postWrapBean.mention.add("");
        postWrapBean.location="";

        // The whole bean is sent as one JSON string under the form key "data".
        String jsonStr= TempData.getGson().toJson(postWrapBean);
        hashMap.put("data",jsonStr);
        Log.d("jsonStr",jsonStr);
        AsyncHttpUtils.loadMallData(this, "http://www.service.example:30154/post/newpost", hashMap, new ValidateCallback() {
            @Override
            public void loginInvalid(String content) {

            }

            @Override
            public void failure(String content) {
                dialogDismiss();
                dialogShow(content);
                Log.d("报错",content);
            }

            @Override
            public void success(String content) {
                dialogDismiss();
                ToastUtils.showLongToast(PhotoPostEditActivity.this,"发帖成功");
                // Reports success to whichever screen started this one before closing it.
                PhotoPostEditActivity.this.setResult(RESULT_OK);
                finish();
            }
        });
    }

    //上传图片回调
    @Override
    public void success(String content, String filepath) {
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(content);
            // With three images, positions 0 and 1 take the else branch and upload the next image,
            // while position 2 stores the last URL and posts. The last step uses getString, which
            // throws if "data" is missing; earlier steps use optString, which yields "" instead.
            if(picPosition==picMedia.size()-1){
                picurl.add(jsonObject.getString("data"));
                //上传帖子数据
                doPostData();
            }else{
                picurl.add(jsonObject.optString("data"));
                picPosition++;
                upLoadPresenter.uploadPicture(this, new File(picMedia.get(picPosition).getCompressPath()));

            }
        } catch (JSONException e) {
            e.printStackTrace();
            dialogDismiss();
            ToastUtils.showLongToast(this,"图片上传失败");
        }

    }

    @Override
    public void failure(String msg) {
        dialogDismiss();
        ToastUtils.showLongToast(this,"图片上传失败");
    }



    @Override
    public void onAddPicClick(int type, int position) {
        switch (type) {
            case 0:
                // 进入相册
                PictureConfig.getInstance().init(multipleOptions).openPhoto(this, resultCallback);
                break;
            case 1:
                // 删除图片
                picMedia.remove(position);
                adapter.notifyItemRemoved(position);
                break;
        }
    }

    private PictureConfig.OnSelectResultCallback resultCallback = new PictureConfig.OnSelectResultCallback() {
        @Override
        public void onSelectSuccess(List<LocalMedia> resultList) {
            // Clears and refills the list instead of replacing it, so the picker options keep
            // pointing at the current selection.
            picMedia.clear();
            picMedia.addAll(resultList);
            Log.i("callBack_result", picMedia.size() + "");
            if (picMedia != null && picMedia.size() > 0) {
                adapter.setList(picMedia);
                adapter.notifyDataSetChanged();
            }
        }

        @Override
        public void onSelectSuccess(LocalMedia media) {

        }

    };

}
