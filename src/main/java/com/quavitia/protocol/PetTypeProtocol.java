/*
 * Dictionary of pet types grouped by key. Each entry lists strings and carries an isClick flag.
 */
package com.quavitia.protocol;

import java.util.List;

public class PetTypeProtocol {

    public List<Type> dict;

    public static class Type {

        public String key;
        public List<String> array;
        public boolean isClick;


    }
}
