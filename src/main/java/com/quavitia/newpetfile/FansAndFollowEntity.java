/*
 * Serializable holder for a user's id, name, city, icon URL and an int followed.
 */
package com.quavitia.newpetfile;

import java.io.Serializable;

public class  FansAndFollowEntity implements Serializable{
    public String userid;
    public int followed;
    public String username;
    public String city;
    public String usericon;
}
