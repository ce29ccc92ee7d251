/*
 * Plain holder for the title, description, link and image used when sharing.
 */
package com.solnovio.ttt.model;

public class ShareInfo {
    public String  shareTI;
    public String  shareTitle;
    public String shareDesc;
    public String  url;
    public String shareImg;
}
