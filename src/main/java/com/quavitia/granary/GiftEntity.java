/*
 * Holds one gift record that Gson fills by field name from the gift list reply.
 */
package com.quavitia.granary;

import java.io.Serializable;
import java.math.BigDecimal;

public class GiftEntity implements Serializable {
    public int giftid;
    public String nickname;
    public BigDecimal price;
    public String createdate;
    public String donaterid;
    public String giftname;
}
