// Stand-in for the host application that loads this plug-in: the size, resolution and hash of one page image.
package com.imagetrust.tc.model.object;

public class RenditionInfo {

    private int width;
    private int height;
    private double dpiX;
    private double dpiY;
    private String md5Hash;

    public RenditionInfo() {
    }

    public RenditionInfo(int width, int height, double dpiX, double dpiY, String md5Hash) {
        this.width = width;
        this.height = height;
        this.dpiX = dpiX;
        this.dpiY = dpiY;
        this.md5Hash = md5Hash;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public double dpiXget() {
        return dpiX;
    }

    public double dpiYget() {
        return dpiY;
    }

    public String getMd5Hash() {
        return md5Hash;
    }
}
