package apicloud.live.gotye.com.gotyelivecore;

import com.taldelor.live.core.GLRoomSession;

import org.json.JSONObject;

/**
 * Turns the session objects that scripts pass into room sessions.
 */
public class GotyeLiveCore {

	/**
	 * The room session that a script's session object {roomId, accessToken} describes.
	 */
	public static GLRoomSession findSession(JSONObject sessionObject) {
		// A missing roomId or accessToken becomes null. A null or empty token gives a session
		// whose isValid() is false.
		return new GLRoomSession(sessionObject.optString("roomId", null), sessionObject.optString("accessToken", null));
	}
}
