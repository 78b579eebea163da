/*
 * Collects a shipping contact and a three-level region (province, city, district) and posts them
 * to a server for address checking. On start it turns the cached flat address list from DataSource
 * into a province-to-city-to-district tree and fills three wheel pickers that sit in one inflated
 * layout. Scrolling the province wheel resets the city and district wheels, and scrolling the city
 * wheel resets the district wheel. The area dialog's confirm button copies the picked codes and
 * names into fields and onto the area label. The confirm button validates the form, shows a
 * progress dialog and submits; the reply decides whether the activity finishes with RESULT_OK.
 */
package com.quavitia.market.activity;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quavitia.BaseActivity;
import com.quavitia.R;
import com.quavitia.entity.ViewStatus;
import com.quavitia.protocol.mall.AddressProtocol;
import com.quavitia.protocol.mall.ShipAddressProtocol;
import com.quavitia.util.DataSource;
import com.quavitia.util.PreferenceUtils;
import com.quavitia.util.QtloverUtils;
import com.quavitia.util.TempData;
import com.quavitia.util.ToastUtils;
import com.quavitia.util.http.AsyncHttpUtils;
import com.quavitia.util.http.callback.ValidateCallback;
import com.quavitia.view.LoadDataView;
import com.quavitia.view.wheel_adapter.ArrayWheelAdapter;
import com.quavitia.view.wheel_view_widget.OnWheelScrollListener;
import com.quavitia.view.wheel_view_widget.WheelView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MarketLocationCheckActivity extends BaseActivity {
	/**
	 * Both start empty, and the area dialog's confirm handler resets them to empty, so a province
	 * with no cities or a city with no districts still gives a usable label and request value.
	 */
	private String cityName = "";
	private String districtName = "";
	private EditText contactName;
	private EditText contactPhone;
	private EditText fixedPhone;
	private EditText address;
	private AlertDialog.Builder builder;
	private WheelView provinceWheel;
	private WheelView ctiyWheel;
	private WheelView districtWheel;
	/**
	 * Inflated once in initViews and reused as the dialog content, so the three wheels inside it
	 * keep their selection between openings of the dialog.
	 */
	private LinearLayout locationWindon;
	private TextView btnConfirm;
	private TextView tvArea;
	private LinearLayout areaLayout;
	/**
	 * Tree built by getAllAddress; each province holds its cities and each city holds its
	 * districts.
	 */
	private List<ProvinceProtocol> provinceList;
	private List<CityProtocol> cityList;
	private List<AddressProtocol> countryList;

	private ArrayList<String> provinceNameList;
	private ArrayList<String> cityNameList;
	private ArrayList<String> countryNameList;
	private ShipAddressProtocol shipAddressProtocol;
	private DataSource.ShipAddress shipAddress;
	private String provinceCode;
	private String cityCode;
	private String provinceName;
	private String countyCode;
	/**
	 * Created on the first tap of the area row and shown again on later taps, so showDialog and
	 * its scroll listeners run only once.
	 */
	private AlertDialog areaDialog;
	/**
	 * These two lists hold exactly the entries shown in the city and district wheels, in the same
	 * order, so a wheel's current item is a direct index into them.
	 */
	private List<CityProtocol> currentCityList;
	private List<AddressProtocol> currentCountryList;
	private LoadDataView loadDataView;
	private int tag;
	private String addressId;

	/**
	 * Level-2 node; countryList holds the level-3 entries whose pcode equals this code.
	 * getAllAddress never fills level or yhdName here.
	 */
	public class CityProtocol {
		public int level;
		public String name;
		public String yhdName;
		public String code;
		public String pCode;
		public List<AddressProtocol> countryList;
	}

	/**
	 * Level-1 node holding its cities; yhdName is never filled by getAllAddress.
	 */
	public class ProvinceProtocol {
		public int level;
		public String name;
		public String yhdName;
		public String code;
		public String pCode;
		public List<CityProtocol> cityList;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_market_location_check);
		// The retry click on the load view reruns the same load as onCreate.
		loadDataView = QtloverUtils.initLoadDataView(this,
				findViewById(R.id.input_layout), new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						loadDataView.changeStatusView(ViewStatus.START);
						getAllAddress();
					}
				});
		// Must run before getAllAddress, which fills the lists and wheels that initViews creates.
		initViews();
		loadDataView.changeStatusView(ViewStatus.START);
		getAllAddress();
	}

	private void initViews() {
		tag = getIntent().getIntExtra("tag", -1);
		setTopTitle("地址认证");
		setTopBackListener();
		locationWindon = (LinearLayout) LayoutInflater.from(this).inflate(
				R.layout.location_item, null);
		provinceWheel = (WheelView) locationWindon.findViewById(R.id.id_province);
		ctiyWheel = (WheelView) locationWindon.findViewById(R.id.id_city);
		districtWheel = (WheelView) locationWindon.findViewById(R.id.id_district);
		areaLayout = (LinearLayout) findViewById(R.id.layout_area);
		tvArea = (TextView) findViewById(R.id.tv_area);
		btnConfirm = (TextView) findViewById(R.id.btn_confirm);
		provinceWheel.setVisibleItems(7); // 设置显示行数
		ctiyWheel.setVisibleItems(7);
		districtWheel.setVisibleItems(7);
		contactName = (EditText) findViewById(R.id.et_contact_name);
		contactPhone = (EditText) findViewById(R.id.et_contact_phone);
		fixedPhone = (EditText) findViewById(R.id.et_fixed_phone);
		address = (EditText) findViewById(R.id.et_address);

		provinceList = new ArrayList<ProvinceProtocol>();
		cityList = new ArrayList<CityProtocol>();
		countryList = new ArrayList<AddressProtocol>();
		currentCityList = new ArrayList<CityProtocol>();
		currentCountryList = new ArrayList<AddressProtocol>();

		cityNameList = new ArrayList<String>();
		countryNameList = new ArrayList<String>();
		provinceNameList = new ArrayList<String>();

		areaLayout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (areaDialog != null) {
					areaDialog.show();
				} else {
					showDialog();
				}
			}
		});

		// Nothing is sent if validate fails; submitAddress closes the progress dialog in its
		// failure, loginInvalid and parsed-success paths.
		btnConfirm.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				if (validate()) {
					dialogShow();
					submitAddress();
				}
			}
		});
	}

	private void getAllAddress() {
		// Runs on the UI thread because it sets wheel adapters and the load view status; called
		// from onCreate or a click, it runs at once.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				shipAddress = DataSource.getShipAddress(MarketLocationCheckActivity.this);
				// A null cache gives FAILURE status, which shows the retry view.
				if (shipAddress != null) {
					provinceList.clear();
					provinceNameList.clear();
					cityList.clear();
					countryList.clear();
					List<AddressProtocol> allList = shipAddress.list;
					// For each level-1 entry the full list is scanned for level-2 children, and
					// for each child scanned again for level-3 children. Example: P (level 1, code
					// "1"), C (level 2, pcode "1", code "11"), D (level 3, pcode "11") gives P
					// with city C holding district D. Entries whose parent code matches no entry
					// above them are left out, and order follows the flat list.
					for (AddressProtocol protocol : allList) {
						if (protocol.level == 1) {
							ProvinceProtocol province = new ProvinceProtocol();
							province.name = protocol.name;
							province.code = protocol.code;
							province.pCode = protocol.pcode;
							province.level = protocol.level;
							province.cityList = new ArrayList<CityProtocol>();
							for (AddressProtocol child : allList) {
								if (child.level == 2 && child.pcode.equals(province.code)) {
									CityProtocol city = new CityProtocol();
									city.code = child.code;
									city.pCode = child.pcode;
									city.name = child.name;
									city.countryList = new ArrayList<AddressProtocol>();
									for (AddressProtocol item : allList) {
										if (item.level == 3 && item.pcode.equals(city.code)) {
											city.countryList.add(item);
										}
									}
									province.cityList.add(city);
								}
							}
							provinceList.add(province);
						}
					}

					for (ProvinceProtocol province : provinceList) {
						provinceNameList.add(province.name);
					}

					// provinceNameList is built in the same order as provinceList, so wheel index
					// and list index match.
					provinceWheel.setViewAdapter(new ArrayWheelAdapter<String>(MarketLocationCheckActivity.this, provinceNameList));

					// Selecting item 0 and filling the city and district wheels from it repeats
					// what the province scroll listener does, so the picker opens in a consistent
					// state.
					provinceWheel.setCurrentItem(0);

					int id = provinceWheel.getCurrentItem();
					currentCityList.clear();
					cityNameList.clear();
					for (CityProtocol city : provinceList.get(id).cityList) {
						currentCityList.add(city);
					}
					// With no cities, the city and district wheels get no new adapter here.
					if (currentCityList != null && currentCityList.size() > 0) {
						for (CityProtocol city : currentCityList) {
							cityNameList.add(city.name);
						}
						if (cityNameList != null && cityNameList.size() > 0) {
							ctiyWheel.setViewAdapter(new ArrayWheelAdapter<String>(MarketLocationCheckActivity.this, cityNameList));
							ctiyWheel.setCurrentItem(0);
							currentCountryList.clear();
							countryNameList.clear();
							for (AddressProtocol country : currentCityList.get(ctiyWheel.getCurrentItem()).countryList) {
								currentCountryList.add(country);
							}
							if (currentCountryList != null && currentCountryList.size() > 0) {
								for (AddressProtocol county : currentCountryList) {
									countryNameList.add(county.name);
								}
								districtWheel.setViewAdapter(new ArrayWheelAdapter<String>(MarketLocationCheckActivity.this, countryNameList));
								districtWheel.setCurrentItem(0);
							}
						}
					}

					loadDataView.changeStatusView(ViewStatus.SUCCESS);
				} else {
					loadDataView.changeStatusView(ViewStatus.FAILURE);
				}
			}
		});
	}

	/**
	 * 选择地区对话框
	 */
	private void showDialog() {
		builder = new AlertDialog.Builder(this);
		builder.setView(locationWindon);
		builder.setTitle("请选择所在地区");
		builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// id2 and id3 index currentCityList and currentCountryList, which the scroll
				// listeners keep in step with the wheels.
				int id1 = provinceWheel.getCurrentItem();
				int id2 = ctiyWheel.getCurrentItem();
				int id3 = districtWheel.getCurrentItem();
				provinceCode = provinceList.get(id1).code;
				provinceName = provinceList.get(id1).name;
				// Cleared before reading so values from an earlier pick do not carry over when the
				// new province has no cities or the city has no districts.
				cityCode = null;
				cityName = "";
				countyCode = null;
				districtName = "";

				if (currentCityList != null && currentCityList.size() != 0) {
					cityCode = currentCityList.get(id2).code;
					cityName = currentCityList.get(id2).name;
					if (currentCountryList.size() != 0) {
						countyCode = currentCountryList.get(id3).code;
						districtName = currentCountryList.get(id3).name;
					}
				}
				// The label is the plain concatenation, e.g. province "A", city "B" and no
				// district give "AB"; validate only checks that it is non-empty.
				tvArea.setText(provinceName + cityName + districtName);
			}
		})
				.setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		areaDialog = builder.create();
		areaDialog.show();

		// When the province wheel stops, the city list and wheel are rebuilt for it, the city
		// wheel returns to item 0, and the districts of that first city replace the district
		// wheel's contents.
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
						ctiyWheel.setViewAdapter(new ArrayWheelAdapter<String>(
								MarketLocationCheckActivity.this, cityNameList));
						ctiyWheel.setCurrentItem(0);
						currentCountryList.clear();
						countryNameList.clear();
						for (AddressProtocol country : currentCityList
								.get(ctiyWheel.getCurrentItem()).countryList) {
							currentCountryList.add(country);
						}

						if (currentCountryList != null && currentCountryList.size() > 0) {
							for (AddressProtocol county : currentCountryList) {
								countryNameList.add(county.name);
							}
							districtWheel.setViewAdapter(new ArrayWheelAdapter<String>(
									MarketLocationCheckActivity.this, countryNameList));
							districtWheel.setCurrentItem(0);
						}
					}
				}
			}
		});

		ctiyWheel.addScrollingListener(new OnWheelScrollListener() {
			@Override
			public void onScrollingStarted(WheelView wheel) {

			}

			@Override
			public void onScrollingFinished(WheelView wheel) {
				// Rebuilds the district list and wheel for the city now selected and moves the
				// district wheel back to item 0.
				currentCountryList.clear();
				countryNameList.clear();
				for (AddressProtocol country : currentCityList
						.get(ctiyWheel.getCurrentItem()).countryList) {
					currentCountryList.add(country);
				}

				if (currentCountryList != null && currentCountryList.size() > 0) {
					for (AddressProtocol county : currentCountryList) {
						countryNameList.add(county.name);
					}
					districtWheel.setViewAdapter(new ArrayWheelAdapter<String>(
							MarketLocationCheckActivity.this, countryNameList));
					districtWheel.setCurrentItem(0);
				}
			}
		});
	}

	/**
	 * Checks the fields in order and toasts only the first failure. The fixed phone is optional,
	 * the mobile number is only checked for being non-blank, and the 25-character name limit
	 * counts untrimmed text. The area label stays empty until a pick is confirmed.
	 */
	private boolean validate() {
		boolean flag = false;
		if (TextUtils.isEmpty(contactName.getText().toString().trim())) {
			ToastUtils.showShortToast(this, "请输入收货人姓名!");
		}
		else if (contactName.getText().toString().length() > 25) {
			ToastUtils.showShortToast(this, "收货人姓名过长，请重新输入!");
		}
		else if (TextUtils.isEmpty(contactPhone.getText().toString().trim())) {
			ToastUtils.showShortToast(this, "请输入手机号码!");
		}
		else if (TextUtils.isEmpty(tvArea.getText().toString())) {
			ToastUtils.showShortToast(this, "请输入所在地区!");
		}
		else if (TextUtils.isEmpty(address.getText().toString().trim())) {
			ToastUtils.showShortToast(this, "请输入详细地址信息!");
		}
		else {
			flag = true;
		}
		return flag;
	}

	private void submitAddress() {
		HashMap<String, String> params = new HashMap<String, String>();
		// The user id comes from preferences and is an empty string when none is stored.
		params.put("userid", PreferenceUtils.getPrefString(this, "userId", ""));
		// Only the names are sent; the province, city and county codes picked in the dialog are
		// kept in fields but not put in the request.
		params.put("province", provinceName);
		params.put("city", cityName);
		params.put("district", districtName);
		params.put("address", address.getText().toString());
		params.put("phone", contactPhone.getText().toString());
		params.put("name", contactName.getText().toString());
		params.put("fixphone", fixedPhone.getText().toString());

		AsyncHttpUtils.loadData(this, "http://www.market-service.example:30153/auction_v1/checklocation",
				params, new ValidateCallback() {

			@Override
			public void success(String content) {
				// If Gson throws, mresult stays null and no result dialog is shown.
				SubmitAddressResult mresult = null;
				try {
					mresult = TempData.getGson().fromJson(content, SubmitAddressResult.class);
				}
				catch (Exception e) {
					e.printStackTrace();
				}
				finally {
					if (mresult != null) {
						dialogDismiss();

						// On success the dialog cannot be cancelled and its button sets RESULT_OK
						// and finishes. On failure it can be cancelled, and its button has no
						// listener, so it only closes the dialog and the form stays open for
						// edits.
						new AlertDialog.Builder(
								MarketLocationCheckActivity.this)
								.setMessage(mresult.msg).setCancelable(!mresult.success)
								.setPositiveButton("确认", mresult.success ? new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										setResult(RESULT_OK);
										finish();
									}
								} : null).show();
					}

				}
			}

			@Override
			public void loginInvalid(String errMsg) {
				// The progress dialog is only closed; no message is shown.
				dialogDismiss();
			}

			@Override
			public void failure(String errMsg) {
				dialogDismiss();
			}
		});
	}

	/**
	 * Shape Gson maps the reply onto: msg is shown to the user, and success picks the finishing or
	 * retry path.
	 */
	class SubmitAddressResult {
		String msg;
		boolean success;
	}

}
