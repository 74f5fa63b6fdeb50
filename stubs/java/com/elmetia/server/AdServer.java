package com.elmetia.server;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

/**
 * Stand-in for the ad, tagging and analytics services the community SDK reports to, a part of the
 * community server replacement (CommunityServer registers it). None of them can be had; this one
 * keeps what it is told:
 * <ul>
 * <li>the base info also carries the ad positions ("ad_spaces": every position the SDK knows, served
 * by the SDK's own mediation network), the tagging settings ("tagging": url of this server) and the
 * analytics settings ("analytics", "umeng_app_key");</li>
 * <li>"3/game/ad/request" answers the ads of {@link #ads} in turn, each with its load, show and
 * click tracking urls ("ad/track"), which record every hit in {@link #tracks};</li>
 * <li>"3/game/intersitial/query" answers the interstitial notice of the point (see
 * {@link #putInterstitial}), "2/game/intersitial/show|click" record in {@link #interstitialEvents};</li>
 * <li>"tagging/device/init", "tagging/account/init" give ids, "tagging/data/submit" keeps the
 * events in {@link #taggingEvents};</li>
 * <li>"analytics/1/app/record" and the Umeng log url ("umeng/app_logs", through the system
 * property "elmetia.umeng.url") keep the uploads in {@link #analyticsUploads};</li>
 * <li>"ad/image/..." gives a plain solid image (the ads' and notices' art).</li>
 * </ul>
 */
public class AdServer {
	public static final String UMENG_PROPERTY = "elmetia.umeng.url";
	static final String[][] POSITIONS = {{"ad_topic_list", "card"}, {"ad_reply_list", "card"},
			{"ad_video_pause_pop", "popup"}, {"ad_close_window", "fullscreen"}, {"ad_view_profile_banner", "banner"},
			{"ad_inbox_list", "banner"}, {"ad_image_slide_list", "page"}};

	final CommunityServer server;
	/** The ads served, in turn: content objects {title, description, extra_text, cta, ...}. */
	public final List<JSONObject> ads = Collections.synchronizedList(new ArrayList<JSONObject>());
	/** Every tracking hit: "event:adId". */
	public final List<String> tracks = Collections.synchronizedList(new ArrayList<String>());
	/** Per point, its interstitial notice. */
	final Map<String, JSONObject> interstitials = new ConcurrentHashMap<String, JSONObject>();
	/** Every show and click of a notice: "show:point:id", "click:point:id". */
	public final List<String> interstitialEvents = Collections.synchronizedList(new ArrayList<String>());
	/** Every tagging event submitted, as sent. */
	public final List<JSONObject> taggingEvents = Collections.synchronizedList(new ArrayList<JSONObject>());
	/** Every analytics upload, its params. */
	public final List<Map<String, String>> analyticsUploads = Collections.synchronizedList(new ArrayList<Map<String, String>>());
	int served;
	byte[] image;

	AdServer(CommunityServer server) {
		this.server = server;
	}

	/** Adds the services to the server; the server keeps it as {@link CommunityServer#ads}. */
	static AdServer addTo(CommunityServer server) {
		final AdServer a = new AdServer(server);
		a.addAd("Community ad", "An ad of the ad service stand-in");
		final CommunityServer.Endpoint baseInfo = server.endpoints.get("2/game/general/baseinfo");
		server.endpoint("2/game/general/baseinfo", (p, s) -> a.withSettings(baseInfo.answer(p, s)));
		server.endpoint("3/game/ad/request", (p, s) -> a.serveAd(p));
		server.endpoint("ad/track", (p, s) -> {
			a.tracks.add(p.get("event") + ":" + p.get("id"));
			return CommunityServer.ok();
		});
		server.endpoint("3/game/intersitial/query", (p, s) -> {
			JSONObject notice = a.interstitials.get(String.valueOf(p.get("point")));
			return notice == null ? CommunityServer.ok() : new JSONObject(notice.toString()).put("code", 0);
		});
		server.endpoint("2/game/intersitial/show", (p, s) -> a.noticeEvent("show", p));
		server.endpoint("2/game/intersitial/click", (p, s) -> a.noticeEvent("click", p));
		server.endpoint("tagging/device/init", (p, s) -> CommunityServer.ok()
				.put("data", new JSONObject().put("device_id", "tdev-" + p.get("device_id"))));
		server.endpoint("tagging/account/init", (p, s) -> CommunityServer.ok()
				.put("data", new JSONObject().put("account_id", "tacc-" + p.get("open_id"))));
		server.endpoint("tagging/data/submit", (p, s) -> {
			if (!p.containsKey("account_id") || !p.containsKey("events")) return CommunityServer.error(400, "no events");
			JSONArray events = new JSONArray(p.get("events"));
			for (int i = 0; i < events.length(); i++) a.taggingEvents.add(events.getJSONObject(i));
			return CommunityServer.ok();
		});
		server.endpoint("analytics/1/app/record", (p, s) -> {
			if (!p.containsKey("datas")) return CommunityServer.error(400, "no datas");
			a.analyticsUploads.add(p);
			return CommunityServer.ok();
		});
		server.endpoint("umeng/app_logs", (p, s) -> {
			if (!p.containsKey("content")) return new JSONObject().put("success", "fail");
			a.analyticsUploads.add(p);
			return new JSONObject().put("success", "ok");
		});
		server.http.createContext("/ad/image/", a::image);
		return a;
	}

