/*
 * Loads one stray pet's record by id, fills an edit form with it, lets the user change each field,
 * and posts the whole record back. Choice fields change through popup lists, a three-wheel region
 * picker, a breed screen and an image picker. petentity holds the coded values to send, seeded
 * from the loaded record; clearing its peticon, divisionid or province marks that the new choice
 * must be sent instead of the loaded value. Submitting either posts at once or first uploads a new
 * cover through UpLoadPresenter, whose success callback then validates and posts. Region data is
 * read on a worker thread and built into nested province, city and district lists on the main
 * thread through a Handler.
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
import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavitia.BaseActivity;
import com.quavitia.R;
import com.quavitia.entity.ViewStatus;
import com.quavitia.market.activity.PetTypeActivity;
import com.quavitia.newpetfile.entity.HousePetMassageEntity;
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

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click listener for the cover and submit views, and as the UploadView that
 * receives the cover upload result in success(content, filepath) or failure(msg).
 */
public class ChangeStrayDetailActivity extends BaseActivity implements UploadView,View.OnClickListener {

    /**
     * Created in onCreate before getAllAddress starts the worker thread, because that thread posts
     * updateUI through it so the wheel adapters are set on the main thread.
     */
    private Handler mHandler;
    /**
     * Read from the "petid" intent extra; appended to the info URL in petdata and sent as petId by
     * addpet.
     */
    private String petid;
    private LinearLayout ll_pet_gender;
    private TextView tv_pet_gender;
    private LinearLayout ll_pey_varieties;
    private TextView tv_pet_varieties;
    private LinearLayout ll_pet_rescue;
    private TextView tv_pet_rescue;
    private LinearLayout ll_pet_shape;
    private TextView tv_pet_shape;
    private LinearLayout ll_pey_position;
    private TextView tv_pet_position;
    private EditText et_pet_hair_position;
    private LinearLayout ll_pey_sterilization;
    private TextView tv_pet_sterilization;
    private EditText et_pet_hair_color;
    private EditText et_pet_vaccine;
    private EditText et_pet_other;
    private EditText et_pet_description;
    private EditText et_pet_essage;
    private TextView tv_add_stray_pet;
    private LinearLayout ll_pet_insect;
    private TextView tv_pet_insect;
    /**
     * Display name of the breed picked on the breed screen; only shown in tv_pet_varieties.
     */
    String type;
    private AlertDialog areaDialog;
    private LinearLayout locationWindon;
    private WheelView provinceWheel, ctiyWheel, districtWheel;
    private AlertDialog.Builder builder;
    /**
     * Codes of the region confirmed in the area dialog; countyCode is set to null when the chosen
     * city has no districts.
     */
    private String provinceCode;
    private String cityCode;
    private String countyCode;
    private ShipAddressProtocol shipAddressProtocol;

    /**
     * Province tree rebuilt by updateUI, each province holding its cities and each city its
     * districts.
     */
    private List<ProvinceProtocol> provinceList;
    private List<CityProtocol> cityList;
    private List<AddressProtocol> countryList;

    /**
     * Cities of the province and districts of the city the wheels currently show, in wheel order,
     * so the confirm handler can read codes and names by wheel index.
     */
    private List<CityProtocol> currentCityList;
    private List<AddressProtocol> currentCountryList;

