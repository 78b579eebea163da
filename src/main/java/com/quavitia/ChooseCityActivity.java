/*
 * Lets the user pick a city in two steps. The left list shows each province entry of the city data
 * from DataSource, and tapping one fills the right list with that entry's cities. Selection is
 * kept in each City's isClick field, which the left adapter reads to colour the chosen row. The
 * adapters hold the same list objects the activity changes, so clearing and refilling names and
 * then calling notifyDataSetChanged is enough to redraw. Tapping a city returns the province key
 * joined with the city name as the "name" extra and finishes.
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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.quavitia.protocol.BaseCityProcotol;
import com.quavitia.util.DataSource;

import java.util.ArrayList;
import java.util.List;

public class ChooseCityActivity extends BaseActivity {

    private ListView typeListView;
    private ListView nameListView;

    private List<String> names;
    private List<BaseCityProcotol.City> types;

    private BaseCityProcotol baseCityProcotol;
    private TypeAdapter typeAdapter;
    private MyAdapter nameAdapter;

    /**
     * Key of the province last tapped; it is prefixed to the chosen city name in the result.
     */
    private String province;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pet_type);

        initViews();
    }


    private void initViews() {
        setTopBackListener();
        setTopTitle("请选择城市");
        typeListView = (ListView) findViewById(R.id.type_listview);
        nameListView = (ListView) findViewById(R.id.name_listview);

        baseCityProcotol = DataSource.getBaseCityProcotol(this);
        names = new ArrayList<String>();
        types = new ArrayList<BaseCityProcotol.City>();

        if(baseCityProcotol != null && baseCityProcotol.dict != null) {
            // types copies the list but shares the City objects, so isClick changes made through
            // dict show in typeAdapter.
            types.addAll(baseCityProcotol.dict);
        }

        typeAdapter = new TypeAdapter(types);
        typeListView.setAdapter(typeAdapter);
        nameAdapter = new MyAdapter(names);
        nameListView.setAdapter(nameAdapter);

        typeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position is checked against the dict size before any list is touched.
                if(baseCityProcotol != null && baseCityProcotol.dict != null && position < baseCityProcotol.dict.size()) {
                    names.clear();

                    int count = baseCityProcotol.dict.size();
                    // Only the tapped entry is marked, so exactly one row is highlighted.
                    for(int i = 0; i< count; i++){
                        if(i == position){
                            baseCityProcotol.dict.get(i).isClick = true;
                        }else{
                            baseCityProcotol.dict.get(i).isClick = false;
                        }
                    }

                    BaseCityProcotol.City city = baseCityProcotol.dict.get(position);
                    if(city != null)
                        names.addAll(city.array);

                    province = baseCityProcotol.dict.get(position).key;

                    typeAdapter.notifyDataSetChanged();
                    nameAdapter.notifyDataSetChanged();
                }
            }
        });
        // Selects the first province at start so the city list is not empty; with no data the size
        // check skips it.
        typeListView.performItemClick(null, 0, 0);

        nameListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Empty city names are ignored; otherwise the result is province + city, e.g. key
                // X and city Y give XY.
                String city = (String) parent.getItemAtPosition(position);
                if(!TextUtils.isEmpty(city)){
                    Intent data = new Intent();
                    data.putExtra("name", province+city);
                    setResult(RESULT_OK, data);
                    finish();
                }
            }
        });
    }


    /**
     * Left list adapter over the City entries, showing each entry's key.
     */
    class TypeAdapter extends BaseAdapter{

        private List<BaseCityProcotol.City> list;

        public TypeAdapter(List<BaseCityProcotol.City> list){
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
            Holder holder;
            if(convertView == null){
                holder = new Holder();
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_pet_type, null);
                holder.layout = (LinearLayout) convertView.findViewById(R.id.pet_type_item_layout);
                holder.nameTv = (TextView) convertView.findViewById(R.id.pet_type_name_textview);
                convertView.setTag(holder);
            }else{
                holder = (Holder) convertView.getTag();
            }
            // Background and text colour are set on every bind because rows are reused; the purple
            // text marks the selected province.
            holder.layout.setBackgroundColor(getResources().getColor(R.color.white));
            BaseCityProcotol.City city = (BaseCityProcotol.City) getItem(position);
            if(city != null){
                holder.nameTv.setText(city.key);
                if(city.isClick){
                    holder.nameTv.setTextColor(getResources().getColor(R.color.purple_886dae));
                }else{
                    holder.nameTv.setTextColor(getResources().getColor(R.color.black_666666));
                }
            }
            return convertView;
        }
    }

    /**
     * Right list adapter over the city names of the selected province, drawn on a light grey
     * background with the same row layout.
     */
    class MyAdapter extends BaseAdapter{

        private List<String> list;

        public MyAdapter(List<String> list){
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
            Holder holder;
            if(convertView == null){
                holder = new Holder();
                convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_pet_type, null);
                holder.layout = (LinearLayout) convertView.findViewById(R.id.pet_type_item_layout);
                holder.nameTv = (TextView) convertView.findViewById(R.id.pet_type_name_textview);
                convertView.setTag(holder);
            }else{
                holder = (Holder) convertView.getTag();
            }
            holder.layout.setBackgroundColor(getResources().getColor(R.color.black_f2f2f2));
            String name = (String) getItem(position);
            if(!TextUtils.isEmpty(name)){
                holder.nameTv.setText(name);
            }

            return convertView;
        }
    }

    /**
     * View holder shared by both adapters, stored in each row's tag so reused rows skip
     * findViewById.
     */
    static class Holder{
        LinearLayout layout;
        TextView nameTv;
    }

}
