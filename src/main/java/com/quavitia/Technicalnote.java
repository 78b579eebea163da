/*
 * Shows a swipeable pager of full-width images under a top title with a back action. createBitmaps
 * runs first and decodes every drawable in resArray, scaled to screen width, into bitmapList. inif
 * then inflates one page view per drawable, and setImageView sizes each image view and gives it
 * the bitmap at the same index, decoding again only when that entry is null. The PagerAdapter
 * hands out these prebuilt views by position, so the page count equals the number of drawables.
 */
package com.quavitia;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.quavitia.util.BitmapUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 技巧说明
 */
public class Technicalnote extends BaseActivity {
	private ViewPager vp;
	/**
	 * The order of this array fixes the page order, and both lists below take their initial
	 * capacity from its length.
	 */
	private int[] resArray = new int[] {
			R.drawable.welcome_page_01,
			R.drawable.welcome_page_02,
			R.drawable.welcome_page_03,
			R.drawable.welcome_page_04,
			R.drawable.welcome_page_05
	};

	private List<View> viewList = new ArrayList<View>(resArray.length);
	/**
	 * Index i holds the bitmap for resArray[i], because createBitmaps appends them in array order
	 * before any page view is built.
	 */
	private List<Bitmap> bitmapList = new ArrayList<Bitmap>(resArray.length);
	private int widthPixels;
	/**
	 * Rewritten for every image, so after setup it holds the last image's scaled height.
	 */
	private int height;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_technicalnote);
		inif();
	}

	private void inif() {
		setTopTitle("技巧说明");
		setTopBackListener();
		vp = (ViewPager) findViewById(R.id.vp_technicalnote);
		// Must come before the loop, because setImageView looks up bitmapList by page index.
		createBitmaps();
		for (int i = 0; i < resArray.length; i++) {
			View view = getLayoutInflater()
					.inflate(R.layout.welcome_page, null);
			setImageView(view, i);
			viewList.add(view);
		}

		PagerAdapter adapter = new PagerAdapter() {
			@Override
			public int getCount() {
				return viewList.size();
			}

			@Override
			public boolean isViewFromObject(View arg0, Object arg1) {
				return (arg0 == arg1);
			}

			@Override
			public void destroyItem(ViewGroup container, int position,
					Object object) {
				// Removes the same prebuilt view that instantiateItem added, so a page that comes
				// back reuses its view and bitmap instead of rebuilding them.
				container.removeView(viewList.get(position));
			}

			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				container.addView(viewList.get(position));
				return viewList.get(position);
			}
		};
		
		vp.setAdapter(adapter);
		vp.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int arg0) {
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			@Override
			public void onPageScrollStateChanged(int arg0) {
			}
		});
	}

	private void setImageView(View view, int i) {
		ImageView imageview = (ImageView) view.findViewById(R.id.welcome_page);

		BitmapFactory.Options options = new BitmapFactory.Options();
		// A bounds-only decode fills outWidth and outHeight without allocating pixels, which gives
		// the aspect ratio cheaply.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(getResources(), resArray[i], options);
		int imageHeight = options.outHeight;
		int imageWidth = options.outWidth;

		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		widthPixels = dm.widthPixels;
		// Keeps the image's aspect ratio at full screen width, using integer math: a 720x1280
		// image on a 1080-pixel-wide screen gives 1080 * 1280 / 720 = 1920.
		height = widthPixels * imageHeight / imageWidth;

		ViewGroup.LayoutParams params = imageview.getLayoutParams();
		params.width = widthPixels;
		params.height = height;
		imageview.setLayoutParams(params);

		if (bitmapList.size() > i && bitmapList.get(i) != null) {
			imageview.setImageBitmap(bitmapList.get(i));
		} else {
			Bitmap orBitmap = BitmapUtils
					.decodeSampledBitmapFromResource(getResources(),
							resArray[i], widthPixels, height);
			imageview.setImageBitmap(orBitmap);
			bitmapList.set(i, orBitmap);
		}

	}
	
	public void createBitmaps() {
		for (int i = 0; i < resArray.length; i++) {

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeResource(getResources(), resArray[i], options);
			int imageHeight = options.outHeight;
			int imageWidth = options.outWidth;

			DisplayMetrics dm = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(dm);
			widthPixels = dm.widthPixels;
			height = widthPixels * imageHeight / imageWidth;

			Bitmap orBitmap = BitmapUtils
					.decodeSampledBitmapFromResource(getResources(),
							resArray[i], widthPixels, height);

			// Appending keeps list position equal to resArray index.
			bitmapList.add(orBitmap);
		}
	}

}
