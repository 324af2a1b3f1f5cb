/*
 * Record of one subscription purchase: SKU, order id, and order and expiry dates held as Strings.
 */
package com.peldatro.americanbbw.objects;

public class oSubSimp {

    public oSubSimp(String skuID, String orderID, String orderDate, String expireDate) {
        SKU = skuID;
        OrderID = orderID;
        OrderDate = orderDate;
        ExpireDate = expireDate;
    }

    public String SKU;
    public String OrderID;
    public String OrderDate;
    public String ExpireDate;
}
