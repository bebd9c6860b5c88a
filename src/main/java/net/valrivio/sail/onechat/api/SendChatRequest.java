/*
 * Sends one chat message with m from the constructor. Before sending, an attached image is either
 * reused from the upload cache, when its cached URL still exists, or compressed and uploaded and
 * then cached. The image and any audio go together into an etc parameter as a JSON string.
 */
package net.valrivio.sail.onechat.api;

import android.text.TextUtils;

import java.io.File;
import java.io.IOException;

import net.valrivio.sail.config.CommentImageCache;
import net.valrivio.sail.data.ChatRoomUtil;
import net.valrivio.sail.onechat.MediaUtils;
import net.valrivio.sail.onechat.model.AudioItem;

import org.json.JSONException;
import org.json.JSONObject;

public class SendChatRequest extends OneChatRequest {
	private File image;
	private AudioItem audio;

	public SendChatRequest(String message, File image, AudioItem audio) {
		putParam("m", message);
		this.image = image;
		this.audio = audio;
		this.retryCount = 0;
	}

	@Override
	protected void onBeforeExecute() throws IOException, JSONException {
		super.onBeforeExecute();

		// upload image if exists, reusing a cached upload when possible
		JSONObject etc = null;
		if (image != null) {
			CommentImageCache ci = CommentImageCache.getInstance();
			String url = ci.getImagePath(image);
			if (ChatRoomUtil.isUrlExisting(url)) {
				etc = new JSONObject();
				etc.put("image", url);
				etc.put("image_size", ci.getImageSize(image));
			} else {
				// The stale cache entry is removed before a fresh upload replaces it.
				ci.removeImage(image);

				File f = MediaUtils.compressImage(image, 200 * 1024, 720, 80);
				String contentUrl = MediaUtils.uploadWithPrefix(f, "oc/chat");
				// An empty URL means the upload failed; the image is left out and the text still
				// goes.
				if (!TextUtils.isEmpty(contentUrl)) {
					String size = MediaUtils.getImageSizeString(f);
					etc = new JSONObject();
					etc.put("image", contentUrl);
					etc.put("image_size", size);
					ci.putImage(image, contentUrl, size);
					ci.flush();
				}
			}
		}

		if (audio != null) {
			// Audio joins the image's etc object when both are present.
			if (etc == null) {
				etc = new JSONObject();
			}
			etc.put("audio", audio.toJSONObject());
		}

		// etc is sent only when there is an uploaded image or audio.
		if (etc != null) {
			putParam("etc", etc.toString());
		}
	}

	@Override
	protected String getFunc() {
		return "chat";
	}
}
