/*
 * Screen that collects a new household pet's profile, uploads its cover picture, then posts the
 * profile to the server. Four popup pickers write 1-based codes into petentity, the variety row
 * gets species and division from another screen through request code 100, and the photo picker
 * stores one compressed image path in coverResult. Tapping submit validates the form, copies the
 * image to a path with ".png" replaced by ".jpg" and starts the upload through UpLoadPresenter.
 * The upload's success callback stores the returned URL, validates again and calls addpet. addpet
 * sends the form, shows the reply's message and closes the screen.
 */
package com.quavitia.newpetfile;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import com.luck.picture.lib.model.FunctionOptions;
import com.luck.picture.lib.model.PictureConfig;
import com.quavitia.BaseActivity;
import com.quavitia.R;
import com.quavitia.market.activity.PetTypeActivity;
import com.quavitia.newpetfile.entity.PetEntity;
import com.quavitia.presenter.UpLoadPresenter;
import com.quavitia.presenter.view.UploadView;
import com.quavitia.protocol.AuctionProtocol;
import com.quavitia.util.BitmapUtils;
import com.quavitia.util.PreferenceUtils;
import com.quavitia.util.TempData;
import com.quavitia.util.ToastUtils;
import com.quavitia.util.http.AsyncHttpUtils;
import com.quavitia.util.http.callback.ValidateCallback;
import com.quavitia.view.CircleImageView;
import com.yalantis.ucrop.entity.LocalMedia;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Function:添加新家宠
 */
public class AddPetHouseActivity extends BaseActivity implements View.OnClickListener, UploadView {

    private CircleImageView add_cover;
    private ImageView iv_pet_gender, iv_pet_varieties;
    private TextView tv_pet_gender, tv_pet_varieties;
    private LinearLayout ll_pet_gender, ll_pet_varieties, ll_pet_shape, ll_pet_insect, ll_pet_sterilization;
    private ImageView iv_pet_shape;
    private TextView tv_pet_shape, tv_add_house_pet;
    private TextView tv_pet_sterilization, tv_pet_insect;
    private EditText et_pet_name, et_pet_hair_color, et_pet_vaccine, et_pet_description, et_pet_essage, et_pet_other;

    /**
     * Holds the picker codes for gender, size, repellent and sterilization that addpet sends.
     * validate checks the displayed text, not these fields.
     */
    private PetEntity petentity;
    private List<LocalMedia> selectMedia = new ArrayList<>();
    /**
     * Holds at most one path, because each accepted selection clears the list before adding the
     * new path.
     */
    private List<String> coverResult;
    private FunctionOptions options;
    /**
     * division from the variety picker is sent by addpet as divisionId; coverimg receives the
     * uploaded cover URL.
     */
    private AuctionProtocol auctionProtocol;
    /**
     * Taken from the upload response's "data" field and sent as peticon.
     */
    String auctionCoverUrl;

    private ArrayList<String> genderlist;
    private ArrayList<String> shapelist;
    private ArrayList<String> sterilizationlist;
    private ArrayList<String> insectlist;
    private ListPopupWindow genderpop, shapepop, sterilizationpop, insectpop;

