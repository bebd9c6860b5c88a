/*
 * Builds a signed request URL for completing a pending client reward. The constructor records the
 * SDK version, and configure stores the media key and secret key that buildUrl reads later.
 * buildUrl signs the joined values, packs them into a query string, encodes it and keeps the
 * result in url.
 */
package com.igaworks.adpopcorn.cores.completion;

import android.content.Context;

import com.igaworks.adpopcorn.cores.common.APUpdateLog;
import com.igaworks.adpopcorn.cores.common.HmacSigner;
import com.igaworks.util.IgawBase64;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

public class CompleteRewardRequest {
	
	public CompleteRewardRequest(){
		this.version = APUpdateLog.SDK_VERSION;
	}
	
	private String mediaKey = null;
	private String version = null;
	private String url = null;
	private String secretKey = null;
	
	
	/**
	 * Returns the URL and also caches it in url. If configure has not run, mediaKey is null and is
	 * appended as the text "null".
	 */
	public String buildUrl(String USN, String RTID, String CV, String rkey, String google_ad_id) throws InvalidKeyException, NoSuchAlgorithmException
	{
		// The signed input is mediaKey, USN, CV and rkey joined with no separator, so reordering
		// these appends changes the signature.
		StringBuilder sb = new StringBuilder();
		sb.append(this.mediaKey);
		sb.append(USN);
		sb.append(CV);
		sb.append(rkey);
		
		String sign = HmacSigner.sign(secretKey, sb.toString());
		
		this.url = "https://rpi.adpopcorn.com/ap/v3/sdk/media/mediaservice.svc/CompletePendingClientReward?q="
									+ IgawBase64.encodeString(
														String.format(
																"media_key=%s&usn=%s&cv=%s&sign=%s&rkey=%s&version=%s&google_ad_id=%s", 
																this.mediaKey,USN,CV,sign, rkey, version, google_ad_id));
		return this.url;
	}
	
	public void configure(String mediaKey, String secretKey, Context context) {
		this.mediaKey = mediaKey;
		this.secretKey = secretKey;
	}
}
