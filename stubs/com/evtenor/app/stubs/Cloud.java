package com.evtenor.app.stubs;

import com.evtenor.app.camorama.general.Constants;
import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stands in for what the app's cloud server holds: users (made at sign-in), their cloud items with thumbnails and
 * pages, comments with replies, recommended videos, the newest app version with its APK, the camera patch list,
 * the crash logs and shared panoramas it received, and every file it serves by path. {@link CloudServer} answers
 * the app from this; a run starts it, fills it and reads it back through these static calls.
 */
public class Cloud {

    /** Space each account has on the server, in bytes. */
    public static final long QUOTA = 1L << 30;

    public static class User {
        public String id, type, openid, unionid, nickname, gender, email, avatar = "", diylogo = "";
        public final List<String> devices = new ArrayList<>();
    }

    public static class Item {
        public String id, userId, title, remark, thumbnail, page, fileType = "1";
        public long size;
        public int praise, views;
        public long uploadTime;
        /** For a shared panorama: hcode, direction, hla and visitFlag as sent. */
        public final Map<String, String> sent = new LinkedHashMap<>();
    }

    public static class Comment {
        public String id, fid, pid, userId, uname, avatar, contents;
        public long time;
    }

    public static class Recommend {
        public String id, title, author, showName, video, thumbnail;
        public boolean stream;
        public long uploadTime;
        public int downloads;
    }

    public static class CrashLog {
        public String desc, imei, model, sysver, appver, fileName;
        public byte[] data;
    }

    private static CloudServer server;
    private static final Map<String, byte[]> files = new LinkedHashMap<>();
    private static final List<User> users = new ArrayList<>();
    private static final List<Item> items = new ArrayList<>();
    private static final List<Comment> comments = new ArrayList<>();
    private static final List<Recommend> recommends = new ArrayList<>();
    private static final List<CrashLog> crashLogs = new ArrayList<>();
    private static final List<String[]> patches = new ArrayList<>();
    private static int newestCode;
    private static String newestName, newestRemark, apk;
    private static int nextId;
    private static boolean refuseTokens;
    private static int breakAfter = -1;

    // ---------------------------------------------------------------- run control

    /** Starts the server on port 80 of the address share2.&lt;SERVER&gt; resolves to, holding nothing. */
    public static synchronized void start() throws IOException {
        stop();
        files.clear(); users.clear(); items.clear(); comments.clear(); recommends.clear();
        crashLogs.clear(); patches.clear();
        newestCode = 0; newestName = newestRemark = apk = null;
        nextId = 100; refuseTokens = false; breakAfter = -1;
        server = new CloudServer(Constants.SERVER != null ? Constants.SERVER : "camorama.com");
    }

    public static synchronized void stop() {
        if (server != null) server.stop();
        server = null;
    }

    /** While set, GetToken answers with no token: every task fails at its first step. */
    public static synchronized void refuseTokens(boolean refuse) {
        refuseTokens = refuse;
    }

    /** The next recommended-video download sends this many bytes, then the connection breaks. */
    public static synchronized void breakNextDownloadAfter(int bytes) {
        breakAfter = bytes;
    }

    // ---------------------------------------------------------------- filling

    /** Holds a file the server then serves at http://share.&lt;SERVER&gt;/&lt;path&gt; (e.g. a settings page). */
    public static synchronized void putFile(String path, byte[] data) {
        files.put(path, data);
    }

    /** A picture in a user's cloud space: its thumbnail under ufp/&lt;userId&gt;/, its page under show/. */
    public static synchronized Item addItem(String userId, String title, String remark, byte[] picture, byte[] thumb) {
        Item item = new Item();
        item.id = String.valueOf(nextId++);
        item.userId = userId;
        item.title = title;
        item.remark = remark;
        item.size = picture.length;
        item.uploadTime = System.currentTimeMillis() / 1000;
        item.thumbnail = item.id + ".jpg";
        files.put("ufp/" + userId + "/" + item.thumbnail, thumb);
        files.put("ufp/" + userId + "/" + item.id + "_pano.jpg", picture);
        item.page = "show/" + item.id + ".html";
        files.put(item.page, ("<html><head><title>" + title + "</title></head><body><h1>" + title + "</h1><img src=\"/ufp/"
                + userId + "/" + item.id + "_pano.jpg\"></body></html>").getBytes(StandardCharsets.UTF_8));
        items.add(item);
        return item;
    }

    /** The item leaves the server by another way than this app (e.g. its web page). */
    public static synchronized void removeItem(String id) {
        items.removeIf(it -> it.id.equals(id));
    }

