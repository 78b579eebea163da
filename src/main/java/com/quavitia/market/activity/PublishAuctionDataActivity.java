/*
 * Collects the details of a new auction listing on one form, uploads the chosen cover image, then
 * posts the listing to the server. Each picker and popup writes its choice both into a label and
 * into the shared AuctionProtocol object, while validate() checks the labels and text fields
 * before anything is sent. Pressing next hands the first cover path to UpLoadPresenter; its
 * success callback stores the returned image URL, copies the text fields into the protocol and
 * calls submitNewAuction(). A returned auction id is saved in preferences under "current_aid" and
 * opens PublishPetListActivity, and later submissions send that stored id back to the server.
 */
package com.quavitia.market.activity;

import android.Manifest;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.luck.picture.lib.model.FunctionOptions;
import com.luck.picture.lib.model.PictureConfig;
import com.quavitia.BaseActivity;
import com.quavitia.QuarterApplication;
import com.quavitia.R;
import com.quavitia.presenter.UpLoadPresenter;
import com.quavitia.presenter.view.UploadView;
import com.quavitia.protocol.AuctionProtocol;
import com.quavitia.util.PreferenceUtils;
import com.quavitia.util.TempData;
import com.quavitia.util.ToastUtils;
import com.quavitia.util.http.AsyncHttpUtils;
import com.quavitia.util.http.callback.ValidateCallback;
import com.yalantis.ucrop.entity.LocalMedia;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the click listener for the cover image and next button, the date-set listener for both
 * date dialogs, and the UploadView that UpLoadPresenter reports the cover upload result to.
 */
public class PublishAuctionDataActivity extends BaseActivity implements DatePickerDialog.OnDateSetListener, View.OnClickListener, UploadView {
    private ImageView addCover;
    private EditText etPetTitle,etPetDescription, etDeadlinePrice;
    private ImageView ivPetType, ivStartDate, ivAuctionTime, ivTradeDate, ivLogisticsType, ivFreeShip;
    private TextView tvPetType, tvStartDate, tvAuctionTime, tvTradeDate, tvLogisticsType, tvFreeShip;
    private LinearLayout layoutPetType, layoutStartDate, layoutAuctionTime, layoutTradeDate, layoutLogisticsType, layoutFreeShip;

    private ListPopupWindow auctionTimePop;
    private List<String> auctionTimeList;
    private ListPopupWindow logisticsTypePop;
    private List<String> logisticsTypeList;
    private ListPopupWindow freeShipPop;
    private List<String> freeShipList;

    private DatePickerDialog datePickerDialog1;
    private DatePickerDialog datePickerDialog2;
    private DatePicker datePicker1;
    private DatePicker datePicker2;
    /**
     * Scratch values shared by both date-picker setups and overwritten on every call to
     * initStartDatePicker or initTradeDatePicker; they only matter when a dialog is first created.
     */
    private int year, month, day;
    /**
     * Both dialogs report to the same onDateSet, so each click handler sets this first (0 for
     * start date, 1 for trade date) to tell onDateSet which field the chosen date belongs to.
     */
    private int datePickerFlag;
    private Calendar startCalendar, tradeCalendar;
    private SimpleDateFormat simpleDateFormat;
    /**
     * Replaced with a new builder after each date is written, so the next date does not append to
     * the previous one.
     */
    private StringBuilder stringBuilder;
    private TextView btnNext;

    /**
     * Holds the values that are sent: the popups and onDateSet fill it as choices are made, and
     * setAuctionProtocol adds the text fields and cover URL just before submission.
     */
    private AuctionProtocol auctionProtocol;

    private String type;

    private String[] perms = {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};
    /**
     * onRequestPermissionsResult matches the literal 200, so this value and that case must change
     * together.
     */
    private int permsRequestCode = 200;

