/*
 * Shows the signed-in user's personal center: profile counters fetched from a server, a set of
 * rows that open other screens, and a daily check-in that sends the device's position. The user id
 * is read from preferences; getUserDetails posts it to the user-center endpoint, parses the reply
 * with Gson into the UserDetails wrapper, then fills the views and switches loadDataView between
 * loading, success, empty and failure. That request runs on every resume, on the retry button and
 * on an EventBus refresh event. At creation the network provider's last known position is read,
 * after a runtime permission request where needed, and stored with a geocoded address line in
 * fields that dosign later sends. EventBus registration in onCreate is paired with unregistering,
 * and location updates are removed, in onDestroy.
 */
package com.quavitia.newpetfile;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavitia.BaseActivity;
import com.quavitia.FansActivity;
import com.quavitia.MessageActivity;
import com.quavitia.PersonDataActivity;
import com.quavitia.R;
import com.quavitia.SettingActivity;
import com.quavitia.entity.ViewStatus;
import com.quavitia.granary.GranaryActivity;
import com.quavitia.newpetfile.entity.PersonCenterNewEntity;
import com.quavitia.util.PreferenceUtils;
import com.quavitia.util.QtloverUtils;
import com.quavitia.util.TempData;
import com.quavitia.util.http.AsyncHttpUtils;
import com.quavitia.util.http.callback.ValidateCallback;
import com.quavitia.view.LoadDataView;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;
import org.simple.eventbus.EventBus;
import org.simple.eventbus.Subscriber;
import org.simple.eventbus.ThreadMode;

public class PersonCenterNewActivity extends BaseActivity {


    private TextView tv_name;
    private TextView tv_pet_file;
    private TextView tv_pet_file_1;
    private TextView tv_granary;
    private TextView tv_granary_1;
    private TextView tv_massage;
    private TextView tv_massage_1;
    private TextView tv_sign;
    private TextView tv_sign_1;
    private TextView tv_setting;
    private TextView tv_setting_1;
    private TextView tv_fans;
    private TextView tv_grade;
    private String level = "";
    private String exp = "";

    private RelativeLayout rl_pet_file;
    private RelativeLayout rl_granary;
    private RelativeLayout rl_massage;

    private RelativeLayout rl_sign;
    private RelativeLayout rl_setting;
    private ImageView iv_erson;
    private LinearLayout follow;

    private TextView tv_follow;

    private LinearLayout fans;
    private LinearLayout grade;

    private LoadDataView loadDataView;
    /**
     * Original text colors of the message-count label, taken in init before any change so each
     * refresh can restore them after a zero count turned the label grey.
     */
    private ColorStateList massageColors;

    private LocationManager locationManager;
    private String provider;
    /**
     * Passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    private static final int permRequestCode = 100;//权限请求码
    /**
     * Fine and coarse location are requested together in one dialog.
     */
    private String[] perms = {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * Stay 0.0 until a last known fix is read, and are sent as they are by dosign.
     */
    private double longitude;
    private double latitude;
    /**
     * First address line from the geocoder; null until one is found, and dosign replaces null or
     * empty with a fixed place name.
     */
    private String location;

    private String user;


    private String TAG = PersonCenterNewActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_person_center_new);

        EventBus.getDefault().register(this);

