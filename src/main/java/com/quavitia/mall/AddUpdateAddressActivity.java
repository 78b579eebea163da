/*
 * Lets the user create a new delivery address or edit an existing one, picking province, city and
 * county on three linked wheels. onCreate builds the views, then getAllAddress turns the flat
 * cached region list into a province-city-county tree and fills the wheels with the first entries.
 * The area row opens a dialog; its wheel scroll listeners refill the lower wheels, and its confirm
 * button copies the chosen names and codes into fields. The confirm row runs validate and, if it
 * passes, submitAddress sends those fields to the add or edit request chosen by the intent's tag.
 */
package com.quavitia.mall;

import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.quavitia.BaseActivity;
import com.quavitia.R;
import com.quavitia.entity.ViewStatus;
import com.quavitia.protocol.mall.AddressProtocol;
import com.quavitia.protocol.mall.ShipAddressProtocol;
import com.quavitia.util.DataSource;
import com.quavitia.util.PreferenceUtils;
import com.quavitia.util.QtloverUtils;
import com.quavitia.util.RegexUtils;
import com.quavitia.util.ToastUtils;
import com.quavitia.util.http.AsyncHttpUtils;
import com.quavitia.util.http.callback.ValidateCallback;
import com.quavitia.view.LoadDataView;
import com.quavitia.view.wheel_adapter.ArrayWheelAdapter;
import com.quavitia.view.wheel_view_widget.OnWheelScrollListener;
import com.quavitia.view.wheel_view_widget.WheelView;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.simple.eventbus.EventBus;

/**
 * 添加或修改收货地址
 */
public class AddUpdateAddressActivity extends BaseActivity {

    /**
     * Intent extra that picks the mode: -1, which is also the value when the extra is absent,
     * means adding a new address; any other value means editing the ShipAddressProtocol passed as
     * "data".
     */
    private int tag;
    private EditText nameEdit, phoneEdit, codeEdit, addressEdit;
    private Switch isdefaultSwitch;
    private RelativeLayout areaLayout;
    private TextView areaTv;
    private LinearLayout confirmLayout;

    /**
     * Inflated once with the three wheels and reused as the area dialog's content, so the wheels
     * keep their positions between openings of the dialog.
     */
    private LinearLayout locationWindon;

    private WheelView provinceWheel, ctiyWheel, districtWheel;

    private AlertDialog.Builder builder;
    /**
     * Created by showDialog on the first tap of the area row; later taps only show it again.
     */
    private AlertDialog areaDialog;

    /**
     * Tree built by getAllAddress: each province holds its cities, and each city holds its
     * counties.
     */
    private List<ProvinceProtocol> provinceList;
    /**
     * currentCityList mirrors the cities of the selected province and currentCountryList the
     * counties of the selected city. The name lists hold those items' names in the same order, so
     * a wheel index maps directly into the matching current list.
     */
    private List<CityProtocol> cityList, currentCityList;
    private List<AddressProtocol> countryList, currentCountryList;
    private ArrayList<String> provinceNameList;

    private ArrayList<String> cityNameList;
    private ArrayList<String> countryNameList;
    /**
     * Start empty so the area text and the request never carry null for these two names before a
     * region is chosen.
     */
    private String ctiyName = "";
    private String districtName = "";

    private ShipAddressProtocol shipAddressProtocol;
    private DataSource.ShipAddress shipAddress;

    private LoadDataView loadDataView;

