package com.quavitia;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.quavitia.protocol.mall.AddressProtocol;
import com.quavitia.util.DataSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;
import java.util.Set;

/** Rules that several areas' jobs rest on: the bundled data and the shared stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class CommonTest {

    /** The area pickers build province → city → district from one flat list: every city has districts. */
    @Test
    public void bundledDataHoldsWhatThePickersNeed() {
        Context context = RuntimeEnvironment.getApplication();
        DataSource.ShipAddress address = DataSource.getShipAddress(context);
        Set<String> provinces = new HashSet<>();
        Set<String> cities = new HashSet<>();
        Set<String> citiesWithDistricts = new HashSet<>();
        for (AddressProtocol a : address.list) {
            if (a.level == 1) provinces.add(a.code);
        }
        for (AddressProtocol a : address.list) {
            if (a.level == 2) {
                assertTrue(a.name, provinces.contains(a.pcode));
                cities.add(a.code);
            }
        }
        for (AddressProtocol a : address.list) {
            if (a.level == 3) {
                assertTrue(a.name, cities.contains(a.pcode));
                citiesWithDistricts.add(a.pcode);
            }
        }
        assertTrue(provinces.size() > 30);
        assertTrue(cities.equals(citiesWithDistricts));

        assertFalse(DataSource.getPetTypes(context).dict.get(0).array.isEmpty());
        assertFalse(DataSource.getZhiye(context).dict.get(0).array.isEmpty());
        assertNotNull(DataSource.getBaseCityProcotol(context).dict.get(0).key);
    }
}
