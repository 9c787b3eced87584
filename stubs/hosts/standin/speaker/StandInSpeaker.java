/*
 * Answers the speaker's httpapi.asp commands from fields held in memory, changed by those commands
 * and by the public setters. Timed behaviour (track position, router joins, Bluetooth pairing,
 * reboot) is worked out from the wall clock when a command arrives, not run on its own. No audio
 * is fetched or decoded.
 */
package standin.speaker;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for a Wi-Fi multiroom speaker (a device): it answers the speaker's HTTP API
 * {@code GET http://127.0.0.1:<port>/httpapi.asp?command=<command>} the way the app's code reads it,
 * and keeps what it is told (name, volume, mute, play state, position, queues, presets, group,
 * network, firmware upgrade, sleep timer, Bluetooth) so each answer follows from earlier commands.
 * Several run at once, each on its own free port of 127.0.0.1; a speaker joined to another's
 * hotspot (ConnectMasterAp / multiroom:ConnnectAP) shows in that master's multiroom:getSlaveList.
 * Start: {@code new StandInSpeaker("Kitchen").start()} (or {@code main} with names, which prints the
 * host:port of each). Not the real firmware: just enough for the app's own code to run.
 */
public class StandInSpeaker {

    /** Every running speaker by its address, as others name it in multiroom commands. */
    static final Map<String, StandInSpeaker> byHost = new ConcurrentHashMap<String, StandInSpeaker>();

    private HttpServer server;
    /** Every command told, one a line: the speaker's log (getsyslog writes it to /data/sys.log). */
    final StringBuilder log = new StringBuilder();
    String sysLog = "";
    private String host = "";

    // identity and settings
    public final String uuid;
    String name;
    String groupName = "";
    String ssid;
    String hideSsid = "0";
    String language = "en_us";
    String firmware = "4.2.8020";
    String newVersion = "";
    String silenceOtaTime = "";
    boolean secure = true;
    String psk = "12345678";
    String routerSsid = "HomeRouter";
    String connectState = "OK";
    long joinAt = 0;
    String joining = "";
    String joinPassword = "";
    String project = "StandIn_Speaker";
    String privateProject = "";
    String capability = "0x20084003";
    String zipcode = "";
    String clock = "";
    String iheartUser = "";
    final Map<String, String> iheartAccounts = new LinkedHashMap<String, String>();
    String doubanUser = "";
    final Map<String, String> doubanAccounts = new LinkedHashMap<String, String>();
    String tidalUser = "";
    String napsterUser = "";
    String napsterToken = "token-1";
    final Map<String, String> napsterAccounts = new LinkedHashMap<String, String>();
    /** The Napster accounts whose subscription is restricted (getUserInfo answers restricted=true for them). */
    final Set<String> napsterRestricted = new HashSet<String>();
    final Map<String, String> tidalAccounts = new LinkedHashMap<String, String>();
    String qobuzUser = "";
    final Map<String, String> qobuzAccounts = new LinkedHashMap<String, String>();
    boolean alexaSignedIn = false;
    String alexaAccessToken = "";
    String alexaLanguage = "en-US";
    int prompt = 0;
    final List<String[]> routers = new ArrayList<String[]>();
    int mcuPort = 0;
    boolean answerBadly = false;

    // playback
    String status = "stop";
    int volume = 30;
    boolean mute = false;
    int loop = 0;
    int channel = 0;
    int modeCode = 10;
    long positionMs = 0;
    long playingSince = 0;
    final Map<String, JSONObject> queues = new LinkedHashMap<String, JSONObject>();
    String currentQueue = "CurrentQueue";
    int index = 0;
    final JSONObject[] presets = new JSONObject[6];

    // group
    StandInSpeaker master;
    final List<StandInSpeaker> slaves = new ArrayList<StandInSpeaker>();
    boolean masked = false;

    // sleep timer, upgrade, Bluetooth
    long shutdownAt = 0;
    /** The upgrade's steps so far (-1 none), one for each time the app asks how far it is; when its reboot began (0 none). */
    int upgradeStep = -1;
    long rebootAt = 0;
    boolean olderFirmware = false;
    /** Bluetooth devices in range (name, address, "1" in pairing mode) and those paired before (name, address). */
    final List<String[]> btInRange = new ArrayList<String[]>();
    final List<String[]> btHistory = new ArrayList<String[]>();
    String pairedBt = "";
    long discoveryAt = 0;

    public StandInSpeaker(String name) {
        this.name = name;
        // The nanoTime term gives the same name a different uuid on every run, and so a different
        // serial and MAC too, where a real speaker keeps its own identity.
        this.uuid = "FF31F0" + String.format("%026X", Math.abs((long) name.hashCode()) * 7919L + System.nanoTime() % 100000);
        this.ssid = "SoundSystem_" + name.replace(' ', '_');
        queues.put("CurrentQueue", queue("CurrentQueue", "", new JSONArray()));
        JSONArray usb = new JSONArray();
        for (int i = 1; i <= 3; i++) {
            usb.put(track("USB Song " + i, "USB Artist", "USB Album", "file:///media/usb/song" + i + ".mp3", 180000));
        }
        queues.put("USBDiskQueue", queue("USBDiskQueue", "USBDiskQueue", usb));
        addRouter("HomeRouter", "a4:2b:b0:11:22:33", 70, 6, "WPA2PSK", "AES", "homepass1");
        addRouter("Neighbour", "c8:3a:35:44:55:66", 40, 11, "WPA2PSK", "AES", "neighbour1");
        addRouter("CafeOpen", "d0:17:c2:12:34:56", 55, 1, "OPEN", "NONE", "");
        addRouter("Hidden-Ext", "00:22:6c:77:88:99", 30, 1, "WPA2PSK", "AES", "hidden123");
    }

    /** A router the speaker sees (wlanGetApListEx) and can join with that password (wlanConnectApEx). */
    public synchronized void addRouter(String ssid, String bssid, int rssi, int channel, String auth, String encry, String password) {
        routers.add(new String[]{ssid, bssid, String.valueOf(rssi), String.valueOf(channel), auth, encry, password});
    }

    public synchronized void clearRouters() {
        routers.clear();
    }

    /** The name of the speaker's own hotspot (getStatusEx ssid). */
    public synchronized void setSsid(String ssid) {
        this.ssid = ssid;
    }

    /** A speaker fresh out of the box: on its own hotspot, on no router yet. */
    public synchronized void setSetupMode() {
        routerSsid = "";
        connectState = "FAIL";
    }

    /** The services the speaker reports (getStatusEx "capability", hex: feature n = bit n-1). */
    public synchronized void setCapability(String hex) {
        capability = hex;
    }

    /** The product the speaker reports (getStatusEx project, and priv_prj unless setPrivateProject). */
    public synchronized void setProject(String project) {
        this.project = project;
    }

    /** The vendor's own product name the speaker reports (getStatusEx priv_prj). */
    public synchronized void setPrivateProject(String privateProject) {
        this.privateProject = privateProject;
    }

    /** Starts answering on a free port of 127.0.0.1; returns this speaker's host ("127.0.0.1:port"). */
    public synchronized String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/httpapi.asp", this::serve);
        server.createContext("/data/sys.log", exchange -> {
            byte[] body;
            synchronized (this) {
                body = sysLog.getBytes(StandardCharsets.UTF_8);
            }
            exchange.sendResponseHeaders(200, body.length);
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        });
        server.start();
        host = "127.0.0.1:" + server.getAddress().getPort();
        byHost.put(host, this);
        return host;
    }

    /** Stops answering: the speaker is gone from the network (its master drops it, its slaves are on their own). */
    public void stop() {
        // Not under the speaker's lock: server.stop waits for a request in progress, which may need it.
        HttpServer running;
        synchronized (this) {
            running = server;
            server = null;
        }
        if (running != null) {
            running.stop(0);
        }
        byHost.remove(host);
        leaveGroup();
        for (StandInSpeaker s : new ArrayList<StandInSpeaker>(slaves)) {
            s.leaveGroup();
        }
    }

    public String getHost() {
        return host;
    }

    public String getName() {
        return name;
    }

    /** An older speaker: it knows no getMvRomDownloadStatus and tells its upgrade's stage by getMvRemoteUpdateStatus codes. */
    public synchronized void setOlderFirmware() {
        olderFirmware = true;
    }

    /** A Bluetooth device in range of the speaker's transmitter; one in pairing mode pairs when the speaker searches. */
    public synchronized void addBtDevice(String name, String address, boolean pairingMode) {
        btInRange.add(new String[]{name, address, pairingMode ? "1" : "0"});
    }

    /** Makes the speaker offer a newer firmware (getStatusEx VersionUpdate "1", NewVer). */
    public void offerFirmware(String version) {
        newVersion = version;
    }

    /** The port of the speaker's MCU pass-through, reported as getStatusEx uart_pass_port. */
    public void setMcuPort(int port) {
        mcuPort = port;
    }

    /** From now on every answer is text that is not what the command asks for. */
    public void setAnswerBadly(boolean bad) {
        answerBadly = bad;
    }

    public synchronized String getPlayState() {
        return playerStatusWord();
    }

    public synchronized int getVolume() {
        return volume;
    }

    /** The voice service's access token last given (setAmazonAccessToken), "" when signed out. */
    public synchronized String getAlexaAccessToken() {
        return alexaSignedIn ? alexaAccessToken : "";
    }

    // region HTTP

    private void serve(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String command = "";
        if (query != null && query.startsWith("command=")) {
            command = percentDecode(query.substring("command=".length()));
        }
        // While rebooting, the connection is accepted and then closed without a reply. A real
        // restarting speaker is off the network and accepts no connection.
        if (rebooting()) {
            exchange.close();
            return;
        }
        String answer;
        try {
            answer = answerBadly ? "<html>unexpected</html>" : answer(command);
        } catch (Exception e) {
            answer = "Failed";
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html");
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    /** %XX escapes only: the app sends '+' as itself inside commands such as MCU+PAS+GET&. */
    static String percentDecode(String s) {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '%' && i + 2 < s.length() && isHex(s.charAt(i + 1)) && isHex(s.charAt(i + 2))) {
                out.write(Integer.parseInt(s.substring(i + 1, i + 3), 16));
                i += 2;
            } else {
                byte[] b = String.valueOf(c).getBytes(StandardCharsets.UTF_8);
                out.write(b, 0, b.length);
            }
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    static boolean isHex(char c) {
        return Character.digit(c, 16) >= 0;
    }

    static String hex(String s) {
        StringBuilder b = new StringBuilder();
        for (byte x : s.getBytes(StandardCharsets.UTF_8)) {
            b.append(String.format("%02X", x));
        }
        return b.toString();
    }

    /** Hex text back to a string; text that is not hex is taken as it is. */
    static String unhex(String s) {
        if (s.length() % 2 != 0 || !s.matches("[0-9A-Fa-f]*")) {
            return s;
        }
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return new String(b, StandardCharsets.UTF_8);
    }

    // endregion

    // region commands

    synchronized String answer(String command) throws Exception {
        advance();
        finishJoin();
        log.append(name).append(": ").append(command).append('\n');
        String[] p = command.split(":");
        String verb = p[0];
        switch (verb) {
            case "getStatusEx":
                if (p.length >= 3 && p[1].equals("ip")) {
                    StandInSpeaker other = byHost.get(command.substring("getStatusEx:ip:".length()));
                    return other == null ? "Failed" : other.statusEx().toString();
                }
                return statusEx().toString();
            case "getPlayerStatus":
                return playerStatus().toString();
            case "setPlayerCmd":
                return playerCommand(command.substring("setPlayerCmd:".length()));
            case "getNetwork":
                JSONObject net = new JSONObject().put("securemode", secure ? "1" : "0");
                if (secure) {
                    net.put("psk", psk);
                }
                return net.toString();
            case "setNetwork":
                secure = p.length > 1 && p[1].equals("1");
                psk = p.length > 2 ? command.substring(command.indexOf(':', "setNetwork:".length()) + 1) : "";
                return "OK";
            case "setDeviceName":
                name = command.substring("setDeviceName:".length());
                return "OK";
            case "setHexDeviceName":
                name = unhex(command.substring("setHexDeviceName:".length()));
                return "OK";
            case "setGroupName":
                groupName = command.substring("setGroupName:".length());
                return "OK";
            case "setSSID":
                ssid = unhex(command.substring("setSSID:".length()));
                return "OK";
            case "setHideSSID":
                if (p.length < 2) {
                    return "Failed";
                }
                hideSsid = p[1];
                return "OK";
            case "setLanguage":
                language = p.length > 1 ? p[1] : language;
                return "OK";
            case "restoreToDefault":
                volume = 30;
                mute = false;
                hideSsid = "0";
                groupName = "";
                return "OK";
            case "timeSync":
                clock = p.length > 1 ? p[1] : "";
                return "OK";
            case "setWeatherLocation":
                zipcode = p.length > 1 ? p[1] : "";
                return new JSONObject().put("zipcode", zipcode).put("status", "").toString();
            case "StartCheck":
                // a firmware check: newer firmware, when there is some, shows in getStatusEx (VersionUpdate)
                return "OK";
            case "talksetPrompt":
                prompt = p.length > 1 && p[1].equals("1") ? 1 : 0;
                return "OK";
            case "alexaSetLanguage":
                alexaLanguage = p.length > 1 ? p[1] : alexaLanguage;
                return "OK";
            case "setAmazonAccessToken":
                alexaAccessToken = p.length > 1 ? p[1] : "";
                alexaSignedIn = alexaAccessToken.length() > 0;
                return "OK";
            case "alexaLogOut":
                alexaSignedIn = false;
                return "OK";
            case "ALEXA":
                return new JSONObject().put("msg", alexaSignedIn ? "login" : "not login").toString();
            case "getWeatherInfo":
                return new JSONObject().put("zipcode", zipcode).put("status", "").toString();
            case "getAlexaProfile":
                return new JSONObject().put("name", "standin").put("client_id", "standin-client").put("client_secret", "standin-secret").toString();
            case "alexaGetLanguage":
                return alexaLanguage;
            case "getAsrStatus":
                return new JSONObject().put("hands_free", 1).put("have_prompt", prompt).toString();
            case "iHeartRadio":
                return iheart(p);
            case "Tidal":
                return tidal(p);
            case "Rhapsody":
                return napster(p);
            case "Qobuz":
                return qobuz(p);
            case "Douban":
                return douban(p);
            case "getsyslog":
                sysLog = log.toString();
                return "200";
            case "getDebugInfo":
                return statusEx().toString();
            case "wlanGetApListEx":
                return apList().toString();
            case "wlanConnectApEx": {
                Map<String, String> f = fields(command.substring("wlanConnectApEx:".length()));
                joining = unhex(f.getOrDefault("ssid", ""));
                joinPassword = unhex(f.getOrDefault("pwd", ""));
                joinAt = System.currentTimeMillis();
                connectState = "PROCESS";
                return "OK";
            }
            case "wlanGetConnectState":
                return connectState;
            case "ConnectMasterAp":
                return joinHotspot(command.substring("ConnectMasterAp:".length()));
            case "multiroom":
                return multiroom(command.substring("multiroom:".length()));
            case "MCUKeyShortClick":
                return playPreset(Integer.parseInt(p[1]));
            case "GetKeyMapping":
                return presetList().toString();
            case "SetKeyMapping": {
                int number = Integer.parseInt(p[1]);
                String value = p.length > 2 ? p[2] : "";
                JSONObject preset = value.isEmpty() ? null : new JSONObject(unhex(value)).put("number", number);
                // one saved with no queue keeps what is playing, unless it names an address of its own
                if (preset != null && !preset.has("queue") && preset.optString("url").isEmpty()) {
                    JSONObject q = queues.get(currentQueue);
                    preset.put("queue", new JSONObject(q.toString()));
                }
                presets[number - 1] = preset;
                return "OK";
            }
            case "CreateQueue": {
                JSONObject q = new JSONObject(unhex(p[1]));
                queues.put(q.getString("name"), q);
                return "OK";
            }
            case "BrowseQueue": {
                String qn = p.length > 1 ? command.substring("BrowseQueue:".length()) : currentQueue;
                JSONObject q = qn.equals("CurrentQueue") ? queues.get(currentQueue) : queues.get(qn);
                if (q == null) {
                    return "Failed";
                }
                JSONObject answer = new JSONObject(q.toString());
                answer.put("index", qn.equals("CurrentQueue") || qn.equals(currentQueue) ? String.valueOf(index + 1) : "0");
                return answer.toString();
            }
            case "PlayQueueWithIndex": {
                String qn = queueName(command, 1);
                if (!qn.equals("CurrentQueue")) {
                    if (!queues.containsKey(qn)) {
                        return "Failed";
                    }
                    currentQueue = qn;
                }
                startTrack(Integer.parseInt(p[p.length - 1]));
                return "OK";
            }
            case "AppendTracksInQueue":
                return appendTracks(queueName(command, 2), Integer.parseInt(p[p.length - 2]), new JSONArray(unhex(p[p.length - 1])));
            case "RemoveTracksInQueue":
                return removeTracks(queueName(command, 2), Integer.parseInt(p[p.length - 2]), Integer.parseInt(p[p.length - 1]));
            case "setShutdown":
                int seconds = Integer.parseInt(p[1]);
                shutdownAt = seconds < 0 ? 0 : System.currentTimeMillis() + seconds * 1000L;
                return "OK";
            case "getShutdown":
                return String.valueOf(shutdownAt == 0 ? 0 : Math.max(0, (shutdownAt - System.currentTimeMillis()) / 1000));
            case "setMvRemoteSilenceOTATime":
                silenceOtaTime = command.substring("setMvRemoteSilenceOTATime:".length());
                return "OK";
            case "getMvRemoteUpdateStart":
                if (newVersion.isEmpty()) {
                    return "Failed";
                }
                upgradeStep = 0;
                return "OK";
            case "getMvRomDownloadStatus":
                return olderFirmware ? "unknown command" : downloadStatus().toString();
            case "getMvRemoteUpdateStatus": {
                // 20 nothing to upgrade, 25 downloading, 32 writing (its percent is getMvRomBurnPrecent)
                int stage = downloadStatus().getInt("status");
                return stage == 0 ? "20" : stage == 1 ? "25" : "32";
            }
            case "getMvRomBurnPrecent": {
                JSONObject d = downloadStatus();
                return new JSONObject().put("progress", d.getInt("wsize") * 100 / d.getInt("tsize")).toString();
            }
            case "startbtdiscovery":
                discoveryAt = System.currentTimeMillis();
                return "OK";
            case "getbtdiscoveryresult":
                return btList(false).toString();
            case "getbtpairstatus":
                // No radio search happens here. For 500 ms after startbtdiscovery the answer is 1,
                // and the next ask settles the pairing at once.
                if (discoveryAt != 0 && System.currentTimeMillis() - discoveryAt < 500) {
                    return new JSONObject().put("result", 1).toString();
                } else if (discoveryAt != 0) {
                    discoveryAt = 0;
                    // the first device in range in pairing mode pairs; with none the pairing failed
                    String[] found = null;
                    for (String[] d : btInRange) {
                        if (found == null && d[2].equals("1")) {
                            found = d;
                        }
                    }
                    if (found == null) {
                        return new JSONObject().put("result", -1).toString();
                    }
                    pairBt(found);
                }
                return new JSONObject().put("result", pairedBt.isEmpty() ? 0 : 2).toString();
            case "connectbta2dpsynk":
                for (String[] d : btInRange) {
                    if (d[1].equals(command.substring("connectbta2dpsynk:".length()))) {
                        pairBt(d);
                        return "OK";
                    }
                }
                return "Failed";
            case "getbthistory":
                return btList(true).toString();
            case "delbthistory": {
                String address = command.substring("delbthistory:".length());
                btHistory.removeIf(d -> d[1].equals(address));
                pairedBt = pairedBt.equals(address) ? "" : pairedBt;
                return "OK";
            }
            default:
                if (command.startsWith("MCU+")) {
                    return "OK";
                }
                return "unknown command";
        }
    }

    /** A Napster account the speaker can sign in with (one is there from the start). */
    public synchronized void addNapsterAccount(String user, String password) {
        addNapsterAccount(user, password, false);
    }

    /** A Napster account, with or without a restricted subscription. */
    public synchronized void addNapsterAccount(String user, String password, boolean restricted) {
        napsterAccounts.put(user, password);
        if (restricted) {
            napsterRestricted.add(user);
        }
    }

    /** The access token the speaker hands the app after a Napster sign-in (the one the music service accepts). */
    public synchronized void setNapsterToken(String token) {
        napsterToken = token;
    }

    /** The speaker's own Napster sign-in, as the TIDAL one. */
    String napster(String[] p) throws Exception {
        if (napsterAccounts.isEmpty()) {
            napsterAccounts.put("listener@example.com", "napster123");
        }
        switch (p.length > 1 ? p[1] : "") {
            case "login": {
                String password = napsterAccounts.get(p.length > 2 ? p[2] : "");
                if (password == null || p.length < 4 || !signInLetters(password).equals(p[3])) {
                    return new JSONObject().put("status", "401").put("message", "Wrong username or password").toString();
                }
                napsterUser = p[2];
                return new JSONObject().put("status", "").put("message", "").toString();
            }
            case "logout":
                napsterUser = "";
                return "OK";
            case "getUserInfo":
                if (napsterUser.isEmpty()) {
                    return new JSONObject().put("msg", "not login").toString();
                }
                return new JSONObject().put("msg", "Auto_Define").put("name", napsterUser).put("accessToken", napsterToken)
                        .put("restricted", napsterRestricted.contains(napsterUser)).toString();
            default:
                return "unknown command";
        }
    }

    /** A Douban account the speaker can sign in with (one is there from the start). */
    public synchronized void addDoubanAccount(String user, String password) {
        doubanAccounts.put(user, password);
    }

    /** The speaker's own Douban sign-in; the password comes as typed. */
    String douban(String[] p) throws Exception {
        if (doubanAccounts.isEmpty()) {
            doubanAccounts.put("listener@example.com", "douban123");
        }
        switch (p.length > 1 ? p[1] : "") {
            case "login": {
                String user = p.length > 2 ? p[2] : "";
                String password = doubanAccounts.get(user);
                if (password == null || p.length < 4 || !password.equals(p[3])) {
                    return new JSONObject().put("result", "3").toString();
                }
                doubanUser = user;
                return new JSONObject().put("result", "1").put("name", user).put("icon", "").toString();
            }
            case "logout":
                doubanUser = "";
                return "OK";
            case "getUserInfo":
                if (doubanUser.isEmpty()) {
                    return new JSONObject().put("msg", "not login").toString();
                }
                return new JSONObject().put("msg", "Auto_Define").put("name", doubanUser).toString();
            default:
                return "unknown command";
        }
    }

    /** A Qobuz account the speaker can sign in with (one is there from the start). */
    public synchronized void addQobuzAccount(String user, String password) {
        qobuzAccounts.put(user, password);
    }

    /** The speaker's own Qobuz sign-in, as the TIDAL one; its token is "qb-" and a number from the user. */
    String qobuz(String[] p) throws Exception {
        if (qobuzAccounts.isEmpty()) {
            qobuzAccounts.put("listener@example.com", "qobuz123");
        }
        switch (p.length > 1 ? p[1] : "") {
            case "login": {
                String user = p.length > 2 ? p[2] : "";
                String password = qobuzAccounts.get(user);
                if (password == null || p.length < 4 || !signInLetters(password).equals(p[3])) {
                    return new JSONObject().put("code", "401").put("message", "Wrong username or password").toString();
                }
                qobuzUser = user;
                return new JSONObject().put("code", "0").put("message", "").put("user_auth_token", qobuzToken())
                        .put("user", new JSONObject().put("id", qobuzUserId()).put("login", user).put("display_name", user)
                                .put("credential", new JSONObject().put("label", "Studio"))).toString();
            }
            case "logout":
                qobuzUser = "";
                return "OK";
            case "getUserInfo":
                if (qobuzUser.isEmpty()) {
                    return new JSONObject().put("msg", "not login").toString();
                }
                return new JSONObject().put("msg", "Auto_Define").put("name", qobuzUser)
                        .put("user_auth_token", qobuzToken()).put("userId", qobuzUserId()).toString();
            default:
                return "unknown command";
        }
    }

    private String qobuzToken() {
        return "qb-" + Math.abs(qobuzUser.hashCode());
    }

    private String qobuzUserId() {
        return String.valueOf(Math.abs(qobuzUser.hashCode() % 1000000));
    }

    /** A TIDAL account the speaker can sign in with (one is there from the start). */
    public synchronized void addTidalAccount(String user, String password) {
        tidalAccounts.put(user, password);
    }

    /** The speaker's own TIDAL sign-in; the app sends the password in its own letter encoding, compared here in that form. */
    String tidal(String[] p) throws Exception {
        if (tidalAccounts.isEmpty()) {
            tidalAccounts.put("listener@example.com", "tidal123");
        }
        switch (p.length > 1 ? p[1] : "") {
            case "login": {
                String user = p.length > 2 ? p[2] : "";
                String password = tidalAccounts.get(user);
                if (password == null || p.length < 4 || !signInLetters(password).equals(p[3])) {
                    return new JSONObject().put("code", "3001").put("message", "Wrong username or password").toString();
                }
                tidalUser = user;
                return new JSONObject().put("code", "0").put("message", "").put("status", "OK").toString();
            }
            case "logout":
                tidalUser = "";
                return "OK";
            case "getUserInfo":
                if (tidalUser.isEmpty()) {
                    return new JSONObject().put("msg", "not login").toString();
                }
                return new JSONObject().put("msg", "Auto_Define").put("name", tidalUser)
                        .put("userId", String.valueOf(Math.abs(tidalUser.hashCode() % 1000000)))
                        .put("sessionId", "ts-" + Math.abs(tidalUser.hashCode())).put("countryCode", "GB").toString();
            default:
                return "unknown command";
        }
    }

    /** A password in the letters the app's TIDAL and Napster sign-ins send it as. */
    static String signInLetters(String password) {
        StringBuilder sb = new StringBuilder();
        char c = '\u1e00';
        for (int i = 0; i < password.length(); i++) {
            char e = (char) (password.charAt(i) ^ (c >> 8));
            c = (char) ((e + c) * 0xce6d + 0x58bf);
            sb.append((char) (e / 26 + 65)).append((char) (e % 26 + 65));
        }
        return sb.toString();
    }

    /** The speaker's own iHeartRadio sign-in: getUserInfo answers who is signed in ("not login" when nobody). */
    /** An iHeartRadio account the speaker can sign in with (one is there from the start). */
    public synchronized void addIHeartAccount(String user, String password) {
        iheartAccounts.put(user, password);
    }

    String iheart(String[] p) throws Exception {
        if (iheartAccounts.isEmpty()) {
            iheartAccounts.put("listener@example.com", "iheart123");
        }
        switch (p.length > 1 ? p[1] : "") {
            case "login": {
                String password = iheartAccounts.get(p.length > 2 ? p[2] : "");
                if (password == null || p.length < 4 || !signInLetters(password).equals(p[3])) {
                    return new JSONObject().put("code", "3001").put("message", "Wrong username or password").toString();
                }
                iheartUser = p[2];
                return "OK";
            }
            case "logout":
                iheartUser = "";
                return "OK";
            case "getUserInfo":
                if (iheartUser.isEmpty()) {
                    return new JSONObject().put("msg", "not login").toString();
                }
                return new JSONObject().put("msg", "Auto_Define").put("name", iheartUser).put("accountName", iheartUser)
                        .put("sessionId", "s-" + Math.abs(iheartUser.hashCode())).put("profileId", String.valueOf(Math.abs(iheartUser.hashCode() % 100000)))
                        .put("customRadio", "1").put("explicitContent", "1").toString();
            default:
                return "unknown command";
        }
    }

    /** The queue name of a queue command: after the verb, before the last `after` fields (names may hold ':'). */
    static String queueName(String command, int after) {
        int end = command.length();
        for (int i = 0; i < after; i++) {
            end = command.lastIndexOf(':', end - 1);
        }
        return command.substring(command.indexOf(':') + 1, end);
    }

    private static Map<String, String> fields(String s) {
        Map<String, String> f = new LinkedHashMap<String, String>();
        for (String part : s.split(":")) {
            int eq = part.indexOf('=');
            if (eq > 0) {
                f.put(part.substring(0, eq), part.substring(eq + 1));
            }
        }
        return f;
    }

    // endregion

    // region player

    String playerCommand(String cmd) {
        StandInSpeaker target = master != null ? master : this;
        String[] p = cmd.split(":");
        switch (p[0]) {
            case "vol":
                volume = clamp(Integer.parseInt(p[1]), 0, 100);
                return "OK";
            case "mute":
                mute = p[1].equals("1");
                return "OK";
            case "channel":
                channel = Integer.parseInt(p[1]);
                return "OK";
            case "switchmode":
                modeCode = modeCode(p[1]);
                if (modeCode != 10) {
                    status = "play";
                    positionMs = 0;
                    playingSince = System.currentTimeMillis();
                }
                return "OK";
            default:
                if (target != this) {
                    synchronized (target) {
                        target.advance();
                        return target.transportCommand(p);
                    }
                }
                return transportCommand(p);
        }
    }

    String transportCommand(String[] p) {
        switch (p[0]) {
            case "play":
                if (p.length > 1) {
                    String url = String.join(":", java.util.Arrays.copyOfRange(p, 1, p.length));
                    // Here an address that cannot be reached still becomes a one-track queue and
                    // reports "play", where a real speaker would fail to load it.
                    queues.put("Url", queue("Url", "", tracksAt(url, url.substring(url.lastIndexOf('/') + 1))));
                    currentQueue = "Url";
                    startTrack(0);
                    return "OK";
                }
                return transportCommand(new String[]{"resume"});
            case "resume":
                if (tracks().length() == 0) {
                    return "Failed";
                }
                if (!status.equals("play")) {
                    if (status.equals("stop")) {
                        positionMs = 0;
                    }
                    status = "play";
                    playingSince = System.currentTimeMillis();
                }
                return "OK";
            case "pause":
                if (status.equals("play")) {
                    positionMs = position();
                    status = "pause";
                }
                return "OK";
            case "onepause":
                return transportCommand(new String[]{status.equals("play") ? "pause" : "resume"});
            case "stop":
                status = "stop";
                positionMs = 0;
                return "OK";
            case "next":
                return step(1);
            case "prev":
                return step(-1);
            case "seek":
                positionMs = clamp(Integer.parseInt(p[1]), 0, Integer.MAX_VALUE) * 1000L;
                playingSince = System.currentTimeMillis();
                return "OK";
            case "loopmode":
                loop = Integer.parseInt(p[1]);
                return "OK";
            default:
                return "unknown command";
        }
    }

    private String step(int delta) {
        int n = tracks().length();
        if (n == 0) {
            return "Failed";
        }
        startTrack(((index + delta) % n + n) % n);
        return "OK";
    }

    void startTrack(int i) {
        index = i;
        positionMs = 0;
        status = tracks().length() > 0 ? "play" : "stop";
        playingSince = System.currentTimeMillis();
        modeCode = currentQueue.equals("USBDiskQueue") ? 11 : 10;
    }

    /** A track's length in ms; one of unknown length plays for four minutes. */
    static long length(JSONObject track) {
        long length = track.optLong("duration", 0);
        return length > 0 ? length : 240000;
    }

    JSONArray tracks() {
        JSONObject q = queues.get(currentQueue);
        return q == null ? new JSONArray() : q.optJSONArray("tracks");
    }

    JSONObject currentTrack() {
        JSONArray t = tracks();
        return index >= 0 && index < t.length() ? t.optJSONObject(index) : null;
    }

    /**
     * Position here is wall-clock time since playing began, so a track advances with nothing
     * decoded. A real speaker reports how far it has played the stream it fetched.
     */
    long position() {
        return status.equals("play") ? positionMs + System.currentTimeMillis() - playingSince : positionMs;
    }

    /** Moves time on: a track that has played to its end gives way to the next (or stops, at the end of a list without repeat). */
    void advance() {
        if (shutdownAt != 0 && System.currentTimeMillis() >= shutdownAt) {
            shutdownAt = 0;
            status = "stop";
            positionMs = 0;
        }
        JSONObject t = currentTrack();
        if (t == null || !status.equals("play")) {
            return;
        }
        long length = length(t);
        long pos = position();
        if (length > 0 && pos >= length) {
            int n = tracks().length();
            // loop mode: 0 repeat all, 1 repeat one, 2 shuffle and repeat, 3 shuffle once through, 4 once through
            boolean shuffle = loop == 2 || loop == 3;
            if (loop == 1 || loop == 0 || loop == 2 || index + 1 < n) {
                index = loop == 1 ? index : shuffle ? (int) (Math.random() * n) : (index + 1) % n;
                positionMs = 0;
                playingSince = System.currentTimeMillis();
            } else {
                status = "stop";
                positionMs = 0;
            }
        }
    }

    String playerStatusWord() {
        return status;
    }

    JSONObject playerStatus() throws Exception {
        StandInSpeaker source = master != null ? master : this;
        if (source != this) {
            synchronized (source) {
                source.advance();
            }
        }
        JSONObject t = source.currentTrack();
        JSONObject q = source.queues.get(source.currentQueue);
        JSONObject s = new JSONObject();
        s.put("type", master != null ? "1" : "0");
        s.put("ch", String.valueOf(channel));
        s.put("mode", String.valueOf(source.modeCode));
        s.put("loop", String.valueOf(source.loop));
        s.put("eq", "0");
        s.put("status", source.status);
        s.put("curpos", String.valueOf(source.position()));
        s.put("offset_pts", String.valueOf(source.position()));
        s.put("totlen", String.valueOf(t == null ? 0 : length(t)));
        s.put("Title", hex(t == null ? "" : t.optString("title")));
        s.put("Artist", hex(t == null ? "" : t.optString("artist")));
        s.put("Album", hex(t == null ? "" : t.optString("album")));
        s.put("AlbumArt", hex(t == null ? "" : t.optString("albumArtUri")));
        s.put("uri", hex(t == null ? "" : t.optString("playUri")));
        s.put("TrackSource", q == null ? "" : q.optString("source"));
        boolean alexa = q != null && q.optString("source").equalsIgnoreCase("Alexa");
        s.put("PlayMedium", q == null ? "" : alexa ? "ALEXA" : q.optString("medium"));
        if (alexa) {
            // the buttons the voice service allows: play (bit 0), previous (bit 2) and next (bit 4) where the queue has a track
            s.put("controls", String.valueOf(1 | (source.index > 0 ? 4 : 0) | (source.index < source.tracks().length() - 1 ? 16 : 0)));
        }
        s.put("QueueName", source.currentQueue);
        s.put("alarmflag", "0");
        s.put("plicount", String.valueOf(source.tracks().length()));
        s.put("plicurr", String.valueOf(source.tracks().length() == 0 ? 0 : source.index + 1));
        s.put("vol", String.valueOf(volume));
        s.put("mute", mute ? "1" : "0");
        return s;
    }

    static int modeCode(String mode) {
        switch (mode) {
            case "bluetooth":
                return 41;
            case "line-in":
                return 40;
            case "line-in2":
                return 47;
            case "optical":
                return 43;
            case "udisk":
                return 11;
            default:
                return 10;
        }
    }

    /** What the speaker plays from, as its status names it. */
    static String sourceName(int modeCode) {
        switch (modeCode) {
            case 40:
                return "LINE-IN";
            case 41:
                return "BLUETOOTH";
            case 43:
                return "OPTICAL";
            case 47:
                return "LINE-IN2";
            case 11:
                return "UDISK";
            default:
                return "WIFI";
        }
    }

    static int clamp(int v, int lo, int hi) {
        return Math.max(lo, Math.min(hi, v));
    }

    // endregion

    // region queues and presets

    static JSONObject queue(String name, String source, JSONArray tracks) {
        try {
            return new JSONObject().put("name", name).put("source", source).put("tracks", tracks);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static JSONObject track(String title, String artist, String album, String uri, long duration) {
        try {
            return new JSONObject().put("title", title).put("artist", artist).put("album", album)
                    .put("albumArtUri", "").put("playUri", uri).put("duration", duration);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * What an address plays: the tracks of the list it answers with ({"song": [...]}, as a Douban channel's
     * address does), else the address itself as one track of that title. Only an address on this machine
     * is asked; any other plays as it is, without a request.
     */
    static JSONArray tracksAt(String url, String title) {
        JSONArray tracks = new JSONArray();
        try {
            java.net.URL at = new java.net.URL(url);
            java.net.HttpURLConnection c = (java.net.HttpURLConnection) at.openConnection();
            c.setConnectTimeout(5000);
            c.setReadTimeout(5000);
            if ((at.getHost().equals("127.0.0.1") || at.getHost().equals("localhost")) && c.getResponseCode() == 200 && String.valueOf(c.getContentType()).contains("json")) {
                try (java.util.Scanner in = new java.util.Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A")) {
                    JSONArray songs = new JSONObject(in.next()).optJSONArray("song");
                    for (int i = 0; songs != null && i < songs.length(); i++) {
                        JSONObject s = songs.getJSONObject(i);
                        tracks.put(track(s.optString("title"), s.optString("artist"), s.optString("albumtitle"), s.optString("url"),
                                s.optLong("length") * 1000).put("albumArtUri", s.optString("picture")));
                    }
                }
            }
        } catch (Exception e) {
            // not reachable, or not a list: the address plays as it is
        }
        return tracks.length() > 0 ? tracks : new JSONArray().put(track(title, "", "", url, 0));
    }

    /** Inserts tracks into a queue at a 1-based position counted from the playing track (1 = next). */
    String appendTracks(String queueName, int position, JSONArray added) throws Exception {
        String qn = queueName.equals("CurrentQueue") ? currentQueue : queueName;
        JSONObject q = queues.get(qn);
        if (q == null) {
            q = queue(qn, "", new JSONArray());
            queues.put(qn, q);
        }
        JSONArray old = q.getJSONArray("tracks");
        int at = old.length() == 0 ? 0 : Math.min(old.length(), (qn.equals(currentQueue) ? index : -1) + position);
        JSONArray merged = new JSONArray();
        for (int i = 0; i < old.length(); i++) {
            if (i == at) {
                for (int j = 0; j < added.length(); j++) {
                    merged.put(added.get(j));
                }
            }
            merged.put(old.get(i));
        }
        if (at >= old.length()) {
            for (int j = 0; j < added.length(); j++) {
                merged.put(added.get(j));
            }
        }
        q.put("tracks", merged);
        return "OK";
    }

    /** Removes tracks start..end (1-based, inclusive) from a queue. */
    String removeTracks(String queueName, int start, int end) throws Exception {
        String qn = queueName.equals("CurrentQueue") ? currentQueue : queueName;
        JSONObject q = queues.get(qn);
        if (q == null) {
            return "Failed";
        }
        JSONArray old = q.getJSONArray("tracks");
        if (start < 1 || end > old.length() || start > end) {
            return "Failed";
        }
        JSONArray kept = new JSONArray();
        for (int i = 0; i < old.length(); i++) {
            if (i < start - 1 || i > end - 1) {
                kept.put(old.get(i));
            }
        }
        q.put("tracks", kept);
        if (qn.equals(currentQueue)) {
            if (index > end - 1) {
                index -= end - start + 1;
            } else if (index >= start - 1) {
                index = Math.min(start - 1, kept.length() - 1);
                positionMs = 0;
                playingSince = System.currentTimeMillis();
                if (kept.length() == 0) {
                    index = 0;
                    status = "stop";
                }
            }
        }
        return "OK";
    }

    JSONObject presetList() throws Exception {
        JSONArray list = new JSONArray();
        for (int i = 0; i < presets.length; i++) {
            if (presets[i] != null) {
                list.put(presets[i]);
            }
        }
        return new JSONObject().put("preset_num", presets.length).put("preset_list", list);
    }

    String playPreset(int number) throws Exception {
        if (number < 1 || number > presets.length || presets[number - 1] == null) {
            return "Failed";
        }
        JSONObject preset = presets[number - 1];
        // the name as the app shows it: the part before the suffix that keeps it unique
        String qn = preset.optString("name", "").split("_#~")[0];
        qn = qn.isEmpty() ? "Preset_" + number : qn;
        // one saved with an address and no queue plays its address, as setPlayerCmd:play does
        JSONObject q = preset.has("queue") ? preset.getJSONObject("queue") : queue(qn, preset.optString("source"), tracksAt(preset.getString("url"), qn));
        queues.put(qn, new JSONObject(q.toString()).put("name", qn));
        currentQueue = qn;
        startTrack(0);
        return "OK";
    }

    // endregion

    // region status, network, group

    JSONObject statusEx() throws Exception {
        JSONObject s = new JSONObject();
        s.put("uuid", uuid);
        s.put("DeviceName", name);
        s.put("GroupName", groupName.isEmpty() ? name : groupName);
        s.put("ssid", ssid);
        s.put("hideSSID", hideSsid);
        s.put("language", language);
        s.put("languages", "0x3E");
        s.put("firmware", firmware);
        s.put("build", "release");
        s.put("release_type", "release");
        s.put("Release", "20260101");
        s.put("hardware", "A31");
        s.put("project", project);
        s.put("priv_prj", privateProject.isEmpty() ? project : privateProject);
        s.put("serial", uuid.substring(uuid.length() - 8));
        s.put("VersionUpdate", newVersion.isEmpty() ? "0" : "1");
        s.put("NewVer", newVersion);
        s.put("silenceOTATime", silenceOtaTime);
        s.put("group", master != null ? "1" : "0");
        // Here internet is "1" whenever a router has been joined, and nothing checks an actual
        // connection.
        s.put("internet", routerSsid.isEmpty() ? "0" : "1");
        s.put("netstat", "2");
        s.put("essid", hex(routerSsid));
        s.put("time", clock);
        s.put("apcli0", host);
        s.put("MAC", macOf(uuid));
        // RSSI and WifiChannel are fixed here, even after joining a router on another channel. A
        // real speaker reports its own radio.
        s.put("RSSI", "-48");
        s.put("WifiChannel", "6");
        s.put("securemode", secure ? "1" : "0");
        s.put("auth", secure ? "WPA2PSK" : "OPEN");
        s.put("encry", secure ? "AES" : "NONE");
        s.put("preset_key", String.valueOf(presets.length));
        s.put("favorite_count", String.valueOf(presets.length));
        // USB and card presence are always reported as "1" here, whatever the usbInserted flag of
        // the MCU pass-through says.
        s.put("external_usb", "1");
        s.put("tf_card", "1");
        s.put("plm_support", "0x3");
        s.put("capability", capability);
        s.put("alexa_ver", "1.0");
        s.put("streams", "0x7b9831fe");
        s.put("uart_pass_port", String.valueOf(mcuPort));
        s.put("vol", String.valueOf(volume));
        s.put("mute", mute ? "1" : "0");
        s.put("ch", String.valueOf(channel));
        s.put("loop", String.valueOf((master != null ? master : this).loop));
        s.put("state", "active");
        s.put("source", sourceName((master != null ? master : this).modeCode));
        return s;
    }

    static String macOf(String uuid) {
        String t = uuid.substring(uuid.length() - 12);
        return t.replaceAll("(..)(?!$)", "$1:");
    }

    JSONObject apList() throws Exception {
        JSONArray list = new JSONArray();
        // No scan takes place here. The list is the routers added, with the signal strength given,
        // unchanged between calls.
        for (String[] ap : routers) {
            list.put(new JSONObject().put("ssid", hex(ap[0])).put("bssid", ap[1]).put("rssi", ap[2]).put("channel", ap[3])
                    .put("auth", ap[4]).put("encry", ap[5]).put("extch", "0"));
        }
        return new JSONObject().put("res", String.valueOf(list.length())).put("aplist", list);
    }

    /** A join started by wlanConnectApEx ends a second later: on the router if it is there and the password fits. */
    void finishJoin() {
        if (joinAt == 0 || System.currentTimeMillis() - joinAt < 1000) {
            return;
        }
        joinAt = 0;
        for (String[] ap : routers) {
            if (ap[0].equals(joining) && (ap[4].equals("OPEN") || ap[6].equals(joinPassword))) {
                routerSsid = joining;
                connectState = "OK";
                return;
            }
        }
        connectState = "PAIRFAIL";
    }

    /** This speaker joins the master whose hotspot has the ssid given (hex). */
    String joinHotspot(String args) {
        String wanted = unhex(fields(args).getOrDefault("ssid", ""));
        for (StandInSpeaker m : byHost.values()) {
            if (m != this && m.master == null && m.ssid.equals(wanted)) {
                // The join here is immediate and only links the two objects, so the slave keeps
                // its own host and answers at once. A real speaker leaves the network while it
                // moves to the master's hotspot.
                synchronized (StandInSpeaker.class) {
                    leaveGroup();
                    for (StandInSpeaker s : new ArrayList<StandInSpeaker>(slaves)) {
                        s.leaveGroup();
                    }
                    master = m;
                    synchronized (m) {
                        m.slaves.add(this);
                    }
                }
                return "OK";
            }
        }
        return "Failed";
    }

    void leaveGroup() {
        if (master != null) {
            synchronized (master) {
                master.slaves.remove(this);
            }
            master = null;
            masked = false;
        }
    }

    StandInSpeaker slave(String host) {
        for (StandInSpeaker s : slaves) {
            if (s.host.equals(host)) {
                return s;
            }
        }
        return null;
    }

    String multiroom(String cmd) throws Exception {
        String[] p = cmd.split(":");
        switch (p[0]) {
            case "getSlaveList": {
                JSONArray list = new JSONArray();
                for (StandInSpeaker s : slaves) {
                    list.put(new JSONObject().put("name", s.name).put("uuid", s.uuid).put("ip", s.host)
                            .put("version", s.firmware).put("type", "StandIn").put("channel", s.channel)
                            .put("volume", s.volume).put("mute", s.mute ? "1" : "0").put("mask", s.masked ? "1" : "0")
                            .put("ssid", s.ssid).put("battery_percent", 0).put("battery_charging", 0));
                }
                return new JSONObject().put("slaves", list.length()).put("wmrm_version", "2.0").put("slave_list", list).toString();
            }
            case "ConnnectAP": {
                int at = cmd.indexOf(":ConnectMasterAp:");
                if (at < 0) {
                    return "Failed";
                }
                StandInSpeaker member = byHost.get(cmd.substring("ConnnectAP:".length(), at));
                if (member == null || (member != this && member.master != this)) {
                    return "Failed";
                }
                synchronized (member) {
                    return member.joinHotspot(cmd.substring(at + ":ConnectMasterAp:".length()));
                }
            }
            case "SlaveKickout":
            case "SlaveMask":
            case "SlaveUnMask":
            case "SlaveVolume":
            case "SlaveChannel":
            case "SlaveDeviceName": {
                String rest = cmd.substring(p[0].length() + 1);
                String slaveHost = rest;
                String value = "";
                if (!p[0].equals("SlaveKickout") && !p[0].equals("SlaveMask") && !p[0].equals("SlaveUnMask")) {
                    int last = rest.lastIndexOf(':');
                    slaveHost = rest.substring(0, last);
                    value = rest.substring(last + 1);
                }
                StandInSpeaker s = slave(slaveHost);
                if (s == null) {
                    return "Failed";
                }
                synchronized (s) {
                    switch (p[0]) {
                        case "SlaveKickout":
                            s.leaveGroup();
                            break;
                        case "SlaveMask":
                            s.masked = true;
                            break;
                        case "SlaveUnMask":
                            s.masked = false;
                            break;
                        case "SlaveVolume":
                            s.volume = clamp(Integer.parseInt(value), 0, 100);
                            break;
                        case "SlaveChannel":
                            s.channel = Integer.parseInt(value);
                            break;
                        default:
                            s.name = value;
                    }
                }
                return "OK";
            }
            default:
                return "unknown command";
        }
    }

    // endregion

    // region upgrade and Bluetooth

    /**
     * Each ask moves the upgrade a step, so the app sees every stage however slowly it asks: the one
     * part (csize) downloads 0..100 in 8 steps (dsize, dcount: the parts downloaded), is written in 4
     * (wsize), and once the speaker has told it is done it reboots for 2 s (answers nothing).
     */
    JSONObject downloadStatus() throws Exception {
        JSONObject s = new JSONObject().put("count", 1).put("dcount", 0).put("tsize", 4000).put("csize", 4000).put("dsize", 0);
        if (upgradeStep < 0) {
            return s.put("status", 0).put("progress", 0).put("wsize", 0);
        }
        int step = ++upgradeStep;
        if (step <= 8) {
            return s.put("status", 1).put("progress", step * 100 / 8).put("wsize", 0);
        }
        s.put("dcount", 1).put("dsize", 4000).put("progress", 100);
        if (step < 12) {
            return s.put("status", 3).put("wsize", (step - 8) * 1000);
        }
        upgradeStep = -1;
        rebootAt = System.currentTimeMillis();
        return s.put("status", 6).put("wsize", 4000);
    }

    /** True while the speaker restarts after an upgrade; once back it runs the new firmware. */
    synchronized boolean rebooting() {
        if (rebootAt == 0) {
            return false;
        }
        if (System.currentTimeMillis() - rebootAt >= 2000) {
            firmware = newVersion.isEmpty() ? firmware : newVersion;
            newVersion = "";
            rebootAt = 0;
            return false;
        }
        return true;
    }

    /** The devices in range (discovery) or paired before (history); ct 1 for the one connected now. */
    JSONObject btList(boolean history) throws Exception {
        JSONArray list = new JSONArray();
        for (String[] d : history ? btHistory : btInRange) {
            list.put(new JSONObject().put("name", d[0]).put("ad", d[1]).put("ct", d[1].equals(pairedBt) ? 1 : 0));
        }
        return new JSONObject().put("num", list.length()).put("scan_status", 4).put("list", list);
    }

    /** Connects a device in range and keeps it in the history. */
    void pairBt(String[] device) {
        pairedBt = device[1];
        btHistory.removeIf(d -> d[1].equals(device[1]));
        btHistory.add(new String[]{device[0], device[1]});
    }

    // endregion

    /** Starts one stand-in speaker per name given and prints "name host" for each. */
    public static void main(String[] args) throws Exception {
        for (String n : args.length == 0 ? new String[]{"Living Room", "Kitchen"} : args) {
            StandInSpeaker s = new StandInSpeaker(n);
            System.out.println(n + " " + s.start());
        }
        Thread.currentThread().join();
    }
}
