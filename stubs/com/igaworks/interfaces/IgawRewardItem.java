// Stand-in for the IGAWorks SDK's reward item interface (com.igaworks.interfaces.IgawRewardItem).
package com.igaworks.interfaces;

public interface IgawRewardItem {
    String getCV();

    String getCampaignKey();

    String getCampaignTitle();

    String getItemKey();

    String getItemName();

    String getRTID();

    int getRewardQuantity();

    void didGiveRewardItem();
}
