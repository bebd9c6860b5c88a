// Stand-in for the IGAWorks Adpopcorn SDK's promotion summary (com.igaworks.adpopcorn.cores.data.PromotionInfo):
// read from the promotion's JSON, keys named as the getters.
package com.igaworks.adpopcorn.cores.data;

import org.json.JSONObject;

public class PromotionInfo {
    private final JSONObject json;

    public PromotionInfo(JSONObject json) {
        this.json = json;
    }

    public String getPromotionKey() { return json.optString("promotionKey"); }

    public String getTitle() { return json.optString("title"); }

    public String getSubtitle() { return json.optString("subtitle"); }

    public String getImageUrl() { return json.optString("imageUrl"); }

    public String getDetailText() { return json.optString("detailText"); }

    public String getRewardName() { return json.optString("rewardName"); }

    public int getStatusCode() { return json.optInt("statusCode"); }
}
