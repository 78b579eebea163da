/*
 * Shows a menu of up to three option buttons plus a cancel button in a popup window, and sends
 * every button tap to one click listener from the caller. Both constructors inflate the same
 * layout and look up the buttons. The longer constructor also sets the option labels and the
 * cancel text, and it hides any option whose label is empty. initView then attaches the listener,
 * sizes the popup to full width and content height, and adds a touch handler that closes the popup
 * when a touch ends above the menu panel.
 */
package com.quavitia.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;

import com.quavitia.R;

/**
 * 自定义图片选择框类
 *
 */
public class SelectPicPopupWindow extends PopupWindow {
	private Context context;
	private Button btn_take_photo, btn_pick_delete, btnTakeVideo, btn_cancel;
	private View mMenuView;
	/**
	 * One listener is shared by all four buttons, so the caller tells them apart by the clicked
	 * view's id.
	 */
	private View.OnClickListener itemsOnClick;
	private String camear,photo;

	/**
	 * Keeps the labels and visibility that the layout file defines.
	 */
	public SelectPicPopupWindow(Activity context, View.OnClickListener itemsOnClick) {
		super(context);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mMenuView = inflater.inflate(R.layout.alert_dialog, null);
		this.context = context;
		this.itemsOnClick = itemsOnClick;
		btn_take_photo = (Button) mMenuView.findViewById(R.id.btn_take_photo);
		btn_pick_delete = (Button) mMenuView.findViewById(R.id.btn_pick_delete);
		btnTakeVideo = (Button) mMenuView.findViewById(R.id.btn_take_video);
		btn_cancel = (Button) mMenuView.findViewById(R.id.btn_search);
		initView();
	}
	public SelectPicPopupWindow(Activity context, View.OnClickListener itemsOnClick,String camear,String photo,String video) {
		super(context);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mMenuView = inflater.inflate(R.layout.alert_dialog, null);
		this.context = context;
		this.itemsOnClick = itemsOnClick;
		btn_take_photo = (Button) mMenuView.findViewById(R.id.btn_take_photo);
		btn_pick_delete = (Button) mMenuView.findViewById(R.id.btn_pick_delete);
		btnTakeVideo = (Button) mMenuView.findViewById(R.id.btn_take_video);
		btn_cancel = (Button) mMenuView.findViewById(R.id.btn_search);
		btn_take_photo.setTextColor(Color.parseColor("#4c9bff"));
		btn_take_photo.setTextSize(18);
		btn_take_photo.setText(camear);
		// An empty or null label hides the button with GONE so it takes no space. Example: photo
		// "" hides btn_pick_delete, while a non-empty video label shows btnTakeVideo with that
		// text.
		if(TextUtils.isEmpty(photo)){
			btn_pick_delete.setVisibility(View.GONE);
		}else{
			btn_pick_delete.setTextColor(Color.parseColor("#4c9bff"));
			btn_pick_delete.setTextSize(18);
			btn_pick_delete.setText(photo);
		}

		if(TextUtils.isEmpty(video)){
			btnTakeVideo.setVisibility(View.GONE);
		}else{
			btnTakeVideo.setTextColor(Color.parseColor("#4c9bff"));
			btnTakeVideo.setTextSize(18);
			btnTakeVideo.setText(video);
		}
		btn_cancel.setTextColor(Color.parseColor("#f22613"));
		btn_cancel.setTextSize(18);
		btn_cancel.setText("取消");

		initView();
	}

	/**
	 * Must run after the button lookups, because it registers the listener on those buttons.
	 */
	private void initView(){
		// 设置按钮监听
		btn_take_photo.setOnClickListener(itemsOnClick);
		btn_pick_delete.setOnClickListener(itemsOnClick);
		btnTakeVideo.setOnClickListener(itemsOnClick);
		btn_cancel.setOnClickListener(itemsOnClick);
		// 设置SelectPicPopupWindow的View
		this.setContentView(mMenuView);
		// 设置SelectPicPopupWindow弹出窗体的宽
		this.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
		// 设置SelectPicPopupWindow弹出窗体的高
		this.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// 设置SelectPicPopupWindow弹出窗体可点击
		this.setFocusable(true);
		// 设置SelectPicPopupWindow弹出窗体动画效果
		this.setAnimationStyle(R.style.AppTheme);
		// 实例化一个ColorDrawable颜色为半透明
		ColorDrawable dw = new ColorDrawable(0xb0000000);
		// 设置SelectPicPopupWindow弹出窗体的背景
		this.setBackgroundDrawable(dw);
		// mMenuView添加OnTouchListener监听判断获取触屏位置
		// 如果在选择框外面则销毁弹出框
		mMenuView.setOnTouchListener(new View.OnTouchListener() {
			// y is relative to mMenuView, and pop_layout's top is its offset within it. Example:
			// with the panel top at 600, a release at y 300 dismisses the popup, while a release
			// at 700 leaves it open.
			public boolean onTouch(View v, MotionEvent event) {

				int height = mMenuView.findViewById(R.id.pop_layout).getTop();
				int y = (int) event.getY();
				if (event.getAction() == MotionEvent.ACTION_UP) {
					if (y < height) {
						dismiss();
					}
				}
				// Returning true consumes every event that reaches this view, including the down
				// event, which is what lets the later up event arrive here.
				return true;
			}
		});

	}
}
