/*
 * Shows a pull-to-refresh feed of posts with like, collect, share, expand, block, report and
 * delete actions on each row. Every load runs three requests in a chain: getLikedList fills
 * likedtidList, its callback calls getCollectedList to fill collectedtidList, and that callback
 * calls getList, which flags each fetched post as liked or collected by matching tid before
 * appending it to list. A failure at any step ends the chain and shows the failure state. The
 * fragment and MyAdapter hold the same list object, so loadData's clear and getList's addAll reach
 * the adapter on notifyDataSetChanged. page, pageSize and currentPosition are fragment state read
 * by the request builders and the popup listeners.
 */
package com.quavitia.fragment;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavitia.AccountCenterActivity;
import com.quavitia.PostActivity;
import com.quavitia.PostDetailsActivity;
import com.quavitia.R;
import com.quavitia.entity.ViewStatus;
import com.quavitia.protocol.LikedListProtocol;
import com.quavitia.protocol.PostProtocol;
import com.quavitia.protocol.PostProtocol.Post;
import com.quavitia.util.PreferenceUtils;
import com.quavitia.util.ShareHelper;
import com.quavitia.util.TempData;
import com.quavitia.util.ToastUtils;
import com.quavitia.util.http.AsyncHttpUtils;
import com.quavitia.util.http.HttpRequest;
import com.quavitia.util.http.callback.ValidateCallback;
import com.quavitia.view.LoadDataView;
import com.quavitia.view.SelectPicPopupWindow;
import com.quavitia.view.XListView;
import com.quavitia.view.XListView.IXListViewListener;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.simple.eventbus.Subscriber;
import org.simple.eventbus.ThreadMode;

public class FollowFragment extends BaseFragment implements IXListViewListener {
	private XListView mListView;
	private List<Post> list;
	private MyAdapter myAdapter;
	/**
	 * Tids returned by the state "1" request for each loaded page; cleared on a full reload and
	 * grown by each load-more page, so getList can mark matching posts as liked.
	 */
	private List<String> likedtidList = new ArrayList<String>();
	/**
	 * Same role as likedtidList, filled from the state "2" request and used to set isCollected.
	 */
	private List<String> collectedtidList = new ArrayList<String>();
	private ImageView addImg;
	private LoadDataView loadDataView;

	/**
	 * One-based page number sent with all three chained requests; reset to 1 on refresh and
	 * incremented on load more.
	 */
	private int page = 1;
	/**
	 * Sent as the page size and also the threshold getList compares against to decide whether
	 * another page may exist.
	 */
	private int pageSize = 15;

