/*
 * Checks two rules that several screens depend on: that the bundled area data forms a complete
 * province, city and district tree, and that the other bundled dictionaries load with entries. It
 * also checks that the photo picker, when compression is requested, returns the preselected
 * entries followed by the new picture, and that the new picture has a smaller compressed copy.
 * Both tests run under Robolectric with native graphics, so bitmaps are really encoded and
 * decoded.
 */
package com.quavitia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.quavitia.protocol.mall.AddressProtocol;
import com.quavitia.util.DataSource;
import com.luck.picture.lib.PickActivity;
import com.luck.picture.lib.model.FunctionOptions;
import com.luck.picture.lib.model.PictureConfig;
import com.yalantis.ucrop.entity.LocalMedia;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Rules that several areas' jobs rest on: the bundled data and the shared stand-ins. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CommonTest {

    /** The area pickers build province → city → district from one flat list: every city has districts. */
    @Test
    public void bundledDataHoldsWhatThePickersNeed() {
        Context context = RuntimeEnvironment.getApplication();
        DataSource.ShipAddress address = DataSource.getShipAddress(context);
        Set<String> provinces = new HashSet<>();
        Set<String> cities = new HashSet<>();
        Set<String> citiesWithDistricts = new HashSet<>();
        // Provinces are gathered in a pass of their own so that cities can be checked against them
        // whatever order the flat list uses; a single pass would fail on a city listed before its
        // province.
        for (AddressProtocol a : address.list) {
            if (a.level == 1) provinces.add(a.code);
        }
        for (AddressProtocol a : address.list) {
            if (a.level == 2) {
                // The city's name is the failure message, so an unknown parent code points at the
                // entry that has it.
                assertTrue(a.name, provinces.contains(a.pcode));
                cities.add(a.code);
            }
        }
        for (AddressProtocol a : address.list) {
            if (a.level == 3) {
                assertTrue(a.name, cities.contains(a.pcode));
                // Recording each district's parent city lets the set comparison below prove the
                // reverse direction as well.
                citiesWithDistricts.add(a.pcode);
            }
        }
        // A lower bound rather than an exact count, so adding areas to the data keeps the test
        // passing.
        assertTrue(provinces.size() > 30);
        // Every district's parent is already known to be a city; equality adds that every city is
        // some district's parent, so no city is left without districts.
        assertTrue(cities.equals(citiesWithDistricts));

        // Only the first entry of each dictionary is touched: these lines check that the files
        // load and are not empty, not what they contain.
        assertFalse(DataSource.getPetTypes(context).dict.get(0).array.isEmpty());
        assertFalse(DataSource.getZhiye(context).dict.get(0).array.isEmpty());
        assertNotNull(DataSource.getBaseCityProcotol(context).dict.get(0).key);
    }

    /** Screens that ask for compression show and upload getCompressPath(): the picker must fill it with a smaller picture. */
    @Test
    public void pickerHandsOnTheCompressedPicture() throws Exception {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        File big = new File(host.getCacheDir(), "big.png");
        FileOutputStream out = new FileOutputStream(big);
        // A 3000×2000 PNG is wider than the 1280 target set below, so compression has something to
        // shrink.
        Bitmap.createBitmap(3000, 2000, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();

        final List<LocalMedia> got = new ArrayList<>();
        List<LocalMedia> preselected = new ArrayList<>();
        // The preselected path does not exist on disk; the result must still carry it through,
        // ahead of the new pick.
        preselected.add(new LocalMedia("/old.jpg", 0, 0, 1));
        // Compression is switched on, and the 1280 crop width becomes the width the compressed
        // copy is later checked against.
        FunctionOptions options = new FunctionOptions.Builder().setType(1).setSelectMode(1).setShowCamera(true)
                .setCompress(true).setCropW(1280).setCropH(1280).setSelectMedia(preselected).create();
        PictureConfig.getInstance().init(options).openPhoto(host, new PictureConfig.OnSelectResultCallback() {
            @Override
            public void onSelectSuccess(List<LocalMedia> resultList) {
                got.addAll(resultList);
            }

            @Override
            public void onSelectSuccess(LocalMedia media) {
            }
        });
        PickActivity picker = TestSupport.follow(host, PickActivity.class);
        // The picker opens a system chooser for result; answering it with the big file stands for
        // the user choosing that picture.
        Intent chooser = org.robolectric.Shadows.shadowOf(picker).getNextStartedActivityForResult().intent;
        org.robolectric.Shadows.shadowOf(picker).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(big)));
        // The callback can fire later than receiveResult, so the test waits until both the
        // preselected and the new item have arrived.
        TestSupport.await(() -> got.size() == 2);

        assertEquals("/old.jpg", got.get(0).getPath());
        LocalMedia media = got.get(1);
        assertTrue(media.isCompressed());
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeStream(new java.io.BufferedInputStream(new java.io.FileInputStream(media.getCompressPath())), null, bounds);
        // The 3000-pixel width must come down to exactly 1280, the crop width given in the
        // options.
        assertEquals(1280, bounds.outWidth);
        // The original path still names a file of the same byte length, so compression writes a
        // separate copy instead of replacing the pick.
        assertTrue(new File(media.getPath()).length() == big.length());
    }
}
