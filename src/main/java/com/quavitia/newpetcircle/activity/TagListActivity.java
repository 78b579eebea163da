/*
 * Lists a fixed set of three pet tags and returns the tapped one to the caller. A row tap builds
 * the tag prefixed with "#" and coloured blue as a SpannableString, puts it in the "tag" extra
 * with RESULT_OK and closes the screen. The menu's search item is inflated and its SearchView kept
 * in mSearchView.
 */
package com.quavitia.newpetcircle.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quavitia.BaseActivity;
import com.quavitia.R;
import com.quavitia.view.RecycleViewDivider;

import java.util.ArrayList;
import java.util.List;

public class TagListActivity extends BaseActivity {

    private SearchView mSearchView;
    private RecyclerView rvTagList;
    private TagListAdapter tagListAdapter;
    /**
     * Filled with its fixed entries in onCreate; the adapter reads this list directly, so its size
     * sets the row count.
     */
    private List<String> tagList;
    private LinearLayoutManager linearLayoutManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tag_list);

        rvTagList = (RecyclerView) findViewById(R.id.rv_tag_list);
        linearLayoutManager = new LinearLayoutManager(this);
        rvTagList.setLayoutManager(linearLayoutManager);
        tagList = new ArrayList<>();
        tagList.add("猫");
        tagList.add("狗");
        tagList.add("其他");
        tagListAdapter = new TagListAdapter();
        rvTagList.setAdapter(tagListAdapter);
        // Draws dividers between rows using the project's RecycleViewDivider with the given colour
        // resource.
        rvTagList.addItemDecoration(new RecycleViewDivider(this, LinearLayoutManager.HORIZONTAL, R.color.black_e8e8e8));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_search_view, menu);
        MenuItem searchItem = menu.findItem(R.id.menu_search);
        // Keeps the SearchView attached to the menu's search item.
        mSearchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        return super.onCreateOptionsMenu(menu);
    }

    private class TagListAdapter extends RecyclerView.Adapter {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_pet_type, null, false);
            TagItemViewHolder holder = new TagItemViewHolder(view);
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final TagItemViewHolder itemViewHolder = (TagItemViewHolder) holder;
            itemViewHolder.tvTag.setText(tagList.get(position));
            // The listener reads getAdapterPosition at click time, so the returned tag matches the
            // row's current position even after the holder is rebound.
            itemViewHolder.tvTag.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent();
                    // This uses the CharSequence extra, and ForegroundColorSpan is a parcelable
                    // span, so the blue colour travels with the text to the receiver.
                    intent.putExtra("tag", getTagSpannableString(tagList.get(itemViewHolder.getAdapterPosition())));
                    setResult(RESULT_OK, intent);
                    finish();
                }
            });
        }

        @Override
        public int getItemCount() {
            return tagList.size();
        }
    }

    private class TagItemViewHolder extends RecyclerView.ViewHolder {

        private TextView tvTag;

        public TagItemViewHolder(View itemView) {
            super(itemView);
            tvTag = (TextView) itemView.findViewById(R.id.pet_type_name_textview);
        }
    }

    /**
     * Prefixes "#" and colours the whole string blue; "猫" gives "#猫" of length 2 with the span
     * over 0 to 2. SPAN_INCLUSIVE_EXCLUSIVE extends the colour to text later inserted at the start
     * but not at the end.
     */
    private SpannableString getTagSpannableString(String tag) {
        SpannableString tagSpannableStr = new SpannableString("#" + tag);
        tagSpannableStr.setSpan(new ForegroundColorSpan(Color.BLUE),
                0, tagSpannableStr.length(), Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        return tagSpannableStr;
    }

}
