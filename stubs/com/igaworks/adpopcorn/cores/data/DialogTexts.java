// Stand-in for the IGAWorks Adpopcorn SDK's promotion details (com.igaworks.adpopcorn.cores.data.DialogTexts):
// read from the promotion's JSON, keys named as the getters.
package com.igaworks.adpopcorn.cores.data;

import org.json.JSONObject;

public class DialogTexts {
    private final JSONObject json;

    public DialogTexts(JSONObject json) {
        this.json = json;
    }

    public String getHeadline() { return json.optString("headline"); }

    public String getDescription() { return json.optString("description"); }

    public int getParticipantCount() { return json.optInt("participantCount"); }

    public int getMaxParticipants() { return json.optInt("maxParticipants"); }

    public String getBonusPoints() { return json.optString("bonusPoints"); }

    public String getPointUnit() { return json.optString("pointUnit"); }

    public String getInstallNotice() { return json.optString("installNotice"); }

    public String getShareMessage() { return json.optString("shareMessage"); }

    public int getPromotionType() { return json.optInt("promotionType"); }

    public boolean isSocialEnabled() { return json.optBoolean("socialEnabled"); }

    public String getPreviewImageUrl() { return json.optString("previewImageUrl"); }

    public String getInstallUrl() { return json.optString("installUrl"); }

    public int getRewardAmount() { return json.optInt("rewardAmount"); }
}