	/**
	 * Index into list of the post whose popup menu is open; set by the dialogImg click in
	 * setHolder and read by both popup listeners.
	 */
	private int currentPosition = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_follow, container, false);
		// Must run before initViews, because initViews calls methods on loadDataView, which
		// initViewGroup creates.
		initViewGroup(view, R.id.ll_follow);

		initViews(view);
		return view;
	}

	private void initViews(View view) {
		// The floating add button is built in code rather than in the layout and added on top of
		// rl_follow at bottom centre.
		addImg = new ImageView(getContext());
		addImg.setImageResource(R.drawable.icon_add);
		android.widget.RelativeLayout.LayoutParams layoutparams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutparams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		layoutparams.addRule(RelativeLayout.CENTER_HORIZONTAL);
		addImg.setLayoutParams(layoutparams);
		// The 100-pixel bottom padding lifts the icon above the bottom edge of the container.
		addImg.setPadding(0, 0, 0, 100);
		addImg.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), PostActivity.class);
				startActivity(intent);
			}
		});

		RelativeLayout rl = (RelativeLayout) view.findViewById(R.id.rl_follow);
		rl.addView(addImg);

		mListView = (XListView) view.findViewById(R.id.listview);
		mListView.setPullRefreshEnable(true);
		// Load more stays off until getList receives a full page.
		mListView.setPullLoadEnable(false);
		mListView.setXListViewListener(this);

		// The label comes from the "refresh" preference and is an empty string when nothing is
		// stored.
		mListView.setRefreshTime(PreferenceUtils.getPrefString(getContext(),
				"refresh", ""));
		list = new ArrayList<Post>();
		// The adapter keeps this same list instance, so later changes to list are what the rows
		// display.
		myAdapter = new MyAdapter(getActivity(), list);
		mListView.setAdapter(myAdapter);

		// Only sets the start status; the first request is sent by onResume, not here.
		loadDataView.changeStatusView(ViewStatus.START);
		loadDataView.setErrorListner(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Retry resets the status and reloads from page 1.
				loadDataView.changeStatusView(ViewStatus.START);
				loadData(false);
			}
		});
	}

	/**
	 * Detaches the view group with id resId from its parent, hands it to a new LoadDataView and
	 * adds that view in its place, so the content can be switched between start, empty, success
	 * and failure states. When the group has no parent nothing is replaced and loadDataView is not
	 * assigned.
	 */
	private void initViewGroup(View view, int resId) {
		ViewGroup mViewGroup = (ViewGroup) view.findViewById(resId);
		ViewGroup parent = (ViewGroup) mViewGroup.getParent();
		if (parent != null) {
			parent.removeView(mViewGroup);
			loadDataView = new LoadDataView(getContext(), mViewGroup);
			parent.addView(loadDataView);
		}
	}

	@Override
	public void onRefresh() {
		// Pull to refresh discards the current rows and starts again at page 1.
		loadData(false);
	}

	@Override
	public void onLoadMore() {
		// Load more keeps the current rows and fetches the next page.
		loadData(true);
	}

	/**
	 * Each response callback calls this first, whatever the outcome, so the list view's stopAll
	 * runs after every request.
	 */
	private void resetListview() {
		if (mListView != null) {
			mListView.stopAll();
		}
	}

	/**
	 * 举报
	 */

	private SelectPicPopupWindow menuWindow;

	/**
	 * Listener for the popup shown on other users' posts: the first button sends a block request
	 * and the second a report request, both with the author's userID, the post's tid as dataID and
	 * state "1". Nothing is sent when the post's author equals the stored userId.
	 */
	private OnClickListener itemsOnClick = new OnClickListener() {

		@Override
		public void onClick(View v) {
			// 隐藏弹出窗口
			menuWindow.dismiss();
			// Reads the index stored by the dialogImg click, so the post must still be at that
			// position in list.
			final Post p = list.get(currentPosition);
			switch (v.getId()) {
			case R.id.btn_take_photo:
				if (!p.userId.equals(PreferenceUtils.getPrefString(
						getContext(), "userId", ""))) {
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("userID", p.userId);
					map.put("dataID", p.tid);
					map.put("state", "1");
					AsyncHttpUtils.loadData(getContext(),
							HttpRequest.BLOCK_PET_LIST, map,
							new ValidateCallback() {

								@Override
								public void success(String content) {
									Log.d("showUpdateDialog", content);
									// On success only a confirmation dialog is shown; the list is
									// not reloaded.
									new AlertDialog.Builder(getContext())
											.setMessage("屏蔽成功")
											.setPositiveButton("确认", null)
											.show();
								}

								@Override
								public void loginInvalid(String msg) {

								}

								@Override
								public void failure(String msg) {
									Log.d("toastYourVersionIsLast", msg);
								}
							});
				}
				break;
			case R.id.btn_pick_delete:
				if (!p.userId.equals(PreferenceUtils.getPrefString(
						getContext(), "userId", ""))) {
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("userID", p.userId);
					map.put("dataID", p.tid);
					map.put("state", "1"); // 举报状态
					AsyncHttpUtils.loadData(getContext(),
							HttpRequest.REPORT_PET_LIST, map,
							new ValidateCallback() {

								@Override
								public void success(String content) {
									Log.d("showUpdateDialog", content);
									new AlertDialog.Builder(getContext())
											.setMessage("举报成功")
											.setPositiveButton("确认", null)
											.show();
								}

								@Override
								public void loginInvalid(String msg) {

								}

								@Override
								public void failure(String msg) {
									Log.d("toastYourVersionIsLast", msg);
								}
							});
				}
				break;
			default:
				break;
			}

		}

	};

	/**
	 * Listener for the popup shown on the user's own posts; only the first button's id is handled,
	 * and it sends a delete request with state "2".
	 */
	private OnClickListener onClickListener = new OnClickListener() {
		// 实现onClick方法

		public void onClick(View v) {
			menuWindow.dismiss();
			switch (v.getId()) {
			case R.id.btn_take_photo:
				final Post p = list.get(currentPosition);
				if (p.userId.equals(PreferenceUtils.getPrefString(getContext(),
						"userId", ""))) {
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("userID", p.userId);
					map.put("dataID", p.tid);
					map.put("state", "2");
					AsyncHttpUtils.loadData(getContext(),
							HttpRequest.DELETE_PET_LIST, map,
							new ValidateCallback() {

								@Override
								public void success(String content) {
									Log.d("showUpdateDialog", content);
									new AlertDialog.Builder(getContext())
											.setMessage("删除成功")
											.setPositiveButton("确认", null)
											.show();
									// Reloads from page 1 after the server confirms, so the
									// deleted post disappears from the rows.
									loadData(false);
								}

								@Override
								public void loginInvalid(String msg) {

								}

								@Override
								public void failure(String msg) {
									Log.d("toastYourVersionIsLast", msg);
								}
							});
				} else {
					// Shown when the stored userId differs from the post's author, so no request
					// is made.
					new AlertDialog.Builder(getContext()).setMessage("你不能删除别人的帖子")
							.setPositiveButton("确认", null).show();
				}
				break;
			default:
				break;
			}
		}
	};

	// 弹出删除菜单
	private void showPopWindow() {
		// Each call builds a new popup and stores it in menuWindow, which the listener dismisses
		// on any click; the window is anchored to ll_follow in the host activity at bottom centre.
		menuWindow = new SelectPicPopupWindow(getActivity(), onClickListener,
				"删除", "", "");
		menuWindow.showAtLocation((View) getActivity().findViewById(R.id.ll_follow),
				Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
	}

	// 弹出屏蔽/举报菜单
	private void showPop() {
		menuWindow = new SelectPicPopupWindow(getActivity(), itemsOnClick,
				"屏蔽", "举报", "");
		menuWindow.showAtLocation((View) getActivity().findViewById(R.id.ll_follow),
				Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0);
	}

	/**
	 * Entry point for every load: a full reload resets page and clears rows and both tid lists,
	 * while load more only advances page; both then start the request chain.
	 */
	private void loadData(boolean isLoadMore) {
		if (!isLoadMore) {
			page = 1;
			mListView.setPullLoadEnable(false);
			list.clear();
			likedtidList.clear();
			collectedtidList.clear();
			// Notifies right away so the cleared rows vanish before any response arrives.
			myAdapter.notifyDataSetChanged();
		} else {
			page++;
		}
		getLikedList();
	}

	/**
	 * First step of the chain: fetches the current user's state "1" entries for the current page
	 * and records their tids, then always moves on to getCollectedList unless the request itself
	 * fails.
	 */
	private void getLikedList() {
		Log.d("debug", "getLikedList()");
		// The userId preference defaults to an empty string when none is stored; page and pageSize
		// are the current fragment values.
		String url = String
				.format("http://www.service.example:30153/post_getLikePosts.action?para.tid=&para.userId=%s&para.state=%s&para.page=%s&para.pagesize=%s",
						PreferenceUtils.getPrefString(getContext(), "userId",
								""), "1", String.valueOf(page),
						String.valueOf(pageSize));

		AsyncHttpUtils.loadData(getContext(), url, null,
				new ValidateCallback() {

					@Override
					public void success(String content) {
						resetListview();
						LikedListProtocol likeListProtocol = null;
						try {
							Log.d("debug", content);
							// A parse exception is only printed; the finally block then sees a
							// null protocol, takes the empty branch and still continues the chain.
							likeListProtocol = TempData.getGson().fromJson(
									content, LikedListProtocol.class);
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							if (likeListProtocol != null
									&& likeListProtocol.dataArray != null
									&& likeListProtocol.dataArray.size() > 0) {
								for (int i = 0; i < likeListProtocol.dataArray
										.size(); i++) {
									likedtidList
											.add(likeListProtocol.dataArray
													.get(i).tid);
								}
								Log.d("debug", "likedtidList = "
										+ likedtidList.toString());
							} else {
								// With no tids returned, load more is disabled and the status
								// becomes EMPTY or SUCCESS depending on whether list already has
								// rows; getList later sets both again from its own result.
								mListView.setPullLoadEnable(false);
								loadDataView
										.changeStatusView(list.isEmpty() ? ViewStatus.EMPTY : ViewStatus.SUCCESS);
							}
							// Called from finally, so an empty or unparsable response still
							// proceeds to the next request.
							getCollectedList();
						}
					}

					@Override
					public void loginInvalid(String msg) {

					}

					@Override
					public void failure(String msg) {
						resetListview();
						// A failed request ends the chain here, so getList is not called and list
						// keeps whatever rows it had, empty after a full reload.
						loadDataView.changeStatusView(ViewStatus.FAILURE);
						ToastUtils.showShortToast(getContext(), msg);
					}
				});
	}

	/**
	 * Second step of the chain, the same as getLikedList but with state "2", filling
	 * collectedtidList and then calling getList.
	 */
	private void getCollectedList() {
		Log.d("debug", "getLikedList()");
		String url = String
				.format("http://www.service.example:30153/post_getLikePosts.action?para.tid=&para.userId=%s&para.state=%s&para.page=%s&para.pagesize=%s",
						PreferenceUtils.getPrefString(getContext(), "userId",
								""), "2", String.valueOf(page),
						String.valueOf(pageSize));

		AsyncHttpUtils.loadData(getContext(), url, null,
				new ValidateCallback() {

					@Override
					public void success(String content) {
						resetListview();
						LikedListProtocol likeListProtocol = null;
						try {
							likeListProtocol = TempData.getGson().fromJson(
									content, LikedListProtocol.class);
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							if (likeListProtocol != null
									&& likeListProtocol.dataArray != null
									&& likeListProtocol.dataArray.size() > 0) {
								for (int i = 0; i < likeListProtocol.dataArray
										.size(); i++) {
									collectedtidList
											.add(likeListProtocol.dataArray
													.get(i).tid);
								}
							} else {
								mListView.setPullLoadEnable(false);
								loadDataView
										.changeStatusView(list.isEmpty() ? ViewStatus.EMPTY : ViewStatus.SUCCESS);
							}
							getList();
						}
					}

					@Override
					public void loginInvalid(String msg) {

					}

					@Override
					public void failure(String msg) {
						resetListview();
						loadDataView.changeStatusView(ViewStatus.FAILURE);
						ToastUtils.showShortToast(getContext(), msg);
					}
				});
	}

	/**
	 * Last step of the chain: fetches the post page from HttpRequest.POST_LIST_URL formatted with
	 * userId, page and pageSize, flags each post from the two tid lists and appends the page to
	 * list.
	 */
	private void getList() {
		String url = String
				.format(HttpRequest.POST_LIST_URL, PreferenceUtils
						.getPrefString(getContext(), "userId", ""), String
						.valueOf(page), String.valueOf(pageSize));

		AsyncHttpUtils.loadData(getContext(), url, null,
				new ValidateCallback() {

					@Override
					public void success(String content) {
						resetListview();
						PostProtocol postProtocol = null;
						try {
							postProtocol = TempData.getGson().fromJson(content,
									PostProtocol.class);
						} catch (Exception e) {
							e.printStackTrace();
						} finally {
							if (postProtocol != null
									&& postProtocol.dataArray != null
									&& postProtocol.dataArray.size() > 0) {
								for (int i = 0; i < postProtocol.dataArray
										.size(); i++) {
									// Flags are set by tid lookup in lists gathered for the same
									// page number, and those lists keep tids from earlier pages
									// too, so a match from any loaded page counts.
									if (likedtidList
											.contains(postProtocol.dataArray
													.get(i).tid)) {
										postProtocol.dataArray.get(i).isLiked = true;
									}
								}

								for (int i = 0; i < postProtocol.dataArray
										.size(); i++) {
									if (collectedtidList
											.contains(postProtocol.dataArray
													.get(i).tid)) {
										postProtocol.dataArray.get(i).isCollected = true;
									}
								}

								// Load more is enabled only for a full page: with pageSize 15, a
								// page of 15 posts enables it and a page of 9 disables it.
								mListView
										.setPullLoadEnable(postProtocol.dataArray
												.size() == pageSize);
								loadDataView
										.changeStatusView(ViewStatus.SUCCESS);
								// New posts are appended, so load-more pages follow the existing
								// rows in server order.
								list.addAll(postProtocol.dataArray);
							} else {
								mListView.setPullLoadEnable(false);
								loadDataView
										.changeStatusView(list.isEmpty() ? ViewStatus.EMPTY : ViewStatus.SUCCESS);
							}
							// Runs in both branches so the rows always reflect list after the last
							// step.
							myAdapter.notifyDataSetChanged();
						}
					}

					@Override
					public void loginInvalid(String msg) {

					}

					@Override
					public void failure(String msg) {
						resetListview();
						loadDataView.changeStatusView(ViewStatus.FAILURE);
						ToastUtils.showShortToast(getContext(), msg);
					}
				});

	}

	/**
	 * Binds posts to two row layouts: types "0" and "1" use item_buluo with an image holder, type
	 * "2" uses item_buluo_video with a video holder; rows are reused through the holder stored in
	 * each view's tag.
	 */
	class MyAdapter extends BaseAdapter {
		private final int TYPE01 = 0;
		private final int TYPE02 = 1;
		private Activity mActivity;
		private LayoutInflater inflater;
		private List<Post> list;
		/**
		 * These two fields hold the last holder bound by getView for each layout, which is what
		 * stopPlayback uses.
		 */
		private ImgViewHolder imgViewHolder = null;
		private VideoViewHolder videoViewHolder = null;

		public MyAdapter(Activity mActivity, List<Post> list) {
			this.mActivity = mActivity;
			inflater = LayoutInflater.from(mActivity);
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
		public int getItemViewType(int position) {
			// Types "0" and "1" share one layout and type "2" uses the other; any other type value
			// maps to -1.
			Post p = (Post) getItem(position);
			if ("0".equals(p.type) || "1".equals(p.type)) {
				return TYPE01;
			} else if ("2".equals(p.type)) {
				return TYPE02;
			}
			return -1;
		}

		@Override
		public int getViewTypeCount() {
			// Two view types let the list view keep image and video rows in separate recycle
			// pools, so a reused convertView already matches the row's layout and its tag can be
			// cast to that holder.
			return 2;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final Post post = (Post) getItem(position);

			int type = getItemViewType(position);
			if (type == TYPE01) {
				if (convertView == null) {
					imgViewHolder = new ImgViewHolder();
					convertView = inflater.inflate(R.layout.item_buluo, null);
					imgViewHolder.headImg = (ImageView) convertView
							.findViewById(R.id.head_img);
					imgViewHolder.likeImg = (ImageView) convertView
							.findViewById(R.id.liked_img);
					imgViewHolder.contentImg = (ImageView) convertView
							.findViewById(R.id.content_img);
					imgViewHolder.shareImg = (ImageView) convertView
							.findViewById(R.id.share_img);
					imgViewHolder.expandImg = (ImageView) convertView
							.findViewById(R.id.expand_img);
					imgViewHolder.collectImg = (ImageView) convertView
							.findViewById(R.id.collect_img);
					imgViewHolder.dialogImg = (ImageView) convertView
							.findViewById(R.id.show_dialog_image);

					imgViewHolder.nameTv = (TextView) convertView
							.findViewById(R.id.name_textview);
					imgViewHolder.nameTv1 = (TextView) convertView
							.findViewById(R.id.name_textview1);
					imgViewHolder.contentTv = (TextView) convertView
							.findViewById(R.id.pinglun_textview);
					imgViewHolder.shuoshuo = (TextView) convertView
							.findViewById(R.id.shuoshuo_textview);
					imgViewHolder.likeCount = (TextView) convertView
							.findViewById(R.id.like_count);
					imgViewHolder.pinglunCount = (TextView) convertView
							.findViewById(R.id.pinglun_count);
					imgViewHolder.collectCount = (TextView) convertView
							.findViewById(R.id.collect_count);
					imgViewHolder.shareCount = (TextView) convertView
							.findViewById(R.id.share_count);
					// Storing the holder in the tag lets a recycled row skip the findViewById
					// calls.
					convertView.setTag(imgViewHolder);
				} else {
					imgViewHolder = (ImgViewHolder) convertView.getTag();
				}
				// setHolder casts the holder back by post type, which matches because type "0" and
				// "1" posts always reach this branch.
				setHolder(imgViewHolder, post);
			} else if (type == TYPE02) {
				if (convertView == null) {
					videoViewHolder = new VideoViewHolder();
					convertView = inflater.inflate(R.layout.item_buluo_video,
							null);
					videoViewHolder.container = (FrameLayout) convertView
							.findViewById(R.id.container);
					videoViewHolder.contentVideo = (VideoView) convertView
							.findViewById(R.id.content_video);
					videoViewHolder.headImg = (ImageView) convertView
							.findViewById(R.id.head_img);

					videoViewHolder.likeImg = (ImageView) convertView
							.findViewById(R.id.liked_img);
					videoViewHolder.shareImg = (ImageView) convertView
							.findViewById(R.id.share_img);
					videoViewHolder.expandImg = (ImageView) convertView
							.findViewById(R.id.expand_img);
					videoViewHolder.collectImg = (ImageView) convertView
							.findViewById(R.id.collect_img);
					videoViewHolder.dialogImg = (ImageView) convertView
							.findViewById(R.id.show_dialog_image);

					videoViewHolder.nameTv = (TextView) convertView
							.findViewById(R.id.name_textview);
					videoViewHolder.nameTv1 = (TextView) convertView
							.findViewById(R.id.name_textview1);
					videoViewHolder.contentTv = (TextView) convertView
							.findViewById(R.id.pinglun_textview);
					videoViewHolder.shuoshuo = (TextView) convertView
							.findViewById(R.id.shuoshuo_textview);
					videoViewHolder.likeCount = (TextView) convertView
							.findViewById(R.id.like_count);
					videoViewHolder.pinglunCount = (TextView) convertView
							.findViewById(R.id.pinglun_count);
					videoViewHolder.collectCount = (TextView) convertView
							.findViewById(R.id.collect_count);
					videoViewHolder.shareCount = (TextView) convertView
							.findViewById(R.id.share_count);
					convertView.setTag(videoViewHolder);
				} else {
					videoViewHolder = (VideoViewHolder) convertView.getTag();
				}
				setHolder(videoViewHolder, post);
			}
			return convertView;
		}

		/**
		 * Stops only the video in the most recently bound video holder, and only if it is playing;
		 * the holder reference is then dropped.
		 */
		public void stopPlayback() {
			if (videoViewHolder != null && videoViewHolder.contentVideo != null
					&& videoViewHolder.contentVideo.isPlaying()) {
				videoViewHolder.contentVideo.stopPlayback();
				videoViewHolder = null;
			}
		}

		class ImgViewHolder extends BaseViewHolder {
			ImageView contentImg;
		}

		class VideoViewHolder extends BaseViewHolder {
			VideoView contentVideo;
			FrameLayout container;
		}

		/**
		 * Fields common to both layouts, so setHolder can bind header, counts, comments and
		 * buttons once for either holder.
		 */
		class BaseViewHolder {
			ImageView headImg;
			ImageView likeImg;
			ImageView shareImg;
			ImageView expandImg;
			ImageView collectImg;
			ImageView dialogImg;

			TextView nameTv;
			TextView nameTv1;
			TextView contentTv;
			TextView shuoshuo;
			TextView likeCount;
			TextView pinglunCount;
			TextView collectCount;
			TextView shareCount;
		}

		/**
		 * Binds one post: the type-specific part shows or hides the picture or sets the video,
		 * then the shared part sets texts, icons, comments and click listeners. Listeners are
		 * replaced on every bind, so a recycled row always acts on the post it currently shows.
		 */
		private void setHolder(final BaseViewHolder baseViewHolder,
				final Post post) {
			if ("0".equals(post.type)) {
				ImgViewHolder imgViewHolder = (ImgViewHolder) baseViewHolder;
				imgViewHolder.contentImg.setVisibility(View.GONE);
			} else if ("1".equals(post.type)) {
				ImgViewHolder imgViewHolder = (ImgViewHolder) baseViewHolder;
				imgViewHolder.contentImg.setVisibility(View.VISIBLE);
				ImageLoader.getInstance().displayImage(post.picurl,
						imgViewHolder.contentImg, TempData.getOptions());
				imgViewHolder.contentImg.setOnClickListener(new OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent(getActivity(),
								PostDetailsActivity.class);
						// The position sent to the details screen is the post's index in the
						// shared list.
						intent.putExtra("position", list.indexOf(post));
						intent.putExtra("post", post);
						startActivity(intent);
					}
				});
			} else if ("2".equals(post.type)) {
				VideoViewHolder videoViewHolder = (VideoViewHolder) baseViewHolder;
				videoViewHolder.contentVideo.setVisibility(View.VISIBLE);
				videoViewHolder.contentVideo.setVideoURI(Uri
						.parse(post.videourl));
				// A new MediaController is created on each bind and attached both ways to the
				// VideoView.
				MediaController mMediaController = new MediaController(
						getContext());
				mMediaController.setAnchorView(videoViewHolder.contentVideo);
				mMediaController.setPadding(0, 0, 0, 20);
				videoViewHolder.contentVideo.setMediaController(mMediaController);
				mMediaController.setMediaPlayer(videoViewHolder.contentVideo);
				videoViewHolder.contentVideo.requestFocus();
			}

			baseViewHolder.headImg.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// The avatar only opens the account screen when the post belongs to the stored
					// userId; other users' avatars do nothing.
					if (post.userId.equals(PreferenceUtils.getPrefString(
							getContext(), "userId", ""))) {
						startActivity(new Intent(getActivity(),
								AccountCenterActivity.class));
					}

				}
			});

			baseViewHolder.dialogImg.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					// Records the index before showing the popup, since both popup listeners read
					// currentPosition; own posts get the delete menu, other posts the block and
					// report menu.
					currentPosition = list.indexOf(post);
					if (post.userId.equals(PreferenceUtils.getPrefString(
							getContext(), "userId", ""))) {
						showPopWindow();
					} else {
						showPop();
					}

				}
			});

			baseViewHolder.nameTv.setText(post.petname); // 姓名
			baseViewHolder.nameTv1.setText(post.pettype);
			// The counts are set as text, and the like and collect toggles later parse this text
			// as an integer to adjust it.
			baseViewHolder.likeCount.setText(post.likescount);
			baseViewHolder.pinglunCount.setText(post.commentcount);
			baseViewHolder.collectCount.setText(post.favorcount);

			if (post.isLiked) {
				baseViewHolder.likeImg.setImageResource(R.drawable.icon_like_red);
			} else {
				baseViewHolder.likeImg
						.setImageResource(R.drawable.icon_like_nomal);
			}

			if (post.isCollected) {
				baseViewHolder.collectImg
						.setImageResource(R.drawable.icon_collection_yellow);
			} else {
				baseViewHolder.collectImg
						.setImageResource(R.drawable.icon_collection_nomal);
			}

			// Comments are joined with a blank line between them: three comments a, b, c become a,
			// blank line, b, blank line, c, with nothing after the last; with none, the text view
			// stays hidden.
			if (post.isExpand) {
				if (post.commectArray != null && post.commectArray.size() > 0) {
					baseViewHolder.contentTv.setVisibility(View.VISIBLE);
					// 评论内容
					int size = post.commectArray.size();
					StringBuffer sbf = new StringBuffer();
					sbf.setLength(0);
					for (int i = 0; i < size; i++) {
						if (i == size - 1) {
							sbf.append(post.commectArray.get(i));
						} else {
							String ss = post.commectArray.get(i) + "\n\n";
							sbf.append(ss);
						}
					}
					baseViewHolder.contentTv.setText(sbf.toString());
				} else {
					baseViewHolder.contentTv.setVisibility(View.GONE);
				}
			} else {
				baseViewHolder.contentTv.setVisibility(View.GONE);
			}

			baseViewHolder.expandImg.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Toggles isExpand and redraws, then opens the details screen regardless of
					// the new value.
					if (post.isExpand) {
						post.isExpand = false;
					} else {
						post.isExpand = true;
					}
					notifyDataSetChanged();

					Intent intent = new Intent(getActivity(),
							PostDetailsActivity.class);
					intent.putExtra("position", list.indexOf(post));
					intent.putExtra("post", post);
					startActivity(intent);
				}
			});

			// 头像
			ImageLoader.getInstance().displayImage(post.pethead,
					baseViewHolder.headImg,
					TempData.getUserHeadDisplayImageOptions());
			baseViewHolder.shuoshuo.setText(post.shuoshuo); // 说说

			baseViewHolder.likeImg.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// Liking updates the post, icon and count before the request is sent and
					// reverts all three in the failure callback; for example a count of 12 shows
					// 13 at once and returns to 12 if the like request fails.
					final ImageView iv = (ImageView) v;
					String url1 = String
							.format("http://www.service.example:30153/post_addLikes.action?like.userId=%s&like.postid=%s&like.state=%s",
									PreferenceUtils.getPrefString(mActivity,
											"userId", ""), post.tid, "1");
					// url1 carries state "1" and is sent when liking; url2 carries state "3" and
					// is sent when removing a like.
					String url2 = String
							.format("http://www.service.example:30153/post_addLikes.action?like.userId=%s&like.postid=%s&like.state=%s",
									PreferenceUtils.getPrefString(mActivity,
											"userId", ""), post.tid, "3");
					if (post.isLiked) {
						post.isLiked = false;
						iv.setImageResource(R.drawable.icon_like_nomal);
						// Integer.parseInt requires the count text to be a plain integer, as set
						// from post.likescount.
						baseViewHolder.likeCount.setText(String
								.valueOf(Integer.parseInt(baseViewHolder.likeCount
										.getText().toString()) - 1));
						AsyncHttpUtils.loadData(mActivity, url2, null,
								new ValidateCallback() {

									@Override
									public void success(String content) {
										Log.d("debug", "showUpdateDialog"
												+ content);
									}

									@Override
									public void loginInvalid(String msg) {
										Log.d("debug", "loginInvalid" + msg);
									}

									@Override
									public void failure(String msg) {
										Log.d("debug", "toastYourVersionIsLast"
												+ msg);
										// Failure restores the liked state and adds the subtracted
										// one back; success and loginInvalid only log.
										post.isLiked = true;
										iv.setImageResource(R.drawable.icon_like_red);
										baseViewHolder.likeCount.setText(String
												.valueOf(Integer.parseInt(baseViewHolder.likeCount
														.getText().toString()) + 1));
										ToastUtils.showShortToast(mActivity, msg);
									}
								});
					} else {
						post.isLiked = true;
						iv.setImageResource(R.drawable.icon_like_red);
						baseViewHolder.likeCount.setText(String
								.valueOf(Integer.parseInt(baseViewHolder.likeCount
										.getText().toString()) + 1));
						AsyncHttpUtils.loadData(mActivity, url1, null,
								new ValidateCallback() {

									@Override
									public void success(String content) {
										Log.d("debug", "showUpdateDialog"
												+ content);
									}

									@Override
									public void loginInvalid(String msg) {
										Log.d("debug", "loginInvalid" + msg);
									}

									@Override
									public void failure(String msg) {
										Log.d("debug", "toastYourVersionIsLast"
												+ msg);
										post.isLiked = false;
										iv.setImageResource(R.drawable.icon_like_nomal);
										baseViewHolder.likeCount.setText(String
												.valueOf(Integer.parseInt(baseViewHolder.likeCount
														.getText().toString()) - 1));
										ToastUtils.showShortToast(mActivity, msg);
									}
								});
					}
				}
			});

			// Collecting follows the same update-then-revert pattern as liking, with state "2"
			// when collecting and "4" when removing, applied to isCollected and collectCount.
			baseViewHolder.collectImg
					.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							final ImageView iv = (ImageView) v;
							String url1 = String
									.format("http://www.service.example:30153/post_addLikes.action?like.userId=%s&like.postid=%s&like.state=%s",
											PreferenceUtils.getPrefString(
													mActivity, "userId", ""),
											post.tid, "2");
							String url2 = String
									.format("http://www.service.example:30153/post_addLikes.action?like.userId=%s&like.postid=%s&like.state=%s",
											PreferenceUtils.getPrefString(
													mActivity, "userId", ""),
											post.tid, "4");
							if (post.isCollected) {
								post.isCollected = false;
								iv.setImageResource(R.drawable.icon_collection_nomal);
								baseViewHolder.collectCount
										.setText(String.valueOf(Integer
												.parseInt(baseViewHolder.collectCount
														.getText().toString()) - 1));
								AsyncHttpUtils.loadData(mActivity, url2, null,
										new ValidateCallback() {

											@Override
											public void success(String content) {
												Log.d("debug",
														"showUpdateDialog"
																+ content);
											}

											@Override
											public void loginInvalid(String msg) {
												Log.d("debug", "loginInvalid"
														+ msg);
											}

											@Override
											public void failure(String msg) {
												Log.d("debug",
														"toastYourVersionIsLast"
																+ msg);
												post.isCollected = true;
												iv.setImageResource(R.drawable.icon_collection_yellow);
												baseViewHolder.collectCount
														.setText(String.valueOf(Integer
																.parseInt(baseViewHolder.collectCount
																		.getText().toString()) + 1));
												ToastUtils.showShortToast(mActivity, msg);
											}
										});
							} else {
								post.isCollected = true;
								iv.setImageResource(R.drawable.icon_collection_yellow);
								baseViewHolder.collectCount
										.setText(String.valueOf(Integer
												.parseInt(baseViewHolder.collectCount
														.getText().toString()) + 1));
								AsyncHttpUtils.loadData(mActivity, url1, null,
										new ValidateCallback() {

											@Override
											public void success(String content) {
												Log.d("debug",
														"showUpdateDialog"
																+ content);
											}

											@Override
											public void loginInvalid(String msg) {
												Log.d("debug", "loginInvalid"
														+ msg);
											}

											@Override
											public void failure(String msg) {
												Log.d("debug",
														"toastYourVersionIsLast"
																+ msg);
												post.isCollected = false;
												iv.setImageResource(R.drawable.icon_collection_nomal);
												baseViewHolder.collectCount
														.setText(String.valueOf(Integer
																.parseInt(baseViewHolder.collectCount
																		.getText().toString()) - 1));
												ToastUtils.showShortToast(mActivity, msg);
											}
										});
							}
						}
					});

			// Sharing uses a fixed title, text and app icon, with a link built from the post's
			// tid; every share listener callback does nothing.
			baseViewHolder.shareImg.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					String title = "肆分宠";
					String content = "【肆分宠】是一款以宠物社交为主的社交App，为用户提供最优质的产品以及服务。";
					String url = String.format(
							"http://www.service.example:30151/share/%s", post.tid);
					UMImage umImage = new UMImage(mActivity,
							R.mipmap.icon_quarter);
					ShareHelper.defaultShare(mActivity, title, content, url,
							umImage, new UMShareListener() {

								@Override
								public void onStart(SHARE_MEDIA shareMedia) {
								}

								@Override
								public void onResult(SHARE_MEDIA shareMedia) {
								}

								@Override
								public void onError(SHARE_MEDIA shareMedia,
										Throwable throwable) {
								}

								@Override
								public void onCancel(SHARE_MEDIA shareMedia) {
								}
							});
				}
			});
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops a playing video in the last bound video row when the fragment is destroyed.
		myAdapter.stopPlayback();

	}

	@Override
	public void onResume() {
		super.onResume();
		// Each resume, including the first, reloads from page 1, so the rows and flags are
		// refetched after returning from other screens.
		loadData(false);
	}

	/**
	 * Runs on the main thread for events tagged com.quavitia.refresh_list and redraws the rows
	 * from the current list without fetching data.
	 */
	@Subscriber(tag = "com.quavitia.refresh_list", mode = ThreadMode.MAIN)
	public void refrushMenu(com.quavitia.event.RefreshEvent i) {
		myAdapter.notifyDataSetChanged();
	}
}
