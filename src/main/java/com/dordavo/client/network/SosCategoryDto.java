package com.dordavo.client.network;

import com.google.gson.annotations.SerializedName;

/**
 * DTO для плоского маппинга ответа /sos/categories.
 */
public class SosCategoryDto {

    public int id;
    public String name;

    @SerializedName("is_active")
    public Boolean isActive;
}
