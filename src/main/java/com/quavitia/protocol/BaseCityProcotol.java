/*
 * Dictionary of city entries grouped by key. Each entry lists strings and carries an isClick flag.
 */
package com.quavitia.protocol;

import java.util.List;

public class BaseCityProcotol {


    public List<City> dict;

    public static class City {

        public String key;
        public List<String> array;
        public boolean isClick;


    }
}
