/*
 * Exposes a camera live-streaming publisher to script code. jsmethod_init builds either a
 * room-based publisher from a session object or a plain publisher from a URL, and the other
 * jsmethod_ calls act on that single mPublisher, so init must come first. Results go back through
 * sendCallback, which turns code 200 into success and any other code into an error object.
 * Publisher listener events fan out through dispatchEvent to the contexts stored in mEventMap by
 * addEventListener. clean() releases the publisher and drops listeners, both on re-init and when
 * the module is cleaned up.
 */
package apicloud.live.gotye.com.gotyelivepublisher;

import android.text.TextUtils;
import android.view.ViewGroup;

import apicloud.live.gotye.com.gotyelivecore.GotyeLiveCore;

import com.taldelor.live.core.GLRoomSession;
import com.taldelor.live.publisher.GLPublisher;
import com.taldelor.live.publisher.GLRoomPublisher;
import com.taldelor.live.publisher.GLVideoView;
import com.taldelor.live.publisher.VideoPreset;
import com.uzmap.pkg.uzcore.UZWebView;
import com.uzmap.pkg.uzcore.uzmodule.UZModule;
import com.uzmap.pkg.uzcore.uzmodule.UZModuleContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TaldelorLivePublisher extends UZModule implements GLRoomPublisher.Listener {

	/**
	 * The one active publisher, replaced on each init and set to null by clean(); the login,
	 * logout and recording calls need it to be a GLRoomPublisher.
	 */
	private GLPublisher mPublisher;
	/**
	 * Maps each event name to the contexts registered for it, in registration order; the same name
	 * can hold several contexts, and each one is notified.
	 */
	private Map<String, List<UZModuleContext>> mEventMap = new HashMap<String, List<UZModuleContext>>();

	public TaldelorLivePublisher(UZWebView webView) {
		super(webView);
	}

	public void jsmethod_init(UZModuleContext moduleContext) {
		// Releasing first means a second init never leaves the earlier publisher running or its
		// listeners still attached.
		clean();

		JSONObject sessionObject = moduleContext.optJSONObject("session");
		final String url = moduleContext.optString("url");
		// A session object takes priority over a URL; if both are given, the URL is ignored.
		if ( sessionObject != null ) {
			GLRoomSession session = GotyeLiveCore.findSession(sessionObject);
			mPublisher = new GLRoomPublisher(session);
		}
		else if ( TextUtils.isEmpty(url) == false ) {
			mPublisher = new GLPublisher(url);
		}
		else {
			// With neither a session nor a URL, nothing is built and no listener is set, so
			// mPublisher stays null after clean().
			return ;
		}
		mPublisher.setListener(this);
	}

	public void jsmethod_startPreview(final UZModuleContext moduleContext) {
		final String previewId = moduleContext.optString("preview");
		final String presetPos = moduleContext.optString("position", "front");
		JSONObject rectObject = moduleContext.optJSONObject("rect");
		boolean fixed = moduleContext.optBoolean("fixed", false);
		// Only "front", in any letter case, selects the front camera; any other value, such as
		// "back", picks the non-front one.
		boolean isFront = presetPos.equalsIgnoreCase("front");

		int x = 0;
		int y = 0;
		int w = ViewGroup.LayoutParams.MATCH_PARENT;
		int h = ViewGroup.LayoutParams.MATCH_PARENT;
		// Without a rect, the preview fills its parent at (0,0); with a rect, any missing key
		// reads as 0, so {"x":10} gives a zero-sized view at x=10.
		if ( rectObject != null ) {
			x = rectObject.optInt("x");
			y = rectObject.optInt("y");
			w = rectObject.optInt("w");
			h = rectObject.optInt("h");
		}

		final GLVideoView preview = new GLVideoView(moduleContext.getContext());
		preview.setDisplayMode(2);
		ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(w, h);
		params.setMargins(x, y, 0, 0);
		// The view is added before the camera opens, so it must be taken out again if opening
		// fails.
		insertViewToCurWindow(preview, params, previewId, fixed);

		mPublisher.startPreview(preview, isFront, new GLPublisher.PreviewCallback() {
			@Override
			public void onCameraOpen(boolean suc, boolean isFront) {
				if ( !suc ) {
					removeViewFromCurWindow(preview);
				}
				// A failed open reports -999; that code has no case in getErrorDescription, so its
				// description is the unknown-error text with the number appended.
				sendCallback(moduleContext, suc? 200 : -999, null, true);
			}
		});
	}

	//开始直播（推流）
	public void jsmethod_publish(UZModuleContext moduleContext) {
		mPublisher.publish();
	}

	//停止直播（停止推流）
	public void jsmethod_unpublish(UZModuleContext moduleContext) {
		mPublisher.unpublish();
	}

	//停止
	public void jsmethod_stop(UZModuleContext moduleContext) {
		mPublisher.stop();
	}

	//切换摄像头
	public void jsmethod_switchCamera(UZModuleContext moduleContext) {
		mPublisher.switchCamera();
	}

	//切换手电筒
	public void jsmethod_setTorchOn(UZModuleContext moduleContext) {
		boolean on = moduleContext.optBoolean("on", false);
		mPublisher.enableTorch(on);
	}

	//获取手电筒状态
	public void jsmethod_getTorchStatus(UZModuleContext moduleContext) {
		boolean on = mPublisher.isTorchOn();

		JSONObject object = new JSONObject();
		try {
			object.put("on", on);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		sendCallback(moduleContext, 200, object, true);
	}

	//切换静音
	public void jsmethod_setMute(UZModuleContext moduleContext) {
		boolean mute = moduleContext.optBoolean("mute", false);
		mPublisher.setMute(mute);
	}

	//获取静音状态
	public void jsmethod_getMuteStatus(UZModuleContext moduleContext) {
		boolean mute = mPublisher.isMute();

		JSONObject object = new JSONObject();
		try {
			object.put("mute", mute);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		sendCallback(moduleContext, 200, object, true);
	}

	//设置编码和视频分辨率
	public void jsmethod_setVideoPreset(UZModuleContext moduleContext) {
		// Takes the custom preset and fills it from the request; an omitted value becomes 0.
		VideoPreset preset = VideoPreset.VideoPresetCustom;
		preset.setBps(moduleContext.optInt("bps"));
		preset.setFps(moduleContext.optInt("fps"));
		preset.setVideoWidth(moduleContext.optInt("width"));
		preset.setVideoHeight(moduleContext.optInt("height"));
		mPublisher.setVideoPreset(preset);
	}

	//获取编码和视频分辨率
	public void jsmethod_getVideoPreset(UZModuleContext moduleContext) {
		VideoPreset preset = mPublisher.getVideoPreset();
		sendCallback(moduleContext, 200, preset, true);
	}

	//切换美颜滤镜
	public void jsmethod_setFilter(UZModuleContext moduleContext) {
		String filter = moduleContext.optString("filter", "normal");
		// Only "smoothSkin", in any letter case, turns beautify on; "normal" or any other name
		// turns it off.
		if ( filter.equalsIgnoreCase("smoothSkin") ) {
			mPublisher.enableBeautify(true);
		}
		else {
			mPublisher.enableBeautify(false);
		}
	}

	//获取美颜滤镜状态
	public void jsmethod_getFilter(UZModuleContext moduleContext) {
		boolean on = mPublisher.isBeautifyOn();
		String filter = on? "smoothSkin" : "normal";
		JSONObject object = new JSONObject();
		try {
			object.put("filter", filter);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		sendCallback(moduleContext, 200, object, true);
	}

	//磨皮参数
	public void jsmethod_setSmoothSkinFactor(UZModuleContext moduleContext) {
		double factor = moduleContext.optDouble("factor");
		// A factor sent while beautify is off is dropped without any reply, so setFilter with
		// "smoothSkin" must run first.
		if ( mPublisher.isBeautifyOn() ) {
			//只在美颜开启时设置
			mPublisher.setBeautifyValue(factor);
		}
	}

	//获取美颜使用的参数
	public void jsmethod_getSmoothSkinFactor(UZModuleContext moduleContext) {
		double factor = mPublisher.getBeautifyValue();
		JSONObject object = new JSONObject();
		try {
			object.put("factor", factor);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		sendCallback(moduleContext, 200, object, true);
	}

	//获取当前的推流状态
	public void jsmethod_getInfo(UZModuleContext moduleContext) {
		JSONObject object = new JSONObject();
		try {
			// Replies with the three connection figures under the keys connectionTime, bps and
			// bufferSize.
			object.put("connectionTime", mPublisher.getConnectionTime());
			object.put("bps", mPublisher.getBps());
			object.put("bufferSize", mPublisher.getBufferingSize());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		sendCallback(moduleContext, 200, object, true);
	}

	//账号登陆，仅用于房间推流
	public void jsmethod_login(final UZModuleContext moduleContext) {
		// The login, logout and recording calls work only on a room publisher; for a URL publisher
		// they return at once and send no callback.
		if ( mPublisher instanceof GLRoomPublisher == false ) {
			return ;
		}

		boolean forceLogon = moduleContext.optBoolean("force", false);
		((GLRoomPublisher)mPublisher).login(forceLogon, new GLRoomPublisher.Callback() {
			@Override
			public void onCallback(int code) {
				// Whatever code the room publisher reports is passed straight on, so 200 becomes
				// success and codes such as 1011 become errors.
				sendCallback(moduleContext, code, null, true);
			}
		});
	}

	//退出账号
	public void jsmethod_logout(UZModuleContext moduleContext) {
		if ( mPublisher instanceof GLRoomPublisher == false ) {
			return ;
		}

		((GLRoomPublisher)mPublisher).logout();
	}

	//开始录制
	public void jsmethod_beginRecording(UZModuleContext moduleContext) {
		if ( mPublisher instanceof GLRoomPublisher == false ) {
			return ;
		}

		((GLRoomPublisher)mPublisher).beginRecording();
	}

	//结束录制
	public void jsmethod_endRecording(final UZModuleContext moduleContext) {
		if ( mPublisher instanceof GLRoomPublisher == false ) {
			return ;
		}

		((GLRoomPublisher)mPublisher).endRecording(new GLRoomPublisher.Callback() {
			@Override
			public void onCallback(int code) {
				sendCallback(moduleContext, code, null, true);
			}
		});
	}

	//添加事件监听
	public void jsmethod_addEventListener(UZModuleContext moduleContext) {
		String name = moduleContext.optString("name");
		if ( TextUtils.isEmpty(name) == false ) {
			List<UZModuleContext> callbacks = mEventMap.get(name);
			if ( callbacks == null ) {
				callbacks = new ArrayList<UZModuleContext>();
				mEventMap.put(name, callbacks);
			}
			// Adding the same name twice keeps both contexts, and each one gets every later event.
			callbacks.add(moduleContext);
		}
	}

	//删除事件监听
	public void jsmethod_removeEventListener(UZModuleContext moduleContext) {
		String name = moduleContext.optString("name");
		if ( TextUtils.isEmpty(name) == false ) {
			// Removes every context registered under that name, not only the one making this call.
			mEventMap.remove(name);
		}
	}

	//删除所有事件监听
	public void jsmethod_removeAllEventListeners(UZModuleContext moduleContext) {
		mEventMap.clear();
	}

	@Override
	protected void onClean() {
		super.onClean();

		// Module cleanup runs the same release path as init, so the publisher and all listeners
		// are dropped together.
		clean();
	}


	private void clean() {
		if ( mPublisher != null ) {
			mPublisher.release();
			mPublisher = null;
		}
		mEventMap.clear();
	}

	/**
	 * A retCode of 200 means success; any other value sends the converted data along with an error
	 * object built by getError.
	 */
	private static void sendCallback(UZModuleContext moduleContext, int retCode, Object data, boolean keep) {
		JSONObject object = convertToJson(data);
		if ( retCode == 200 ) {
			moduleContext.success(object, keep);
		}
		else {
			JSONObject err = getError(retCode);
			moduleContext.error(object, err, keep);
		}
	}

	/**
	 * Builds {"code", "description"}; for example, -107 gives code -107 and the login-required
	 * message.
	 */
	private static JSONObject getError(int code) {
		JSONObject error = new JSONObject();
		try {
			error.put("code", code);
			error.put("description", getErrorDescription(code));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return error;
	}

	private static String getErrorDescription(int code) {
		String desc;
		switch (code) {
		case -101:
			desc = "已经有人在直播了";
			break;
		case -102:
			desc = "网络连接异常";
			break;
		case -103:
			desc = "获取直播状态出错";
			break;
		case -105:
			desc = "获取直播URL出错";
			break;
		case -106:
			desc = "当前状态不可直播";
			break;
		case -107:
			desc = "请先登录再进行直播";
			break;
		case -108:
			desc = "获取登录服务器出错";
			break;
		case -109:
			desc = "录制时间过短";
			break;

		case 401:
			desc = "无效token";
			break;
		case 1011:
			desc = "当前已有人登录";
			break;
		// Codes with no case, such as 500, get the unknown-error text followed by the number
		// itself.
		default:
			desc = "未知错误: "+code;
			break;
		}

		return desc;
	}

	/**
	 * Returns null for null input or any type other than VideoPreset or JSONObject, so callers may
	 * send a null payload.
	 */
	private static JSONObject convertToJson(Object data) {
		JSONObject object = null;
		if ( data != null ) {
			object = new JSONObject();
			try {
				// A preset becomes four numeric fields; for example, 1280x720 at 30 fps gives
				// {"width":1280,"height":720,"bps":...,"fps":30}.
				if ( data instanceof VideoPreset ) {
					VideoPreset preset = (VideoPreset)data;
					object.put("width", preset.getVideoWidth());
					object.put("height", preset.getVideoHeight());
					object.put("bps", preset.getBps());
					object.put("fps", preset.getFps());
				}
				else if ( data instanceof JSONObject ){
					// A JSONObject is passed through as is, which is how getError output reaches
					// error listeners.
					object = (JSONObject)data;
				}
				else {
					object = null;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		return object;
	}

	/**
	 * An event name with no registered contexts is ignored.
	 */
	private void dispatchEvent(String name, Object data) {
		List<UZModuleContext> callbacks = mEventMap.get(name);
		if ( callbacks != null ) {
			for ( UZModuleContext callback :callbacks ) {
				// The payload is converted again for each listener, and each send passes keep as
				// false, unlike the direct replies, which pass true.
				callback.success(convertToJson(data), false);
			}
		}
	}

	@Override
	public void onPublisherForcelogout(GLPublisher glPublisher) {
		dispatchEvent("forceLogout", null);
	}

	@Override
	public void onPublisherDisconnected(GLPublisher glPublisher) {
		dispatchEvent("disconnected", null);
	}

	@Override
	public void onPublisherReconnecting(GLPublisher glPublisher) {
		dispatchEvent("reconnecting", null);
	}

	@Override
	public void onPublisherConnected(GLPublisher glPublisher) {
		dispatchEvent("connected", null);
	}

	@Override
	public void onPublisherError(GLPublisher glPublisher, int errorCode) {
		// Error listeners receive the same {"code", "description"} object that failed calls get.
		dispatchEvent("error", getError(errorCode));
	}

	@Override
	public void onPublisherStatusUpdate(GLPublisher glPublisher) {
		dispatchEvent("statusUpdate", null);
	}
}