    /**
     * Region names and codes sent by submitAddress; filled from the edited address or by the area
     * dialog's confirm button. In add mode they stay unset until that button is pressed.
     */
    private String provinceName, cityCode, provinceCode, countyCode, addressId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_update_address);

        // The retry view resets the status to loading and rebuilds the region tree.
        loadDataView = QtloverUtils.initLoadDataView(this, findViewById(R.id.content_layout), new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                loadDataView.changeStatusView(ViewStatus.START);
                getAllAddress();
            }
        });

        // initViews must run first, because it creates the lists that getAllAddress clears and
        // fills.
        initViews();
        loadDataView.changeStatusView(ViewStatus.START);
        getAllAddress();
    }

    @SuppressLint("InflateParams")
    private void initViews() {
        tag = getIntent().getIntExtra("tag", -1);

        setTopBackListener();

        nameEdit = (EditText) findViewById(R.id.username_edittext);
        phoneEdit = (EditText) findViewById(R.id.mobile_edittext);
        codeEdit = (EditText) findViewById(R.id.zipcode_edittext);
        addressEdit = (EditText) findViewById(R.id.address_edittext);
        isdefaultSwitch = (Switch) findViewById(R.id.isdefault_switch);

        locationWindon = (LinearLayout) LayoutInflater.from(this).inflate(R.layout.location_item, null);
        provinceWheel = (WheelView) locationWindon.findViewById(R.id.id_province);
        ctiyWheel = (WheelView) locationWindon.findViewById(R.id.id_city);
        districtWheel = (WheelView) locationWindon.findViewById(R.id.id_district);

        areaLayout = (RelativeLayout) findViewById(R.id.province_relativelayout);
        areaTv = (TextView) findViewById(R.id.area_textview);
        confirmLayout = (LinearLayout) findViewById(R.id.confirm_layout);

        // The title and the prefilling depend on the mode; the same tag later picks the add or
        // edit request.
        if (tag == -1) {
            setTopTitle("新增收货地址");
        } else {
            setTopTitle("编辑收货地址");

            // Edit mode prefills every field and seeds the region codes, so saving without
            // reopening the area dialog sends the stored region unchanged.
            shipAddressProtocol = (ShipAddressProtocol) getIntent().getSerializableExtra("data");

            addressId = shipAddressProtocol.id;

            try {
                // The name is stored URL-encoded as UTF-8, as submitAddress sends it, so it is
                // decoded before display. The "" + prefix turns a null name into the text "null"
                // instead of throwing.
                String decodeStr = URLDecoder.decode("" + shipAddressProtocol.deliver_name, "UTF-8");
                nameEdit.setText(decodeStr);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            phoneEdit.setText("" + shipAddressProtocol.telephone);
            codeEdit.setText(shipAddressProtocol.post_code);
            addressEdit.setText(shipAddressProtocol.address);
            areaTv.setText(shipAddressProtocol.province_name + shipAddressProtocol.city_name + shipAddressProtocol.county_name);
            provinceName = shipAddressProtocol.province_name;
            ctiyName = shipAddressProtocol.city_name;
            districtName = shipAddressProtocol.county_name;

            provinceCode = shipAddressProtocol.province_code;
            cityCode = shipAddressProtocol.city_code;
            countyCode = shipAddressProtocol.county_code;

            // is_default is compared as text, so both a numeric 1 and the string "1" switch it on;
            // anything else leaves it off.
            isdefaultSwitch.setChecked("1".equals("" + shipAddressProtocol.is_default));
        }

        provinceWheel.setVisibleItems(7);
        ctiyWheel.setVisibleItems(7);
        districtWheel.setVisibleItems(7);

        provinceList = new ArrayList<AddUpdateAddressActivity.ProvinceProtocol>();
        cityList = new ArrayList<AddUpdateAddressActivity.CityProtocol>();
        countryList = new ArrayList<AddressProtocol>();
        currentCityList = new ArrayList<AddUpdateAddressActivity.CityProtocol>();
        currentCountryList = new ArrayList<AddressProtocol>();
        cityNameList = new ArrayList<String>();
        countryNameList = new ArrayList<String>();
        provinceNameList = new ArrayList<String>();

        // The dialog is built on the first tap only, so the wheel scroll listeners it adds are
        // registered once.
        areaLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (areaDialog != null) {
                    areaDialog.show();
                } else {
                    showDialog();
                }
            }
        });

        // Only a passing validate shows the progress dialog and sends the request; every callback
        // of the request dismisses it again.
        confirmLayout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (validate()) {
                    dialogShow();
                    submitAddress();
                }
            }
        });
    }

    /**
     * Rebuilds the region tree from the cached list and sets the wheels to the first province, its
     * first city and that city's first county. Each item has a level (1 province, 2 city, 3
     * county) and its parent's code in pcode. For every province the whole list is scanned for its
     * cities, and for every city again for its counties. Example: province P, city C with pcode P,
     * and two counties with pcode C give one province holding one city holding two counties. A
     * missing cache shows the failure view with its retry.
     */
    private void getAllAddress() {
        runOnUiThread(new Runnable() {

            @Override
            public void run() {

                shipAddress = DataSource.getShipAddress(AddUpdateAddressActivity.this);

                if (shipAddress != null) {

                    // Clearing first lets a retry rebuild the tree without duplicating entries.
                    provinceList.clear();
                    provinceNameList.clear();
                    cityList.clear();
                    countryList.clear();

                    List<AddressProtocol> allList = shipAddress.list;

                    for (AddressProtocol protocol : allList) {
                        if (protocol.level == 1) {
                            ProvinceProtocol protocol2 = new ProvinceProtocol();
                            protocol2.name = protocol.name;
                            protocol2.code = protocol.code;
                            protocol2.pCode = protocol.pcode;
                            protocol2.level = protocol.level;
                            protocol2.cityList = new ArrayList<AddUpdateAddressActivity.CityProtocol>();

                            for (AddressProtocol pro : allList) {
                                if (pro.level == 2 && pro.pcode.equals(protocol2.code)) {
                                    CityProtocol protocol3 = new CityProtocol();

                                    protocol3.code = pro.code;
                                    protocol3.pCode = pro.pcode;
                                    protocol3.name = pro.name;
                                    protocol3.countryList = new ArrayList<AddressProtocol>();

                                    for (AddressProtocol pr : allList) {
                                        if (pr.level == 3 && pr.pcode.equals(protocol3.code)) {
                                            protocol3.countryList.add(pr);
                                        }
                                    }
                                    protocol2.cityList.add(protocol3);
                                }
                            }
                            provinceList.add(protocol2);
                        }
                    }

                    for (ProvinceProtocol protocol : provinceList) {
                        provinceNameList.add(protocol.name);
                    }

                    // The wheels start at index 0 even in edit mode, so the dialog opens on the
                    // first province rather than on the stored region.
                    provinceWheel.setViewAdapter(new ArrayWheelAdapter<String>(AddUpdateAddressActivity.this, provinceNameList));
                    provinceWheel.setCurrentItem(0);
                    int id = provinceWheel.getCurrentItem();

                    // Same cascade the province wheel's scroll listener runs: the selected
                    // province's cities fill the city wheel, then the first city's counties fill
                    // the district wheel.
                    currentCityList.clear();
                    cityNameList.clear();

                    for (CityProtocol protocol : provinceList.get(id).cityList) {
                        currentCityList.add(protocol);
                    }

                    if (currentCityList != null && currentCityList.size() > 0) {
                        for (CityProtocol protocol : currentCityList) {
                            cityNameList.add(protocol.name);
                        }

                        if (cityNameList != null && cityNameList.size() > 0) {
                            ctiyWheel.setViewAdapter(new ArrayWheelAdapter<String>(AddUpdateAddressActivity.this, cityNameList));

                            ctiyWheel.setCurrentItem(0);

                            currentCountryList.clear();
                            countryNameList.clear();

                            for (AddressProtocol protocol : currentCityList.get(ctiyWheel.getCurrentItem()).countryList) {
                                currentCountryList.add(protocol);
                            }

                            if (currentCountryList != null && currentCountryList.size() > 0) {
                                for (AddressProtocol protocol : currentCountryList) {
                                    countryNameList.add(protocol.name);
                                }

                                districtWheel.setViewAdapter(new ArrayWheelAdapter<String>(AddUpdateAddressActivity.this, countryNameList));
                                districtWheel.setCurrentItem(0);
                            }
                        }
                    }
                    // Success is shown only after the wheels are filled; a province without cities
                    // still counts as success, leaving the lower wheels untouched.
                    loadDataView.changeStatusView(ViewStatus.SUCCESS);
                } else {
                    loadDataView.changeStatusView(ViewStatus.FAILURE);
                }
            }
        });
    }

    /**
     * Builds the area dialog around the shared wheel view, shows it, and attaches the cascade
     * listeners to the province and city wheels; the district wheel needs none because nothing
     * depends on it.
     */
    private void showDialog() {

        builder = new AlertDialog.Builder(this);
        builder.setView(locationWindon);
        builder.setTitle("请选择所在地区");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // These indexes are positions in provinceList, currentCityList and
                // currentCountryList, which the scroll listeners keep in step with the wheels.
                int provinceId = provinceWheel.getCurrentItem();
                int ctiyId = ctiyWheel.getCurrentItem();
                int districtId = districtWheel.getCurrentItem();

                // With no cities for the selected province, confirming changes nothing. When the
                // city has no counties, the county code and name become empty, so the area text
                // shows only province and city.
                if (currentCityList != null && currentCityList.size() != 0) {
                    provinceCode = provinceList.get(provinceId).code;
                    provinceName = provinceList.get(provinceId).name;

                    cityCode = currentCityList.get(ctiyId).code;
                    ctiyName = currentCityList.get(ctiyId).name;

                    if (currentCountryList.size() != 0) {
                        countyCode = currentCountryList.get(districtId).code;
                        districtName = currentCountryList.get(districtId).name;
                    } else {
                        countyCode = "";
                        districtName = "";
                    }

                    areaTv.setText(provinceName + ctiyName + districtName);
                }
            }

        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });

        areaDialog = builder.create();
        areaDialog.show();

        // When the province wheel stops, its cities replace the city wheel's items and that wheel
        // returns to index 0; the counties of the first city then replace the district wheel's
        // items.
        provinceWheel.addScrollingListener(new OnWheelScrollListener() {

            @Override
            public void onScrollingStarted(WheelView wheel) {

            }

            @Override
            public void onScrollingFinished(WheelView wheel) {

                int id = provinceWheel.getCurrentItem();

                currentCityList.clear();
                cityNameList.clear();

                for (CityProtocol protocol : provinceList.get(id).cityList) {
                    currentCityList.add(protocol);
                }

                if (currentCityList != null && currentCityList.size() > 0) {
                    for (CityProtocol protocol : currentCityList) {
                        cityNameList.add(protocol.name);
                    }

                    if (cityNameList != null && cityNameList.size() > 0) {
                        ctiyWheel.setViewAdapter(new ArrayWheelAdapter<String>(AddUpdateAddressActivity.this, cityNameList));

                        ctiyWheel.setCurrentItem(0);

                        currentCountryList.clear();
                        countryNameList.clear();

                        for (AddressProtocol protocol : currentCityList.get(ctiyWheel.getCurrentItem()).countryList) {
                            currentCountryList.add(protocol);
                        }

                        if (currentCountryList != null && currentCountryList.size() > 0) {
                            for (AddressProtocol protocol : currentCountryList) {
                                countryNameList.add(protocol.name);
                            }

                            districtWheel.setViewAdapter(new ArrayWheelAdapter<String>(AddUpdateAddressActivity.this, countryNameList));
                            districtWheel.setCurrentItem(0);
                        }
                    }
                }
            }
        });

        // When the city wheel stops, only the district wheel is refilled, from the newly selected
        // city's counties, and it returns to index 0.
        ctiyWheel.addScrollingListener(new OnWheelScrollListener() {

            @Override
            public void onScrollingStarted(WheelView wheel) {

            }

            @Override
            public void onScrollingFinished(WheelView wheel) {
                currentCountryList.clear();
                countryNameList.clear();

                for (AddressProtocol protocol : currentCityList.get(ctiyWheel.getCurrentItem()).countryList) {
                    currentCountryList.add(protocol);
                }

                if (currentCountryList != null && currentCountryList.size() > 0) {
                    for (AddressProtocol protocol : currentCountryList) {
                        countryNameList.add(protocol.name);
                    }

                    districtWheel.setViewAdapter(new ArrayWheelAdapter<String>(AddUpdateAddressActivity.this, countryNameList));
                    districtWheel.setCurrentItem(0);
                }
            }
        });
    }

    /**
     * Collects the form and the selected region into a JSON object and sends it through
     * AsyncHttpUtils.loadMallData. Add mode sends the JSON as "data" plus the same values as
     * separate parameters; edit mode adds the address id to the JSON and sends only "data" and
     * deliver_name.
     */
    private void submitAddress() {
        // The user id comes from preferences, with an empty string when none is stored.
        String userId = PreferenceUtils.getPrefString(this, "userId", "");

        JsonObject jsonObject = new JsonObject();
        try {
            // The name is URL-encoded as UTF-8, matching the decode in initViews; if the charset
            // were unavailable, the raw text is sent instead.
            jsonObject.addProperty("deliver_name", URLEncoder.encode(nameEdit.getText().toString(), "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            jsonObject.addProperty("deliver_name", nameEdit.getText().toString());
            e.printStackTrace();
        }
        jsonObject.addProperty("address", addressEdit.getText().toString());
        jsonObject.addProperty("post_code", codeEdit.getText().toString());
        jsonObject.addProperty("is_default", isdefaultSwitch.isChecked() ? "1" : "0");
        jsonObject.addProperty("telephone", phoneEdit.getText().toString());
        // fixed_telephone carries the same mobile number as telephone.
        jsonObject.addProperty("fixed_telephone", phoneEdit.getText().toString());
        jsonObject.addProperty("province_name", provinceName);
        jsonObject.addProperty("city_name", ctiyName);
        jsonObject.addProperty("county_name", districtName);

        jsonObject.addProperty("province_code", provinceCode);
        jsonObject.addProperty("city_code", cityCode);
        jsonObject.addProperty("county_code", countyCode);

        jsonObject.addProperty("userId", userId);

        // Same mode test as in initViews: -1 adds a new address, any other tag edits addressId.
        if (tag == -1) {
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("data", jsonObject.toString());

            try {
                params.put("deliver_name", URLEncoder.encode(nameEdit.getText().toString(), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                params.put("deliver_name", nameEdit.getText().toString());
                e.printStackTrace();
            }
            params.put("province_name", provinceName);
            params.put("city_name", ctiyName);
            params.put("county_name", districtName);
            params.put("address", addressEdit.getText().toString());
            params.put("post_code", codeEdit.getText().toString());
            params.put("is_default", isdefaultSwitch.isChecked() ? "1" : "0");
            params.put("telephone", phoneEdit.getText().toString());
            params.put("fixed_telephone", phoneEdit.getText().toString());
            params.put("province_code", provinceCode);
            params.put("city_code", cityCode);
            params.put("county_code", countyCode);
            params.put("userId", userId);

            AsyncHttpUtils.loadMallData(this, "http://mall.example:30153/deliver-address/add", params, new ValidateCallback() {

                @Override
                public void success(String content) {
                    dialogDismiss();
                    ToastUtils.showShortToast(AddUpdateAddressActivity.this, "添加收货地址成功！");
                    // The shipping list is told to refresh through EventBus with an empty payload
                    // on the tag com.quavitia.refrush_shipping_list before this screen closes.
                    EventBus.getDefault().post("", "com.quavitia.refrush_shipping_list");
                    finish();
                }

                @Override
                public void failure(String message) {
                    // Failure and invalid login only dismiss the progress dialog, leaving the form
                    // filled so the user can try again.
                    dialogDismiss();
                }

                @Override
                public void loginInvalid(String message) {
                    dialogDismiss();
                }
            });

        } else {
            // The id of the address being edited, taken from the passed data in initViews, tells
            // the request which record to change.
            jsonObject.addProperty("id", addressId);

            HashMap<String, String> params = new HashMap<String, String>();
            params.put("data", jsonObject.toString());

            try {
                params.put("deliver_name", URLEncoder.encode(nameEdit.getText().toString(), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                params.put("deliver_name", nameEdit.getText().toString());
                e.printStackTrace();
            }

            AsyncHttpUtils.loadMallData(this, "http://mall.example:30153/deliver-address/edit", params, new ValidateCallback() {

                @Override
                public void success(String content) {
                    dialogDismiss();
                    ToastUtils.showShortToast(AddUpdateAddressActivity.this, "已成功编辑此收货地址！");
                    EventBus.getDefault().post("", "com.quavitia.refrush_shipping_list");
                    finish();
                }

                @Override
                public void failure(String message) {
                    dialogDismiss();
                }

                @Override
                public void loginInvalid(String message) {
                    dialogDismiss();
                }
            });
        }
    }

    /**
     * Checks the fields in a fixed order and toasts only the first problem: name present and at
     * most 25 characters, mobile present, area chosen, post code present, address present, then
     * mobile format via RegexUtils.isRealMobile. Emptiness checks trim whitespace, but the length
     * limit counts the untrimmed text, so a 24-letter name with two trailing spaces fails. The
     * area check reads areaTv, which edit mode prefills.
     */
    private boolean validate() {
        boolean validate = false;

        if (TextUtils.isEmpty(nameEdit.getText().toString().trim())) {
            ToastUtils.showShortToast(this, "请输入收货人姓名!");
        } else if (nameEdit.getText().toString().length() > 25) {
            ToastUtils.showShortToast(this, "收货人姓名过长，请重新输入!");
        } else if (TextUtils.isEmpty(phoneEdit.getText().toString().trim())) {
            ToastUtils.showShortToast(this, "请输入手机号码!");
        } else if (TextUtils.isEmpty(areaTv.getText().toString())) {
            ToastUtils.showShortToast(this, "请输入所在地区!");
        } else if (TextUtils.isEmpty(codeEdit.getText().toString().trim())) {
            ToastUtils.showShortToast(this, "请输入邮政编码!");
        } else if (TextUtils.isEmpty(addressEdit.getText().toString().trim())) {
            ToastUtils.showShortToast(this, "请输入详细地址信息!");
        } else if (!RegexUtils.isRealMobile(phoneEdit.getText().toString().trim())) {
            ToastUtils.showLongToast(this, "您输入的手机号码不正确，请重新输入");
        } else {
            validate = true;
        }

        return validate;
    }

    /**
     * Province node built by getAllAddress; cityList holds the level-2 items whose pcode equals
     * this province's code, in list order.
     */
    public class ProvinceProtocol {
        public String name;
        public String code;
        public String pCode;
        public List<CityProtocol> cityList;
        public int level;
        public String yhdName;
    }

    /**
     * City node built by getAllAddress; countryList holds the level-3 items whose pcode equals
     * this city's code, and its order sets the district wheel's order.
     */
    public class CityProtocol {
        public String name;
        public String code;
        public String pCode;
        public List<AddressProtocol> countryList;
        public int level;
        public String yhdName;
    }
}
