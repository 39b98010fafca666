/*
 * Serializable holder for one category's display fields and its channel count.
 */
package com.melvarel.fipiplayer;

import java.io.Serializable;

public class Category implements Serializable {
    String name = "";
    String url = "";
    String logo = "";
    int channelCount = 0;
}
