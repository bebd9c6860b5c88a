/*
 * Holds the details of one reward item and exposes them through the IgawRewardItem interface. The
 * constructor sets the values, and no method changes them afterward. didGiveRewardItem uses the
 * stored context and RTID to report through EventLogger that the reward was handed out.
 */
package com.igaworks.adpopcorn.cores.reward;

import android.content.Context;

import com.igaworks.adpopcorn.cores.EventLogger;
import com.igaworks.interfaces.IgawRewardItem;

public class RewardItem implements IgawRewardItem {

	private Context context = null;

    private String campaignKey;
	private String campaignTitle;
	private String itemName;
	private String rtid;
	private String cv;
	private String itemKey;
	
	private int rewardQuantity = 0;
	
	/**
	 * itemCount becomes rewardQuantity. The context is kept only for the report made in
	 * didGiveRewardItem.
	 */
	public RewardItem(Context context, String campaignKey, String campaignTitle, String itemName, String rtid, String cv, int itemCount){
		this.context = context;
		this.campaignKey = campaignKey;
		this.campaignTitle = campaignTitle;
		this.itemName = itemName;
		this.rtid = rtid;
		this.cv = cv;
		this.rewardQuantity = itemCount;
	}
	
	@Override
	public String getCV() {
		
		return cv;
	}

	@Override
	public String getCampaignKey() {
		
		return campaignKey;
	}

	@Override
	public String getCampaignTitle() {
		
		return this.campaignTitle;
	}

	@Override
	public String getItemKey() {
		
		return this.itemKey;
	}

	@Override
	public String getItemName() {
		
		return itemName;
	}

	@Override
	public String getRTID() {
		
		return rtid;
	}

	@Override
	public int getRewardQuantity() {
		
		return rewardQuantity;
	}

	@Override
	public void didGiveRewardItem() {
		EventLogger.getInstance(context).reportRewardGiven(getRTID());
	}

}
