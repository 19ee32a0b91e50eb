/*
 * Serves imitations of the app's remote APIs on the loopback address, from fixed tables plus state
 * kept in memory for the server's life: Instagram users, follows and likes, Weibo codes,
 * Playground profiles, videos and uploads, and how often each media file was served. handle passes
 * media and video playback requests straight to media generation and every other request through
 * route under the server's lock, so the plain maps are touched by one thread at a time. Each reply
 * then goes through send, which adds byte-range support. Only one server runs per JVM: start
 * reuses it and stop clears it.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Replacement for the servers the app calls, a stand-in (see the README): the explorer feed, Giphy,
 * the YouTube Data API and video info, Playground, Instagram v1 REST and Sina Weibo OAuth, in one
 * plain JDK HTTP server on the loopback address. It answers from its own small data and the
 * requests it gets (searches filter, uploads are stored, likes and follows toggle) and makes its
 * media in code (StubMedia). One system property per app endpoint points the app here, see
 * clientProperties.
 */
public final class StubServer {

    // Explorer posts: id, user, description, social type (1 = Instagram), frame type, frame ratio, kind.
    private static final String[][] FEED = {
            {"101", "lena", "Sunset over the bay", "1", "3", "0", "video"},
            {"102", "marco", "Street food tour", "1", "7", "1", "image"},
            {"103", "picplaypost", "Four seasons in one frame", "0", "12", "0", "image"},
    };
    // Giphy catalogue: id, the words it is found by.
    private static final String[][] GIFS = {
            {"catdance", "cat dance happy"}, {"dogrun", "dog run park"}, {"partycat", "party cat confetti"},
            {"wavehello", "hello wave hi"}, {"thumbsup", "thumbs up yes ok"},
    };
    // YouTube videos: id, title, description, channel.
    private static final String[][] VIDEOS = {
            {"kiteSurf001", "Kite surfing in slow motion", "Riding the waves on a windy day", "Windy Days"},
            {"catPiano002", "Cat plays the piano", "Our cat found the keyboard", "Home Clips"},
            {"cityTime003", "City time lapse", "Night traffic in one minute", "Urban Frames"},
            {"dogBeach004", "Dog at the beach", "First time the dog sees the sea", "Home Clips"},
    };
    private static final String SELF_ID = "1000";          // the Instagram user who signs in here
    private static final String WEIBO_UID = "2000000001";  // the Weibo user who signs in here
    private static final String ITAG = "18";               // the one mp4 stream of each video
    private static final String SIG = "5A1B9C";            // its signature, which its URL wants
    private static final Gson GSON = new Gson();
    private static StubServer running;

    private final HttpServer http;
    private final ExecutorService executor = Executors.newFixedThreadPool(4);
    private final Map<String, int[]> mediaSizes = new LinkedHashMap<>();
    private final Map<String, byte[]> media = new ConcurrentHashMap<>();
    private final Map<String, Integer> served = new ConcurrentHashMap<>();
    private final Map<String, String> igUsers = new LinkedHashMap<>();           // id -> user name
    private final Map<String, Set<String>> follows = new LinkedHashMap<>();
    private final Map<String, String[]> igMedia = new LinkedHashMap<>();         // id -> post id, owner id
    private final Map<String, Set<String>> likers = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> profiles = new LinkedHashMap<>();
    private final Map<String, Map<String, Object>> videos = new LinkedHashMap<>();
    private final Map<String, Reply> uploads = new LinkedHashMap<>();
    private final Map<String, String> weiboCodes = new LinkedHashMap<>();        // code -> client id

    public static synchronized String start(int port) throws IOException {
        if (running == null) {
            running = new StubServer(port);
        }
        return "http://localhost:" + running.http.getAddress().getPort();
    }

    public static synchronized void stop() {
        if (running != null) {
            running.http.stop(0);
            running.executor.shutdownNow();
            running = null;
        }
    }

