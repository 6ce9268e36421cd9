/*
 * Holds a product's identity and price, taken from two JSON objects: setFsData fills id, title and
 * group from the keys "product_id", "title" and "group", and setSkuData fills the price fields
 * from "price_amount_micros" and "price_currency_code". Either may be called first. A field whose
 * key is absent keeps its current value, which starts as an empty string or zero. The Parcel
 * constructor and writeToParcel move the same six fields in the same order.
 */
package com.zaltaria.utils.billing.products;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonObject;
import com.zaltaria.utils.billing.Billing;

public abstract class Product implements Parcelable {

    private String id = ""; // product id
    private String title = ""; // product title, may be empty
    private String group = ""; // may be empty
    private long priceMicros = 0;
    private int price = 0; // price
    private String currencyCode = "";

    public static final String FIELD_FS_ID = "product_id";
    public static final String FIELD_FS_TITLE = "title";
    public static final String FIELD_FS_GROUP = "group";
    public static final String FIELD_SKU_ID = "productId";
    public static final String FIELD_SKU_CURRENCY_CODE = "price_currency_code";
    public static final String FIELD_SKU_PRICE_MICROS = "price_amount_micros";


    public Product() {
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; reordering one side without
     * the other would load, for example, the title into id.
     */
    protected Product(Parcel in) {
        id = in.readString();
        title = in.readString();
        group = in.readString();
        priceMicros = in.readLong();
        price = in.readInt();
        currencyCode = in.readString();
    }

    public void setFsData(JsonObject data) {
        if (data.has(FIELD_FS_ID))
            id = data.get(FIELD_FS_ID).getAsString();

        if (data.has(FIELD_FS_TITLE))
            title = data.get(FIELD_FS_TITLE).getAsString();

        if (data.has(FIELD_FS_GROUP))
            group = data.get(FIELD_FS_GROUP).getAsString();
    }

    public void setSkuData(JsonObject data) {
        if (data.has(FIELD_SKU_PRICE_MICROS))
            price = Math.round((priceMicros = data.get(FIELD_SKU_PRICE_MICROS).getAsLong()) / 1000000f);

        if (data.has(FIELD_SKU_CURRENCY_CODE))
            currencyCode = data.get(FIELD_SKU_CURRENCY_CODE).getAsString();
    }

    protected void setGroup(String group) {
        this.group = group;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getGroup() {
        return group;
    }

    public String getCurrencyCode() {
        return Billing.getCurrencyShort(currencyCode);
    }

    public String getCurrencyCodeRaw() {
        return currencyCode;
    }

    public int getPrice() {
        return price;
    }

    public long getPriceMicros() {
        return priceMicros;
    }

    public String getPriceString() {
        // Joins the rounded whole price and the code from getCurrencyCode with a space, so a price
        // of 5 prints as "5 " followed by that code.
        return getPrice() + " " + getCurrencyCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(title);
        dest.writeString(group);
        dest.writeLong(priceMicros);
        dest.writeInt(price);
        dest.writeString(currencyCode);
    }
}
