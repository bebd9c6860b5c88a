/*
 * Plain holder for one jury comment, filled from JSON by decode.
 */
package net.valrivio.sail.data;

import org.json.JSONObject;

public class JuryComment {

	public String jury_name;
	public String judge;
	public String action;
	public String comment;
	public long creation_time;
	
	/**
	 * Uses the opt getters, so a missing key gives an empty string or 0 rather than an exception.
	 */
	public static JuryComment decode(JSONObject json) {
		JuryComment c = new JuryComment();
		c.jury_name = json.optString("jury_name");
		c.judge = json.optString("judge");
		c.action = json.optString("action");
		c.comment = json.optString("comment");
		c.creation_time = json.optLong("creation_time");
		return c;
	}
}
