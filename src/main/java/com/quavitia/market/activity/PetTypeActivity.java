/*
 * Shows a two-pane pet picker: the left list holds species fetched over HTTP, and the right list
 * holds the divisions of the chosen species. Tapping a division returns that division to the
 * caller as the activity result and closes the screen. Each adapter draws from a list field that
 * the HTTP callbacks clear and refill in place. Selection lives in each species row's isClick
 * flag. A species tap fetches its divisions, and the division response then redraws both lists.
 */
package com.quavitia.market.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.quavitia.BaseActivity;
import com.quavitia.R;
import com.quavitia.util.TempData;
import com.quavitia.util.http.AsyncHttpUtils;
import com.quavitia.util.http.callback.ValidateCallback;
import com.umeng.socialize.utils.Log;

import java.util.ArrayList;
import java.util.List;

public class PetTypeActivity extends BaseActivity {
    /**
     * The activity itself, used as the context for HTTP calls and for the error dialog.
     */
    private Context ctx = this;
    private ListView typeListView, nameListView;
    private SpeciesAdapter speciesAdapter;
    private List<SpeciesData> speciesDataList;
    private DivisionAdapter divisionAdapter;
    private List<DivisionData> divisionDataList;
    /**
     * Stays -2 when the launching intent carries no "tag" extra; only that case sets the title
     * below.
     */
    private int tag = -2;
    /**
     * Built only when a division row is tapped and handed to setResult.
     */
    private Intent result;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pet_type);
        initViews();
    }

    private void initViews() {
        // The default value matches the field's initial value, so a missing extra keeps the check
        // below true.
        tag = getIntent().getIntExtra("tag", -2);
        setTopBackListener();
        if (tag == -2)
            setTopTitle("请选择宠物品种");

        typeListView = (ListView) findViewById(R.id.type_listview);
        nameListView = (ListView) findViewById(R.id.name_listview);

        // Each adapter keeps this same list instance, so the callbacks must change it in place
        // with clear/addAll rather than replace it, or the adapter would keep showing the old
        // data.
        speciesDataList = new ArrayList<>();
        speciesAdapter = new SpeciesAdapter(speciesDataList);
        typeListView.setAdapter(speciesAdapter);

        divisionDataList = new ArrayList<>();
        divisionAdapter = new DivisionAdapter(divisionDataList);
        nameListView.setAdapter(divisionAdapter);

        // Both requests are asynchronous and either may finish first. Divisions start with species
        // id 1 before the user has picked any species.
        getSpeciesList();
        getDivisionList(1);

        typeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            }
        });

        typeListView.performItemClick(null, 0, 0);

        nameListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Hands back the division's own species id, not a value read from the left pane's
                // selection.
                DivisionData divisionData = (DivisionData) parent.getItemAtPosition(position);
                if (divisionData != null) {
                    result = new Intent();
                    result.putExtra("species", divisionData.speciesid);
                    result.putExtra("division", divisionData.divisionid);
                    result.putExtra("name", divisionData.division);
                    // setResult must come before finish() for the caller to receive these extras.
                    setResult(RESULT_OK, result);
                    finish();
                }
            }
        });
    }

    /**
     * Binds species rows and handles taps through a click listener on each row's layout rather
     * than through the ListView's item listener.
     */
    class SpeciesAdapter extends BaseAdapter {
        private List<SpeciesData> list;

        public SpeciesAdapter(List<SpeciesData> list) {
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
            // Ids are just positions, which is enough because rows are never looked up by id.
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            Holder holder;
            if (convertView == null) {
                holder = new Holder();

                convertView = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.item_pet_type, null);

                holder.layout = (LinearLayout) convertView.findViewById(R.id.pet_type_item_layout);
                holder.nameTv = (TextView) convertView.findViewById(R.id.pet_type_name_textview);

                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }

            // Recycled views carry their previous state, so the background is reset on every bind.
            holder.layout.setBackgroundColor(getResources().getColor(R.color.white));
            final SpeciesData speciesData = (SpeciesData) getItem(position);
            if (speciesData != null) {
                // A new listener is set on every bind, so the captured position and speciesData
                // always match the row currently shown, even after recycling.
                holder.layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int size = speciesDataList.size();
                        // Tapping the already-selected species skips a repeat request; any other
                        // row fetches its divisions.
                        if (!speciesData.isClick)
                            getDivisionList(speciesData.speciesid);

                        // Leaves exactly one flag true. For example, tapping position 2 of four
                        // rows gives false, false, true, false. The adapter is not notified here;
                        // the highlight is redrawn when the division response calls
                        // speciesAdapter.notifyDataSetChanged.
                        for (int i = 0; i < size; i++) {
                            if (i == position)
                                speciesDataList.get(i).isClick = true;
                            else
                                speciesDataList.get(i).isClick = false;
                        }
                        Log.d("debug", "speciesid:" + speciesDataList.get(position).speciesid);
                    }
                });
                holder.nameTv.setText(speciesData.species);
                // The purple colour marks the selected species and grey marks the rest; Gson
                // leaves isClick false unless the JSON supplies it.
                if (speciesData.isClick)
                    holder.nameTv.setTextColor(getResources().getColor(R.color.purple_886dae));
                else
                    holder.nameTv.setTextColor(getResources().getColor(R.color.black_666666));
            }
            return convertView;
        }

    }

    /**
     * Binds division rows only; these rows keep no selection state, and taps go through
     * nameListView's item listener.
     */
    class DivisionAdapter extends BaseAdapter {
        private List<DivisionData> list;

        public DivisionAdapter(List<DivisionData> list) {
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
        public View getView(final int position, View convertView, ViewGroup parent) {
            Holder holder;
            if (convertView == null) {
                holder = new Holder();

                convertView = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.item_pet_type, null);

                holder.layout = (LinearLayout) convertView.findViewById(R.id.pet_type_item_layout);
                holder.nameTv = (TextView) convertView.findViewById(R.id.pet_type_name_textview);

                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }
            // Division rows always get the grey background, set again on each bind for recycled
            // views.
            holder.layout.setBackgroundColor(getResources().getColor(R.color.black_f2f2f2));
            DivisionData divisionData = (DivisionData) getItem(position);
            if (divisionData != null) {
                holder.nameTv.setText(divisionData.division);
            }
            return convertView;
        }

    }

    // ~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~接口请求~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~~

    class SpeciesData {

        int speciesid;
        String species;
        /**
         * Local UI state rather than server data; it drives both the text colour and the
         * skip-refetch check.
         */
        boolean isClick;
        int status;

    }

    /**
     * Gson fills this from the response body; only data is read, while msg and success are
     * ignored.
     */
    class SpeciesModel {

        String msg;
        boolean success;
        List<SpeciesData> data;

    }

    private void getSpeciesList() {
        // Login-invalid and failure responses are ignored here, so the species list simply stays
        // as it was.
        AsyncHttpUtils.loadData(ctx, "http://api.sample-host.example:30154/pet/species/1", null, new ValidateCallback() {
            @Override
            public void loginInvalid(String message) {

            }

            @Override
            public void failure(String message) {
            }

            @Override
            public void success(String content) {
                SpeciesModel speciesModel = null;
                try {
                    speciesModel = TempData.getGson().fromJson(content,
                            SpeciesModel.class);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // This runs even if parsing throws; the exception is caught and only printed.
                    // A null model, null data or empty data leaves the current list unchanged.
                    if (speciesModel != null && speciesModel.data != null
                            && speciesModel.data.size() > 0) {
                        speciesDataList.clear();
                        speciesDataList.addAll(speciesModel.data);
                        speciesAdapter.notifyDataSetChanged();
                    }

                }
            }
        });

    }

    /**
     * Gson maps these fields by name from each division entry in the response.
     */
    class DivisionData {

        int divisionid;
        int speciesid;
        String division;

    }

    class DivisionModel {

        String msg;
        boolean success;
        List<DivisionData> data;

    }

    /**
     * Replaces the right pane's contents with the divisions of the given species id.
     */
    private void getDivisionList(int species) {
        // The int is formatted as decimal by %s, so species 3 ends the path with "/3".
        String url = String.format("http://api.sample-host.example:30154/pet/division/%s", species);
        AsyncHttpUtils.loadData(ctx, url, null, new ValidateCallback() {
            @Override
            public void loginInvalid(String message) {

            }

            @Override
            public void failure(String message) {
                // Unlike the species request, a failed division request shows its message in a
                // dialog.
                new AlertDialog.Builder(ctx).setMessage(message)
                        .setPositiveButton("确认", null).show();

            }

            @Override
            public void success(String content) {
                DivisionModel divisionModel = null;
                try {
                    divisionModel = TempData.getGson().fromJson(content,
                            DivisionModel.class);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Empty or unparsable data keeps the previous division list on screen, so the
                    // old species' divisions stay visible.
                    if (divisionModel != null && divisionModel.data != null
                            && divisionModel.data.size() > 0) {
                        divisionDataList.clear();
                        divisionDataList.addAll(divisionModel.data);
                        // The species list is refreshed as well so that the isClick change made by
                        // the tap is drawn along with the new divisions.
                        speciesAdapter.notifyDataSetChanged();
                        divisionAdapter.notifyDataSetChanged();
                    }

                }

            }
        });
    }

    /**
     * Shared by both adapters because both inflate the same row layout; stored as the view tag so
     * recycled rows skip findViewById.
     */
    static class Holder {
        LinearLayout layout;
        TextView nameTv;
    }
}