    /**
     * Variety name returned by the variety picker and shown in tv_pet_varieties.
     */
    String type;
    private UpLoadPresenter upLoadPresenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_pet_house);
        petentity = new PetEntity();
        init();
        setgenderpop();
        setshapepop();
        setinsectpop();
        setsterilizationpop();
    }

    /**
     * Cover and submit clicks go to this activity's onClick. The presenter gets this activity as
     * its UploadView, so upload results return to success and failure below.
     */
    private void init() {
        setTopTitle("添加新家宠");
        setTopBackListener();
        auctionProtocol = new AuctionProtocol();

        add_cover = (CircleImageView) findViewById(R.id.add_cover);
        add_cover.setOnClickListener(this);
        coverResult = new ArrayList<>();
        iv_pet_gender = (ImageView) findViewById(R.id.iv_pet_gender);
        ll_pet_gender = (LinearLayout) findViewById(R.id.ll_pet_gender);
        tv_pet_gender = (TextView) findViewById(R.id.tv_pet_gender);
        iv_pet_varieties = (ImageView) findViewById(R.id.iv_pet_varieties);
        tv_pet_varieties = (TextView) findViewById(R.id.tv_pet_varieties);
        ll_pet_varieties = (LinearLayout) findViewById(R.id.ll_pet_varieties);
        ll_pet_varieties.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 100 is the only one onActivityResult handles.
                startActivityForResult(new Intent(AddPetHouseActivity.this, PetTypeActivity.class), 100);
            }
        });
        iv_pet_shape = (ImageView) findViewById(R.id.iv_pet_shape);
        ll_pet_shape = (LinearLayout) findViewById(R.id.ll_pet_shape);
        tv_pet_shape = (TextView) findViewById(R.id.tv_pet_shape);
        tv_add_house_pet = (TextView) findViewById(R.id.tv_add_house_pet);
        tv_add_house_pet.setOnClickListener(this);
        et_pet_name = (EditText) findViewById(R.id.et_pet_name);
        et_pet_hair_color = (EditText) findViewById(R.id.et_pet_hair_color);
        et_pet_vaccine = (EditText) findViewById(R.id.et_pet_vaccine);
        et_pet_description = (EditText) findViewById(R.id.et_pet_description);
        et_pet_essage = (EditText) findViewById(R.id.et_pet_essage);
        et_pet_other = (EditText) findViewById(R.id.et_pet_other);
        tv_pet_sterilization = (TextView) findViewById(R.id.tv_pet_sterilization);
        ll_pet_sterilization = (LinearLayout) findViewById(R.id.ll_pet_sterilization);
        ll_pet_insect = (LinearLayout) findViewById(R.id.ll_pet_insect);
        tv_pet_insect = (TextView) findViewById(R.id.tv_pet_insect);
        upLoadPresenter = new UpLoadPresenter(this);
    }

    /**
     * Checks the fields in a fixed order and stops at the first blank one, showing only that
     * field's toast. Example: gender and variety chosen but the name blank gives the name toast
     * and false. The memo field et_pet_other is never required, and picker fields count as filled
     * once their text view shows a choice.
     */
    private Boolean validate() {
        boolean flag = true;
        if (TextUtils.isEmpty(tv_pet_gender.getText().toString().trim())) {
            flag = false;
            ToastUtils.showLongToast(AddPetHouseActivity.this, "请选择宠物性别");
        } else if (TextUtils.isEmpty(tv_pet_varieties.getText().toString().trim())) {
            flag = false;
            ToastUtils.showLongToast(AddPetHouseActivity.this, "请选择宠物品种");
        } else if (TextUtils.isEmpty(et_pet_name.getText().toString().trim())) {
            flag = false;
            ToastUtils.showLongToast(AddPetHouseActivity.this, "请输入宠物昵称");
        } else if (TextUtils.isEmpty(tv_pet_shape.getText().toString().trim())) {
            flag = false;
            ToastUtils.showLongToast(AddPetHouseActivity.this, "请选择宠物体型");
        } else if (TextUtils.isEmpty(et_pet_hair_color.getText().toString().trim())) {
            flag = false;
            ToastUtils.showLongToast(AddPetHouseActivity.this, "请输入宠物毛色");
        } else if (TextUtils.isEmpty(et_pet_vaccine.getText().toString().trim())) {
            flag = false;
            ToastUtils.showLongToast(AddPetHouseActivity.this, "请输入疫苗情况");
        } else if (TextUtils.isEmpty(et_pet_description.getText().toString().trim())) {
            flag = false;
            ToastUtils.showLongToast(AddPetHouseActivity.this, "请输入宠物性格");
        } else if (TextUtils.isEmpty(et_pet_essage.getText().toString().trim())) {
            flag = false;
            ToastUtils.showLongToast(AddPetHouseActivity.this, "请输入个性签名");
        } else if (TextUtils.isEmpty(tv_pet_sterilization.getText().toString().trim())) {
            flag = false;
            ToastUtils.showLongToast(AddPetHouseActivity.this, "请选择绝育情况");
        } else if (TextUtils.isEmpty(tv_pet_insect.getText().toString().trim())) {
            flag = false;
            ToastUtils.showLongToast(AddPetHouseActivity.this, "请选择驱虫情况");
        } else if (coverResult.size() == 0) {
            ToastUtils.showLongToast(AddPetHouseActivity.this, "请选择宠物头像");
            flag = false;
        }
        return flag;
    }

    /**
     * Two choices; picking the first stores "1" and the second stores "2" in
     * petentity.sterilization.
     */
    private void setsterilizationpop() {
        sterilizationlist = new ArrayList<>();
        sterilizationlist.add("未绝育");
        sterilizationlist.add("已绝育");
        sterilizationpop = new ListPopupWindow(this);
        sterilizationpop.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, sterilizationlist));
        sterilizationpop.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        sterilizationpop.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        sterilizationpop.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                tv_pet_sterilization.setText(sterilizationlist.get(position));
                sterilizationpop.dismiss();
                // The list position plus one is the code sent to the server, so the list order
                // must not change.
                petentity.sterilization = String.valueOf(position + 1);
                Log.i("sterilization", petentity.sterilization);
            }
        });
        ll_pet_sterilization.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The anchor is set just before show, since the popup opens under the anchor view.
                sterilizationpop.setAnchorView(tv_pet_sterilization);
                sterilizationpop.show();
            }
        });
    }

    /**
     * Example: tapping the second entry (position 1) shows it in tv_pet_gender and stores gender
     * "2".
     */
    private void setgenderpop() {
        genderlist = new ArrayList<>();
        genderlist.add("公");
        genderlist.add("母");
        genderpop = new ListPopupWindow(this);
        genderpop.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, genderlist));
        genderpop.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        genderpop.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        genderpop.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                tv_pet_gender.setText(genderlist.get(position));
                genderpop.dismiss();
                petentity.gender = String.valueOf(position + 1);
                Log.i("gender", petentity.gender);
            }
        });
        ll_pet_gender.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                genderpop.setAnchorView(tv_pet_gender);
                genderpop.show();
            }
        });
    }

    /**
     * Same pattern as the other pickers; the chosen code goes into petentity.repellent.
     */
    private void setinsectpop() {
        insectlist = new ArrayList<>();
        insectlist.add("未驱虫");
        insectlist.add("已驱虫");
        insectpop = new ListPopupWindow(this);
        insectpop.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, insectlist));
        insectpop.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        insectpop.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        insectpop.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                tv_pet_insect.setText(insectlist.get(position));
                insectpop.dismiss();
                petentity.repellent = String.valueOf(position + 1);
                Log.i("repellent", petentity.repellent);
            }
        });
        ll_pet_insect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                insectpop.setAnchorView(tv_pet_insect);
                insectpop.show();
            }
        });
    }

    /**
     * Five sizes give codes "1" to "5"; picking the third entry (position 2) stores size "3".
     */
    private void setshapepop() {
        shapelist = new ArrayList<>();
        shapelist.add("迷你");
        shapelist.add("小型");
        shapelist.add("中型");
        shapelist.add("大型");
        shapelist.add("巨型");
        shapepop = new ListPopupWindow(this);
        shapepop.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, shapelist));
        shapepop.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        shapepop.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        shapepop.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                tv_pet_shape.setText(shapelist.get(position));
                shapepop.dismiss();
                petentity.size = String.valueOf(position + 1);
                Log.i("shape", petentity.size);
            }
        });
        ll_pet_shape.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shapepop.setAnchorView(tv_pet_shape);
                shapepop.show();
            }
        });
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the variety picker's result is handled. A null intent or an empty "name" leaves the
        // earlier choice unchanged.
        switch (requestCode) {
            case 100:
                if (data != null && !TextUtils.isEmpty(data.getStringExtra("name"))) {
                    // Missing extras default to -1, so divisionId would then be sent as "-1".
                    auctionProtocol.species = data.getIntExtra("species", -1);
                    auctionProtocol.division = data.getIntExtra("division", -1);
                    type = data.getStringExtra("name");
                    tv_pet_varieties.setText(type);
                }
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.add_cover:
                addCover();
                break;
            case R.id.tv_add_house_pet:
                // validate has already ensured that coverResult holds a path, so get(0) finds an
                // entry.
                if (validate()) {
                    String oldStr = coverResult.get(0);
                    // Replaces every ".png" in the path, e.g. "/x/a.png" becomes "/x/a.jpg"; a
                    // path without ".png" stays the same. The value returned by copyFile is what
                    // gets uploaded.
                    String newStr = oldStr.replace(".png", ".jpg");
                    try {
                        // Any exception from the copy or from starting the upload is logged and
                        // reported with a toast. Nothing is submitted.
                        upLoadPresenter.uploadPicture(this, BitmapUtils.copyFile(oldStr, newStr));
                    } catch (Exception e) {
                        e.printStackTrace();
                        ToastUtils.showShortToast(this, "上传图片失败");
                    }
                }

                break;
        }
    }

    /**
     * Copies the uploaded cover URL into the protocol object.
     */
    private void setAuctionProtocol() {
        auctionProtocol.coverimg = auctionCoverUrl;
    }

    /**
     * Builds the form for the new-pet request. userId falls back to "" when no preference is
     * stored, petId is empty and type is fixed at "1".
     */
    private void addpet() {
        String userId = PreferenceUtils.getPrefString(AddPetHouseActivity.this, "userId", "");
        HashMap<String, String> info = new HashMap<>();
        info.put("userId", userId);
        info.put("petId", "");
        info.put("type", "1");
        info.put("divisionId", String.valueOf(auctionProtocol.division));
        // Free-text fields are URL-encoded as UTF-8, e.g. "Max Dog" becomes "Max+Dog". If encoding
        // throws, the raw trimmed text is sent. Hair color and vaccines are sent unencoded.
        try {
            info.put("nikname", URLEncoder.encode(et_pet_name.getText().toString().trim(), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            info.put("nikname", et_pet_name.getText().toString().trim());
            e.printStackTrace();
        }
        // size, repellent, gender and sterilization are the picker codes stored in petentity.
        info.put("size", petentity.size);
        info.put("haircolor", et_pet_hair_color.getText().toString().trim());
        info.put("vaccines", et_pet_vaccine.getText().toString().trim());
        info.put("repellent", petentity.repellent);
        try {
            info.put("characters", URLEncoder.encode(et_pet_description.getText().toString().trim(), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            info.put("characters", et_pet_description.getText().toString().trim());
            e.printStackTrace();
        }
        try {
            info.put("signature", URLEncoder.encode(et_pet_essage.getText().toString().trim(), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            info.put("signature", et_pet_essage.getText().toString().trim());
            e.printStackTrace();
        }
        try {
            info.put("memo", URLEncoder.encode(et_pet_other.getText().toString().trim(), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            info.put("memo", et_pet_other.getText().toString().trim());
            e.printStackTrace();
        }
        info.put("peticon", auctionCoverUrl);
        info.put("gender", petentity.gender);
        // Location fields are always sent empty.
        info.put("position", "");
        info.put("province", "");
        info.put("city", "");
        info.put("county", "");
        info.put("sterilization", petentity.sterilization);

        AsyncHttpUtils.loadData(AddPetHouseActivity.this, "http://app-server.example:30154/pet/newpet", info, new ValidateCallback() {


            // A login-invalid reply is ignored here.
            @Override
            public void loginInvalid(String msg) {

            }

            @Override
            public void failure(String failureMsg) {
                // Failure closes the progress dialog and shows the server's message; the screen
                // stays open so the user can retry.
                dialogDismiss();
                ToastUtils.showLongToast(AddPetHouseActivity.this, failureMsg);
            }

            // Only "msg" is read from the response. The dialog is dismissed and the screen closed
            // only when parsing yields an object. A parse exception is caught and only logged.
            @Override
            public void success(String data) {
                MinPriceResult r = null;
                try {
                    r = TempData.getGson().fromJson(data, MinPriceResult.class);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (r != null) {
                        dialogDismiss();
                        ToastUtils.showLongToast(AddPetHouseActivity.this, r.msg);
                        Log.i("msg", r.msg);
                        AddPetHouseActivity.this.finish();
                    }
                }
            }
        });
    }

    /**
     * Enables cropping at 1280x1280 and compression, then opens the photo picker with
     * resultCallback as the receiver. Compression matters because the callback accepts an item
     * only when isCompressed() is true.
     */
    private void addCover() {
        options = new FunctionOptions.Builder()
                .setType(1) // 图片or视频
                .setCropMode(11)
                .setCompress(true)// 是否压缩
                .setSelectMode(2)
                .setShowCamera(false) // 是否显示拍照按钮
                .setEnablePreview(true) // 是否打开预览选项
                .setEnableCrop(true) // 是否打开剪切选项
                .setPreviewVideo(true) // 是否可预览视频
                .setCropW(1280)
                .setCropH(1280)
                .create();
        PictureConfig.getInstance().init(options).openPhoto(this, resultCallback);
    }

    /**
     * Both overloads keep only the first item's compressed path and decode it into the round cover
     * preview.
     */
    private PictureConfig.OnSelectResultCallback resultCallback = new PictureConfig.OnSelectResultCallback() {
        @Override
        public void onSelectSuccess(List<LocalMedia> resultList) {
            selectMedia = resultList;
            // A first item that is not compressed leaves the earlier cover and preview in place.
            if (selectMedia != null && selectMedia.get(0).isCompressed()) {
                if (coverResult.size() > 0) {
                    coverResult.clear();
                }
                coverResult.add(selectMedia.get(0).getCompressPath());
                add_cover.setImageBitmap(BitmapFactory.decodeFile(coverResult.get(0)));
            }
        }

        @Override
        public void onSelectSuccess(LocalMedia media) {
            // The single picked item replaces any earlier selection.
            selectMedia = new ArrayList<>();
            selectMedia.add(media);
            if (selectMedia != null && selectMedia.get(0).isCompressed()) {
                if (coverResult.size() > 0) {
                    coverResult.clear();
                }
                coverResult.add(selectMedia.get(0).getCompressPath());
                add_cover.setImageBitmap(BitmapFactory.decodeFile(coverResult.get(0)));
            }
        }
    };

    @Override
    public void success(String returnJsonStr, String fileUrl) {
        dialogDismiss();
        if (!TextUtils.isEmpty(returnJsonStr)) {
            try {
                JSONObject jsonObject = new JSONObject(returnJsonStr);
                // The "data" field of the upload response is the cover URL. A missing field throws
                // JSONException, which is logged and reported with a toast.
                auctionCoverUrl = jsonObject.getString("data");
                setAuctionProtocol();
                // The form is checked again at this point, so a field cleared while the upload ran
                // stops the post.
                if (validate()) {
                    addpet();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                ToastUtils.showShortToast(this, "上传图片失败");
            }
        }
    }

    @Override
    public void failure(String errorMsg) {
        dialogDismiss();
        ToastUtils.showShortToast(this, "上传图片失败");
    }

    /**
     * Gson target for the new-pet reply; only "msg" is mapped.
     */
    class MinPriceResult {
        String msg;
    }
}