    /** A comment on a cloud item by a visitor; pid "0" for a top-level one, else the id of the one it answers. */
    public static synchronized Comment addComment(String fid, String pid, String uname, String contents) {
        Comment c = new Comment();
        c.id = String.valueOf(nextId++);
        c.fid = fid;
        c.pid = pid;
        c.userId = "0";
        c.uname = uname;
        c.avatar = "";
        c.contents = contents;
        c.time = System.currentTimeMillis() / 1000;
        comments.add(c);
        return c;
    }

    /** A recommended video; stream = played from its URL (is_normal 1), else downloaded then played. */
    public static synchronized Recommend addRecommend(String title, String author, String showName, byte[] video,
                                                      byte[] thumb, boolean stream) {
        Recommend r = new Recommend();
        r.id = String.valueOf(nextId++);
        r.title = title;
        r.author = author;
        r.showName = showName;
        r.stream = stream;
        r.video = "recommend/" + r.id + "/" + showName;
        r.thumbnail = "recommend/" + r.id + "/thumb.jpg";
        r.uploadTime = System.currentTimeMillis() / 1000;
        files.put(r.video, video);
        files.put(r.thumbnail, thumb);
        recommends.add(r);
        return r;
    }

    /** The newest app version: versionCode, name shown ("v3.3.97"), remark, and the APK served for it. */
    public static synchronized void setNewestVersion(int versionCode, String name, String remark, byte[] apkFile) {
        newestCode = versionCode;
        newestName = name;
        newestRemark = remark;
        apk = "apk/camera-" + name + ".apk";
        files.put(apk, apkFile);
    }

    /** A camera patch in use for software swVer ("3.3"), patch pVer ("6"), served as patch/patch_3.3.6.zip. */
    public static synchronized void addPatch(String swVer, String pVer, byte[] zip) {
        String path = "patch/patch_" + swVer + "." + pVer + ".zip";
        files.put(path, zip);
        patches.add(new String[]{swVer, pVer, path});
    }

    // ---------------------------------------------------------------- reading back

    public static synchronized byte[] file(String path) {
        return files.get(path);
    }

    public static synchronized List<User> users() {
        return new ArrayList<>(users);
    }

    public static synchronized List<Item> items() {
        return new ArrayList<>(items);
    }

    public static synchronized List<Comment> comments() {
        return new ArrayList<>(comments);
    }

    public static synchronized List<Recommend> recommends() {
        return new ArrayList<>(recommends);
    }

    public static synchronized List<CrashLog> crashLogs() {
        return new ArrayList<>(crashLogs);
    }

    // ---------------------------------------------------------------- answers

    static synchronized boolean tokenRefused() {
        return refuseTokens;
    }

    private static User userOn(String device) {
        for (User u : users)
            if (u.devices.contains(device)) return u;
        return null;
    }

    private static User userById(String id) {
        for (User u : users)
            if (u.id.equals(id)) return u;
        return null;
    }

    private static JSONObject ok(Object message) throws Exception {
        return new JSONObject().put("success", true).put("status", 0).put("message", message);
    }

    private static JSONObject refused(int status, String message) throws Exception {
        return new JSONObject().put("success", false).put("status", status).put("message", message);
    }

    private static String enc(String s) throws Exception {
        return URLEncoder.encode(s, "UTF-8");
    }

    private static String store(CloudServer.Call call, String field, String path) {
        CloudServer.Part part = call.files.get(field);
        if (part == null) return null;
        files.put(path + part.fileName, part.data);
        return path + part.fileName;
    }

