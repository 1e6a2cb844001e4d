// Stand-in for the MZW game SDK (sign-in and billing; not in this project): only what MZWPlugin calls.
package com.muzhiwan.sdk.service;

public class MzwOrder {
    private double money;
    private String productname, productdesc, extern;

    public void setMoney(double money) { this.money = money; }
    public void setProductname(String productname) { this.productname = productname; }
    public void setProductdesc(String productdesc) { this.productdesc = productdesc; }
    public void setExtern(String extern) { this.extern = extern; }

    @Override
    public String toString() {
        return "MzwOrder{money=" + money + ", productname=" + productname + ", productdesc=" + productdesc
                + ", extern=" + extern + "}";
    }
}