	/** Points the Umeng log url at this server (when the server starts). */
	void started() {
		System.setProperty(UMENG_PROPERTY, server.baseUrl() + "umeng/app_logs");
	}

	/** The Umeng log url keeps pointing at this machine once the server has stopped. */
	void stopped() {
	}

	/** Adds an ad to those served; its id is its place in the list. */
	public void addAd(String title, String description) {
		try {
			int id = ads.size() + 1;
			ads.add(new JSONObject().put("title", title).put("description", description).put("extra_text", "Sponsored")
					.put("cta", "Open").put("landing_url", server.baseUrl() + "ad/landing?id=" + id)
					.put("icon", server.baseUrl() + "ad/image/icon-" + id + ".png")
					.put("image", server.baseUrl() + "ad/image/ad-" + id + ".png").put("id", id));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Gives the point an interstitial notice: its image, its click region (the upper half) and close region. */
	public void putInterstitial(String point, int showLimit) {
		try {
			interstitials.put(point, new JSONObject().put("intersitial_id", "notice-" + (interstitials.size() + 1))
					.put("image_url", server.baseUrl() + "ad/image/notice-" + point + ".png").put("type", 0)
					.put("display_delay", 0).put("expire_time", System.currentTimeMillis() / 1000 + 86400)
					.put("show_limit", showLimit).put("stop_on_click", 1).put("show_delay", 0)
					.put("click_region", new JSONArray("[0,0,1,0.5]")).put("close_region", new JSONArray("[0,0.5,1,1]")));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	JSONObject withSettings(JSONObject baseInfo) throws Exception {
		JSONArray spaces = new JSONArray();
		for (String[] position : POSITIONS) {
			spaces.put(new JSONObject().put("code", position[0]).put("name", position[0]).put("type", 1).put("switch", 1)
					.put("layout", position[1])
					.put("strategies", new JSONArray().put(new JSONObject().put("code", "backoff").put("start", 1)
							.put("base_interval", 20)))
					.put("ad_network", new JSONArray().put(new JSONObject().put("code", "ElmeTiaMediation")
							.put("display_name", "ElmeTia"))));
		}
		String base = server.baseUrl();
		return baseInfo.put("ad_spaces", spaces)
				.put("tagging", new JSONObject().put("url", base + "tagging/").put("enabled", true).put("app_id", "1"))
				.put("analytics", new JSONObject().put("url", base + "analytics").put("app_id", "1"))
				.put("umeng_app_key", "stand-in-app-key");
	}

	synchronized JSONObject serveAd(Map<String, String> p) throws Exception {
		if (!p.containsKey("ad_space_code")) return CommunityServer.error(400, "no ad space");
		JSONArray list = new JSONArray();
		if (!ads.isEmpty()) {
			JSONObject content = ads.get(served++ % ads.size());
			String track = server.baseUrl() + "ad/track?id=" + content.getInt("id") + "&ts=$TS&event=";
			list.put(new JSONObject().put("ad_type", 2).put("content", content)
					.put("load_over", new JSONArray().put(track + "load"))
					.put("show_urls", new JSONArray().put(track + "show"))
					.put("click_urls", new JSONArray().put(track + "click")));
		}
		return CommunityServer.ok().put("network_code", "ElmeTia").put("ads", list)
				.put("report_replacements", new JSONArray().put(new JSONObject().put("key", "$TS").put("type", 1)));
	}

	JSONObject noticeEvent(String event, Map<String, String> p) {
		interstitialEvents.add(event + ":" + p.get("point") + ":" + p.get("intersitial_id"));
		return CommunityServer.ok();
	}

	/** A plain solid image, 360 x 640, for any name. */
	void image(HttpExchange x) throws IOException {
		server.calls.add(x.getRequestURI().getPath().substring(1));
		synchronized (this) {
			if (image == null) {
				BufferedImage b = new BufferedImage(360, 640, BufferedImage.TYPE_INT_RGB);
				for (int y = 0; y < 640; y++) {
					for (int i = 0; i < 360; i++) {
						b.setRGB(i, y, y < 320 ? new Color(0x2E7D32).getRGB() : new Color(0x455A64).getRGB());
					}
				}
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				ImageIO.write(b, "png", out);
				image = out.toByteArray();
			}
		}
		x.getResponseHeaders().add("Content-Type", "image/png");
		x.sendResponseHeaders(200, image.length);
		OutputStream os = x.getResponseBody();
		os.write(image);
		os.close();
	}
}