    static synchronized JSONObject answer(String action, CloudServer.Call call) throws Exception {
        User me = userOn(call.device);
        switch (action) {
            case "Login/grant": {
                User u = null;
                for (User x : users)
                    if (x.type.equals(call.get("type")) && x.openid.equals(call.get("openid"))) u = x;
                boolean first = u == null;
                if (first) {
                    u = new User();
                    u.id = String.valueOf(nextId++);
                    u.type = call.get("type");
                    u.openid = call.get("openid");
                    u.unionid = call.get("unionid");
                    u.nickname = call.get("nickname");
                    u.gender = call.get("gender");
                    u.email = call.get("email");
                    users.add(u);
                }
                if (me != null) me.devices.remove(call.device);
                u.devices.add(call.device);
                return ok(new JSONObject().put("user_info", userInfo(u, call, first)));
            }
            case "Upload/avatar": {
                User u = userById(call.get("uid"));
                String path = u == null ? null : store(call, "upload_file1", "avatar/" + u.id + "/" + nextId++ + "_");
                if (path == null) return refused(1, "no such user or no file");
                u.avatar = path;
                return ok(enc(call.url(path)));
            }
            case "Upload/diylogo": {
                User u = userById(call.get("uid"));
                if (u == null) return refused(1, "no such user");
                if ("true".equals(call.get("default"))) {
                    u.diylogo = "";
                    return ok("");
                }
                String path = store(call, "upload_file1", "diylogo/" + u.id + "/" + nextId++ + "_");
                if (path == null) return refused(1, "no file");
                u.diylogo = path;
                return ok(enc(call.url(path)));
            }
            case "User/changeInfo": {
                if (me == null) return refused(2, "not signed in");
                if (call.p.containsKey("gender")) me.gender = call.get("gender");
                if (call.p.containsKey("nickname")) {
                    if (call.get("nickname").isEmpty()) return refused(1, "empty nickname");
                    me.nickname = call.get("nickname");
                }
                return ok("changed");
            }
            case "Logout/out": {
                User u = userById(call.get("uid"));
                if (u == null || !u.devices.contains(call.device)) return refused(1, "not signed in");
                u.devices.remove(call.device);
                return ok("logged out");
            }
            case "List/getList2": {
                if (me == null) return refused(2, "not signed in");
                List<Item> mine = new ArrayList<>();
                for (int i = items.size() - 1; i >= 0; i--)
                    if (items.get(i).userId.equals(me.id)) mine.add(items.get(i));
                JSONArray list = new JSONArray();
                for (Item it : page(mine, call)) {
                    list.put(new JSONObject().put("id", it.id).put("user_id", it.userId).put("title", it.title)
                            .put("remark", it.remark).put("thumbnail", it.thumbnail)
                            .put("file_url", enc(call.url(it.page))).put("file_type", it.fileType)
                            .put("file_size", it.size).put("praise_num", it.praise).put("view_num", it.views)
                            .put("upload_time", it.uploadTime).put("visit_flag", "public").put("delete_flag", "0"));
                }
                return ok(paged("fileList", list, mine.size(), call));
            }
            case "List/deleteFile": {
                Item it = item(call.get("rid"));
                if (me == null || it == null || !it.userId.equals(me.id)) return refused(1, "file not found");
                items.remove(it);
                files.keySet().removeIf(k -> k.startsWith("ufp/" + it.userId + "/" + it.id) || k.equals(it.page));
                comments.removeIf(c -> c.fid.equals(it.id));
                return ok("deleted");
            }
            case "Info/addGood": {
                Item it = item(call.get("fid"));
                if (it == null) return refused(1, "file not found");
                it.praise++;
                return ok(new JSONObject().put("praise_num", it.praise).toString());
            }
            case "Comments/getCommentsListById": {
                List<Comment> top = new ArrayList<>();
                for (Comment c : comments)
                    if (c.fid.equals(call.get("fid")) && c.pid.equals("0")) top.add(c);
                JSONArray list = new JSONArray();
                for (Comment c : page(top, call))
                    list.put(comment(c, 0));
                return ok(paged("commentsList", list, top.size(), call));
            }
            case "Comments/delCommentById": {
                Comment c = null;
                for (Comment x : comments)
                    if (x.id.equals(call.get("cid"))) c = x;
                Item it = c == null ? null : item(c.fid);
                if (me == null || c == null || !(c.userId.equals(me.id) || it != null && it.userId.equals(me.id)))
                    return refused(1, "comment not found");
                removeComment(c);
                return ok("deleted");
            }
            case "Recommend/getListOnlyVedio": {
                List<Recommend> all = new ArrayList<>(recommends);
                java.util.Collections.reverse(all);
                // The answer for page N holds pages 1..N: the app replaces its list with each answer.
                List<Recommend> shown = all.subList(0, Math.min(all.size(), Integer.parseInt(call.get("pn"))
                        * Math.max(1, Integer.parseInt(call.get("pg")))));
                JSONArray list = new JSONArray();
                for (Recommend r : shown) {
                    list.put(new JSONObject().put("id", r.id).put("title", r.title).put("author", r.author)
                            .put("file_name", enc(call.url(r.video))).put("show_name", r.showName)
                            .put("thumbnail", enc(call.url(r.thumbnail))).put("file_size", files.get(r.video).length)
                            .put("is_normal", r.stream ? "1" : "0").put("show_url", enc(call.url(r.video)))
                            .put("upload_time", r.uploadTime).put("file_type", "2").put("dl_num", r.downloads)
                            .put("column_id", "1").put("delete_flag", "0").put("is_recommend", "1"));
                }
                return ok(paged("fileList", list, all.size(), call));
            }
            case "Mobile/checkVerC3": {
                JSONArray list = new JSONArray();
                for (String[] p : patches)
                    list.put(new JSONObject().put("sw_ver", p[0]).put("p_ver", p[1]).put("in_use", "1")
                            .put("is_deleted", "0").put("patch_url", enc(call.url(p[2]))));
                Object message = "";
                if (apk != null && newestCode > Integer.parseInt(call.get("cvn")))
                    message = new JSONObject().put("url", enc(call.url(apk))).put("version", newestName)
                            .put("remark", newestRemark);
                return ok(message).put("patchList", list);
            }
            case "Upload/errorLog": {
                CloudServer.Part part = call.files.get("upload_file1");
                if (part == null) return refused(1, "no file");
                CrashLog log = new CrashLog();
                log.desc = call.get("desc");
                log.imei = call.get("imei");
                log.model = call.get("m_model");
                log.sysver = call.get("sysver");
                log.appver = call.get("appver");
                log.fileName = part.fileName;
                log.data = part.data;
                crashLogs.add(log);
                return ok("received");
            }
            case "Upload/index3": {
                CloudServer.Part pano = call.files.get("upload_file1"), thumb = call.files.get("upload_file2");
                if (pano == null || thumb == null) return refused(1, "files missing");
                Item it = addItem(me == null ? "" : me.id, call.get("title"), "", pano.data, thumb.data);
                for (String k : new String[]{"visitFlag", "hcode", "direction", "hla"})
                    it.sent.put(k, call.get(k));
                return ok(enc(call.url(it.page)));
            }
            default:
                return refused(404, "unknown call " + action);
        }
    }

