/*
 * Shows a two-column picker: the left list holds categories loaded from DataSource, the right list
 * holds the names in the tapped category, and tapping a name returns it to the caller. Both
 * adapters wrap lists owned by the activity. The click handler changes those lists and the isClick
 * flags on the category objects, then calls notifyDataSetChanged to redraw. The first category is
 * selected in code once the left listener is in place. The result Intent carries the selected
 * category's key as "type" and the tapped name as "name".
 */
package com.quavitia;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.quavitia.protocol.PetTypeProtocol;
import com.quavitia.util.DataSource;

import java.util.ArrayList;
import java.util.List;

/**
 * @Describe: PetTypeActivity.java
 * @Function: 选择宠物品种
 */
public class PetTypeActivity extends BaseActivity {

	private ListView typeListView;
	private ListView nameListView;
	private TypeAdapter typeAdapter;
	private MyAdapter nameAdapter;
	private List<PetTypeProtocol.Type> types;   //存储种类key
	private List<String> names;
	private PetTypeProtocol petTypeProtocol;
	/**
	 * Category last selected on the left; its key is returned with the chosen name, so it must be
	 * set before any right-hand click.
	 */
	private PetTypeProtocol.Type type;
	private int tag = -1;  //-1表示品种  1表示职业
	private int leftPos = 0;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pet_type);
		initViews();
	}
	
	private void initViews() {
		// The caller's "tag" extra picks both the title and the data set; when the extra is absent
		// the default -1 selects pet breeds.
		tag = getIntent().getIntExtra("tag", -1);
		setTopBackListener();   //返回键
		switch (tag) {
		case -1:
		case -2:
			setTopTitle("请选择宠物品种");
			break;
		case 1:
			setTopTitle("请选择职业");
			break;
		}
		typeListView = (ListView) findViewById(R.id.type_listview);
		nameListView = (ListView) findViewById(R.id.name_listview);
		// Only tag -1 loads DataSource.getPetTypes; every other value, including -2, loads
		// DataSource.getZhiye.
		if (tag == -1) {  //获取宠物品种
			petTypeProtocol = DataSource.getPetTypes(this);
		} else {
			petTypeProtocol = DataSource.getZhiye(this);
		}
		names = new ArrayList<String>();
		// types is a separate list holding the same Type objects as dict, so isClick flags set
		// through dict are seen by TypeAdapter.
		types = new ArrayList<PetTypeProtocol.Type>();

		if (petTypeProtocol != null && petTypeProtocol.dict != null) {
			types.addAll(petTypeProtocol.dict);
		}

		typeAdapter = new TypeAdapter(types);  //绑定左边的adapter
		typeListView.setAdapter(typeAdapter);
		
		nameAdapter = new MyAdapter(names);  //绑定右边的adapter
		nameListView.setAdapter(nameAdapter);
		
		//左边类别的监听
		typeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (petTypeProtocol != null && petTypeProtocol.dict != null) {
					// names is the same list MyAdapter reads, so clearing and refilling it and
					// then notifying the adapter replaces the right column in place.
					names.clear();
					// Exactly one category ends up with isClick true, and TypeAdapter uses that
					// flag to highlight the row and show its arrow.
					for (int i = 0, size = petTypeProtocol.dict.size(); i < size; i++) {
						if (i == position) {
							petTypeProtocol.dict.get(i).isClick = true;
						} else {
							petTypeProtocol.dict.get(i).isClick = false;
						}
					}
					leftPos = position;
					type = petTypeProtocol.dict.get(leftPos);
					if (type != null) {
						names.addAll(type.array);   //list得到对应的成员变量（动物名称）
					}
					typeAdapter.notifyDataSetChanged();  //刷新视图
					nameAdapter.notifyDataSetChanged();
				}
			}
		});
		
		// Fires the listener above for position 0, so the first category is highlighted and its
		// names are shown on entry. It must run after setOnItemClickListener, or no handler
		// receives the click.
		typeListView.performItemClick(null, 0, 0);  //默认选中第一个
		
		//右边动物名字监听
		nameListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				String name = (String) parent.getItemAtPosition(position);
				if (!TextUtils.isEmpty(name)) {
					Intent intent = new Intent();
					intent.putExtra("type", type.key);
					intent.putExtra("name", name);
					// Returns RESULT_OK with the category key and name, then closes; an empty name
					// is ignored and the screen stays open.
					setResult(RESULT_OK, intent);
					finish();
				}
			}
		});
	}
	
	/**
	 * 
	 * @Describe: MyAdapter.java
	 * @Function: 名称adapter
	 */
	class MyAdapter extends BaseAdapter {
		private List<String> list;
		
		public MyAdapter(List<String> list) {
			this.list = list;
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
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder holder = null;
			// Rows are recycled through the Holder stored as the view tag; only layout and nameTv
			// are looked up because name rows have no arrow.
			if (convertView == null) {
				holder = new Holder();
				convertView = LayoutInflater.from(parent.getContext()).inflate(
						R.layout.item_pet_type, null);
				holder.layout = (LinearLayout) convertView
						.findViewById(R.id.pet_type_item_layout);
				holder.nameTv = (TextView) convertView
						.findViewById(R.id.pet_type_name_textview);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}

			// The right column is painted light grey, while TypeAdapter paints the left column
			// white.
			holder.layout.setBackgroundColor(getResources().getColor(
					R.color.black_f2f2f2));

			String str = (String) getItem(position);
			if (!TextUtils.isEmpty(str)) {
				holder.nameTv.setText(str);
			}
			return convertView;
		}

	}
	
	/**
	 * 
	 * @Describe: TypeAdapter.java
	 * @Function: 分类adapter
	 */
	class TypeAdapter extends BaseAdapter {
		
		private List<PetTypeProtocol.Type> list;
		
		public TypeAdapter(List<PetTypeProtocol.Type> list) {
			this.list = list;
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
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder holder = null;
			if (convertView == null) {
				holder = new Holder();
				convertView = LayoutInflater.from(parent.getContext()).inflate(
						R.layout.item_pet_type, null);
				holder.layout = (LinearLayout) convertView
						.findViewById(R.id.pet_type_item_layout);
				holder.nameTv = (TextView) convertView
						.findViewById(R.id.pet_type_name_textview);
				holder.icArrow = (ImageView) convertView
						.findViewById(R.id.ic_arrow);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}

			holder.layout.setBackgroundColor(getResources().getColor(
					R.color.white));

			PetTypeProtocol.Type type = (PetTypeProtocol.Type) getItem(position);
			if (type != null) {
				holder.nameTv.setText(type.key);
				// Colour and arrow visibility are set in both branches because a recycled row may
				// still show the highlighted state of another category.
				if (type.isClick) {
					holder.nameTv.setTextColor(getResources().getColor(R.color.purple_886dae));
					holder.icArrow.setVisibility(View.VISIBLE);
				} else {
					holder.nameTv.setTextColor(getResources().getColor(R.color.black_666666));
					holder.icArrow.setVisibility(View.GONE);
				}
			}
			return convertView;
		}

	}
	
	/**
	 * Shared by both adapters; icArrow stays null in rows built by MyAdapter.
	 */
	static class Holder {
		LinearLayout layout;  //总布局
		TextView nameTv;  //分类
		ImageView icArrow;  //小箭头
	}

}