    /**
     * Names shown by the three wheel adapters, kept in the same order as the matching protocol
     * lists.
     */
    private ArrayList<String> provinceNameList;
    private ArrayList<String> cityNameList;
    private ArrayList<String> countryNameList;
    /**
     * Names of the confirmed region; addpet sends these only after the area dialog has cleared
     * petentity.province. cityName and districtName start empty, while provinceName starts null.
     */
    private String provinceName;
    private String cityName = "";
    private String districtName = "";
    /**
     * Covers input_layout while the region data loads: START during loading, SUCCESS or FAILURE
     * after, and its retry click runs getAllAddress again.
     */
    private LoadDataView loadDataView;
    /**
     * Written by the worker thread in getAllAddress and read by updateUI after the post.
     */
    private DataSource.ShipAddress shipAddress;
    private String addressId;
    /**
     * Option lists for the popups. A list position plus one is the code sent to the server, and a
     * loaded code minus one is the list index shown.
     */
    private ArrayList<String> genderlist;
    private ArrayList<String> rescuelist;
    private ArrayList<String> shapelist;
    private ArrayList<String> insectlist;
    private ArrayList<String> sterilizationlist;
    private ListPopupWindow genderpop;
    private ListPopupWindow rescuepop;
    private ListPopupWindow shapepop;
    private ListPopupWindow insectpop;
    private ListPopupWindow sterilizationpop;
    private CircleImageView add_cover;
    /**
     * Holds the picked media; replaced on every picker result, and only its first item is used.
     */
    private List<LocalMedia> selectMedia = new ArrayList<>();
    /**
     * Holds at most one path, the compressed file of the picked cover, because both picker
     * callbacks clear it before adding.
     */
    private List<String> coverResult;
    private FunctionOptions options;
    /**
     * Uploads the cover file and reports back to this activity through the UploadView callbacks.
     */
    private UpLoadPresenter upLoadPresenter;
    /**
     * Carries the breed species and division picked on the breed screen, and the uploaded cover
     * URL.
     */
    private AuctionProtocol auctionProtocol;
    /**
     * The "data" string from the upload response; addpet sends it as peticon when
     * petentity.peticon is null.
     */
    String auctionCoverUrl;
    /**
     * Values to send for the choice fields; a null in peticon, divisionid or province means the
     * user replaced that loaded value.
     */
    private PetEntity petentity;
    /**
     * Parsed pet record from petdata; stays null if the response cannot be parsed.
     */
    private HousePetMassageEntity entity;

