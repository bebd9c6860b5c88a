/*
 * Builds a signed URL for querying one user's pending client rewards. configure must run first to
 * set the media key, usn and secret key. fetchPendingRewards takes the current time as the cv
 * value, stores it in this object and in the shared RewardState.pendingCv, signs mediaKey, usn and
 * cv joined together, and returns the encoded query URL. Without a secret key it returns null and
 * leaves pendingCv unchanged.
 */
package com.igaworks.adpopcorn.cores.reward;

import android.content.Context;

import com.igaworks.adpopcorn.cores.common.APUpdateLog;
import com.igaworks.adpopcorn.cores.common.HmacSigner;
import com.igaworks.adpopcorn.cores.model.RewardState;
import com.igaworks.util.IgawBase64;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.sql.Timestamp;
import java.util.Date;

public class PendingRewardFetcher {

	private String mediaKey = null;
	private String usn = null;
	private String secretKey = null;
	private String pendingKey = null;
	private String pendingSecret = null;
	private String timestamp;
	private String version = null;
	private String url = null;
	
	public PendingRewardFetcher() {
		this.version = APUpdateLog.SDK_VERSION;
	}

	public String getMediaKey() {
		return mediaKey;
	}

	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}

	public void configure(String mediaKey, String usn, String secretKey,
			Context context) {
		this.mediaKey = mediaKey;
		this.usn = usn;
		this.secretKey = secretKey;
	}

	public String getUsn() {
		return usn;
	}

	/**
	 * cv is the current epoch time in milliseconds, written as a decimal string. The round trip
	 * through Timestamp keeps the same value, so 12345 ms becomes "12345".
	 */
	public String fetchPendingRewards(String google_ad_id) throws InvalidKeyException, NoSuchAlgorithmException
	{
		Date date= new Date();
		long time = date.getTime();
		Timestamp ts = new Timestamp(time);
		
		String cv = Long.toString(ts.getTime());			

		setTimestamp(cv);
		
		if (getSecretKey() != null)
		{
			// This is shared static state, and each call that has a secret key overwrites it.
			RewardState.pendingCv = cv;
			
			StringBuilder sb = new StringBuilder();
			sb.append(getMediaKey());
			sb.append(getUsn());
			sb.append(cv);
			
			String sign = HmacSigner.sign(getSecretKey(),sb.toString());
		
			this.url = "https://rpi.adpopcorn.com/ap/v3/sdk/media/mediaservice.svc/GetPendingClientReward?q="
										+ IgawBase64.encodeString(
															String.format(
																	"media_key=%s&usn=%s&cv=%s&sign=%s&version=%s&google_ad_id=%s", 
																	getMediaKey(),getUsn(),cv,sign, version, google_ad_id));
					
			return this.url;
		}
		else return null;
	}

	public String getSecretKey() {
		return secretKey;
	}
	
}