        // The retry view puts the screen back into the loading state and repeats the profile
        // request.
        loadDataView = QtloverUtils.initLoadDataView(this, findViewById(R.id.data_layout), new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadDataView.changeStatusView(ViewStatus.START);
                getUserDetails();
            }
        });
        init();
        // Loading state stays visible until the first profile reply; the request itself is sent
        // from onResume, which follows onCreate.
        loadDataView.changeStatusView(ViewStatus.START);
        // Started at creation so coordinates and an address may already be stored when the
        // check-in row is tapped.
        getLocationProvider();//调用获取定位的方法
        // Extra "userid" from the launching intent; the requests below read the user id from
        // preferences, not from this field.
        user=getIntent().getStringExtra("userid");

    }

    @Override
    protected void onResume() {
        // Runs on every resume, so counts change after returning from the message, fans or other
        // screens opened from here.
        getUserDetails();
        super.onResume();
    }

    private void init() {
        setTopTitle("个人中心");
        setTopBackListener();
        //获取关注数
        tv_follow = (TextView) findViewById(R.id.tv_follow);
        follow = (LinearLayout) findViewById(R.id.follow);
        follow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(PersonCenterNewActivity.this, FansActivity.class);
                // The fans row opens the same FansActivity with tag 0; only this extra differs
                // between the two rows.
                intent.putExtra("tag",1);
                startActivity(intent);
            }
        });
        //获取粉丝人数
        tv_fans = (TextView) findViewById(R.id.tv_fans);

        fans = (LinearLayout) findViewById(R.id.fans);
        fans.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(PersonCenterNewActivity.this, FansActivity.class);
                intent.putExtra("tag",0);
                startActivity(intent);
            }
        });

        //获取等级
        tv_grade = (TextView) findViewById(R.id.tv_grade);
        grade = (LinearLayout) findViewById(R.id.grade);
        grade.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setClass(PersonCenterNewActivity.this, MemberLevelActivity.class);
                startActivity(intent);
            }
        });


        //获取用户名
        tv_name = (TextView) findViewById(R.id.tv_name);

        //获取宠物档案
        tv_pet_file = (TextView) findViewById(R.id.tv_pet_file);
        tv_pet_file_1 = (TextView) findViewById(R.id.tv_pet_file_1);
        rl_pet_file = (RelativeLayout) findViewById(R.id.rl_pet_file);
        // Tints the row's second label on press and restores it on release or cancel; returning
        // false leaves the touch unconsumed so the click listener below still fires. The granary,
        // message, check-in and setting rows repeat this pattern.
        rl_pet_file.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        tv_pet_file_1.setTextColor(getResources().getColor(R.color.parepurple));
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        tv_pet_file_1.setTextColor(getResources().getColor(R.color.text));
                        break;
                    default:
                        break;

                }
                return false;
            }
        });
        rl_pet_file.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(PersonCenterNewActivity.this, PetFileActivity.class));
            }
        });

        //获取谷仓
        tv_granary = (TextView) findViewById(R.id.tv_granary);
        tv_granary_1 = (TextView) findViewById(R.id.tv_granary_1);
        rl_granary = (RelativeLayout) findViewById(R.id.rl_granary);
        rl_granary.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        tv_granary_1.setTextColor(getResources().getColor(R.color.parepurple));
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        tv_granary_1.setTextColor(getResources().getColor(R.color.text));
                        break;
                    default:
                        break;
                }
                return false;
            }
        });

        rl_granary.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(PersonCenterNewActivity.this, GranaryActivity.class));
            }
        });

        //获取消息
        tv_massage = (TextView) findViewById(R.id.tv_massage);
        // Read before the listener and before any refresh touch the label's color.
        massageColors = tv_massage.getTextColors();
        tv_massage_1 = (TextView) findViewById(R.id.tv_massage_1);
        rl_massage = (RelativeLayout) findViewById(R.id.rl_massage);
        rl_massage.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        tv_massage_1.setTextColor(getResources().getColor(R.color.parepurple));
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        tv_massage_1.setTextColor(getResources().getColor(R.color.text));
                        break;
                    default:
                        break;
                }
                return false;
            }
        });
        rl_massage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(PersonCenterNewActivity.this, MessageActivity.class));
                // After opening the message list, tells the server to update the user's status;
                // the reply is not shown.
                domsg();
            }
        });

        //获取签到
        tv_sign = (TextView) findViewById(R.id.tv_sign);
        tv_sign_1 = (TextView) findViewById(R.id.tv_sign_1);
        rl_sign = (RelativeLayout) findViewById(R.id.rl_sign);
        rl_sign.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dosign();
            }
        });
        rl_sign.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        tv_sign_1.setTextColor(getResources().getColor(R.color.parepurple));
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        tv_sign_1.setTextColor(getResources().getColor(R.color.text));
                        break;
                    default:
                        break;
                }
                return false;
            }
        });
        //获取设置
        tv_setting = (TextView) findViewById(R.id.tv_setting);
        tv_setting_1 = (TextView) findViewById(R.id.tv_setting_1);
        // Fixed label text; it is not read from the package at run time.
        tv_setting.setText("肆分宠2.1.3");
        rl_setting = (RelativeLayout) findViewById(R.id.rl_setting);
        rl_setting.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                switch (motionEvent.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        tv_setting_1.setTextColor(getResources().getColor(R.color.parepurple));
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        tv_setting_1.setTextColor(getResources().getColor(R.color.text));
                        break;
                    default:
                        break;
                }
                return false;
            }
        });
        rl_setting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(PersonCenterNewActivity.this, SettingActivity.class));
            }
        });

        //获取图片
        iv_erson = (ImageView) findViewById(R.id.iv_erson);
        iv_erson.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(PersonCenterNewActivity.this, PersonDataActivity.class));
            }
        });
    }

    /**
     * Posts the preference user id under the key "userId" (capital I, unlike "userid" in the other
     * requests); every callback is empty, so neither success nor failure changes the screen.
     */
    private void domsg() {
        String userId = PreferenceUtils.getPrefString(this, "userId", "");
        HashMap<String, String> params = new HashMap<>();
        params.put("userId", userId);

        AsyncHttpUtils.loadData(this, "http://www.service.example:30154/user/updatestatus", params, new ValidateCallback() {
            @Override
            public void success(String content) {

            }

            @Override
            public void failure(String message) {

            }

            @Override
            public void loginInvalid(String message) {

            }
        });
    }


    /**
     * Check-in request: user id, coordinates and a place name. Coordinates go through
     * Double.toString, so before any fix both are sent as "0.0".
     */
    private void dosign() {
        String userId = PreferenceUtils.getPrefString(this, "userId", "");
        HashMap<String, String> params = new HashMap<>();
        params.put("userid", userId);
        params.put("longitude", Double.toString(longitude));
        params.put("latitude", Double.toString(latitude));
        // A null or empty address falls back to the fixed place name, so the "location" key is
        // always present.
        if (location != null && !"".equals(location)) {
            params.put("location", location);
        } else {
            params.put("location", "上海");
        }


        AsyncHttpUtils.loadData(this, "http://www.service.example:30154/user/usercheckin/", params, new ValidateCallback() {
            @Override
            public void success(String content) {

                JSONObject jsonObject = null;
                try {
                    // If "msg" is missing the dialog never opens; if only "data" is missing the
                    // dialog opens but the day count label keeps its old text, since the exception
                    // comes after show().
                    jsonObject = new JSONObject(content);
                    new AlertDialog.Builder(PersonCenterNewActivity.this).setMessage(jsonObject
                            .getString("msg"))
                            .setPositiveButton("确定", null).show();
                    // For example data "5" gives the label the fixed prefix, 5, and the fixed
                    // suffix, matching the text set by getUserDetails from checkindays.
                    tv_sign.setText("您已经签到了" + jsonObject.getString("data") + "天");

                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

            @Override
            public void failure(String message) {
                // Server or network failure text is shown unchanged in a dialog with one confirm
                // button.
                new AlertDialog.Builder(PersonCenterNewActivity.this).setMessage(message)
                        .setPositiveButton("确定", null).show();

            }

            @Override
            public void loginInvalid(String message) {

            }
        });
    }

    /**
     * 获取用户资料
     */
    private void getUserDetails() {
        // An empty string is sent when no user id is stored in preferences.
        String userId = PreferenceUtils.getPrefString(this, "userId", "");
        HashMap<String, String> params = new HashMap<>();
        params.put("userid", userId);
        // The same id is sent as both userid and fansid.
        params.put("fansid", userId);

        AsyncHttpUtils.loadData(this, "http://www.service.example:30154/user/userCenter", params, new ValidateCallback() {
            @Override
            public void success(String content) {

                // Stays null if Gson throws or the body is empty, and the finally block then shows
                // the failure view.
                UserDetails details = null;
                try {
                    details = TempData.getGson().fromJson(content, UserDetails.class);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Three outcomes: no parsed reply gives FAILURE, a reply without a data object
                    // gives EMPTY, and otherwise SUCCESS followed by filling the views.
                    if (details != null) {
                        PersonCenterNewEntity entity = details.data;
                        if (entity != null) {
                            loadDataView.changeStatusView(ViewStatus.SUCCESS);
                            try {
                                // Appending "" turns a null name into the text "null" before
                                // decoding; URLDecoder turns percent escapes and '+' into
                                // characters, e.g. "a%20b" becomes "a b".
                                String name = URLDecoder.decode(entity.user_name + "", "UTF-8");
                                tv_name.setText(name);
                            } catch (UnsupportedEncodingException e) {
                                e.printStackTrace();
                            }

                            tv_follow.setText(entity.likes + "");
                            tv_fans.setText(entity.fans + "");
                            // A grade of 3 shows as "Lv.3".
                            tv_grade.setText("Lv." + entity.grade);
                            ImageLoader.getInstance().displayImage(entity.user_icon, iv_erson, TempData.getUserHeadDisplayImageOptions());
                            // Zero pets shows a fixed no-pets text; any other count, e.g. 2, shows
                            // the count followed by the fixed suffix.
                            if (entity.pets == 0) {
                                tv_pet_file.setText("没有宠物");
                            } else {
                                tv_pet_file.setText(entity.pets + "份宠物档案");
                            }
                            tv_granary.setText(entity.user_gold + "g");
                            // Colors are reset first so a grey set for an earlier zero count does
                            // not remain once messages arrive.
                            tv_massage.setTextColor(massageColors);
                            // Counts above 99 show "+99" (150 becomes "+99"); exactly 0 shows "0"
                            // in a fixed grey; 1 to 99 show the number in the restored colors.
                            if (entity.msg > 99) {
                                tv_massage.setText("+99");
                            } else if (entity.msg == 0) {
                                tv_massage.setText(entity.msg + "");
                                tv_massage.setTextColor(Color.parseColor("#9b9b9b"));
                            } else {
                                tv_massage.setText(entity.msg + "");
                            }
                            tv_sign.setText("您已经签到了" + entity.checkindays + "天");
                        } else {
                            loadDataView.changeStatusView(ViewStatus.EMPTY);
                        }
                    } else {
                        loadDataView.changeStatusView(ViewStatus.FAILURE);
                    }
                }
            }

            @Override
            public void failure(String message) {
                // Network or server failure shows the failure view, whose retry reruns this
                // request.
                loadDataView.changeStatusView(ViewStatus.FAILURE);
            }

            @Override
            public void loginInvalid(String message) {
            }
        });
    }

    /**
     * Gson target for the reply: only the top-level "data" object is mapped, into
     * PersonCenterNewEntity; other top-level fields are ignored.
     */
    class UserDetails {
        public PersonCenterNewEntity data;
    }

    //不保存界面状态
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }


    /**
     * Delivered on the main thread for this tag; the string argument is ignored and the profile is
     * reloaded.
     */
    @Subscriber(mode = ThreadMode.MAIN,tag ="com.quavitia.refrush_account_center")
    public void refrushMenu(String action){
        getUserDetails();
    }

    /**
     * Events with this tag close the screen.
     */
    @Subscriber(mode = ThreadMode.MAIN,tag ="com.quavitia.close_account_center")
    public void close(String action){
        finish();
    }

    //获取定位权限
    private void getLocationProvider() {
        // Kept in a field so onRequestPermissionsResult can repeat the lookup and onDestroy can
        // remove the listener; only the network provider is used.
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        //步骤一
        getLocation(LocationManager.NETWORK_PROVIDER);

    }
    //步骤二  获取定位的经纬度

    private void getLocation(String provider) {
        Log.d(TAG, "getLocation: start");

        // On API 23 and later the request is made only when both permissions are denied; if either
        // is granted, or the API is older, the lookup runs at once.
        if (Build.VERSION.SDK_INT >= 23 && checkSelfPermission(Manifest.permission
                .ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && checkSelfPermission
                (Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            // The result arrives asynchronously in onRequestPermissionsResult, which repeats the
            // lookup when granted.
            requestPermissions(perms, permRequestCode);
        } else {
            // May be null, e.g. with no earlier network fix, and then coordinates and address keep
            // their defaults.
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null) {
                latitude = location.getLatitude();
                longitude = location.getLongitude();
                geoc(location.getLatitude(), location.getLongitude());
            }
            // Registers the listener with at least 2000 ms and 2 m between updates; the listener's
            // callbacks leave the fields unchanged, so stored values come only from last known
            // fixes.
            locationManager.requestLocationUpdates(provider, 2000, 2, locationListener);

        }

    }


    /**
     * Synchronous Geocoder lookup with the default locale, asking for at most one result; an
     * IOException or an empty list leaves the stored address unchanged.
     */
    private void geoc(double latitude, double longitude) {

        //获取城市名  Geocoder
        Geocoder gc = new Geocoder(this, Locale.getDefault());
        List<Address> locationList = null;
        try {
            locationList = gc.getFromLocation(latitude, longitude, 1);
        } catch (IOException e) {
            e.printStackTrace();
        }

        if(locationList != null && locationList.size() > 0){
            Address address=locationList.get(0);
            // Only the first line of the first address is kept, as the place name sent with
            // check-in.
            location=address.getAddressLine(0);
        }
    }

    /**
     * 回调方法
     */
    LocationListener locationListener = new LocationListener() {
        // Required by requestLocationUpdates and removeUpdates; each callback has an empty body.
        @Override
        public void onLocationChanged(Location location) {

        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

        }

        @Override
        public void onProviderEnabled(String provider) {

        }

        @Override
        public void onProviderDisabled(String provider) {

        }

    };

    /**
     * Only grantResults[0], the fine-location entry in perms, is checked, so a grant of coarse
     * location alone does not start the lookup.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case permRequestCode:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    try {
                        // Set to the network constant right here, so the null check that follows
                        // always passes.
                        provider = LocationManager.NETWORK_PROVIDER;
                        if (provider != null) {
                            Location location = locationManager.getLastKnownLocation(provider);//获取最后一次位置信息
                            if (location != null) {
                                latitude = location.getLatitude();
                                longitude = location.getLongitude();
                                geoc(location.getLatitude(), location.getLongitude());
                                String str = "纬度为：" + location.getLatitude() + "," + "经度为：" + location.getLongitude();
                                // Shows the latitude and longitude just read in a long toast.
                                Toast.makeText(this, str, Toast.LENGTH_LONG).show();
                            }
                        /*
                         * minTime:两次位置变化监听的时间间隔，单位是ms;
                         * minDistance:两次位置变化更新所间隔的距离
                         */
                            locationManager.requestLocationUpdates(provider, 2000, 2, locationListener);
                        }
                    } catch (SecurityException e) {
                        // Location calls throw SecurityException without permission; it is printed
                        // and the stored coordinates stay as they were.
                        e.printStackTrace();
                    }
                }
                break;
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate so events are no longer delivered to a destroyed
        // screen; the location listener is removed next for the same reason.
        EventBus.getDefault().unregister(this);
        if (locationManager != null) {
            //移除位置变化的监听
            locationManager.removeUpdates(locationListener);
        }
    }

}
