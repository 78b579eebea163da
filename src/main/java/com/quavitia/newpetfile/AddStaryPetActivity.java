/*
 * Collects a stray pet's details on a form and sends them to the server in two steps. Drop-down
 * lists store numeric codes on a PetEntity, a species screen supplies the division, a picture
 * picker supplies one cover path, and a three-wheel province/city/county dialog supplies the place
 * names. On submit the form is checked, the cover is copied to a .jpg path and uploaded through
 * UpLoadPresenter. Only when the upload callback returns a URL is the form checked again and
 * posted as a parameter map. Address data loaded at start becomes a shared province/city/county
 * tree that the wheels index into, so each list and its matching name list must be rebuilt
 * together.
 */
package com.quavitia.newpetfile;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.ListPopupWindow;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.luck.picture.lib.model.FunctionOptions;
import com.luck.picture.lib.model.PictureConfig;
import com.quavitia.BaseActivity;
import com.quavitia.R;
import com.quavitia.entity.ViewStatus;
import com.quavitia.market.activity.PetTypeActivity;
import com.quavitia.newpetfile.entity.PetEntity;
import com.quavitia.presenter.UpLoadPresenter;
import com.quavitia.presenter.view.UploadView;
import com.quavitia.protocol.AuctionProtocol;
import com.quavitia.protocol.mall.AddressProtocol;
import com.quavitia.protocol.mall.ShipAddressProtocol;
import com.quavitia.util.BitmapUtils;
import com.quavitia.util.DataSource;
import com.quavitia.util.PreferenceUtils;
import com.quavitia.util.QtloverUtils;
import com.quavitia.util.TempData;
import com.quavitia.util.ToastUtils;
import com.quavitia.util.http.AsyncHttpUtils;
import com.quavitia.util.http.callback.ValidateCallback;
import com.quavitia.view.CircleImageView;
import com.quavitia.view.LoadDataView;
import com.quavitia.view.wheel_adapter.ArrayWheelAdapter;
import com.quavitia.view.wheel_view_widget.OnWheelScrollListener;
import com.quavitia.view.wheel_view_widget.WheelView;
import com.yalantis.ucrop.entity.LocalMedia;
import com.google.gson.JsonParseException;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AddStaryPetActivity extends BaseActivity implements UploadView,View.OnClickListener {

    /**
     * URL of the uploaded cover, read from the upload response's "data" field and sent as
     * "peticon"; null until an upload has succeeded.
     */
    String auctionCoverUrl;

    private TextView tv_add_stray_pet;

    private EditText et_pet_hair_color;
    private EditText et_pet_vaccine;

    private EditText et_pet_description;

    private EditText et_pet_essage;
    private EditText et_pet_other;

    private EditText et_pet_hair_position;
    private LinearLayout ll_pet_shape;
    /**
     * Holds the codes chosen in the drop-down lists (size, repellent, savetype, gender,
     * sterilization); each stays null until an item of its list is picked.
     */
    private PetEntity petentity;

    private ListPopupWindow shapepop;
    private ListPopupWindow rescuepop;
    private ListPopupWindow genderpop;
    private ListPopupWindow insectpop;

    private ArrayList<String> shapelist;
    private ArrayList<String> rescuelist;
    private ArrayList<String> genderlist;
    private ArrayList<String> insectlist;

    private LinearLayout ll_pet_gender;
    private LinearLayout ll_pet_insect;

    private LinearLayout ll_pet_rescue;
    private TextView tv_pet_gender;


    private TextView tv_pet_rescue;
    private LinearLayout ll_pey_varieties;
    private TextView tv_pet_varieties;

    private TextView tv_pet_insect;
    private TextView tv_pet_shape;

    private TextView tv_pet_sterilization;
    private LinearLayout ll_pey_sterilization;

    private TextView tv_pet_position;
    private LinearLayout ll_pey_position;


    private ArrayList<String> sterilizationlist;
    private ListPopupWindow sterilizationpop;

    /**
     * Species name returned by the species screen and shown in tv_pet_varieties.
     */
    String type;
    private FunctionOptions options;
    private List<LocalMedia> selectMedia = new ArrayList<>();
    private CircleImageView add_cover;
    /**
     * Path of the chosen compressed cover; the picker callbacks keep it at zero or one entry, and
     * validate treats an empty list as no cover.
     */
    private List<String> coverResult;

    private UpLoadPresenter upLoadPresenter;
    /**
     * Receives species and division from the species screen and the cover URL after upload; of
     * these only division goes into the request, as divisionId.
     */
    private AuctionProtocol auctionProtocol;


    private ShipAddressProtocol shipAddressProtocol;

    /**
     * Flat address list filled by getAllAddress and turned into the wheel tree by updateUI; when
     * it is null, updateUI shows the failure view.
     */
    private DataSource.ShipAddress shipAddress;

    /**
     * Province tree built by updateUI; the province wheel's item index maps straight into this
     * list because both are filled in the same order.
     */
    private List<ProvinceProtocol> provinceList;
    private List<CityProtocol> cityList;
    private List<AddressProtocol> countryList;
    /**
     * Cities and counties of the province and city now shown on the wheels; they are rebuilt in
     * step with cityNameList and countryNameList, so one wheel index picks the same entry in both.
     */
    private List<CityProtocol> currentCityList;
    private List<AddressProtocol> currentCountryList;

    private LoadDataView loadDataView;

    /**
     * Place names sent in the request. cityName and districtName start as "", so the shown text
     * and the request never carry null for them; provinceName is set when the area dialog is
     * confirmed.
     */
    private String provinceName;
    private String cityName="";
    private String districtName="";

    /**
     * Codes stored when the area dialog is confirmed; countyCode becomes null when the chosen city
     * has no counties.
     */
    private String provinceCode;
    private String cityCode;
    private String countyCode;

    private String addressId;

    private AlertDialog.Builder builder;
    /**
     * Built by the first call to showDialog and reused on later taps, so the wheel scroll
     * listeners are added only once.
     */
    private AlertDialog areaDialog;
    /**
     * Inflated once in initViews and used as the dialog's view, so the wheels keep their data and
     * positions between openings.
     */
    private LinearLayout locationWindon;
    private WheelView provinceWheel;
    private WheelView ctiyWheel;
    private WheelView districtWheel;
    private ArrayList<String> cityNameList;
    private ArrayList<String> countryNameList;
    private ArrayList<String> provinceNameList;
    /**
     * Used to post updateUI after the address load; onDestroy removes any post still pending.
     */
    private Handler mHandler;
    /**
     * Builds the views, wires the five drop-down lists, then shows the loading state and loads
     * addresses. The retry listener given to the load view repeats those last two steps.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_stary_pet);

        petentity = new PetEntity();

        // Must run before the set...pop calls, because each of them reads row and text views that
        // initViews finds.
        initViews();

        setgenderpop();

        setshapepop();

        setrescuepop();

        setinsectpop();

        setsterilizationpop();

        // The handler must exist before getAllAddress posts updateUI to it.
        mHandler = new Handler();
        loadDataView = QtloverUtils.initLoadDataView(this, findViewById(R.id.input_layout), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadDataView.changeStatusView(ViewStatus.START);
                getAllAddress();
            }
        });

        loadDataView.changeStatusView(ViewStatus.START);
        getAllAddress();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops a pending updateUI post, so the runnable does not reach the views after the
        // activity is destroyed.
        mHandler.removeCallbacks(updateUI);
    }

    private void initViews() {
        setTopTitle("添加流浪宠");
        setTopBackListener();
        auctionProtocol = new AuctionProtocol();
        add_cover = (CircleImageView)findViewById(R.id.add_cover);
        add_cover.setOnClickListener(this);
        coverResult= new ArrayList<>();

        ll_pet_gender = (LinearLayout) findViewById(R.id.ll_pet_gender);
        tv_pet_gender = (TextView) findViewById(R.id.tv_pet_gender);

        ll_pey_varieties = (LinearLayout) findViewById(R.id.ll_pey_varieties);
        tv_pet_varieties=(TextView) findViewById(R.id.tv_pet_varieties);
        ll_pey_varieties.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AddStaryPetActivity.this, PetTypeActivity.class);
                // Request code 100 is the case that onActivityResult handles.
                startActivityForResult(intent,100);
            }
        });


        ll_pet_rescue = (LinearLayout) findViewById(R.id.ll_pet_rescue);
        tv_pet_rescue = (TextView) findViewById(R.id.tv_pet_rescue);

        ll_pet_shape = (LinearLayout) findViewById(R.id.ll_pet_shape);
        tv_pet_shape = (TextView) findViewById(R.id.tv_pet_shape);

        ll_pey_position = (LinearLayout) findViewById(R.id.ll_pey_position);
        tv_pet_position = (TextView) findViewById(R.id.tv_pet_position);

        ll_pey_sterilization = (LinearLayout) findViewById(R.id.ll_pey_sterilization);
        tv_pet_sterilization = (TextView) findViewById(R.id.tv_pet_sterilization);


        et_pet_hair_color = (EditText) findViewById(R.id.et_pet_hair_color);

        et_pet_vaccine = (EditText) findViewById(R.id.et_pet_vaccine);

        et_pet_hair_position = (EditText) findViewById(R.id.et_pet_hair_position);

        et_pet_description = (EditText) findViewById(R.id.et_pet_description);

        et_pet_essage = (EditText) findViewById(R.id.et_pet_essage);

        et_pet_other = (EditText) findViewById(R.id.et_pet_other);

        tv_add_stray_pet = (TextView) findViewById(R.id.tv_add_stray_pet);
        tv_add_stray_pet.setOnClickListener(this);


        ll_pet_insect = (LinearLayout) findViewById(R.id.ll_pet_insect);
        tv_pet_insect = (TextView) findViewById(R.id.tv_pet_insect);
        //初始化网络请求
        upLoadPresenter = new UpLoadPresenter(this);

        //初始化地区选择窗口
        locationWindon = (LinearLayout) LayoutInflater.from(this)
                .inflate(R.layout.location_item, null);
        provinceWheel = (WheelView)locationWindon.findViewById(R.id.id_province);
        ctiyWheel = (WheelView)locationWindon.findViewById(R.id.id_city);
        districtWheel = (WheelView)locationWindon.findViewById(R.id.id_district);

        // Each wheel shows seven rows at a time.
        provinceWheel.setVisibleItems(7);
        ctiyWheel.setVisibleItems(7);
        districtWheel.setVisibleItems(7);

        // These lists start empty and are filled by updateUI once addresses have loaded.
        provinceList = new ArrayList<ProvinceProtocol>();
        cityList = new ArrayList<CityProtocol>();
        countryList = new ArrayList<AddressProtocol>();

        currentCityList = new ArrayList<CityProtocol>();
        currentCountryList = new ArrayList<AddressProtocol>();
        cityNameList = new ArrayList<String>();
        countryNameList = new ArrayList<String>();
        provinceNameList = new ArrayList<String>();
        ll_pey_position.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first tap builds the dialog through showDialog; later taps reopen the same
                // dialog, which keeps the last wheel positions.
                if(areaDialog!=null){
                    areaDialog.show();
                }else{
                    showDialog();
                }
            }
        });

    }

    /**
     * Checks the fields in a fixed order and stops at the first missing one, so each call shows at
     * most one toast. Text is trimmed first, so input of only spaces counts as empty. The memo
     * field et_pet_other is not checked and may be empty. Drop-down fields are judged by their
     * text views, which are set only when an item is picked, so passing also means the matching
     * petentity code is set.
     */
    private Boolean validate(){
        boolean success=true;

        if(TextUtils.isEmpty(tv_pet_gender.getText().toString().trim())){
            success=false;
            ToastUtils.showLongToast(this,"请选择宠物性别");
        }else if(TextUtils.isEmpty(tv_pet_varieties.getText().toString().trim())){
            success=false;
            ToastUtils.showLongToast(this,"请选择宠物品种");
        }else if (TextUtils.isEmpty(tv_pet_rescue.getText().toString().trim())){
            success=false;
            ToastUtils.showLongToast(this,"请选择救助类型");
        }else if (TextUtils.isEmpty(tv_pet_shape.getText().toString().trim())){
            success=false;
            ToastUtils.showLongToast(this,"请选择宠物体型");
        }else if (TextUtils.isEmpty(et_pet_hair_color.getText().toString().trim())){
            success=false;
            ToastUtils.showLongToast(this,"请输入宠物毛色");
        }else if (TextUtils.isEmpty(et_pet_vaccine.getText().toString().trim())){
            success=false;
            ToastUtils.showLongToast(this,"请输入疫苗情况");
        }else if (TextUtils.isEmpty(et_pet_description.getText().toString().trim())){
            success=false;
            ToastUtils.showLongToast(this,"请输入宠物性格");
        }else if (TextUtils.isEmpty(tv_pet_sterilization.getText().toString().trim())){
            success=false;
            ToastUtils.showLongToast(this,"请选择绝育情况");
        }else if (TextUtils.isEmpty(et_pet_hair_position.getText().toString().trim())){
            success=false;
            ToastUtils.showLongToast(this,"请输入所在街道");
        }else if (TextUtils.isEmpty(tv_pet_position.getText().toString().trim())){
            success=false;
            ToastUtils.showLongToast(this,"请选择所在地区");
        }else if (coverResult.size() ==0) {
            ToastUtils.showLongToast(this,"请选择宠物头像");
            success=false;
        }else if (TextUtils.isEmpty(tv_pet_insect.getText().toString().trim())){
            success=false;
            ToastUtils.showLongToast(this,"请选择驱虫情况");
        }else if (TextUtils.isEmpty(et_pet_essage.getText().toString().trim())){
            success=false;
            ToastUtils.showLongToast(this,"请输入个性签名");
        }
        return success;
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.add_cover:
                addCover();
                break;
            case  R.id.tv_add_stray_pet:
                if(validate()){
                    // Copies the cover to a path where every ".png" is replaced by ".jpg", e.g.
                    // "/a/b.png" becomes "/a/b.jpg"; a path without ".png" gives the same string.
                    // Any exception from the copy or from starting the upload is only printed, so
                    // the user sees no message.
                    String oldStr = coverResult.get(0);
                    String newStr = oldStr.replace(".png",".jpg");
                    try {
                        upLoadPresenter.uploadPicture(this, BitmapUtils.copyFile(oldStr,newStr));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }
                break;
        }
    }

    /**
     * 添加封面
     */
    private void addCover() {
        // The crop output is fixed at 1280 by 1280 px and compression is on, which matters because
        // the result callbacks accept only compressed items.
        options = new FunctionOptions.Builder()
                .setType(1) // 图片or视频
                .setCropMode(11) // 裁剪模式
                .setCompress(true) //是否压缩
                .setSelectMode(2) //单选 or 多选
                .setShowCamera(false) //是否显示拍照按钮 true or false
                .setEnablePreview(true) //是否打开预览选项
                .setEnableCrop(true)//是否打开剪切选项
                .setPreviewVideo(true) //是否预览视频
                .setCropW(1280) // 裁剪宽，单位px
                .setCropH(1280) // 裁剪高，单位px
                .create();
        PictureConfig.getInstance().init(options).openPhoto(this, resultCallback);
    }

    /**
     * Both overloads use only the first item, and only when it is compressed. The previous cover
     * is cleared first, so coverResult holds one path, and the preview bitmap is decoded from the
     * compressed file. An uncompressed pick leaves the earlier cover in place.
     */
    private PictureConfig.OnSelectResultCallback resultCallback =
            new PictureConfig.OnSelectResultCallback() {
                @Override
                public void onSelectSuccess(List<LocalMedia> resultList) {

                    selectMedia = resultList;
                    if (selectMedia != null) {
                        if (selectMedia.get(0).isCompressed()) {
                            if (coverResult.size() > 0) {
                                coverResult.clear();
                            }
                            coverResult.add(selectMedia.get(0).getCompressPath());
                            add_cover.setImageBitmap(BitmapFactory.decodeFile(coverResult.get(0)));

                        }
                    }
                }

                @Override
                public void onSelectSuccess(LocalMedia localMedia) {
                    // Wraps the single item in a new list so it goes through the same steps as the
                    // list overload.
                    selectMedia = new ArrayList<>();
                    selectMedia.add(localMedia);
                    if (selectMedia != null) {
                        if (selectMedia.get(0).isCompressed()) {
                            if (coverResult.size() > 0) {
                                coverResult.clear();
                            }
                            coverResult.add(selectMedia.get(0).getCompressPath());
                            add_cover.setImageBitmap(BitmapFactory.decodeFile(coverResult.get(0)));
                        }
                    }
                }

            };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 100:
                if(data != null && !TextUtils.isEmpty(data.getStringExtra("name"))){
                    auctionProtocol.species=data.getIntExtra("species",-1);
                    auctionProtocol.division=data.getIntExtra("division",-1);
                    type=data.getStringExtra("name");
                    tv_pet_varieties.setText(type);
                }
                break;
        }
    }


    /**
     * Copies the uploaded cover URL into auctionProtocol; it is called from the upload callback
     * before addpet.
     */
    private void setAuctionProtocol(){
        auctionProtocol.coverimg = auctionCoverUrl;
    }

    /**
     * Builds the request map from the trimmed text fields, the coded choices, the place names and
     * the cover URL, then posts it. It is reached only from the upload callback after a second
     * validate, so the codes and the cover URL are set by then.
     */
    private void addpet(){

        String hairColor = et_pet_hair_color.getText().toString().trim();
        String vaccines = et_pet_vaccine.getText().toString().trim();
        String characters = et_pet_description.getText().toString().trim();
        String siGnature = et_pet_essage.getText().toString().trim();
        String memo = et_pet_other.getText().toString().trim();
        String position = et_pet_hair_position.getText().toString().trim();


        // The user id comes from preferences and is "" when none is stored.
        String userId=PreferenceUtils.getPrefString(this, "userId", "");

        HashMap<String, String> info = new HashMap<>();
        info.put("userId", userId);
        // petId is always empty and type is always "2" for this screen.
        info.put("petId", "");
        info.put("type", "2");
        // division is an int from the species screen, so this sends "-1" when the screen returned
        // no division extra.
        info.put("divisionId", String.valueOf(auctionProtocol.division));
        info.put("size", petentity.size);
        info.put("haircolor", hairColor);
        info.put("vaccines", vaccines );
        info.put("repellent", petentity.repellent);
        try {
            // Only characters, signature and memo are URL-encoded as UTF-8: a space becomes "+"
            // and each Chinese character becomes three %XX groups. The other text fields are sent
            // as typed. Java always supports UTF-8, and the catch falls back to the raw text.
            info.put("characters", URLEncoder.encode(characters,"UTF-8"));
        } catch (UnsupportedEncodingException e) {
            info.put("characters", characters);
            e.printStackTrace();
        }
        try {
            info.put("signature", URLEncoder.encode(siGnature,"UTF-8"));
        } catch (UnsupportedEncodingException e) {
            info.put("signature", siGnature);
            e.printStackTrace();
        }

        try {
            info.put("memo", URLEncoder.encode(memo,"UTF-8"));
        } catch (UnsupportedEncodingException e) {
            info.put("memo", memo);
            e.printStackTrace();
        }
        info.put("peticon", auctionCoverUrl);
        info.put("savetype", petentity.savetype);
        info.put("gender", petentity.gender);
        info.put("position", position);
        info.put("province", provinceName);
        info.put("city", cityName);
        info.put("county", districtName);
        info.put("sterilization", petentity.sterilization);
        AsyncHttpUtils.loadData(this, "http://api.example:30154/pet/newpet", info,
                new ValidateCallback() {
                    @Override
                    public void loginInvalid(String msg) {

                    }

                    @Override
                    public void success(String result) {
                        // A body that Gson parses into a non-null result dismisses the
                        // dialog, shows the server's msg and closes the screen. Otherwise,
                        // including a parse failure, the dialog is dismissed and a toast is shown.
                        MinPriceResult minPriceResult = null;
                        try {
                            minPriceResult =(MinPriceResult) TempData.getGson().fromJson(result, MinPriceResult.class);
                        } catch (JsonParseException e) {
                            e.printStackTrace();
                        } finally {
                            if(minPriceResult!=null){
                                dialogDismiss();
                                ToastUtils.showLongToast(AddStaryPetActivity.this, minPriceResult.msg);
                                finish();
                            } else {
                                dialogDismiss();
                                ToastUtils.showLongToast(AddStaryPetActivity.this, "提交失败");
                            }
                        }

                    }

                    @Override
                    public void failure(String msg) {
                        // A request failure dismisses the dialog and shows the callback's message,
                        // leaving the form filled for another try.
                        dialogDismiss();
                        ToastUtils.showLongToast(AddStaryPetActivity.this, msg);
                    }
                });
    }

    /**
     * Builds a two-item popup for worming status. Picking an item shows its text and stores
     * position+1 as repellent, so "未驱虫" becomes "1" and "已驱虫" becomes "2".
     */
    private void setinsectpop() {

        insectlist = new ArrayList<String>();
        insectlist.add("未驱虫");
        insectlist.add("已驱虫");

        insectpop = new ListPopupWindow(this);
        insectpop.setAdapter(new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_1, insectlist));

        insectpop.setWidth(ListPopupWindow.WRAP_CONTENT);
        insectpop.setHeight(ListPopupWindow.WRAP_CONTENT);

        insectpop.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                tv_pet_insect.setText(insectlist.get(position));
                insectpop.dismiss();
                petentity.repellent=String.valueOf(position+1);
                Log.i("repellent",petentity.repellent);

            }

        });

        ll_pet_insect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The anchor is set right before each show so the popup opens under the text view
                // of its own row.
                insectpop.setAnchorView(tv_pet_insect);
                insectpop.show();
            }
        });

    }

    /**
     * Same pattern as setinsectpop, for sterilization status stored as position+1.
     */
    private void setsterilizationpop() {

        sterilizationlist = new ArrayList<String>();
        sterilizationlist.add("未绝育");
        sterilizationlist.add("已绝育");

        sterilizationpop = new ListPopupWindow(this);
        sterilizationpop.setAdapter(new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_1, sterilizationlist));

        sterilizationpop.setWidth(ListPopupWindow.WRAP_CONTENT);
        sterilizationpop.setHeight(ListPopupWindow.WRAP_CONTENT);

        sterilizationpop.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                tv_pet_sterilization.setText(sterilizationlist.get(position));
                sterilizationpop.dismiss();
                // The index plus one gives "未绝育" → "1" and "已绝育" → "2", the codes the house pet
                // screens and the pet file's about page use.
                petentity.sterilization=String.valueOf(position+1);
                Log.i("sterilization",petentity.sterilization);

            }

        });

        ll_pey_sterilization.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sterilizationpop.setAnchorView(tv_pet_sterilization);
                sterilizationpop.show();
            }
        });

    }



    /**
     * Rescue type popup: "定点喂养" at index 0 becomes savetype "1" and "等待领养" becomes "2".
     */
    private void setrescuepop() {

        rescuelist = new ArrayList<String>();
        rescuelist.add("定点喂养");
        rescuelist.add("等待领养");

        rescuepop = new ListPopupWindow(this);
        rescuepop.setAdapter(new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_1, rescuelist));

        rescuepop.setWidth(ListPopupWindow.WRAP_CONTENT);
        rescuepop.setHeight(ListPopupWindow.WRAP_CONTENT);

        rescuepop.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                tv_pet_rescue.setText(rescuelist.get(position));
                rescuepop.dismiss();
                petentity.savetype=String.valueOf(position+1);
                Log.i("savetype",petentity.savetype);
            }

        });

        ll_pet_rescue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rescuepop.setAnchorView(tv_pet_rescue);
                rescuepop.show();
            }
        });

    }

    /**
     * Five body sizes stored as position+1, from "迷你" → "1" to "巨型" → "5"; e.g. "中型" at index 2
     * gives size "3".
     */
    private void setshapepop() {

        shapelist = new ArrayList<String>();
        shapelist.add("迷你");
        shapelist.add("小型");
        shapelist.add("中型");
        shapelist.add("大型");
        shapelist.add("巨型");

        shapepop = new ListPopupWindow(this);
        shapepop.setAdapter(new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_1, shapelist));

        shapepop.setWidth(ListPopupWindow.WRAP_CONTENT);
        shapepop.setHeight(ListPopupWindow.WRAP_CONTENT);

        shapepop.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                tv_pet_shape.setText(shapelist.get(position));
                shapepop.dismiss();
                petentity.size=String.valueOf(position+1);
                Log.i("size",petentity.size);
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
     * Gender popup: "公" becomes gender "1" and "母" becomes "2".
     */
    private void setgenderpop() {

        genderlist = new ArrayList<String>();
        genderlist.add("公");
        genderlist.add("母");


        genderpop = new ListPopupWindow(this);
        genderpop.setAdapter(new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_1, genderlist));

        genderpop.setWidth(ListPopupWindow.WRAP_CONTENT);
        genderpop.setHeight(ListPopupWindow.WRAP_CONTENT);

        genderpop.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                tv_pet_gender.setText(genderlist.get(position));
                genderpop.dismiss();
               petentity.gender=String.valueOf(position+1);
                Log.i("gender",petentity.gender);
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


    @Override
    public void success(String result, String filepath) {
        dialogDismiss();
        if (!TextUtils.isEmpty(result)) {
            try {
                // A body that is not JSON or lacks a "data" string throws JSONException, which
                // shows the upload-failed toast and sends no pet request.
                JSONObject jsonObject = new JSONObject(result);
                auctionCoverUrl = jsonObject.getString("data");
                setAuctionProtocol();
                // Validation runs again here, so a field cleared while the upload ran stops the
                // post. The cover URL stays stored, and a new submit uploads again.
                if(validate()){
                    addpet();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                ToastUtils.showShortToast(this,"上传图片失败");
            }
        }
    }

    @Override
    public void failure(String msg) {
        dialogDismiss();
        ToastUtils.showShortToast(this,"上传图片失败");
    }

    /**
     * run() is called directly, so the body executes on the calling thread and shipAddress is set
     * before updateUI is posted to the handler.
     */
    private void getAllAddress() {
        Thread dataThread = new Thread() {
            public void run() {
                shipAddress = DataSource.getShipAddress(AddStaryPetActivity.this);
                mHandler.post(updateUI);
            }
        };
        dataThread.run();
    }

    /**
     * Builds the area dialog around the shared wheel layout and shows it. Its scroll listeners
     * keep the city and county wheels matched to the province and city now shown.
     */
    private void showDialog(){
        builder = new AlertDialog.Builder(this);
        builder.setView(locationWindon);
        builder.setTitle("请选择所在地区");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Each wheel index points into the list rebuilt together with that wheel's
                // adapter: provinceList, currentCityList and currentCountryList.
                int provinceId = provinceWheel.getCurrentItem();
                int ctiyId = ctiyWheel.getCurrentItem();
                int districtId = districtWheel.getCurrentItem();
                provinceCode = provinceList.get(provinceId).code;
                provinceName = provinceList.get(provinceId).name;
                // Province code and name are always stored. The shown text changes only when the
                // province has cities. For example, with cities ["X","Y"] and the city wheel at 1,
                // cityName becomes "Y".
                if (currentCityList != null && currentCityList.size() != 0) {
                    cityCode = currentCityList.get(ctiyId).code;
                    cityName = currentCityList.get(ctiyId).name;
                    if (currentCountryList.size() != 0) {
                        countyCode = currentCountryList.get(districtId).code;
                        districtName = currentCountryList.get(districtId).name;
                    } else {
                        countyCode = null;
                        districtName = "";
                    }
                    // Names are joined with no separator, e.g. province "A", city "B" and county
                    // "C" show as "ABC".
                    tv_pet_position.setText(provinceName+cityName+districtName);
                }
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancelling keeps any earlier confirmed place.
                dialog.dismiss();
            }
        });
        areaDialog = builder.create();

        areaDialog.show();
        // When the province wheel stops, the city list and names are rebuilt from that province
        // and the city wheel is reset to 0. Counties are then rebuilt from the first city and the
        // district wheel is reset to 0.
        provinceWheel.addScrollingListener(new OnWheelScrollListener() {
            @Override
            public void onScrollingStarted(WheelView wheel) {

            }

            @Override
            public void onScrollingFinished(WheelView wheel) {
                int id = provinceWheel.getCurrentItem();
                currentCityList.clear();
                cityNameList.clear();
                for (CityProtocol city : provinceList.get(id).cityList) {
                    currentCityList.add(city);
                }
                if (currentCityList != null && currentCityList.size() > 0) {
                    for (CityProtocol city : currentCityList) {
                        cityNameList.add(city.name);
                    }
                    if (cityNameList != null && cityNameList.size() > 0) {
                        ctiyWheel.setViewAdapter(new ArrayWheelAdapter<String>(AddStaryPetActivity.this, cityNameList));
                        ctiyWheel.setCurrentItem(0);
                        currentCountryList.clear();
                        countryNameList.clear();
                        for (AddressProtocol country : currentCityList
                                .get(ctiyWheel.getCurrentItem()).countryList) {
                            currentCountryList.add(country);
                        }
                        if (currentCountryList != null
                                && currentCountryList.size() > 0) {
                            for (AddressProtocol country : currentCountryList) {
                                countryNameList.add(country.name);
                            }

                            districtWheel.setViewAdapter(new ArrayWheelAdapter<String>(AddStaryPetActivity.this,
                                    countryNameList));
                            districtWheel.setCurrentItem(0);
                        }
                    }
                }
            }
        });
        // When the city wheel stops, the counties of the city now shown are rebuilt and the
        // district wheel is reset to 0.
        ctiyWheel.addScrollingListener(new OnWheelScrollListener() {
            @Override
            public void onScrollingStarted(WheelView wheel) {
            }
            @Override
            public void onScrollingFinished(WheelView wheel) {
                currentCountryList.clear();
                countryNameList.clear();
                for (AddressProtocol country : currentCityList
                        .get(ctiyWheel.getCurrentItem()).countryList) {
                    currentCountryList.add(country);
                }
                if (currentCountryList != null && currentCountryList.size() > 0) {
                    for (AddressProtocol country : currentCountryList) {
                        countryNameList.add(country.name);
                    }

                    districtWheel.setViewAdapter(new ArrayWheelAdapter<String>(AddStaryPetActivity.this,
                            countryNameList));
                    districtWheel.setCurrentItem(0);
                }
            }
        });
    }

    /**
     * Turns the flat address list into a tree. Each level-1 entry becomes a province. Level-2
     * entries whose pcode equals the province code become its cities, and level-3 entries whose
     * pcode equals a city code become that city's counties. Entries of other levels, or with no
     * matching parent, are left out. The whole list is scanned again for each province and each
     * city.
     */
    private Runnable updateUI = new Runnable() {
        @Override
        public void run() {
            if (shipAddress != null) {
                // Clearing first lets a retry rebuild from scratch instead of appending to the
                // earlier result.
                provinceList.clear();
                provinceNameList.clear();
                cityList.clear();
                countryList.clear();
                List<AddressProtocol> list = shipAddress.list;
                for (AddressProtocol protocol : list) {
                    if (protocol.level == 1) {
                        ProvinceProtocol province = new ProvinceProtocol();
                        province.name = protocol.name;
                        province.code = protocol.code;
                        province.pCode = protocol.pcode;
                        province.level = protocol.level;
                        province.cityList = new ArrayList<AddStaryPetActivity.CityProtocol>();
                        for (AddressProtocol city : list) {
                            // For example, a province with code "P" takes a level-2 entry with
                            // pcode "P" and code "C", and that city takes any level-3 entry with
                            // pcode "C".
                            if (city.level == 2 && city.pcode.equals(province.code)) {
                                CityProtocol cityProtocol = new CityProtocol();
                                cityProtocol.code = city.code;
                                cityProtocol.pCode = city.pcode;
                                cityProtocol.name = city.name;
                                cityProtocol.countryList = new ArrayList<AddressProtocol>();
                                for (AddressProtocol country : list) {
                                    if (country.level == 3 && country.pcode.equals(cityProtocol.code)) {
                                        cityProtocol.countryList.add(country);
                                    }
                                }
                                province.cityList.add(cityProtocol);
                            }
                        }
                        provinceList.add(province);
                    }
                }
                for (ProvinceProtocol protocol : provinceList) {
                    provinceNameList.add(protocol.name);
                }

                // Fills the province wheel and moves it to 0, then runs the same cascade as the
                // scroll listeners for the first province's cities and the first city's counties.
                provinceWheel.setViewAdapter(new ArrayWheelAdapter<String>(AddStaryPetActivity.this,
                        provinceNameList));
                provinceWheel.setCurrentItem(0);

                int id = provinceWheel.getCurrentItem();
                currentCityList.clear();
                cityNameList.clear();
                for (CityProtocol city : provinceList.get(id).cityList) {
                    currentCityList.add(city);
                }

                if (currentCityList != null && currentCityList.size() > 0) {
                    for (CityProtocol city : currentCityList) {
                        cityNameList.add(city.name);
                    }

                    if (cityNameList != null && cityNameList.size() > 0) {
                        ctiyWheel.setViewAdapter(new ArrayWheelAdapter<String>(AddStaryPetActivity.this,
                                cityNameList));
                        ctiyWheel.setCurrentItem(0);
                        currentCountryList.clear();
                        countryNameList.clear();
                        for (AddressProtocol country : currentCityList
                                .get(ctiyWheel.getCurrentItem()).countryList) {
                            currentCountryList.add(country);
                        }

                        if (currentCountryList != null
                                && currentCountryList.size() > 0) {
                            for (AddressProtocol country : currentCountryList) {
                                countryNameList.add(country.name);
                            }

                            districtWheel.setViewAdapter(new ArrayWheelAdapter<String>(AddStaryPetActivity.this,
                                    countryNameList));
                            districtWheel.setCurrentItem(0);

                        }
                    }
                }

                // The success view is shown only after the wheels are filled. A null shipAddress
                // shows the failure view, whose retry reloads the data.
                loadDataView.changeStatusView(ViewStatus.SUCCESS);
            } else {

                loadDataView.changeStatusView(ViewStatus.FAILURE);
            }
        }
    };

    /**
     * 省
     */
    public class ProvinceProtocol {

        /**
         * Province node built by updateUI from a level-1 entry; cityList holds its level-2
         * children in the order of the flat list.
         */
        public String name;
        public String yhdName;
        public String code;
        public String pCode;
        public int level;
        public List<CityProtocol> cityList;
    }

    /**
     * 市
     */
    public class CityProtocol {
        /**
         * City node built by updateUI from a level-2 entry; countryList holds the level-3 entries
         * whose pcode equals this node's code.
         */
        public String name;
        public String yhdName;
        public String code;
        public String pCode;
        public int level;
        public List<AddressProtocol> countryList;
    }
    class SubmitAddressResult {
        String msg;
        boolean success;
    }

    class MinPriceResult {
        /**
         * Gson target for the pet request's response; only msg is read, and it is shown as a toast
         * before the screen closes.
         */
        String msg;
    }
}
