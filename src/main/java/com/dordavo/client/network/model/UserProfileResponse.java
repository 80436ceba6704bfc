/*
 * A user profile as Gson reads it: referral_link and is_admin map onto the two renamed fields,
 * while id and phone match by name.
 */
package com.dordavo.client.network.model;

import com.google.gson.annotations.SerializedName;

public class UserProfileResponse {
    private long id;
    private String phone;
    @SerializedName("referral_link")
    private String referralLink;
    @SerializedName("is_admin")
    private boolean isAdmin;

    public long getId() { return id; }
    public String getPhone() { return phone; }
    public String getReferralLink() { return referralLink; }
    public boolean isAdmin() { return isAdmin; }
}
