/*
 * Lets the user build a list of up to five pets for the current auction, kept in a local PetDao
 * table, and then publish them to the server one at a time. The screen starts on the empty layout.
 * Each time an add or edit screen returns RESULT_OK, the list is reloaded from PetDao and the
 * populated or empty layout is chosen by its size. Publishing sends the pet at petPosition, and
 * each successful response advances petPosition and sends the next pet. After the last pet,
 * PublishUnderReviewActivity opens, and its OK result updates PetDao and finishes this screen with
 * RESULT_OK.
 */
package com.quavitia.market.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.quavitia.BaseActivity;
import com.quavitia.QuarterApplication;
import com.quavitia.R;
import com.quavitia.granary.GranaryActivity;
import com.quavitia.market.adapter.PublishPetListAdapter;
import com.quavitia.market.database.PetDao;
import com.quavitia.protocol.AuctionProtocol;
import com.quavitia.util.PreferenceUtils;
import com.quavitia.util.TempData;
import com.quavitia.util.http.AsyncHttpUtils;
import com.quavitia.util.http.callback.ValidateCallback;
import com.umeng.socialize.utils.Log;

import java.util.HashMap;
import java.util.List;

/**
 * Row actions from the adapter arrive through onClick(PetDataProtocol, int), and submitNewPet
 * passes this object as the HTTP callback, so success and failure drive the publish sequence.
 */
public class PublishPetListActivity extends BaseActivity implements PublishPetListAdapter.ClickListener ,ValidateCallback{

	private Context ctx = this;

	private RecyclerView.LayoutManager layoutManager;
	private RecyclerView publishPetList;
	private TextView btnAddPet;
	private TextView btnPublish;
	private TextView btnAddMore;

	private PublishPetListAdapter adapter;

	private String auctionId;
	private List<AuctionProtocol.PetDataProtocol> petDataProtocolList;

	/**
	 * Request codes that onActivityResult switches on; 500 is used inline for the review screen.
	 */
	private static final int MODIFY_PET_DATA = 300;
	private static final int ADD_PET_DATA = 302;

	private PetDao petDao;
	private String userid;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Both values default to an empty string when the preference is missing, and both are sent
		// with every submitted pet.
		auctionId = PreferenceUtils.getPrefString(ctx, "current_aid", "");
		userid = PreferenceUtils.getPrefString(ctx, "userId", "");
		petDao = new PetDao(PublishPetListActivity.this);

		// The empty layout is always shown first, even if PetDao already holds rows; the list only
		// appears after a child screen returns RESULT_OK.
		setContentView(R.layout.activity_publish_pet_list_empty);
		initEmptyViews();

		// Paired with removeActivity in onDestroy.
		QuarterApplication.getInstance().addActivity(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		QuarterApplication.getInstance().removeActivity(this);
	}