    private FunctionOptions options;
    private Context ctx = this;
    private static final int CHOOSE_PET_TYPE = 10001;
    /**
     * Hour counts that line up by index with auctionTimeList; picking position 2 stores "72" in
     * auctionProtocol.auctionTime.
     */
    private int[] timeArray = {24, 48, 72, 96, 120};
    private UpLoadPresenter upLoadPresenter;
    private List<String> coverResult;
    /**
     * Stays empty until the cover upload succeeds and success() stores the URL the server
     * returned.
     */
    private String auctionCoverUrl = "";


    /**
     * initViews must run before the other init methods, because they use the views and
     * auctionProtocol it creates; the activity is then registered with the application and
     * unregistered again in onDestroy.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_publish_auction_data);
        initViews();
        initPetTypePop();
        initStartDatePicker();
        initAuctionTimePop();
        initTradeDatePicker();
        initLogisticsPop();
        initFreeShipPop();
        QuarterApplication.getInstance().addActivity(this);
    }

    @Override
    protected void onDestroy() {
        QuarterApplication.getInstance().removeActivity(this);
        super.onDestroy();
    }

    private void initViews() {
        setTopTitle("发布预约");
        setTopBackListener();
        auctionProtocol = new AuctionProtocol();
        addCover = (ImageView) findViewById(R.id.add_cover);

        etPetTitle = (EditText) findViewById(R.id.et_pet_title);
        etPetDescription = (EditText) findViewById(R.id.et_pet_description);

        ivPetType = (ImageView) findViewById(R.id.iv_pet_type);
        tvPetType = (TextView) findViewById(R.id.tv_pet_type);
        layoutPetType = (LinearLayout) findViewById(R.id.pet_type_layout);

        ivStartDate = (ImageView) findViewById(R.id.iv_start_date);
        tvStartDate = (TextView) findViewById(R.id.tv_start_date);
        layoutStartDate = (LinearLayout) findViewById(R.id.start_date_layout);

        ivTradeDate = (ImageView) findViewById(R.id.iv_trade_date);
        tvTradeDate = (TextView) findViewById(R.id.tv_trade_date);
        layoutTradeDate = (LinearLayout) findViewById(R.id.trade_date_layout);

        ivAuctionTime = (ImageView) findViewById(R.id.iv_auction_time);
        tvAuctionTime = (TextView) findViewById(R.id.tv_auction_time);
        layoutAuctionTime = (LinearLayout) findViewById(R.id.auction_time_layout);

        ivLogisticsType = (ImageView) findViewById(R.id.iv_logistics_type);
        tvLogisticsType = (TextView) findViewById(R.id.tv_logistics_type);
        layoutLogisticsType = (LinearLayout) findViewById(R.id.logistics_type_layout);

        ivFreeShip = (ImageView) findViewById(R.id.iv_free_ship);
        tvFreeShip = (TextView) findViewById(R.id.tv_free_ship);
        layoutFreeShip = (LinearLayout) findViewById(R.id.free_ship_layout);

        etDeadlinePrice = (EditText) findViewById(R.id.et_deadline_price);

        addCover.setOnClickListener(this);
        coverResult = new ArrayList<>();
        btnNext = (TextView) findViewById(R.id.btn_next);
        btnNext.setOnClickListener(this);
        upLoadPresenter = new UpLoadPresenter(this);
        stringBuilder = new StringBuilder();
        // Used only to parse auctionProtocol.startDate when setting the trade date's minimum;
        // parsing accepts the unpadded month and day that onDateSet writes, such as 3 rather than
        // 03.
        simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
    }


    /**
     * Opens the pet type chooser with tag -2; the chosen type comes back through onActivityResult
     * under CHOOSE_PET_TYPE.
     */
    private void initPetTypePop() {
        layoutPetType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ctx, PetTypeActivity.class);
                intent.putExtra("tag", -2);
                startActivityForResult(intent, CHOOSE_PET_TYPE);
            }
        });
    }


    private void initStartDatePicker() {
        startCalendar = Calendar.getInstance(Locale.CHINA);
        year = startCalendar.get(Calendar.YEAR);
        month = startCalendar.get(Calendar.MONTH);
        day = startCalendar.get(Calendar.DAY_OF_MONTH);
        // The guard keeps the existing dialog, and any date already picked in it, if this method
        // runs again.
        if (null == datePickerDialog1) {
            datePickerDialog1 = new DatePickerDialog(this, this, year, month, day);
            datePicker1 = datePickerDialog1.getDatePicker();
        }
        layoutStartDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                datePickerFlag = 0;
                // Reset on every open to one second before the current time, so no earlier day can
                // be picked for the start date.
                datePicker1.setMinDate(System.currentTimeMillis() - 1000);
                Log.d("debug", "initStartDatePicker() --> datePicker1.getMinDate() --> " + datePicker1.getMinDate());
                datePickerDialog1.show();
            }
        });
    }


    /**
     * Builds the auction duration popup anchored under its label; choosing an entry shows the
     * label text and stores the matching hour count from timeArray.
     */
    private void initAuctionTimePop() {
        auctionTimeList = new ArrayList<>();
        auctionTimeList.add("24小时");
        auctionTimeList.add("48小时");
        auctionTimeList.add("72小时");
        auctionTimeList.add("96小时");
        auctionTimeList.add("120小时");
        auctionTimePop = new ListPopupWindow(ctx);
        auctionTimePop.setAdapter(new ArrayAdapter<String>(ctx, android.R.layout.simple_list_item_1, auctionTimeList));
        auctionTimePop.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        auctionTimePop.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        auctionTimePop.setAnchorView(tvAuctionTime);
        auctionTimePop.setModal(true);

        layoutAuctionTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The arrow points up while the popup is open and is set back in the dismiss
                // listener.
                ivAuctionTime.setImageResource(R.drawable.icon_up_arrow);
                auctionTimePop.show();
            }
        });
        auctionTimePop.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                tvAuctionTime.setText(auctionTimeList.get(position));
                auctionProtocol.auctionTime = String.valueOf(timeArray[position]);
                auctionTimePop.dismiss();
            }
        });
        auctionTimePop.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                ivAuctionTime.setImageResource(R.drawable.icon_down_arrow);
                // After the popup closes, the trade date setup runs again; because
                // datePickerDialog2 already exists it is kept, and only tradeCalendar, the scratch
                // date fields and the click listener are reset.
                initTradeDatePicker();
            }
        });
    }


    /**
     * Called from onCreate, after a start date is set and after the duration popup closes; the
     * minimum trade date is worked out on each click rather than here, so it always uses the
     * latest start date and duration.
     */
    private void initTradeDatePicker() {
        tradeCalendar = Calendar.getInstance(Locale.CHINA);
        year = tradeCalendar.get(Calendar.YEAR);
        month = tradeCalendar.get(Calendar.MONTH);
        day = tradeCalendar.get(Calendar.DAY_OF_MONTH);
        if (null == datePickerDialog2) {
            datePickerDialog2 = new DatePickerDialog(this, this, year, month, day);
            datePicker2 = datePickerDialog2.getDatePicker();
        }
        layoutTradeDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                datePickerFlag = 1;
                try {
                    // The minimum is changed only when both a start date and a duration are known;
                    // otherwise the picker keeps whatever minimum it had before.
                    if (!TextUtils.isEmpty(auctionProtocol.startDate) && !TextUtils.isEmpty(auctionProtocol.auctionTime)) {
                        Date date = simpleDateFormat.parse(String.valueOf(auctionProtocol.startDate));
                        long hour = Long.parseLong(auctionProtocol.auctionTime);
                        // The parsed start date is midnight of that day and hour is a long, so the
                        // product is computed without int overflow; a duration of 48 adds 48 ×
                        // 3600 × 1000 = 172,800,000 ms, making the earliest trade date two days
                        // after the start.
                        datePicker2.setMinDate(date.getTime() + hour * 3600*1000);
                        Log.d("debug", "initTradeDatePicker() --> datePicker2.setMinDate() --> " + (date.getTime() + hour * 3600*1000));
                    }
                } catch (ParseException | NumberFormatException e) {
                    e.printStackTrace();
                    datePicker2.setMinDate(System.currentTimeMillis() - 1000);
                    Log.d("debug", "initTradeDatePicker() --> datePicker2.getMinDate() --> catch");
                }
                Log.d("debug", "initTradeDatePicker() --> datePicker2.getMinDate() --> " + datePicker2.getMinDate());
                datePickerDialog2.show();
            }
        });
    }


    /**
     * Builds the logistics popup anchored under its label; the chosen entry's text goes into the
     * label and its position into auctionProtocol.logisticsType.
     */
    private void initLogisticsPop() {
        logisticsTypeList = new ArrayList<>();
        logisticsTypeList.add("航空运输");
        logisticsTypeList.add("当面交易");
        logisticsTypeList.add("自提/空运");
        logisticsTypePop = new ListPopupWindow(ctx);
        logisticsTypePop.setAdapter(new ArrayAdapter<String>(ctx, android.R.layout.simple_list_item_1, logisticsTypeList));
        logisticsTypePop.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        logisticsTypePop.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        logisticsTypePop.setAnchorView(tvLogisticsType);
        logisticsTypePop.setModal(true);

        layoutLogisticsType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ivLogisticsType.setImageResource(R.drawable.icon_up_arrow);
                logisticsTypePop.show();
            }
        });
        logisticsTypePop.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                tvLogisticsType.setText(logisticsTypeList.get(position));
                // Stored one-based, so the first entry is sent as delivertype 1 and the third as
                // 3.
                auctionProtocol.logisticsType = position + 1;
                logisticsTypePop.dismiss();
            }
        });
        logisticsTypePop.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                ivLogisticsType.setImageResource(R.drawable.icon_down_arrow);
            }
        });

    }

    /**
     * Builds the two-entry free-shipping popup; validate() does not check this field, so freeShip
     * is sent with whatever value it holds if the user never picks an entry.
     */
    private void initFreeShipPop() {
        freeShipList = new ArrayList<>();
        freeShipList.add("是");
        freeShipList.add("否");
        freeShipPop = new ListPopupWindow(ctx);
        freeShipPop.setAdapter(new ArrayAdapter<String>(ctx, android.R.layout.simple_list_item_1, freeShipList));
        freeShipPop.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        freeShipPop.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        freeShipPop.setAnchorView(tvFreeShip);
        freeShipPop.setModal(true);
        layoutFreeShip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ivFreeShip.setImageResource(R.drawable.icon_up_arrow);
                freeShipPop.show();
            }
        });

        freeShipPop.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                tvFreeShip.setText(freeShipList.get(position));
                // 是 -> 1, 否 -> 0
                auctionProtocol.freeShip = 1 - position;
                freeShipPop.dismiss();
            }
        });

        freeShipPop.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                ivFreeShip.setImageResource(R.drawable.icon_down_arrow);
            }
        });
    }


    /**
     * DatePicker months are zero-based, hence month + 1; a month of 0 and a day of 9 are written
     * as "year-1-9" with no zero padding, both in the label and in the protocol.
     */
    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        switch (datePickerFlag) {
            case 0:
                stringBuilder.append(year).append("-").append(month + 1).append("-").append(dayOfMonth);
                tvStartDate.setText(stringBuilder.toString());
                auctionProtocol.startDate = stringBuilder.toString();
                stringBuilder = new StringBuilder();
                // Running the trade date setup again after a start date is chosen is what lets the
                // next trade date click see the new start date.
                initTradeDatePicker();
                break;
            case 1:
                stringBuilder.append(year).append("-").append(month + 1).append("-").append(dayOfMonth);
                tvTradeDate.setText(stringBuilder.toString());
                auctionProtocol.tradeData = stringBuilder.toString();
                stringBuilder = new StringBuilder();
                break;
            default:
                break;
        }
    }

    /**
     * Only successful results are handled, and a pet type is accepted only when a non-empty name
     * comes back; species and division fall back to -1 when their extras are missing.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case CHOOSE_PET_TYPE:
                    if (!TextUtils.isEmpty(data.getStringExtra("name"))) {
                        auctionProtocol.species = data.getIntExtra("species", -1);
                        auctionProtocol.division = data.getIntExtra("division", -1);
                        type = data.getStringExtra("name");
                        tvPetType.setText(type);
                        // getMinPrice reads auctionProtocol.division, so it must run after
                        // division is stored just above.
                        getMinPrice(type);
                    }
                    break;
                default:
                    break;
            }
        }
    }


    /**
     * Gson target for the minimum price reply; data holds the price, and 0 is treated as no price
     * to show.
     */
    class MinPriceResult {
        int data;
        String msg;
        boolean success;
    }

    /**
     * Requests the minimum price for the chosen division, which goes in the URL path, with no
     * parameters; type is used only in the hint text, and failure and invalid-login replies leave
     * the form unchanged.
     */
    private void getMinPrice(String type) {
        String url = String.format("http://api.market.example:30153/auction_v1/minimumprice/%s", auctionProtocol.division);
        AsyncHttpUtils.loadData(ctx, url, null, new ValidateCallback() {
            @Override
            public void loginInvalid(String message) {

            }

            @Override
            public void failure(String message) {

            }

            @Override
            public void success(String content) {
                MinPriceResult result = null;
                try {
                    result = TempData.getGson().fromJson(content, MinPriceResult.class);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // The finally block also runs when parsing throws; result is then null, so the
                    // hint is left as it was.
                    if (null != result && 0 != result.data) {
                        etDeadlinePrice.setHint(type + "的最低流拍价为" + result.data);
                    }
                }
            }
        });
    }


    /**
     * Checks the fields in a fixed order and stops at the first one that is empty, showing a toast
     * for that field alone; it reads the visible labels and text fields rather than
     * auctionProtocol, and a cover counts as chosen once coverResult holds a path.
     */
    private boolean validate() {
        boolean validate = true;
        if (TextUtils.isEmpty(etPetTitle.getText().toString().trim())) {
            ToastUtils.showLongToast(ctx, "请填写标题");
            validate = false;
        } else if (TextUtils.isEmpty(etPetDescription.getText().toString().trim())) {
            ToastUtils.showLongToast(ctx, "请填写描述");
            validate = false;
        } else if (TextUtils.isEmpty(tvPetType.getText().toString().trim())) {
            ToastUtils.showLongToast(ctx, "请选择品种");
            validate = false;
        } else if (TextUtils.isEmpty(etDeadlinePrice.getText().toString().trim())) {
            ToastUtils.showLongToast(ctx, "请填写流拍价");
            validate = false;
        } else if (TextUtils.isEmpty(tvStartDate.getText().toString().trim())) {
            ToastUtils.showLongToast(ctx, "请选择开始拍卖日期");
            validate = false;
        } else if (TextUtils.isEmpty(tvAuctionTime.getText().toString().trim())) {
            ToastUtils.showLongToast(ctx, "请选择拍卖时长");
            validate = false;
        } else if (TextUtils.isEmpty(tvTradeDate.getText().toString().trim())) {
            ToastUtils.showLongToast(ctx, "请选择实际交易日期");
            validate = false;
        } else if (TextUtils.isEmpty(tvLogisticsType.getText().toString().trim())) {
            ToastUtils.showLongToast(ctx, "请选择物流方式");
            validate = false;
        } else if (coverResult.size() == 0) {
            ToastUtils.showLongToast(ctx, "请选择宠物头像");
            validate = false;
        }
        return validate;
    }

    /**
     * For add_cover on API 23 and later, missing camera or storage permission triggers a request
     * and the picker is opened later from onRequestPermissionsResult; otherwise the picker opens
     * at once.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.add_cover:
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                        && (checkSelfPermission(Manifest.permission.CAMERA)
                        != PackageManager.PERMISSION_GRANTED ||
                        checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED)) {
                    requestPermissions(perms, permsRequestCode);
                    break;
                }
                addCover();
                break;
            case R.id.btn_next:
                if (validate()) {
                    dialogShow();
                    // Only the first cover path is uploaded; the presenter then calls
                    // success(content, filepath) or failure(msg), which continue or end the
                    // submission.
                    upLoadPresenter.uploadPicture(ctx, new File(coverResult.get(0)));
                }
                break;
            default:
                break;
        }
    }


    /**
     * The picker opens only when at least two results come back and camera access is granted;
     * storage access must also be granted, except on TIRAMISU and later, where its result is
     * ignored. The parameter shadows the field of the same name.
     */
    @Override
    public void onRequestPermissionsResult(int permsRequestCode, String[] permissions, int[] grantResults) {
        switch (permsRequestCode) {
            case 200:
                if (grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                        && (grantResults[1] == PackageManager.PERMISSION_GRANTED || Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)) {
                    addCover();
                }
                break;
            default:
                break;
        }
    }


    /**
     * Fills the remaining protocol fields just before submission; the user id is an empty string
     * when no "userId" preference is stored.
     */
    private void setAuctionProtocol() {
        auctionProtocol.userid = PreferenceUtils.getPrefString(ctx, "userId", "");
        auctionProtocol.title = etPetTitle.getText().toString().trim();
        auctionProtocol.description = etPetDescription.getText().toString().trim();
        auctionProtocol.deadlinePrice = etDeadlinePrice.getText().toString().trim();
        auctionProtocol.coverimg = auctionCoverUrl;
    }


    /**
     * Builds the form fields for the new auction from auctionProtocol and auctionCoverUrl and
     * posts them; the address fields are always sent empty.
     */
    private void submitNewAuction() {
        HashMap<String, String> params = new HashMap<>();
        // current_aid carries the id of the auction last created here, or an empty string when no
        // id is stored.
        if (TextUtils.isEmpty(PreferenceUtils.getPrefString(ctx, "current_aid", ""))) {
            params.put("current_aid", "");
        } else {
            params.put("current_aid", PreferenceUtils.getPrefString(ctx, "current_aid", ""));
        }
        params.put("userid", auctionProtocol.userid);
        params.put("title", auctionProtocol.title);
        params.put("coverimage", auctionCoverUrl);
        params.put("memo", auctionProtocol.description);
        params.put("species", String.valueOf(auctionProtocol.species));
        params.put("division", String.valueOf(auctionProtocol.division));
        params.put("deadlineprice", auctionProtocol.deadlinePrice);
        params.put("startdate", auctionProtocol.startDate);
        params.put("auctiontime", auctionProtocol.auctionTime);
        params.put("tradedate", auctionProtocol.tradeData);
        params.put("delivertype", String.valueOf(auctionProtocol.logisticsType));
        params.put("freeship", String.valueOf(auctionProtocol.freeShip));
        params.put("shortaddress", "");
        params.put("longaddress", "");
        String url = "http://api.market.example:30153/auction_v1/newauction";
        AsyncHttpUtils.loadData(ctx, url, params, new ValidateCallback() {
            @Override
            public void loginInvalid(String message) {

            }

            @Override
            public void failure(String message) {
                // A failed post closes the progress dialog and shows the server message in a
                // dialog with a single confirm button.
                dialogDismiss();
                new AlertDialog.Builder(ctx).setMessage(message).setPositiveButton("确认", null).show();
            }

            @Override
            public void success(String content) {
                dialogDismiss();
                ResultMode resultMode = null;
                try {
                    resultMode = TempData.getGson().fromJson(content, ResultMode.class);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // A reply without an auction id, or one that cannot be parsed, only closes the
                    // progress dialog; a reply with an id stores it as current_aid, so the next
                    // submission sends it, and opens the pet list screen in a new task.
                    if (null != resultMode && null != resultMode.auctionid) {
                        auctionProtocol.auctionId = resultMode.auctionid;
                        Intent intent = new Intent(ctx, PublishPetListActivity.class);
                        PreferenceUtils.setPrefString(ctx, "current_aid", auctionProtocol.auctionId);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                    }
                }
            }
        });
    }


    /**
     * Gson target for the new-auction reply; only auctionid is read.
     */
    class ResultMode {
        String auctionid;
        String msg;
        boolean success;
    }


    /**
     * Receives the picker's result; only a compressed image is accepted, coverResult is cleared
     * first so it holds at most one path, and the preview is decoded from that compressed file.
     */
    private PictureConfig.OnSelectResultCallback resultCallback = new PictureConfig.OnSelectResultCallback() {
        @Override
        public void onSelectSuccess(List<LocalMedia> resultList) {
            selectMedia = resultList;
            if (selectMedia != null) {
                // Only the first item of the returned list is used as the cover.
                LocalMedia media = selectMedia.get(0);
                if (media.isCompressed()) {
                    if (coverResult.size() > 0) {
                        coverResult.clear();
                    }
                    coverResult.add(selectMedia.get(0).getCompressPath());
                    addCover.setImageBitmap(BitmapFactory.decodeFile(coverResult.get(0)));
                }
            }
        }

        @Override
        public void onSelectSuccess(LocalMedia media) {
            // The single-item result is appended to selectMedia, while coverResult is still
            // replaced rather than added to.
            selectMedia.add(media);
            if (selectMedia != null) {
                if (media.isCompressed()) {
                    if (coverResult.size() > 0) {
                        coverResult.clear();
                    }
                    coverResult.add(media.getCompressPath());
                    addCover.setImageBitmap(BitmapFactory.decodeFile(coverResult.get(0)));
                }
            }
        }
    };
    private List<LocalMedia> selectMedia = new ArrayList<>();

    /**
     * Opens the picker with cropping and compression turned on and the crop size set to 1280 by
     * 1280; the compressed file it produces is what resultCallback keeps as the cover.
     */
    private void addCover() {
        options =
                new FunctionOptions.Builder()
                        .setType(1) //图片or视频
                        .setCropMode(11)// 裁剪模式 1/1 16:9  3:4 3:2 原图
                        .setCompress(true)
                        .setSelectMode(2) // 单选or多选
                        .setShowCamera(false)
                        .setEnablePreview(true) // 是否打开预览选项
                        .setEnableCrop(true) // 是否打开裁剪功能
                        .setPreviewVideo(true)
                        .setCropW(1280)
                        .setCropH(1280)
                        .create();
        PictureConfig.getInstance().init(options).openPhoto(this, resultCallback);
    }


    /**
     * The upload reply must be JSON whose "data" field holds the cover URL; setAuctionProtocol has
     * to run after that URL is stored, because it copies auctionCoverUrl into the protocol. An
     * empty reply only closes the progress dialog, and a reply that cannot be parsed shows the
     * upload-failed toast.
     */
    @Override
    public void success(String content, String filepath) {
        dialogDismiss();
        if (!TextUtils.isEmpty(content)) {
            try {
                JSONObject jsonObject = new JSONObject(content);
                auctionCoverUrl = jsonObject.getString("data");
                setAuctionProtocol();
                submitNewAuction();
            } catch (JSONException e) {
                e.printStackTrace();
                ToastUtils.showShortToast(this, "上传图片失败");
            }
        }
    }

    /**
     * Ends the submission: the progress dialog shown by onClick is closed and no auction is
     * posted.
     */
    @Override
    public void failure(String msg) {
        dialogDismiss();
        ToastUtils.showShortToast(this, "上传图片失败");
    }

}
