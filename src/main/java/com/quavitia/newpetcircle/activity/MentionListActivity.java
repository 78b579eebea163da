/*
 * Shows the mention list screen by inflating its layout in onCreate. It also has a helper that
 * wraps text in a SpannableString coloured cyan from the first to the last character.
 */
package com.quavitia.newpetcircle.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import com.quavitia.BaseActivity;
import com.quavitia.R;

public class MentionListActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mention_list);
    }

    private SpannableString getMentionSpannableString(String text){
        SpannableString spannableStr=new SpannableString(text);
        spannableStr.setSpan(new ForegroundColorSpan(Color.CYAN),0,text.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        return spannableStr;
    }
}
