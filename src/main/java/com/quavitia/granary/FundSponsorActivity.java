/*
 * Shows the sponsorship fund screen: the total fund amount and a list of pets returned for the
 * user id stored in preferences. onCreate calls init before data because the request callback
 * writes to the views and to the slist collection that init creates. The response is parsed with
 * Gson into StrayDetailsModel, its total is shown in grams, and its data is copied into slist,
 * which StrayPetAdapter shares by reference to render each row. A help label opens a dialog
 * explaining how the fund may be used.
 */
package com.quavitia.granary;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavitia.BaseActivity;
import com.quavitia.R;
import com.quavitia.newpetfile.entity.StaryPetEntity;
import com.quavitia.util.PreferenceUtils;
import com.quavitia.util.TempData;
import com.quavitia.util.http.AsyncHttpUtils;
import com.quavitia.util.http.callback.ValidateCallback;
import com.quavitia.view.CircleImageView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 資金贊助
 * 
 */
public class FundSponsorActivity extends BaseActivity {

	private TextView tv_msg_none;// 列表为空显示的textView
	/**
	 * Shows the fund total as a whole number followed by g.
	 */
	private TextView tv_number;
	private TextView tv_help;// 助养基金提示的dailog
	private ListView lv_sponsor;// 列表
	private List<StaryPetEntity> slist;// 数据源
	private StrayPetAdapter strayadapter;// 数据适配器
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_fund_sponsor);
		init();
		data();
	}
	private void data() {
		String userId = PreferenceUtils
				.getPrefString(FundSponsorActivity.this, "userId", "");
		// 获取网络数据
				HashMap<String, String> map = new HashMap<String, String>();
				map.put("userid", userId);
				map.put("type", "2");
						AsyncHttpUtils.loadData(FundSponsorActivity.this, "http://www.server.example:30154/pet/mypetlist",
								map, new ValidateCallback() {

									@Override
									public void success(String content) {
										// Stays null when Gson throws on malformed content, so the
										// next check treats that the same as a missing reply.
										StrayDetailsModel sdm = null;
										try{
											sdm = TempData.getGson().fromJson(content,
													StrayDetailsModel.class);
										} catch (RuntimeException e) {
										}
										// Nothing is shown unless both total and msg are present;
										// intValue drops the fraction, so a total of 12.7 is shown
										// as 12g.
										if (sdm != null && sdm.total != null && sdm.msg != null) {
											tv_number.setText(sdm.total.intValue()+"g");
											// When msg equals this exact server text, the list and
											// the empty label are left as they were.
											if (!sdm.msg.equals("查询到用户没有宠物")) {
												//设置数据适配器
												slist.clear();
												slist
												.addAll(sdm.data);
											// A new adapter is built over the same slist on each
											// load, so the list view always reflects the freshly
											// copied data.
											strayadapter = new StrayPetAdapter(slist,
													FundSponsorActivity.this);
											lv_sponsor.setAdapter(strayadapter);
											// The empty-list label is shown only when the copied
											// data has no entries.
											if (slist.size()>0) {
												tv_msg_none.setVisibility(View.GONE);
											}else {
												tv_msg_none.setVisibility(View.VISIBLE);
											}
											}
										}
									}

									@Override
									public void loginInvalid(String resStr) {

									}

									@Override
									public void failure(String failure) {

									}

								});
						
		
	}
	private void init() {
		setTopBackListener();
		setTopTitle("助养基金");
		tv_msg_none = (TextView) findViewById(R.id.tv_msg_none);
		tv_number=(TextView) findViewById(R.id.tv_number);
		tv_help = (TextView) findViewById(R.id.tv_help);
		lv_sponsor = (ListView) findViewById(R.id.lv_sponsor);
		// The footer is added here, before the data callback sets any adapter; older Android
		// versions accept ListView footers only before setAdapter.
		lv_sponsor.addFooterView(LayoutInflater.from(this).inflate(
				R.layout.item_fsa_bottom, null));
		//助养基金问号提示dailog
		tv_help = (TextView) findViewById(R.id.tv_help);
		tv_help.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
						FundSponsorActivity.this);
				alertDialogBuilder
						.setMessage("您助养的萌宠若是收到了爱心人士馈赠的助养金，则您可以随时使用助养金为它购买宠物食品（仅限在万能胶囊中购物），助养金不可提现，萌宠若被成功领养之后，助养金将跟随萌宠转移至领养者粮仓内。您也就无权再使用它的助养金了。领养者则可以使用它的助养金为它购买万能胶囊中的所有产品。")
						.setPositiveButton("确定", new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								
							}
						});
				// The positive button's handler is empty, because AlertDialog buttons dismiss the
				// dialog on their own.
				alertDialogBuilder.show();
			}
		});
		// Created at the end of init, before data runs, since the success callback clears and
		// fills it.
		slist = new ArrayList<StaryPetEntity>();
	}
//数据适配器
	class StrayPetAdapter extends BaseAdapter {
		private Context context;
		private LayoutInflater inflater;
		private List<StaryPetEntity> list;

		public StrayPetAdapter(List<StaryPetEntity> list, Context context) {
			super();
			this.list = list;
			this.context = context;
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return list.size();
		}

		@Override
		public Object getItem(int position) {
			return list.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Positions double as ids, so an id follows the row's place in the list rather than
			// the pet.
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			StrayHolder holder = null;
			// A row is inflated only when no recycled view is offered; the holder stored as the
			// tag saves repeated findViewById calls when a row is reused.
			if (convertView == null) {
				holder = new StrayHolder();
				convertView = inflater.inflate(R.layout.item_fund_sponsor, null);
				holder.iv_erson = (CircleImageView) convertView
						.findViewById(R.id.iv_erson);
				holder.tv_stray_pet_name = (TextView) convertView
						.findViewById(R.id.tv_stray_pet_name);
				holder.tv_stray_pet_type=(TextView)convertView.findViewById(R.id.tv_stray_pet_type);
				holder.number=(TextView)convertView.findViewById(R.id.number);
				convertView.setTag(holder);
			} else {
				holder = (StrayHolder) convertView.getTag();
			}
			StaryPetEntity enity = (StaryPetEntity) getItem(position);
			// The image loads asynchronously into the circle view using the shared user-head
			// display options.
			ImageLoader.getInstance().displayImage(enity.peticon,
					holder.iv_erson,
					TempData.getUserHeadDisplayImageOptions());
			// The name view is filled from savetype and the type view from position, as the entity
			// fields are named.
			holder.tv_stray_pet_name.setText(enity.savetype);
			holder.tv_stray_pet_type.setText(enity.position);
			// The price is truncated to an int, so 3.9 is shown as 3g.
			holder.number.setText(enity.price.intValue()+"g");
			return convertView;
		}
	}

	class StrayHolder {
		CircleImageView iv_erson;
		TextView tv_stray_pet_name;
		TextView tv_stray_pet_type;
		TextView number;
	}
	/**
	 * Gson target for the mypetlist reply; each field is filled from the JSON key of the same
	 * name, and an absent key leaves its field null or false.
	 */
	class StrayDetailsModel {
        public boolean success;
        public BigDecimal total;
        public String msg;
        public List<StaryPetEntity> data;
}
}