	/**
	 * Must run after setContentView(activity_publish_pet_list), because it binds views from that
	 * layout, and after petDataProtocolList has been loaded, because it is handed to the adapter.
	 */
	private void initViews() {
		setTopBackListener();
		setTopTitle("宠物列表");
		// load local petDB data, show recyclerview
		publishPetList = (RecyclerView) findViewById(R.id.publish_pet_list);

		layoutManager = new LinearLayoutManager(ctx);
		publishPetList.setLayoutManager(layoutManager);
		// Both branches end with a fresh adapter over the current list, so rows reflect the latest
		// PetDao query.
		if (adapter == null) {
			adapter = new PublishPetListAdapter(petDataProtocolList, this);
		} else {
			adapter = null;
			adapter = new PublishPetListAdapter(petDataProtocolList, this);
			publishPetList.setAdapter(adapter);
			adapter.notifyDataSetChanged();
		}
		publishPetList.setAdapter(adapter);
		publishPetList.setHasFixedSize(true);

		btnAddMore = (TextView) findViewById(R.id.btn_add_more);
		btnAddMore.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Both buttons are disabled against repeat taps; they are enabled again on the
				// limit branch, on a non-OK child result or on a failed submit.
				btnPublish.setEnabled(false);
				btnAddMore.setEnabled(false);

				// at most 5 pets per auction
				if (petDataProtocolList.size() >= 5) {
					btnPublish.setEnabled(true);
					btnAddMore.setEnabled(true);
					new AlertDialog.Builder(ctx).setMessage("每个拍卖最多5个宠物")
							.setPositiveButton("确认", null).show();
				} else {
					Intent intent = new Intent(ctx, PublishPetDataActivity.class);
					intent.putExtra("auctionId", auctionId);
					// actionTag 1 opens the data screen for adding and 3 for editing; only this
					// add path passes auctionId.
					intent.putExtra("actionTag", 1);
					startActivityForResult(intent, ADD_PET_DATA);
				}

			}
		});

		btnPublish = (TextView) findViewById(R.id.btn_save_pet);
		btnPublish.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new android.app.AlertDialog.Builder(ctx).setTitle("发布拍卖")
						.setMessage("是否确认发布").setPositiveButton("确认", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						btnPublish.setEnabled(false);
						btnAddMore.setEnabled(false);
						// petPosition survives across taps and only grows on a successful submit,
						// so after a failure publishing resumes at the pet that failed. If every
						// pet was already sent, the review screen opens directly.
						if (petPosition < petDataProtocolList.size()) {
							submitNewPet(petPosition);
						} else {
							startActivityForResult(new Intent(ctx, PublishUnderReviewActivity.class), 500);
						}
					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				}).show();
			}
		});

	}

	/**
	 * Index of the next pet to submit; it starts at 0 and is only incremented in success.
	 */
	private int petPosition = 0;
	private void initEmptyViews() {
		setTopBackListener();
		setTopTitle("宠物列表");

		// On the empty layout only the add button is bound, so btnPublish and btnAddMore stay null
		// until initViews runs.
		btnAddPet = (TextView) findViewById(R.id.btn_add_pet);
		btnAddPet.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ctx, PublishPetDataActivity.class);
				intent.putExtra("actionTag", 1);
				startActivityForResult(intent, ADD_PET_DATA);
			}
		});
	}

	@Override
	public void onClick(AuctionProtocol.PetDataProtocol petData, int actionId) {
		switch (actionId) {
		// Action 301 deletes the row and re-queries PetDao instead of editing the list in memory;
		// if nothing is left, the screen drops back to the empty layout.
		case 301:
			// delete the pet and refresh the list
			Log.d("debug", "petDataProtocolList.size() --> " + petDataProtocolList.size());
			petDao.delete(petData.id);
			petDataProtocolList = petDao.query(null, null);
			Log.d("debug", "petDataProtocolList.size() --> " + petDataProtocolList.size());
			if (petDataProtocolList.size() > 0) {
				if (adapter == null) {
					adapter = new PublishPetListAdapter(petDataProtocolList, this);
				} else {
					adapter = null;
					adapter = new PublishPetListAdapter(petDataProtocolList, this);
					publishPetList.setAdapter(adapter);
					adapter.notifyDataSetChanged();
				}
				publishPetList.setAdapter(adapter);
			} else {
				setContentView(R.layout.activity_publish_pet_list_empty);
				initEmptyViews();
			}

			break;
		// Action 300 opens the data screen in edit mode with the row id; its result is handled
		// under MODIFY_PET_DATA.
		case 300:
			// modify the pet data
			Intent intent = new Intent(ctx, PublishPetDataActivity.class);
			intent.putExtra("actionTag", 3);
			intent.putExtra("_id", petData.id);
			startActivityForResult(intent, MODIFY_PET_DATA);
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == RESULT_OK) {

			switch (requestCode) {
			case MODIFY_PET_DATA:
				// Add and edit results are handled the same way: reload all rows with no filter
				// arguments, then rebuild the matching layout.
				petDataProtocolList = petDao.query(null, null);
				if (petDataProtocolList.size() > 0) {
					setContentView(R.layout.activity_publish_pet_list);
					initViews();
				} else {
					setContentView(R.layout.activity_publish_pet_list_empty);
					initEmptyViews();
				}
				break;
			case ADD_PET_DATA:
				petDataProtocolList = petDao.query(null, null);
				if (petDataProtocolList.size() > 0) {
					setContentView(R.layout.activity_publish_pet_list);
					initViews();
				} else {
					setContentView(R.layout.activity_publish_pet_list_empty);
					initEmptyViews();
				}
				break;
			// The review screen returned OK, so petDao.updateDb runs before reporting RESULT_OK to
			// the caller and closing.
			case 500:
				petDao.updateDb();
				setResult(RESULT_OK);
				finish();
				break;
		}
		} else if (btnPublish != null && btnAddMore != null) {
			btnPublish.setEnabled(true);
			btnAddMore.setEnabled(true);
		}
	}

	/**
	 * Builds the form for the pet at position and posts it asynchronously; the response comes back
	 * to success or failure on this activity.
	 */
	private void submitNewPet(int position) {
		AuctionProtocol.PetDataProtocol pet = petDataProtocolList.get(position);
		HashMap<String, String> params = new HashMap<String, String>();

		params.put("userid", userid);
		params.put("auctionid", auctionId);
		params.put("cfa", String.valueOf(pet.cfa));
		// The certificate picture is only sent when cfa is 1, and the vaccine picture the same way
		// when vaccine is 1.
		if (pet.cfa == 1) {
			params.put("cfapic", pet.cfaPic);
		}

		params.put("healthstatus", String.valueOf(pet.healthState));
		params.put("petage", pet.petAge);
		params.put("gender", String.valueOf(pet.petSex));

		params.put("peticon", pet.petIcon);
		params.put("startprice", pet.startPrice);
		params.put("stepprice", pet.stepPrice);

		params.put("vaccine", String.valueOf(pet.vaccine));
		if (pet.vaccine == 1) {
			params.put("vaccinepic", pet.vaccinePic);
		}

		params.put("pic", pet.pic);
		params.put("vediourl", pet.videoUrl);
		params.put("webUrl", pet.web);

		String url = "http://www.market-server.example:30153/auction_v1/newpet";
		AsyncHttpUtils.loadData(ctx, url, params, this);
	}


	@Override
	public void loginInvalid(String content) {

	}

	/**
	 * Re-enables the buttons; petPosition is left as it was, so the next publish retries the same
	 * pet.
	 */
	@Override
	public void failure(String content) {
		btnAddMore.setEnabled(true);
		btnPublish.setEnabled(true);
	}

	class SubmitResult {
		String msg;
		boolean success;
	}

	@Override
	public void success(String content) {
		SubmitResult result = TempData.getGson().fromJson(content, SubmitResult.class);
		// Any response that parses to a non-null object counts as accepted and moves on to the
		// next pet.
		if (result != null) {
			// submit the next pet, or go to review once all are submitted
			petPosition++;
			if (petPosition < petDataProtocolList.size()) {
				submitNewPet(petPosition);
			} else {
				startActivityForResult(new Intent(ctx, PublishUnderReviewActivity.class), 500);
			}
		} else {
			btnAddMore.setEnabled(true);
			btnPublish.setEnabled(true);
		}
	}

	class PayDepositResult {
		String msg;
		boolean success;
	}

	private void payDeposit() {
		String PAY_URL = "http://www.market-server.example:30153/auction_v1/pay";
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("userid", userid);
		params.put("auctionid", "JqQnqgNTR4a5m8PC7tWMWw");
		params.put("division", "1");
		AsyncHttpUtils.loadData(ctx, PAY_URL, params, new ValidateCallback() {

			@Override
			public void loginInvalid(String content) {

			}

			@Override
			public void failure(String content) {
				new AlertDialog.Builder(ctx).setMessage(content)
						.setPositiveButton("确认", null);
				btnPublish.setEnabled(true);

				startActivity(new Intent(ctx, GranaryActivity.class));
			}

			@Override
			public void success(String content) {
				PayDepositResult result = TempData.getGson().fromJson(content, PayDepositResult.class);
				if (result != null) {
					btnPublish.setEnabled(true);

					setResult(RESULT_OK);
					finish();
				}
			}
		});
	}

}
