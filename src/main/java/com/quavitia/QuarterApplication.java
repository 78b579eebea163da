/*
 * Application class that runs one-time setup when the process starts and keeps a static handle to
 * itself. onCreate initializes the global ImageLoader with TempData's default options, starts
 * Bugly and routes NineGridView image loading through ImageLoader. addActivity and removeActivity
 * maintain a list of activities that callers register and unregister themselves.
 */
package com.quavitia;

import android.app.Activity;
import android.app.Application;

import com.lzy.ninegrid.NineGridView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.quavitia.util.TempData;
import com.tencent.bugly.Bugly;

import java.util.ArrayList;
import java.util.List;

/**
 * 说明：应用入口，做一次性的初始化（图片加载等），并记住发布流程中打开的界面
 */
public class QuarterApplication extends Application {
    /**
     * Set in onCreate, so getInstance returns null if called before the Application has been
     * created.
     */
    private static QuarterApplication instance;
    /**
     * Holds strong references; each activity added must be removed again, or it stays in memory
     * after it closes.
     */
    private List<Activity> activityList = new ArrayList<>();

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        // Must run before any ImageLoader.displayImage call elsewhere, such as in
        // SpaceImageDetailActivity or the NineGridView loader below.
        ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(this)
                .defaultDisplayImageOptions(TempData.getOptions())
                .build());
        Bugly.init(getApplicationContext(), "quavitia", false);
        NineGridView.setImageLoader((context, imageView, url) -> ImageLoader.getInstance().displayImage(url, imageView));
    }

    public static QuarterApplication getInstance() {
        return instance;
    }

    public void addActivity(Activity activity) {
        // Duplicate adds are ignored, so one removeActivity call is enough to drop an activity.
        if (!activityList.contains(activity)) {
            activityList.add(activity);
        }
    }

    public void removeActivity(Activity activity) {
        activityList.remove(activity);
    }
}