    /**
     * Receives picker results in two forms, a list or a single media, and both paths keep only the
     * first item and use it only if it was compressed.
     */
    private PictureConfig.OnSelectResultCallback resultCallback = new PictureConfig.OnSelectResultCallback() {
        @Override
        public void onSelectSuccess(List<LocalMedia> resultList) {
            selectMedia = resultList;
            if (selectMedia != null && selectMedia.get(0).isCompressed()) {
                //已经选择了封面图片，重新刷新封面
                if (coverResult.size() > 0) {
                    coverResult.clear();
                }
                coverResult.add(selectMedia.get(0).getCompressPath());
                // Clearing peticon switches the submit button to the upload path.
                petentity.peticon = null;
                // Decodes the compressed file into a bitmap so the new cover previews before
                // upload.
                add_cover.setImageBitmap(BitmapFactory.decodeFile(coverResult.get(0)));
            }

        }

        @Override
        public void onSelectSuccess(LocalMedia media) {
            // Wraps the single media in a new list so the same steps as the list overload apply.
            selectMedia = new ArrayList<>();
            selectMedia.add(media);
            if (selectMedia != null && selectMedia.get(0).isCompressed()) {
                //已经选择了封面图片，重新刷新封面
                if (coverResult.size() > 0) {
                    coverResult.clear();
                }
                coverResult.add(selectMedia.get(0).getCompressPath());
                petentity.peticon = null;
                add_cover.setImageBitmap(BitmapFactory.decodeFile(coverResult.get(0)));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: init finds the views that the popup setters attach listeners to, and the
        // option lists are built before petdata starts the request whose success callback indexes
        // them.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_stray_detail);
        petid = getIntent().getStringExtra("petid");
        petentity = new PetEntity();
        init();
        setgenderpop();
        setshapepop();
        setrescuepop();
        setinsectpop();
        setsterilizationpop();
        petdata();
        // Must exist before getAllAddress, since the worker thread posts updateUI through it.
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
        // Drops an updateUI post still queued when the activity is destroyed.
        mHandler.removeCallbacks(updateUI);
    }

    /**
     * Finds the form views, wires the cover, submit, breed and location clicks, and prepares the
     * empty lists and the region wheels.
     */
    private void init() {
        coverResult = new ArrayList<>();
        this.setTopTitle("编辑宠物");
        setTopBackListener();
        auctionProtocol = new AuctionProtocol();
        upLoadPresenter = new UpLoadPresenter(this);
        add_cover = (CircleImageView) findViewById(R.id.add_cover);
        add_cover.setOnClickListener(this);
        ll_pet_gender = (LinearLayout) findViewById(R.id.ll_pet_gender);
        tv_pet_gender = (TextView) findViewById(R.id.tv_pet_gender);
        ll_pey_varieties = (LinearLayout) findViewById(R.id.ll_pey_varieties);
        tv_pet_varieties = (TextView) findViewById(R.id.tv_pet_varieties);
        ll_pey_varieties.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 100 is the one onActivityResult handles for the breed choice.
                startActivityForResult(new Intent(ChangeStrayDetailActivity.this, PetTypeActivity.class), 100);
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

        // The region picker layout is inflated once and reused by the single area dialog, so wheel
        // positions survive between openings.
        locationWindon = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.location_item, null);
        provinceWheel = (WheelView) locationWindon.findViewById(R.id.id_province);
        ctiyWheel = (WheelView) locationWindon.findViewById(R.id.id_city);
        districtWheel = (WheelView) locationWindon.findViewById(R.id.id_district);

        // Each wheel shows seven rows at a time.
        provinceWheel.setVisibleItems(7);
        ctiyWheel.setVisibleItems(7);
        districtWheel.setVisibleItems(7);

        provinceList = new ArrayList<>();
        cityList = new ArrayList<>();
        countryList = new ArrayList<>();

        currentCityList = new ArrayList<>();
        currentCountryList = new ArrayList<>();

        cityNameList = new ArrayList<>();
        countryNameList = new ArrayList<>();
        provinceNameList = new ArrayList<>();


        ll_pey_position.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    // The dialog is built on the first tap only, so showDialog and its scroll
                    // listeners run once and later taps just show it again.
                    if (areaDialog != null) {
                        areaDialog.show();
                    } else {
                        showDialog();
                    }

            }
        });
    }

    /**
     * Builds the area dialog around locationWindon, shows it, and attaches the province and city
     * scroll listeners that keep the lower wheels in step with the upper ones.
     */
    private void showDialog() {
        builder = new AlertDialog.Builder(this);
        builder.setView(locationWindon);
        builder.setTitle("请选择所在地区");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Wheel indices index provinceList and the current city and district lists, which
                // the scroll listeners keep in wheel order.
                int provinceId = provinceWheel.getCurrentItem();
                int ctiyId = ctiyWheel.getCurrentItem();
                int districtId = districtWheel.getCurrentItem();
                provinceCode = provinceList.get(provinceId).code;
                provinceName = provinceList.get(provinceId).name;
                // If the province has no cities the handler returns after storing only the
                // province code and name; the text is not updated and petentity.province stays
                // set, so the loaded location is still sent.
                if (currentCityList == null || currentCityList.size() == 0) {
                    return;
                }
                cityCode = currentCityList.get(ctiyId).code;
                cityName = currentCityList.get(ctiyId).name;
                // Districts are optional: with none, countyCode becomes null and districtName
                // empty, so the shown and sent location ends at the city.
                if (currentCountryList.size() > 0) {
                    countyCode = currentCountryList.get(districtId).code;
                    districtName = currentCountryList.get(districtId).name;
                } else {
                    countyCode = null;
                    districtName = "";
                }

                // For example a province "A", city "B" and no districts shows "AB".
                tv_pet_position.setText(provinceName+cityName+districtName);
                // The loaded location is replaced by this choice when the pet is saved.
                petentity.province = null;
            }
        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        areaDialog = builder.create();
        areaDialog.show();
        // After the province wheel stops, the city list is rebuilt for the new province, the city
        // wheel resets to its first row, and the district list is rebuilt for that first city.
        provinceWheel.addScrollingListener(new OnWheelScrollListener() {
            @Override
            public void onScrollingStarted(WheelView wheel) {

            }

            @Override
            public void onScrollingFinished(WheelView wheel) {
                int id = provinceWheel.getCurrentItem();
                currentCityList.clear();
                cityNameList.clear();
                for (CityProtocol ap : provinceList.get(id).cityList) {
                    currentCityList.add(ap);
                }
                // A province with no cities returns here with currentCityList empty, which the
                // confirm handler checks before reading a city.
                if (currentCityList == null || currentCityList.size() <= 0) {
                    return;
                }
                for (CityProtocol cp : currentCityList) {
                    cityNameList.add(cp.name);
                }
                if (cityNameList == null || cityNameList.size() <= 0) {
                    return;
                }
                ctiyWheel.setViewAdapter(new ArrayWheelAdapter<>(ChangeStrayDetailActivity.this, cityNameList));
                ctiyWheel.setCurrentItem(0);

                currentCountryList.clear();
                countryNameList.clear();
                // Reads the districts of the city at row 0, the row just set.
                for (AddressProtocol cp : currentCityList.get(ctiyWheel.getCurrentItem()).countryList) {
                    currentCountryList.add(cp);
                }
                // With no districts, currentCountryList stays empty and the district wheel keeps
                // its previous adapter; the confirm handler then sends no district.
                if (currentCountryList == null || currentCountryList.size() <= 0) {
                    return;
                }
                for (AddressProtocol ap : currentCountryList) {
                    countryNameList.add(ap.name);
                }
                districtWheel.setViewAdapter(new ArrayWheelAdapter<>(ChangeStrayDetailActivity.this, countryNameList));
                districtWheel.setCurrentItem(0);
            }
        });
        ctiyWheel.addScrollingListener(new OnWheelScrollListener() {
            @Override
            public void onScrollingStarted(WheelView wheel) {

            }

            @Override
            public void onScrollingFinished(WheelView wheel) {
                // After the city wheel stops, the district list and wheel are rebuilt for the
                // chosen city and reset to its first row.
                currentCountryList.clear();
                countryNameList.clear();
                for (AddressProtocol cp : currentCityList.get(ctiyWheel.getCurrentItem()).countryList) {
                    currentCountryList.add(cp);
                }
                if (currentCountryList == null || currentCountryList.size() <= 0) {
                    return;
                }
                for (AddressProtocol ap : currentCountryList) {
                    countryNameList.add(ap.name);
                }
                districtWheel.setViewAdapter(new ArrayWheelAdapter<>(ChangeStrayDetailActivity.this, countryNameList));
                districtWheel.setCurrentItem(0);
            }
        });

    }

    /**
     * Requests the pet record by id and copies each field into both the form views and petentity.
     */
    private void petdata() {
        String url = "http://api.shelter.example:30154/pet/petinfo/";
        // No parameters are passed; the pet id is appended to the path.
        AsyncHttpUtils.loadData(this, url + petid, null, new ValidateCallback() {
            @Override
            public void loginInvalid(String msg) {

            }

            @Override
            public void failure(String msg) {
                // Closes the screen, since there is no record to edit.
                ToastUtils.showLongToast(ChangeStrayDetailActivity.this, "加载宠物信息失败");
                finish();
            }

            @Override
            public void success(String content) {
                // A parse exception is caught and logged. The finally block fills the form only if
                // entity is non-null.
                try {
                    entity = TempData.getGson().fromJson(content,HousePetMassageEntity.class);
                } catch (Exception e) {
                    e.printStackTrace();
                }finally {
                    if(entity !=null){
                        // The loaded icon is kept in peticon so that a submit without a new cover
                        // resends this URL.
                        ImageLoader.getInstance().displayImage(entity.data.peticon, add_cover, TempData.getUserHeadDisplayImageOptions());
                        petentity.peticon = entity.data.peticon;
                        // Codes are one-based: gender 1 gives index 0, "公", and gender 2 gives
                        // "母".
                        tv_pet_gender.setText((genderlist.get(entity.data.gender-1)));
                        petentity.gender = String.valueOf(entity.data.gender);
                        tv_pet_varieties.setText(entity.data.division);
                        petentity.divisionid = String.valueOf(entity.data.divisionId);
                        tv_pet_rescue.setText(rescuelist.get(entity.data.savetype-1));
                        petentity.savetype = String.valueOf(entity.data.savetype);
                        // The three names are shown joined and also kept separately in petentity,
                        // so they can be resent unchanged if no region is confirmed.
                        tv_pet_position.setText(String.valueOf(entity.data.province+entity.data.city+entity.data.county));
                        petentity.province = String.valueOf(entity.data.province);
                        petentity.city = String.valueOf(entity.data.city);
                        petentity.county = String.valueOf(entity.data.county);
                        et_pet_hair_position.setText(entity.data.position);
                        tv_pet_sterilization.setText(sterilizationlist.get(entity.data.sterilization-1));
                        petentity.sterilization = String.valueOf(entity.data.sterilization);
                        tv_pet_shape.setText(shapelist.get(entity.data.size-1));
                        petentity.size = String.valueOf(entity.data.size);
                        et_pet_hair_color.setText(entity.data.haircolor);
                        et_pet_vaccine.setText(String.valueOf(entity.data.vaccines));
                        // repellent arrives as a string and is parsed before indexing; "2" gives
                        // index 1, "已驱虫".
                        tv_pet_insect.setText(insectlist.get(Integer.parseInt(entity.data.repellent)-1));
                        petentity.repellent = String.valueOf(entity.data.repellent);
                        String deS = null;
                        try {
                            // characters, signature and memo are URL-decoded with UTF-8 because
                            // addpet URL-encodes them before sending, so the stored text
                            // round-trips.
                            deS = URLDecoder.decode(entity.data.characters, "UTF-8");
                            et_pet_description.setText(deS);
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        String des = null;
                        try {
                            des = URLDecoder.decode(entity.data.signature, "UTF-8");
                            et_pet_essage.setText(des);
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                        String desc = null;
                        try {
                            desc = URLDecoder.decode(entity.data.memo, "UTF-8");
                            et_pet_other.setText(desc);
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }
                    }

                }
            }
        });
    }

    /**
     * Builds the deworming list and popup; tapping the row anchors the popup to its text view and
     * shows it.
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
                // Position 0, "未驱虫", is sent as "1", matching the loaded code that petdata reduces
                // by one.
                petentity.repellent = String.valueOf(position+1);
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
     * Builds the sterilization list and popup, wired the same way as the other choice rows.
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
                // Same rule as the other pops: position + 1 is the code. "未绝育" at position 0 is
                // sent as "1".
                petentity.sterilization = String.valueOf(position+1);
                Log.i("sterilization", petentity.sterilization);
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
     * Builds the rescue-type list and popup; the chosen position plus one becomes savetype.
     */
    private void setrescuepop() {
        rescuelist = new ArrayList<>();
        rescuelist.add("定点喂养");
        rescuelist.add("等待领养");
        rescuepop = new ListPopupWindow(this);
        rescuepop.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, rescuelist));
        rescuepop.setWidth(ListPopupWindow.WRAP_CONTENT);
        rescuepop.setHeight(ListPopupWindow.WRAP_CONTENT);

        rescuepop.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                tv_pet_rescue.setText(rescuelist.get(position));
                rescuepop.dismiss();
                petentity.savetype = String.valueOf(position+1);
                Log.i("savetype", petentity.savetype);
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
     * Builds the five body-size options; picking "中型" at position 2 sets size to "3".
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
                petentity.size = String.valueOf(position+1);
                Log.i("size", petentity.size);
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
     * Builds the gender list and popup; picking "母" at position 1 sets gender to "2".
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
                petentity.gender = String.valueOf(position+1);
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

    @Override
    public void onClick(View v) {
        // Handles the two views that registered this activity as their listener: the cover image
        // and the submit text.
        switch (v.getId()) {
            case R.id.add_cover:
                // Each tap opens the picker. resultCallback clears peticon once a cover is picked,
                // marking the cover as replaced, so the next submit uploads the picked file
                // instead of reusing the server icon.
                addCover();
                break;
            case R.id.tv_add_stray_pet:
                // If peticon is still set, the cover was not replaced and the record is posted as
                // soon as validate() passes. Otherwise the picked cover is uploaded first, and
                // validate() and addpet() run from success(content, filepath).
                if(petentity.peticon != null){
                    if(validate())
                        addpet();
                }else{
                    // The upload path needs a picked cover; without one a toast asks for it and
                    // nothing is sent.
                    if (coverResult.isEmpty()) {
                        ToastUtils.showShortToast(this, "请选择封面");
                        break;
                    }
                    // ".png" is replaced by ".jpg" in the path, for example a.png becomes a.jpg,
                    // and the file is copied to that name before the copy call's result is
                    // uploaded; a path without ".png" keeps its name.
                    String oldStr = coverResult.get(0);
                    String newStr = oldStr.replace(".png", ".jpg");
                    try {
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
     * Builds the form map from petentity and the text fields and posts it as the edited record;
     * type is always "2".
     */
    private void addpet() {
        String userId = PreferenceUtils.getPrefString(this,"userId","");
        HashMap<String,String> info = new HashMap<>();
        info.put("userId", userId);
        info.put("petId", petid);
        info.put("type", "2");
        // A loaded divisionid is resent unless the breed screen cleared it.
        if(petentity.divisionid != null){
            info.put("divisionId", petentity.divisionid);
        }else{
            info.put("divisionId", String.valueOf(auctionProtocol.division));
        }
        // size, repellent, savetype, gender and sterilization come from petentity, seeded by
        // petdata and overwritten by the popups.
        info.put("size",petentity.size);
        info.put("haircolor", et_pet_hair_color.getText().toString().trim());
        info.put("vaccines", et_pet_vaccine.getText().toString().trim());
        info.put("repellent", petentity.repellent);
        try {
            // The free text is URL-encoded with UTF-8, matching the decoding in petdata; if the
            // encoding is unsupported the raw text is sent.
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
        // The loaded icon is sent unless a new cover was picked, in which case the URL from the
        // upload response is used.
        if(petentity.peticon != null){
            info.put("peticon",petentity.peticon);
        }else {
            info.put("peticon",auctionCoverUrl);
        }
        info.put("savetype", petentity.savetype);
        info.put("gender", petentity.gender);
        info.put("position", et_pet_hair_position.getText().toString().trim());
        // Location values from the server are kept until a region is confirmed in the area
        // dialog, which clears petentity.province. Then the names chosen there are sent.
        if(petentity.province != null && petentity.city != null && petentity.county != null){
            info.put("province",petentity.province);
            info.put("city",petentity.city);
            info.put("county",petentity.county);
        }else{
            info.put("province",provinceName);
            info.put("city",cityName);
            info.put("county",districtName);
        }
        info.put("sterilization", petentity.sterilization);
        // Posts the map; a failure only toasts and keeps the form open for another try.
        AsyncHttpUtils.loadData(this, "http://api.shelter.example:30154/pet/newpet", info, new ValidateCallback() {
            @Override
            public void loginInvalid(String msg) {
            }

            @Override
            public void failure(String msg) {
                ToastUtils.showLongToast(ChangeStrayDetailActivity.this, "修改失败");

            }

            @Override
            public void success(String content) {
                // The response is read only for its msg; if it parses, the message is shown and
                // the screen closes, and otherwise the screen stays open with no toast.
                MinPriceResult result = null;
                try {
                    result = TempData.getGson().fromJson(content, MinPriceResult.class);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (result != null) {
                        dialogDismiss();
                        ToastUtils.showLongToast(ChangeStrayDetailActivity.this, result.msg);
                        Log.i("msg",result.msg);
                        finish();
                    }
                }
            }
        });
    }

    /**
     * Configures the picker with a 1280 by 1280 crop and compression on, which resultCallback
     * requires before it takes the picked file, then opens it with resultCallback.
     */
    private void addCover() {
        options = new FunctionOptions.Builder()
                .setType(1)// 选择类型
                .setCropMode(11)// 裁剪模式
                .setCompress(true)// 是否压缩
                .setSelectMode(2)// 选择模式
                .setShowCamera(false)// 是否显示拍照按钮
                .setEnablePreview(true)// 是否打开预览选项
                .setEnableCrop(true)// 是否打开剪切选项
                .setPreviewVideo(true)// 是否预览视频
                .setCropW(1280)// 裁剪宽
                .setCropH(1280)// 裁剪高
                .create();
        PictureConfig.getInstance().init(options).openPhoto(this, resultCallback);
    }

    /**
     * Stores the uploaded cover URL on auctionProtocol.
     */
    private void setAuctionProtocol(){
        auctionProtocol.coverimg = auctionCoverUrl;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request 100, the breed screen, is handled.
        switch (requestCode) {
            case 100:
                // The result is taken only when a non-empty "name" extra comes back; species and
                // division default to -1 if absent.
                if (data != null && !TextUtils.isEmpty(data.getStringExtra("name"))) {
                    auctionProtocol.species = data.getIntExtra("species", -1);
                    auctionProtocol.division = data.getIntExtra("division", -1);
                    // Clearing divisionid makes addpet send auctionProtocol.division instead of
                    // the loaded value.
                    petentity.divisionid = null;
                    type = data.getStringExtra("name");
                    tv_pet_varieties.setText(type);
                }
                break;
        }
    }


    @Override
    public void success(String content, String filepath) {

        dialogDismiss();
        if (!TextUtils.isEmpty(content)) {
            try {
                JSONObject object = new JSONObject(content);
                auctionCoverUrl = object.getString("data");
                setAuctionProtocol();
                // If validation fails here, peticon stays null, so the next submit uploads the
                // cover again before posting.
                if(validate()){
                    addpet();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                // A response without a "data" string lands here and shows the upload failure
                // toast.
                ToastUtils.showShortToast(this, "上传图片失败");
            }
        }
    }

    /**
     * Checks the required text fields in order and toasts only for the first empty one; the memo
     * field is not required.
     */
    private Boolean validate() {
        boolean validate = true;

        if (TextUtils.isEmpty(et_pet_hair_position.getText().toString().trim())) {
            validate = false;
            ToastUtils.showLongToast(this, "请输入所在街道");
        } else if (TextUtils.isEmpty(et_pet_vaccine.getText().toString().trim())) {
            validate = false;
            ToastUtils.showLongToast(this, "请输入疫苗情况");
        } else if (TextUtils.isEmpty(et_pet_hair_color.getText().toString().trim())) {
            validate = false;
            ToastUtils.showLongToast(this, "请输入毛色情况");
        } else if (TextUtils.isEmpty(et_pet_description.getText().toString().trim())) {
            validate = false;
            ToastUtils.showLongToast(this, "请输入宠物性格");
        } else if (TextUtils.isEmpty(et_pet_essage.getText().toString().trim())) {
            validate = false;
            ToastUtils.showLongToast(this, "请输入个性签名");
        }
        return validate;
    }

    @Override
    public void failure(String msg) {
        dialogDismiss();
        ToastUtils.showShortToast(this, "上传图片失败");
    }

    /**
     * Reads the region data off the main thread and hands it to updateUI through the shipAddress
     * field and mHandler.
     */
    private void getAllAddress() {
        new Thread() {
            @Override
            public void run() {
                shipAddress = DataSource.getShipAddress(ChangeStrayDetailActivity.this);
                mHandler.post(updateUI);
            }
        }.start();
    }

    /**
     * Rebuilds the region tree from the flat list and fills the three wheels starting at their
     * first rows. Level 1 entries become provinces, level 2 entries whose pcode equals a province
     * code become its cities, and level 3 entries whose pcode equals a city code become its
     * districts. For example, province A, city B with pcode A and district C with pcode B give A
     * holding B holding C.
     */
    private Runnable updateUI = new Runnable() {
        @Override
        public void run() {
            if (shipAddress != null) {
                provinceList.clear();
                provinceNameList.clear();
                cityList.clear();
                countryList.clear();
                List<AddressProtocol> allList = shipAddress.list;
                for (AddressProtocol ap : allList) {
                    // Provinces keep the order of the flat list, and each province and each city
                    // rescans the whole list for its children.
                    if (ap.level == 1) {
                        ProvinceProtocol proPro = new ProvinceProtocol();
                        proPro.name = ap.name;
                        proPro.code = ap.code;
                        proPro.pCode = ap.pcode;
                        proPro.level = ap.level;
                        proPro.cityList = new ArrayList<>();
                        for (AddressProtocol ap1 : allList) {
                            if (ap1.level == 2 && ap1.pcode.equals(proPro.code)) {
                                CityProtocol cityPro = new CityProtocol();
                                cityPro.code = ap1.code;
                                cityPro.pCode = ap1.pcode;
                                cityPro.name = ap1.name;
                                cityPro.countryList = new ArrayList<>();
                                for (AddressProtocol ap2 : allList) {
                                    if (ap2.level == 3 && ap2.pcode.equals(cityPro.code)) {
                                        cityPro.countryList.add(ap2);
                                    }
                                }
                                proPro.cityList.add(cityPro);
                            }

                        }
                        provinceList.add(proPro);

                    }
                }

                for (ProvinceProtocol pp : provinceList) {
                    provinceNameList.add(pp.name);
                }
                provinceWheel.setViewAdapter(new ArrayWheelAdapter<>(ChangeStrayDetailActivity.this, provinceNameList));
                // Resets to the first province and fills the dependent wheels the same way the
                // province scroll listener does.
                provinceWheel.setCurrentItem(0);

                int id = provinceWheel.getCurrentItem();
                currentCityList.clear();
                cityNameList.clear();
                for (CityProtocol ap : provinceList.get(id).cityList) {
                    currentCityList.add(ap);
                }
                if (currentCityList != null && currentCityList.size() > 0) {
                    for (CityProtocol cp : currentCityList) {
                        cityNameList.add(cp.name);
                    }
                    if (cityNameList != null && cityNameList.size() > 0) {
                        ctiyWheel.setViewAdapter(new ArrayWheelAdapter<>(ChangeStrayDetailActivity.this, cityNameList));
                        ctiyWheel.setCurrentItem(0);

                        currentCountryList.clear();
                        countryNameList.clear();
                        for (AddressProtocol cp : currentCityList.get(ctiyWheel.getCurrentItem()).countryList) {
                            currentCountryList.add(cp);
                        }
                        if (currentCountryList != null && currentCountryList.size() > 0) {
                            for (AddressProtocol ap : currentCountryList) {
                                countryNameList.add(ap.name);
                            }
                            districtWheel.setViewAdapter(new ArrayWheelAdapter<>(ChangeStrayDetailActivity.this, countryNameList));
                            districtWheel.setCurrentItem(0);
                        }
                    }
                }
                // SUCCESS reveals the form; a null shipAddress gives FAILURE, whose retry reruns
                // getAllAddress.
                loadDataView.changeStatusView(ViewStatus.SUCCESS);
            } else {
                loadDataView.changeStatusView(ViewStatus.FAILURE);
            }
        }
    };

    /**
     * Province node built by updateUI, holding its cities in list order.
     */
    public class ProvinceProtocol {
        public int level;
        public String pCode;
        public String name;
        public String yhdName;
        public String code;
        public List<CityProtocol> cityList;
    }

    /**
     * City node built by updateUI; countryList holds its district entries as they appear in the
     * flat list.
     */
    public class CityProtocol {
        public int level;
        public String pCode;
        public String name;
        public String yhdName;
        public String code;
        public List<AddressProtocol> countryList;

    }

    class SubmitAddressResult {
        boolean success;
        String msg;
    }
    /**
     * Gson target for the save response; only msg is read.
     */
    class MinPriceResult {
        String msg;
    }
}