    private static JSONObject userInfo(User u, CloudServer.Call call, boolean first) throws Exception {
        long used = 0;
        for (Item it : items)
            if (it.userId.equals(u.id)) used += it.size;
        return new JSONObject().put("id", u.id).put("user_login", u.type + "_" + u.openid)
                .put("user_nickname", u.nickname).put("gender", u.gender).put("email", u.email)
                .put("avatar", u.avatar.isEmpty() ? "" : enc(call.url(u.avatar)))
                .put("diylogo", u.diylogo.isEmpty() ? "" : enc(call.url(u.diylogo)))
                .put("image_in_use", used).put("video_in_use", 0).put("total_size", QUOTA)
                .put("login_type", u.type).put("first_login", first ? "1" : "0");
    }

    private static Item item(String id) {
        for (Item it : items)
            if (it.id.equals(id)) return it;
        return null;
    }

    private static JSONObject comment(Comment c, int level) throws Exception {
        JSONArray children = new JSONArray();
        for (Comment x : comments)
            if (x.pid.equals(c.id)) children.put(comment(x, level + 1));
        return new JSONObject().put("id", c.id).put("fid", c.fid).put("pid", c.pid).put("uid", c.userId)
                .put("uname", enc(c.uname)).put("avatar", enc(c.avatar)).put("contents", enc(c.contents))
                .put("ptime", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(c.time * 1000)))
                .put("is_pub", "1").put("is_deleted", "0").put("level", String.valueOf(level))
                .put("clist", children);
    }

    private static void removeComment(Comment c) {
        comments.remove(c);
        for (Comment x : new ArrayList<>(comments))
            if (x.pid.equals(c.id)) removeComment(x);
    }

    private static <T> List<T> page(List<T> all, CloudServer.Call call) {
        int pg = Math.max(1, Integer.parseInt(call.get("pg")));
        int pn = Integer.parseInt(call.get("pn"));
        return all.subList(Math.min(all.size(), (pg - 1) * pn), Math.min(all.size(), pg * pn));
    }

    private static JSONObject paged(String name, JSONArray list, int total, CloudServer.Call call) throws Exception {
        String ts = call.get("ts").isEmpty() ? String.valueOf(System.currentTimeMillis() / 1000) : call.get("ts");
        return new JSONObject().put(name, list).put("pm", new JSONObject().put("tn", total)
                .put("pg", Integer.parseInt(call.get("pg")))).put("time", ts);
    }

    /** fileRecommend4: the video's bytes from offset hr on (cut short once if a break was asked for). */
    static void download(HttpExchange ex, CloudServer.Call call) throws IOException {
        byte[] data = null;
        int cut;
        synchronized (Cloud.class) {
            for (Recommend r : recommends)
                if (r.id.equals(call.get("fid"))) {
                    data = files.get(r.video);
                    r.downloads++;
                }
            cut = breakAfter;
            breakAfter = -1;
        }
        if (data == null) {
            CloudServer.send(ex, 404, "text/plain", "not found".getBytes());
            return;
        }
        int from = (int) Math.min(data.length, Long.parseLong(call.get("hr").isEmpty() ? "0" : call.get("hr")));
        byte[] rest = Arrays.copyOfRange(data, from, data.length);
        if (cut < 0) {
            CloudServer.send(ex, 200, "application/octet-stream", rest);
            return;
        }
        ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
        ex.sendResponseHeaders(200, rest.length);
        OutputStream out = ex.getResponseBody();
        out.write(rest, 0, Math.min(cut, rest.length));
        out.flush();
        ex.close(); // short of its Content-Length: the connection is dropped

    }
}
