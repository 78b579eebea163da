/*
 * Lists one pet's album posts, reading the pet id and type from the fragment arguments. Each
 * `onResume` asks the `petphoto` endpoint for the posts. A successful reply replaces the list and
 * sets a new `AlbumAdapter`, and a text view is shown while the list is empty. Each row shows the
 * post's day and month, its URL-decoded text and either its first picture or a placeholder;
 * tapping a row opens the post detail screen.
 */
package com.quavitia.newpetfile;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavitia.R;
import com.quavitia.newpetcircle.activity.PostDetailActivity;
import com.quavitia.util.PreferenceUtils;
import com.quavitia.util.TempData;
import com.quavitia.util.http.AsyncHttpUtils;
import com.quavitia.util.http.callback.ValidateCallback;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class PetFileAlbumFragment extends Fragment {
	private ListView pet_file_lv;
	private AlbumAdapter adapter;
	private List<PetFileAlbumEntity> list;
	private TextView tv;
	/**
	 * `petid` selects whose posts are loaded; `petType` is passed on unchanged to the post detail
	 * screen.
	 */
	private String petid;
	private int petType;

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// Inflated without a parent, so layout parameters from the root of the item layout are not
		// applied against a container.
		View view = inflater.inflate(R.layout.fragment_pet_file_album_, null);
		Bundle bundle = getArguments();
		// The fragment must be created with arguments holding `petid` and `petType`, otherwise
		// `bundle` is null here.
		petid = bundle.getString("petid");
		petType = bundle.getInt("petType");
		PreferenceUtils.getPrefString(getContext(), "userId", "");
		init(view);
		return view;

	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloads on every resume, so changes made in the post detail screen show on return.
		getlist();
	}

	private void init(View view) {
		list = new ArrayList<>();
		pet_file_lv = (ListView) view.findViewById(R.id.pet_file_lv);
		pet_file_lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// No header or footer is added, so the click position indexes `list` directly.
				Intent i = new Intent(getContext(), PostDetailActivity.class);
				i.putExtra("postId", list.get(position).postId);
				i.putExtra("petType", petType);
				startActivity(i);
			}
		});
		tv = (TextView) view.findViewById(R.id.tv);
	}


	//获取宠物相册列表
	private void getlist() {
		HashMap<String, String> map = new HashMap<>();
		// The only request parameter is the pet id; no user id is sent.
		map.put("petId", petid);
		AsyncHttpUtils.loadData(getContext(), "http://api.app.example:30154/post/petphoto", map, new ValidateCallback() {
			@Override
			public void loginInvalid(String message) {

			}

			@Override
			public void failure(String message) {

			}

			@Override
			public void success(String content) {
				Model root = null;
				try {
					// Parse errors are caught and printed, so `root` stays null and the `finally`
					// block still runs.
					root = TempData.getGson().fromJson(content, Model.class);

				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// The list is replaced only when a non-null `data` is parsed; otherwise the
					// previous entries stay.
					if (root != null && root.data != null) {
						list.clear();
						list.addAll(root.data);
						adapter = new AlbumAdapter(list, getContext());
						pet_file_lv.setAdapter(adapter);
					}

					// The empty-state text follows the list size after the update, including when
					// the parse failed and the earlier list was kept.
					if (list.size() > 0) {
						tv.setVisibility(View.GONE);
					} else {
						tv.setVisibility(View.VISIBLE);
					}
				}
			}
		});


	}

	/**
	 * Maps a two-digit month string to its Chinese label, for example `07` to 七月; anything other
	 * than `01` to `12` gives null, which leaves the month view blank.
	 */
	private String Month(String m) {
		if (m.equals("02")) {
			return "二月";
		} else if (m.equals("01")) {
			return "一月";
		} else if (m.equals("03")) {
			return "三月";
		} else if (m.equals("04")) {
			return "四月";
		} else if (m.equals("05")) {
			return "五月";
		} else if (m.equals("06")) {
			return "六月";
		} else if (m.equals("07")) {
			return "七月";
		} else if (m.equals("08")) {
			return "八月";
		} else if (m.equals("09")) {
			return "九月";
		} else if (m.equals("10")) {
			return "十月";
		} else if (m.equals("11")) {
			return "十一";
		} else if (m.equals("12")) {
			return "十二";
		}
		return null;

	}

	class AlbumAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		private List<PetFileAlbumEntity> list;
		private Context context;

		public AlbumAdapter(List<PetFileAlbumEntity> list, Context context) {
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
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// The entity is read before the holder is set up, since both branches below need its
			// date, text and pictures.
			final PetFileAlbumEntity albumEntity = list.get(position);
			Holder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.item_album, null);

				holder = new Holder();
				holder.iv_pet = (ImageView) convertView.findViewById(R.id.iv_pet);
				holder.time_day = (TextView) convertView.findViewById(R.id.time_day);
				holder.time_month = (TextView) convertView.findViewById(R.id.time_month);
				holder.tv_content = (TextView) convertView.findViewById(R.id.tv_content);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			// createdate 形如 yyyy-MM-dd HH:mm:ss
			String date = (String) albumEntity.createdate.subSequence(0, 10);
			// In the ten-character `yyyy-MM-dd` prefix, indices 8 to 9 hold the day and 5 to 6 the
			// month; `createdate` must be at least ten characters long.
			String d = date.substring(8, 10);
			String m = date.substring(5, 7);

			// Picture posts with at least one URL show their first picture; because `&&`
			// short-circuits, `picUrl` is read only when `postType` is 1 and must then be
			// non-null.
			if (albumEntity.postType == 1 && albumEntity.picUrl.size() > 0) {

				String imp = albumEntity.picUrl.get(0);
				holder.time_day.setText(d);
				ImageLoader.getInstance().displayImage(imp, holder.iv_pet, TempData.getUserHeadDisplayImageOptions());
				String decodeStr = null;
				try {
					decodeStr = URLDecoder.decode(albumEntity.text, "UTF-8");
					holder.tv_content.setText(decodeStr);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				String month = Month(m);
				holder.time_month.setText(month);

			} else {
				holder.time_day.setText(d);
				// Other posts, including picture posts with an empty URL list, get the `display`
				// placeholder, which also clears any image left in a recycled row.
				holder.iv_pet.setImageResource(R.drawable.display);
				String decodeStr = null;
				try {
					decodeStr = URLDecoder.decode(albumEntity.text, "UTF-8");
					holder.tv_content.setText(decodeStr);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				String month = Month(m);
				holder.time_month.setText(month);
			}
			return convertView;
		}
	}

	/**
	 * Cached child views of one album row, stored as the row's tag.
	 */
	class Holder {
		ImageView iv_pet;
		TextView time_day;
		TextView time_month;
		TextView tv_content;
	}

	/**
	 * Gson target for the album response; only `data` is used.
	 */
	class Model {
		public String msg;
		public List<PetFileAlbumEntity> data;
	}


}
