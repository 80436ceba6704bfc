/*
 * Holds one service entry that Gson fills by field name. The snake_case JSON keys are mapped onto
 * camelCase fields.
 */
package com.dordavo.client.network;

import com.google.gson.annotations.SerializedName;

public class ServiceItemDto {
    private int id;
    private String name;
    private String category;
    @SerializedName("base_price")
    private String basePrice;
    @SerializedName("short_lead")
    private String shortLead;
    private String slug;

    public int getId() { return id; }
    public String getName() { return name; }
    public String getCategory() { return category; }
    public String getBasePrice() { return basePrice; }
    public String getShortLead() { return shortLead; }
    public String getSlug() { return slug; }
}
