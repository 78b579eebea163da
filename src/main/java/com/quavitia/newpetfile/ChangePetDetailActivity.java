/*
 * Loads one pet's stored record from the server by the id passed in the intent, fills an edit form
 * with it, lets the user change fields through text boxes, popup pickers, a variety screen and an
 * image picker, then posts the edited record back. Shared state ties the steps together: petentity
 * holds coded choices, the division id and the stored icon URL; auctionProtocol holds the division
 * picked on the variety screen; coverResult holds the path of a newly picked image. Saving either
 * posts directly with the stored icon or first uploads the new image through UpLoadPresenter,
 * whose success callback supplies the icon URL and continues the save.
 */
package com.quavitia.newpetfile;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.TextView;

import com.luck.picture.lib.model.FunctionOptions;
import com.luck.picture.lib.model.PictureConfig;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavitia.BaseActivity;
import com.quavitia.R;
import com.quavitia.market.activity.PetTypeActivity;
import com.quavitia.newpetfile.entity.HousePetMassageEntity;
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
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePetDetailActivity extends BaseActivity implements View.OnClickListener, UploadView {
    private CircleImageView add_cover;
    private ImageView iv_pet_gender, iv_pet_shape, iv_pet_varieties;
    private LinearLayout ll_pet_gender, ll_pet_shape, ll_pet_sterilization, ll_pet_varieties,ll_pet_insect;
    private TextView tv_pet_gender, tv_pet_shape, tv_pet_varieties, tv_pet_sterilization, tv_add_house_pet, tv_pet_insect;
    private EditText et_pet_name, et_pet_hair_color, et_pet_vaccine, et_pet_description, et_pet_essage, et_pet_other;
    /**
     * auctionCoverUrl receives the image URL read from the upload reply; type holds the variety
     * name shown after a pick.
     */
    String auctionCoverUrl, type;
    private UpLoadPresenter upLoadPresenter;
    private AuctionProtocol auctionProtocol;
    /**
     * Holds at most one entry, the compressed path of the latest picked image; it is cleared
     * before each new path is added.
     */
    private List<String> coverResult;
    private List<LocalMedia> selectMedia = new ArrayList<>();
    /**
     * Each popup shows the list of the same name; a chosen position p is stored in petentity as
     * the string p + 1.
     */
    private ListPopupWindow genderpop, shapepop, sterilizationpop, insectpop;
    private ArrayList<String> genderlist, shapelist, sterilizationlist, insectlist;
    private FunctionOptions options;
    /**
     * Read from the "petid" extra; appended to the load URL and sent as petId when saving.
     */
    private String petid;
    /**
     * Last parsed load reply; it stays null when parsing fails, and then the form is left
     * unfilled.
     */
    private HousePetMassageEntity entity;
    /**
     * Form state that addpet sends. A non-null peticon means the stored icon is kept and no upload
     * is needed.
     */
    private PetEntity petentity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_pet_detail);
        petid = getIntent().getStringExtra("petid");
        petentity = new PetEntity();
        init();
        setgenderpop();
        setshapepop();
        setinsectpop();
        setsterilizationpop();
        petdata();

    }

    /**
     * Looks up views and wires the cover, save and variety rows; the gender, shape, sterilization
     * and insect rows are wired later by their set*pop methods.
     */
    private void init() {
        coverResult = new ArrayList<>();
        setTopTitle("编辑宠物");
        setTopBackListener();
        auctionProtocol = new AuctionProtocol();
        upLoadPresenter = new UpLoadPresenter(ChangePetDetailActivity.this);
        add_cover = (CircleImageView) findViewById(R.id.add_cover);
        add_cover.setOnClickListener(this);
        iv_pet_gender = (ImageView) findViewById(R.id.iv_pet_gender);
        ll_pet_gender = (LinearLayout) findViewById(R.id.ll_pet_gender);
        tv_pet_gender = (TextView) findViewById(R.id.tv_pet_gender);
        iv_pet_varieties = (ImageView) findViewById(R.id.iv_pet_varieties);
        tv_pet_varieties = (TextView) findViewById(R.id.tv_pet_varieties);
        ll_pet_varieties = (LinearLayout) findViewById(R.id.ll_pet_varieties);
        ll_pet_varieties.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // divisionid is cleared once PetTypeActivity returns a variety for request code
                // 100, which makes addpet() fall back to auctionProtocol.division.
                startActivityForResult(new Intent(ChangePetDetailActivity.this, PetTypeActivity.class), 100);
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
        tv_pet_insect=(TextView)findViewById(R.id.tv_pet_insect);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 100:
                if (data == null || TextUtils.isEmpty(data.getStringExtra("name")))
                    return;
                auctionProtocol.species = data.getIntExtra("species", -1);
                auctionProtocol.division = data.getIntExtra("division", -1);
                petentity.divisionid=null;
                type = data.getStringExtra("name");
                tv_pet_varieties.setText(type);
                break;
        }
    }

    /**
     * Copies the uploaded URL into the protocol's coverimg. addpet reads auctionCoverUrl itself,
     * not coverimg.
     */
    private void setAuctionProtocol() {
        auctionProtocol.coverimg = auctionCoverUrl;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.add_cover:
                // The picker can be opened again at any time. peticon is nulled only once an
                // image is picked, which sends the next save through the upload path.
                addCover();
                break;
            case R.id.tv_add_house_pet:
                // When the stored icon is kept, the form is validated and sent directly. Otherwise
                // the picked image is uploaded first, and success() continues with validate() and addpet().
                if (petentity.peticon != null) {
                    if (validate())
                        addpet();
                } else {
                    String oldStr = coverResult.get(0);
                    String newStr = oldStr.replace(".png", ".jpg");
                    try {
                        upLoadPresenter.uploadPicture(ChangePetDetailActivity.this, BitmapUtils.copyFile(oldStr, newStr));
                    } catch (Exception e) {
                        e.printStackTrace();
                        ToastUtils.showShortToast(ChangePetDetailActivity.this, "上传图片失败");
                    }
                }
                break;

        }
    }
    /**
     * Opens the picker with compression and cropping on, crop size 1280 by 1280; the chosen media
     * arrive in resultCallback.
     */
    private void addCover() {
        options = new FunctionOptions.Builder().setType(1).setCropMode(11).
                setCompress(true).setSelectMode(2).setShowCamera(false).setEnablePreview(true).setEnableCrop(true)
                .setPreviewVideo(true).setCropW(1280).setCropH(1280).create();
        PictureConfig.getInstance().init(options).openPhoto(ChangePetDetailActivity.this, resultCallback);
    }
    /**
     * Checks the trimmed text of name, hair color, vaccine, description and signature in that
     * order, stops at the first empty one and toasts its message. The memo field and the popup
     * choices are not checked. The result is never null.
     */
    private Boolean validate() {
        boolean validate = true;
        if (TextUtils.isEmpty(et_pet_name.getText().toString().trim())) {
            validate = false;
            ToastUtils.showLongToast(ChangePetDetailActivity.this, "请输入宠物昵称");
        } else if (TextUtils.isEmpty(et_pet_hair_color.getText().toString().trim())) {
            validate = false;
            ToastUtils.showLongToast(ChangePetDetailActivity.this, "请输入宠物毛色");
        } else if (TextUtils.isEmpty(et_pet_vaccine.getText().toString().trim())) {
            validate = false;
            ToastUtils.showLongToast(ChangePetDetailActivity.this, "请输入疫苗情况");
        } else if (TextUtils.isEmpty(et_pet_description.getText().toString().trim())) {
            validate = false;
            ToastUtils.showLongToast(ChangePetDetailActivity.this, "请输入宠物性格");
        } else if (TextUtils.isEmpty(et_pet_essage.getText().toString().trim())) {
            validate = false;
            ToastUtils.showLongToast(ChangePetDetailActivity.this, "请输入个性签名");
        }
        return validate;
    }

    /**
     * Two entries: position 0 stores sterilization "1" and position 1 stores "2". petdata maps
     * back by subtracting 1.
     */
    private void setsterilizationpop() {
        sterilizationlist = new ArrayList<>();
        sterilizationlist.add("未绝育");
        sterilizationlist.add("已绝育");
        sterilizationpop = new ListPopupWindow(this);
        sterilizationpop.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, sterilizationlist));
        sterilizationpop.setWidth(ListPopupWindow.WRAP_CONTENT);
        sterilizationpop.setHeight(ListPopupWindow.WRAP_CONTENT);
        sterilizationpop.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                tv_pet_sterilization.setText(sterilizationlist.get(position));
                sterilizationpop.dismiss();
                petentity.sterilization = String.valueOf(position + 1);
                Log.i("sterilization", petentity.sterilization);
            }
        });
        ll_pet_sterilization.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The anchor is set on each click, just before the popup is shown.
                sterilizationpop.setAnchorView(tv_pet_sterilization);
                sterilizationpop.show();

            }
        });
    }

    /**
     * Two entries: position 0 stores gender "1" and position 1 stores "2"; petdata shows
     * genderlist.get(gender - 1).
     */
    private void setgenderpop() {
        genderlist = new ArrayList<>();
        genderlist.add("公");
        genderlist.add("母");
        genderpop = new ListPopupWindow(this);
        genderpop.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, genderlist));
        genderpop.setWidth(ListPopupWindow.WRAP_CONTENT);
        genderpop.setHeight(ListPopupWindow.WRAP_CONTENT);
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
     * Two entries stored in repellent as "1" or "2". The server value is a string, so petdata
     * parses it before subtracting 1.
     */
    private void setinsectpop() {
        insectlist = new ArrayList<>();
        insectlist.add("未驱虫");
        insectlist.add("已驱虫");
        insectpop = new ListPopupWindow(this);
        insectpop.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, insectlist));
        insectpop.setWidth(ListPopupWindow.WRAP_CONTENT);
        insectpop.setHeight(ListPopupWindow.WRAP_CONTENT);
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
     * Five sizes: choosing index 2 stores size "3", and a loaded size of 3 shows shapelist.get(2).
     */
    private void setshapepop() {
        shapelist = new ArrayList<>();
        shapelist.add("迷你");
        shapelist.add("小型");
        shapelist.add("中型");
        shapelist.add("大型");
        shapelist.add("巨型");
        shapepop = new ListPopupWindow(this);
        shapepop.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, shapelist));
        shapepop.setWidth(ListPopupWindow.WRAP_CONTENT);
        shapepop.setHeight(ListPopupWindow.WRAP_CONTENT);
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

    /**
     * Requests the pet with no parameters. On success, each coded value from the server, less 1,
     * indexes its picker list, and the same value is copied into petentity so an unchanged field
     * is sent back as loaded.
     */
    private void petdata() {
        String url = "http://server.example:30154/pet/petinfo/";
        // The pet id is appended to the path. Login-invalid replies do nothing, so the form keeps
        // its empty fields. A failure reply is toasted and closes the screen.
        AsyncHttpUtils.loadData(this, url + petid, null, new ValidateCallback() {
            @Override
            public void loginInvalid(String resultMessage) {

            }

            @Override
            public void failure(String message) {
                ToastUtils.showLongToast(ChangePetDetailActivity.this, "加载宠物信息失败");
                finish();
            }

            @Override
            public void success(String content) {
                // If parsing throws, the exception is logged and the finally block runs with entity
                // as it was before.
                try {
                    entity = TempData.getGson().fromJson(content, HousePetMassageEntity.class);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (entity != null) {
                        ImageLoader.getInstance().displayImage(entity.data.peticon, add_cover, TempData.getUserHeadDisplayImageOptions()); //petpic
                        // Keeping the stored icon URL lets a save without a new pick skip the
                        // upload.
                        petentity.peticon = entity.data.peticon;
                        tv_pet_gender.setText(genderlist.get(entity.data.gender - 1));
                        petentity.gender = String.valueOf(entity.data.gender);
                        tv_pet_varieties.setText(entity.data.division);
                        // Set from the server record; it is cleared only when a new variety is
                        // picked, and only then is the protocol's division sent.
                        petentity.divisionid = String.valueOf(entity.data.divisionId);
                        tv_pet_sterilization.setText(sterilizationlist.get(entity.data.sterilization - 1));
                        petentity.sterilization = String.valueOf(entity.data.sterilization);
                        try {
                            // The four free-text fields are URL-decoded as UTF-8, mirroring the
                            // encoding addpet applies; hair color and vaccines are shown as they
                            // arrive.
                            String decodeStr = URLDecoder.decode(entity.data.nikname, "UTF-8");
                            et_pet_name.setText(decodeStr);
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        tv_pet_shape.setText(shapelist.get(entity.data.size - 1));
                        petentity.size = String.valueOf(entity.data.size);
                        et_pet_hair_color.setText(entity.data.haircolor);
                        et_pet_vaccine.setText(String.valueOf(entity.data.vaccines));
                        // repellent arrives as text, so it is parsed; "2" selects
                        // insectlist.get(1).
                        tv_pet_insect.setText(insectlist.get(Integer.parseInt(entity.data.repellent) - 1));
                        petentity.repellent = String.valueOf(entity.data.repellent);
                        try {

                            String decodeStr = URLDecoder.decode(entity.data.characters, "UTF-8");
                            et_pet_description.setText(decodeStr);

                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        try {
                            String decodeStr = URLDecoder.decode(entity.data.signature, "UTF-8");
                            et_pet_essage.setText(decodeStr);

                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        try {
                            String decodeStr = URLDecoder.decode(entity.data.memo, "UTF-8");
                            et_pet_other.setText(decodeStr);

                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });
    }

    @Override
    public void success(String result, String filepath) {
        dialogDismiss();
        try {
            if (!TextUtils.isEmpty(result)) {
                JSONObject jsonObject = new JSONObject(result);
                auctionCoverUrl = jsonObject.getString("data");
                setAuctionProtocol();
                // Validation runs here on the upload path. When the stored icon is kept, onClick
                // runs it before addpet().
                if (validate())
               addpet();
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void failure(String result) {
        dialogDismiss();
        ToastUtils.showShortToast(ChangePetDetailActivity.this, "上传图片失败");
    }

    /**
     * Both overloads use only the first entry, and only when it is compressed. They replace
     * coverResult, null peticon so that saving uploads, and preview the file. An uncompressed pick
     * changes nothing, so the stored icon stays.
     */
    private PictureConfig.OnSelectResultCallback resultCallback = new PictureConfig.OnSelectResultCallback() {
        @Override
        public void onSelectSuccess(List<LocalMedia> resultList) {
            selectMedia = resultList;

            if (selectMedia != null && selectMedia.get(0).isCompressed()) {
                if (coverResult.size() > 0)
                    coverResult.clear();
                coverResult.add(selectMedia.get(0).getCompressPath());
                petentity.peticon = null;
                add_cover.setImageBitmap(BitmapFactory.decodeFile(coverResult.get(0)));
            }
        }

        @Override
        public void onSelectSuccess(LocalMedia localMedia) {
            selectMedia = new ArrayList<>();
            selectMedia.add(localMedia);

            if (selectMedia != null && selectMedia.get(0).isCompressed()) {
                if (coverResult.size() > 0)
                    coverResult.clear();
                coverResult.add(selectMedia.get(0).getCompressPath());
                petentity.peticon = null;
                add_cover.setImageBitmap(BitmapFactory.decodeFile(coverResult.get(0)));
            }
        }
    };
    /**
     * Only msg is read from the save reply; it is shown to the user and logged.
     */
    class MinPriceResult {
        String msg;
    }

    /**
     * Builds the save request. type is "1", the four free-text fields are URL-encoded as UTF-8
     * with the raw text used if encoding throws, and the location fields are sent as empty
     * strings.
     */
    private void addpet() {
        // Falls back to an empty string when no userId is saved.
        String userId = PreferenceUtils.getPrefString(this, "userId", "");// 读取userId;
        HashMap<String, String> info = new HashMap<>();
        info.put("userId", userId);
        info.put("petId", petid);
        info.put("type", "1");
        // Example: the loaded record gives divisionid "7", which is sent unless a new variety was
        // picked. After a pick, divisionid is null and the protocol's division is sent.
        if(petentity.divisionid!=null){
            info.put("divisionId", petentity.divisionid);
        }else {
            info.put("divisionId", String.valueOf(auctionProtocol.division));
        }
        try {
            info.put("nikname", URLEncoder.encode(et_pet_name.getText().toString().trim(), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            info.put("nikname", et_pet_name.getText().toString().trim());
            e.printStackTrace();
        }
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
        // The stored icon URL wins; after a new pick it is null, and the URL from the upload reply
        // is used instead.
        if(petentity.peticon!=null){
            info.put("peticon", petentity.peticon);
        }else {
            info.put("peticon", auctionCoverUrl);
        }
        info.put("gender", petentity.gender);
        info.put("position", "");
        info.put("province", "");
        info.put("city", "");
        info.put("county", "");
        info.put("sterilization", petentity.sterilization);
        Log.i("sterilization", petentity.sterilization);

        // Posts the map. A failure toasts and keeps the screen open so the user can retry.
        AsyncHttpUtils.loadData(this, "http://server.example:30154/pet/newpet", info, new ValidateCallback() {
            @Override
            public void loginInvalid (String resultMessage) {

            }
            @Override
            public void failure (String s){
                ToastUtils.showLongToast(ChangePetDetailActivity.this, "修改失败");
            }

            @Override
            public void success (String s){
                MinPriceResult result = null;
                try {
                    result = TempData.getGson().fromJson(s, MinPriceResult.class);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // When the reply does not parse, result stays null and the screen stays open;
                    // otherwise the server's message is shown and the activity closes.
                    if (result != null) {

                        dialogDismiss();
                        ToastUtils.showLongToast(ChangePetDetailActivity.this, result.msg);
                        Log.i("msg", result.msg);
                        finish();


                    }
                }
            }
        });
    }

}