    /** The system property of each app endpoint and its value for a server at base. */
    public static Map<String, String> clientProperties(String base) {
        Map<String, String> p = new LinkedHashMap<>();
        p.put("picplaypost.explorer.url", base + "/feed");
        p.put("picplaypost.giphy.url", base + "/giphy/v1/gifs");
        p.put("picplaypost.youtube.url", base + "/googleapis");
        p.put("picplaypost.youtube.videoinfo.url", base + "/youtube/get_video_info?video_id=");
        p.put("picplaypost.playground.url", base + "/playground");
        p.put("picplaypost.playground.staging.url", base + "/playground");
        p.put("picplaypost.instagram.url", base + "/instagram");
        p.put("picplaypost.weibo.url", base + "/weibo");
        return p;
    }

    public static void main(String[] args) throws IOException {
        String base = start(args.length > 0 ? Integer.parseInt(args[0]) : 8089);
        System.out.println(base);
        for (Map.Entry<String, String> e : clientProperties(base).entrySet()) {
            System.out.println("-D" + e.getKey() + "=" + e.getValue());
        }
    }

    private StubServer(int port) throws IOException {
        System.setProperty("java.awt.headless", "true");
        igUsers.put(SELF_ID, "you");
        mediaSizes.put("avatar-you.jpg", new int[]{96, 96});
        for (String[] post : FEED) {
            mediaSizes.put("post-" + post[0] + ".jpg", new int[]{240, 240});
            mediaSizes.put("avatar-" + post[1] + ".jpg", new int[]{96, 96});
            if (post[6].equals("video")) {
                mediaSizes.put("post-" + post[0] + ".mp4", new int[]{240, 240});
            }
            if (post[3].equals("1")) {
                String owner = String.valueOf(1000 + igUsers.size());
                igUsers.put(owner, post[1]);
                igMedia.put(post[0] + "_" + owner, new String[]{post[0], owner});
            }
        }
        for (String id : igUsers.keySet()) {
            follows.put(id, new LinkedHashSet<String>());
        }
        for (String media : igMedia.keySet()) {
            likers.put(media, new LinkedHashSet<String>());
        }
        for (String[] gif : GIFS) {
            for (String ext : new String[]{".gif", ".mp4", "-still.jpg"}) {
                mediaSizes.put(gif[0] + ext, new int[]{200, 200});
            }
        }
        for (String[] video : VIDEOS) {
            mediaSizes.put("yt-" + video[0] + ".jpg", new int[]{320, 180});
            mediaSizes.put("yt-" + video[0] + ".mp4", new int[]{320, 240});
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(executor);
        http.start();
    }

    private static final class Reply {
        final int status;
        final String type;
        final byte[] data;
        String location;

        Reply(int status, String type, byte[] data) {
            this.status = status;
            this.type = type;
            this.data = data;
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            URI uri = ex.getRequestURI();
            String[] p = Arrays.copyOf(uri.getPath().split("/"), 8);
            Map<String, String> q = form(uri.getRawQuery());
            byte[] body = ex.getRequestBody().readAllBytes();
            String base = "http://" + ex.getRequestHeaders().getFirst("Host");
            if ("media".equals(p[1])) {
                reply = media(p[2]);
            } else if ("youtube/videoplayback".equals(p[1] + "/" + p[2])) {
                reply = find(VIDEOS, q.get("id")) == null ? status(404)
                        : SIG.equals(q.get("signature")) ? media("yt-" + q.get("id") + ".mp4") : status(403);
            } else {
                synchronized (this) {
                    reply = route(ex.getRequestMethod(), p, q, body, base);
                }
            }
        } catch (RuntimeException e) {
            reply = text(500, "text/plain", String.valueOf(e));
        }
        send(ex, reply);
    }

    private Reply route(String method, String[] p, Map<String, String> q, byte[] body, String base) {
        switch (method + " " + p[1] + "/" + p[2]) {
            case "GET feed/featuresitems.json":
                return json(200, obj("featureditems", feed(base)));
            case "GET feed/featuresitemsnew.json":
                return json(200, obj("featurednewinfo", obj("feedversion", 1, "newfeedcount", FEED.length)));
            case "GET giphy/v1":
                return giphy(p[4], q, base);
            case "GET googleapis/youtube":
                return "search".equals(p[4]) ? youtubeSearch(q, base) : youtubeVideos(q, base);
            case "GET youtube/get_video_info":
                return videoInfo(q.get("video_id"), base);
            case "GET weibo/oauth2":
            case "GET instagram/oauth":
                return "authorize".equals(p[3]) ? authorize(q) : status(404);
            case "POST weibo/oauth2":
                q.putAll(form(new String(body, StandardCharsets.UTF_8)));
                return "access_token".equals(p[3]) ? weiboToken(q) : status(404);
            case "GET instagram/oembed":
                return oembed(q.get("url"), base);
            default:
                if ("instagram/v1".equals(p[1] + "/" + p[2])) {
                    q.putAll(form(new String(body, StandardCharsets.UTF_8)));
                    return instagram(method, p, q, base);
                }
                return "playground".equals(p[1]) ? playground(method, p, body, base) : status(404);
        }
    }

    // Explorer feed

    private List<Object> feed(String base) {
        List<Object> items = new ArrayList<>();
        for (int i = 0; i < FEED.length; i++) {
            String[] post = FEED[i];
            String image = base + "/media/post-" + post[0] + ".jpg";
            items.add(obj("id", post[0], "username", post[1], "userdescription", post[2],
                    "socialtype", Integer.parseInt(post[3]), "frametype", Integer.parseInt(post[4]),
                    "frameratiotype", Integer.parseInt(post[5]),
                    "originalurl", post[3].equals("1") ? base + "/instagram/p/" + post[0] + "/" : image,
                    "profileurl", base + "/media/avatar-" + post[1] + ".jpg", "mediaurl", image, "mediathumburl", image,
                    "videourl", post[6].equals("video") ? base + "/media/post-" + post[0] + ".mp4" : "none",
                    "createdTime", String.valueOf(1420070400L + 86400L * i)));
        }
        return items;
    }

    // Giphy: search keeps the GIFs that hold every word of q, trending orders them by downloads

    private Reply giphy(String what, Map<String, String> q, String base) {
        // Unlike Giphy's API, no api_key is needed here, and only search and trending are served.
        // The offset parameter is ignored, so pagination always reports offset 0. Trending is
        // ordered by how many times this server has served each GIF's .gif and .mp4 combined, and
        // ties keep table order because List.sort is stable.
        if (!"search".equals(what) && !"trending".equals(what)) {
            return status(404);
        }
        List<String[]> found = new ArrayList<>();
        for (String[] gif : GIFS) {
            if (what.equals("trending") || matches(q.get("q"), gif[0] + " " + gif[1])) {
                found.add(gif);
            }
        }
        if (what.equals("trending")) {
            found.sort((a, b) -> downloads(b[0]) - downloads(a[0]));
        }
        List<Object> data = new ArrayList<>();
        for (String[] gif : found.subList(0, Math.min(found.size(), number(q.get("limit"), 25)))) {
            String url = base + "/media/" + gif[0];
            data.add(obj("type", "gif", "id", gif[0], "url", url + ".gif", "source", url + ".gif", "rating", "g",
                    "caption", gif[1], "images", obj(
                            "original", obj("url", url + ".gif", "mp4", url + ".mp4", "width", 200, "height", 200,
                                    "size", bytes(gif[0] + ".gif").length, "frames", StubMedia.GIF_FRAMES),
                            "original_still", obj("url", url + "-still.jpg", "width", 200, "height", 200))));
        }
        return json(200, obj("data", data, "meta", obj("status", 200, "msg", "OK"),
                "pagination", obj("total_count", found.size(), "count", data.size(), "offset", 0)));
    }

    private int downloads(String gif) {
        return served.getOrDefault(gif + ".gif", 0) + served.getOrDefault(gif + ".mp4", 0);
    }

    // YouTube Data API v3 (search, videos with statistics) and video info

    private Reply youtubeSearch(Map<String, String> q, String base) {
        List<Object> items = new ArrayList<>();
        int total = 0;
        for (String[] v : VIDEOS) {
            // Unlike the YouTube Data API, no key or page token is used here. total counts every
            // match, while only the first maxResults (default 5) become items. So q=home with
            // maxResults=1 gives totalResults 2 and one item, and an empty or absent q matches
            // every video.
            if (matches(q.get("q"), v[1] + " " + v[2] + " " + v[3]) && total++ < number(q.get("maxResults"), 5)) {
                items.add(obj("kind", "youtube#searchResult", "id", obj("kind", "youtube#video", "videoId", v[0]),
                        "snippet", snippet(v, base)));
            }
        }
        return json(200, obj("kind", "youtube#searchListResponse",
                "pageInfo", obj("totalResults", total, "resultsPerPage", items.size()), "items", items));
    }

    private Reply youtubeVideos(Map<String, String> q, String base) {
        List<Object> items = new ArrayList<>();
        for (String id : String.valueOf(q.get("id")).split(",")) {
            String[] v = find(VIDEOS, id);
            if (v != null) {
                // viewCount is the number of times this server has served the video's mp4, and
                // every other statistic is fixed at 0.
                items.add(obj("kind", "youtube#video", "id", v[0], "snippet", snippet(v, base), "statistics",
                        obj("viewCount", String.valueOf(served.getOrDefault("yt-" + v[0] + ".mp4", 0)),
                                "likeCount", "0", "dislikeCount", "0", "favoriteCount", "0", "commentCount", "0")));
            }
        }
        return json(200, obj("kind", "youtube#videoListResponse", "items", items));
    }

    private Map<String, Object> snippet(String[] v, String base) {
        Map<String, Object> thumb = obj("url", base + "/media/yt-" + v[0] + ".jpg", "width", 320, "height", 180);
        return obj("publishedAt", "2015-01-01T00:00:00.000Z", "channelId", "UC" + v[3].replace(" ", ""),
                "title", v[1], "description", v[2], "channelTitle", v[3], "categoryId", "22",
                "liveBroadcastContent", "none", "thumbnails", obj("default", thumb, "medium", thumb, "high", thumb));
    }

    /** Form-encoded; url_encoded_fmt_stream_map lists the mp4 stream, whose URL wants signature=sig. */
    private Reply videoInfo(String id, String base) {
        String[] v = find(VIDEOS, id);
        String info = v == null ? "status=fail&errorcode=100&reason=" + enc("Video not found")
                : "status=ok&video_id=" + id + "&title=" + enc(v[1]) + "&length_seconds=" + StubMedia.VIDEO_SECONDS
                + "&url_encoded_fmt_stream_map=" + enc("itag=" + ITAG + "&sig=" + SIG + "&url=" + enc(base + "/youtube/videoplayback?id=" + id)
                + "&quality=medium&type=" + enc("video/mp4; codecs=\"avc1.42001E\""));
        return text(200, "application/x-www-form-urlencoded", info);
    }

    // Playground: profiles found or made by service, services patched in, video descriptions
    // posted to a profile, files PUT to the private URLs and served at the public ones

    private Reply playground(String method, String[] p, byte[] body, String base) {
        String id = p[3];
        Map<String, Object> profile = profiles.get(id);
        JsonElement json = body.length == 0 || method.equals("PUT") ? null : new JsonParser().parse(new String(body, StandardCharsets.UTF_8));
        String at = base + "/playground/videos/" + id;
        switch (method + " " + p[2] + (id == null ? "" : profile != null ? " profile" : videos.containsKey(id) ? " video" : " ?")) {
            case "POST profiles":
                Map<String, Object> service = GSON.fromJson(json, Map.class);
                for (Map<String, Object> known : profiles.values()) {
                    if (hasService(known, service)) {
                        return json(200, known);
                    }
                }
                String newId = "p" + (profiles.size() + 1);
                profiles.put(newId, obj("profileID", newId, "profileUrl", base + "/playground/profiles/" + newId,
                        "name", service.get("personID"), "verified", false, "services", new ArrayList<>(List.of(service))));
                return json(201, profiles.get(newId));
            case "PATCH profiles profile":
                for (JsonElement s : json.getAsJsonObject().getAsJsonArray("services")) {
                    if (!hasService(profile, GSON.fromJson(s, Map.class))) {
                        ((List<Object>) profile.get("services")).add(GSON.fromJson(s, Map.class));
                    }
                }
                return json(200, profile);
            case "POST profiles profile":
                String video = "v" + (videos.size() + 1);
                videos.put(video, GSON.fromJson(json, Map.class));
                at = base + "/playground/videos/" + video;
                String up = base + "/playground/uploads/" + video;
                return json(201, obj("page", obj("url", at),
                        "video", obj("privateUrl", up + "/video", "publicUrl", at + "/video"),
                        "thumbnail", obj("privateUrl", up + "/thumbnail", "publicUrl", at + "/thumbnail")));
            case "PUT uploads video":
                Object type = videos.get(id).get(p[4] + "ContentType");
                if (!"video".equals(p[4]) && !"thumbnail".equals(p[4])) {
                    return status(404);
                }
                uploads.put(id + "/" + p[4], new Reply(200, type == null ? "application/octet-stream" : type.toString(), body));
                return status(200);
            case "GET videos video":
                return p[4] == null ? text(200, "text/html", "<html><body><video controls src=\"" + at + "/video\" poster=\""
                        + at + "/thumbnail\"></video></body></html>")
                        : uploads.containsKey(id + "/" + p[4]) ? uploads.get(id + "/" + p[4]) : status(404);
            default:
                return status(404);
        }
    }

    private static boolean hasService(Map<String, Object> profile, Map<String, Object> service) {
        for (Map<String, Object> s : (List<Map<String, Object>>) profile.get("services")) {
            if (String.valueOf(s.get("service")).equals(String.valueOf(service.get("service")))
                    && String.valueOf(s.get("personID")).equals(String.valueOf(service.get("personID")))) {
                return true;
            }
        }
        return false;
    }

    // Instagram v1: users (with counts), relationship (follow/unfollow), media likes (like/unlike)

    private Reply instagram(String method, String[] p, Map<String, String> q, String base) {
        String token = q.get("access_token");
        // Any token whose part before the first dot is a known user id is accepted, whereas
        // Instagram validates the whole token. authorize hands out tokens of this form for
        // SELF_ID.
        String self = token == null ? null : token.split("\\.")[0];
        if (!igUsers.containsKey(self)) {
            return igError(400, "OAuthAccessTokenException", "The access_token provided is invalid.");
        }
        String id = "self".equals(p[4]) ? self : p[4];
        String action = q.get("action");
        switch (method + " " + p[3] + "/" + p[5] + (igUsers.containsKey(id) || likers.containsKey(id) ? "" : " ?")) {
            case "GET users/null":
                int followedBy = 0;
                int posts = 0;
                for (String other : follows.keySet()) {
                    followedBy += follows.get(other).contains(id) ? 1 : 0;
                }
                for (String[] m : igMedia.values()) {
                    posts += m[1].equals(id) ? 1 : 0;
                }
                Map<String, Object> user = igUser(id, base);
                user.put("counts", obj("media", posts, "follows", follows.get(id).size(), "followed_by", followedBy));
                return json(200, obj("meta", obj("code", 200), "data", user));
            case "POST users/relationship":
                if (id.equals(self) || !("follow".equals(action) || "unfollow".equals(action))) {
                    return igError(400, "APIInvalidParametersError", "Invalid action or user");
                } else if (action.equals("follow")) {
                    follows.get(self).add(id);
                } else {
                    follows.get(self).remove(id);
                }
                // the new relationship follows
            case "GET users/relationship":
                return json(200, obj("meta", obj("code", 200), "data", obj(
                        "outgoing_status", follows.get(self).contains(id) ? "follows" : "none",
                        "incoming_status", follows.get(id).contains(self) ? "followed_by" : "none",
                        "target_user_is_private", false)));
            case "GET media/likes":
                List<Object> users = new ArrayList<>();
                for (String liker : likers.get(id)) {
                    users.add(igUser(liker, base));
                }
                return json(200, obj("meta", obj("code", 200), "data", users));
            case "POST media/likes":
            case "DELETE media/likes":
                if (method.equals("POST")) {
                    likers.get(id).add(self);
                } else {
                    likers.get(id).remove(self);
                }
                return json(200, obj("meta", obj("code", 200), "data", null));
            default:
                return igError(404, "APINotFoundError", "this resource cannot be found");
        }
    }

    /** Finds the post of an Instagram post URL: its media id and author. */
    private Reply oembed(String url, String base) {
        String path = url == null ? "" : URI.create(url).getPath().replaceAll("/$", "");
        for (Map.Entry<String, String[]> m : igMedia.entrySet()) {
            if (path.equals("/instagram/p/" + m.getValue()[0])) {
                String owner = m.getValue()[1];
                return json(200, obj("media_id", m.getKey(), "author_id", owner, "author_name", igUsers.get(owner),
                        "title", find(FEED, m.getValue()[0])[2], "type", "rich",
                        "thumbnail_url", base + "/media/post-" + m.getValue()[0] + ".jpg"));
            }
        }
        return text(404, "text/plain", "No Media Match");
    }

    private Map<String, Object> igUser(String id, String base) {
        return obj("id", id, "username", igUsers.get(id), "full_name", igUsers.get(id),
                "profile_picture", base + "/media/avatar-" + igUsers.get(id) + ".jpg");
    }

    private static Reply igError(int code, String type, String message) {
        return json(code, obj("meta", obj("code", code, "error_type", type, "error_message", message)));
    }

    // OAuth: authorize sends the browser on to the redirect URI with a code (Weibo) or a token
    // (Instagram, response_type=token); Weibo's access_token trades the code, once, for a token

    private Reply authorize(Map<String, String> q) {
        // No sign-in or consent page is shown, unlike the real Instagram and Weibo authorize
        // endpoints. The reply is an immediate 302 to redirect_uri, and scope and state are
        // ignored.
        String redirect = q.get("redirect_uri");
        if (q.get("client_id") == null || redirect == null) {
            return json(400, obj("error", "invalid_request", "error_description", "client_id and redirect_uri are required"));
        }
        String location;
        if ("token".equals(q.get("response_type"))) {
            location = redirect + "#access_token=" + SELF_ID + "." + hex();
        } else {
            String code = hex();
            weiboCodes.put(code, q.get("client_id"));
            location = redirect + (redirect.contains("?") ? "&" : "?") + "code=" + code;
        }
        Reply reply = text(302, "text/html", "<html><body><a href=\"" + location + "\">Continue</a></body></html>");
        reply.location = location;
        return reply;
    }

    private Reply weiboToken(Map<String, String> q) {
        // The code is removed before any check, so each code is good for one attempt, even a
        // failed one. client_secret and redirect_uri are not checked here, though Weibo's token
        // endpoint takes both.
        String client = weiboCodes.remove(String.valueOf(q.get("code")));
        if (client == null || !client.equals(q.get("client_id")) || !"authorization_code".equals(q.get("grant_type"))) {
            return json(400, obj("error", "invalid_grant", "error_code", 21325, "error_description", "invalid authorization code"));
        }
        return json(200, obj("access_token", "2.00" + hex(), "remind_in", "157679999", "expires_in", 157679999, "uid", WEIBO_UID));
    }

    // Media, made on first request, colour taken from the item's name

    private Reply media(String name) {
        if (!mediaSizes.containsKey(name)) {
            return status(404);
        }
        served.merge(name, 1, Integer::sum);
        String type = name.endsWith(".mp4") ? "video/mp4" : name.endsWith(".gif") ? "image/gif" : "image/jpeg";
        return new Reply(200, type, bytes(name));
    }

    private byte[] bytes(String name) {
        return media.computeIfAbsent(name, n -> {
            int[] size = mediaSizes.get(n);
            Color color = Color.getHSBColor((n.replaceAll("\\..*|-still", "").hashCode() & 0xff) / 255f, 0.6f, 0.75f);
            try {
                return n.endsWith(".mp4") ? StubMedia.mp4(color, size[0], size[1])
                        : n.endsWith(".gif") ? StubMedia.gif(color, size[0], size[1]) : StubMedia.jpeg(color, size[0], size[1]);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
    }

    /** Writes the reply; a 200 answers a "Range: bytes=a-[b]" request with that part (206). */
    private static void send(HttpExchange ex, Reply reply) throws IOException {
        byte[] data = reply.data;
        int status = reply.status;
        String range = ex.getRequestHeaders().getFirst("Range");
        // Only a single range of the form bytes=a- or bytes=a-b is honoured. Suffix ranges such as
        // bytes=-500, lists of ranges and any non-200 reply get the full body. For 1000 bytes and
        // bytes=100-, the reply is 206 with Content-Range bytes 100-999/1000 and 900 bytes.
        if (status == 200 && range != null && range.matches("bytes=\\d+-\\d*")) {
            String[] r = range.substring(6).split("-", -1);
            int from = Integer.parseInt(r[0]);
            int to = r[1].isEmpty() ? data.length - 1 : Math.min(data.length - 1, Integer.parseInt(r[1]));
            ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + data.length);
            data = Arrays.copyOfRange(data, Math.min(from, data.length), Math.max(from, to + 1));
            status = 206;
        }
        ex.getResponseHeaders().set("Content-Type", reply.type);
        ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        if (reply.location != null) {
            ex.getResponseHeaders().set("Location", reply.location);
        }
        ex.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        ex.getResponseBody().write(data);
        ex.close();
    }

    private static Reply json(int status, Object o) {
        return new Reply(status, "application/json; charset=UTF-8", GSON.toJson(o).getBytes(StandardCharsets.UTF_8));
    }

    private static Reply text(int status, String type, String s) {
        return new Reply(status, type + "; charset=UTF-8", s.getBytes(StandardCharsets.UTF_8));
    }

    private static Reply status(int status) {
        return new Reply(status, "text/plain", new byte[0]);
    }

    private static Map<String, Object> obj(Object... kv) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            map.put((String) kv[i], kv[i + 1]);
        }
        return map;
    }

    private static Map<String, String> form(String s) {
        Map<String, String> map = new LinkedHashMap<>();
        for (String pair : s == null || s.isEmpty() ? new String[0] : s.split("&")) {
            String[] kv = pair.split("=", 2);
            map.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return map;
    }

    private static boolean matches(String query, String text) {
        for (String word : (query == null ? "" : query).toLowerCase(Locale.ROOT).split("\\s+")) {
            if (!text.toLowerCase(Locale.ROOT).contains(word)) {
                return false;
            }
        }
        return true;
    }

    private static int number(String value, int absent) {
        return value == null ? absent : Integer.parseInt(value);
    }

    private static String[] find(String[][] rows, String id) {
        for (String[] row : rows) {
            if (row[0].equals(id)) {
                return row;
            }
        }
        return null;
    }

    private static String enc(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static String hex() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
