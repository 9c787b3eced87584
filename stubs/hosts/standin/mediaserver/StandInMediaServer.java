/*
 * Serves a UPnP MediaServer from one in-memory folder tree on a loopback HttpServer: a device
 * description, a Browse control endpoint and a few bytes per track. Unlike a real
 * ContentDirectory, it has no service description, eventing or search. Every Browse here ignores
 * BrowseFlag, StartingIndex and RequestedCount and returns all children of the ObjectID.
 */
package standin.mediaserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for a home media server (a UPnP/DLNA MediaServer on the network): it serves its
 * device description at {@code /description.xml} (one ContentDirectory service) and answers the
 * ContentDirectory {@code Browse} action (BrowseDirectChildren) posted to {@code /cds/control}
 * with the DIDL-Lite of a small folder tree of its own; each track's resource is a few bytes it
 * serves at {@code /media/<id>.mp3}. Tree: 0 → "Music" (→ "Road Songs" album with two tracks, a
 * loose track), "Pictures" (a folder of photos), "Videos".
 * Start: {@code new StandInMediaServer("Den NAS").start()}; {@link #descriptionUrl()} is what the
 * app's setting ("mediaserver.search.hosts") takes. Not a real media server.
 */
public class StandInMediaServer {

    /** one folder or track of the tree */
    static class Node {
        final String id, parentId, title, upnpClass, creator, album;
        final List<Node> children = new ArrayList<Node>();

        Node(String id, String parentId, String title, String upnpClass, String creator, String album) {
            this.id = id;
            this.parentId = parentId;
            this.title = title;
            this.upnpClass = upnpClass;
            this.creator = creator;
            this.album = album;
        }

        boolean isContainer() {
            return upnpClass.startsWith("object.container");
        }
    }

    private final String name;
    private final String udn;
    private final Map<String, Node> nodes = new LinkedHashMap<String, Node>();
    private HttpServer server;

    public StandInMediaServer(String name) {
        this.name = name;
        this.udn = "uuid:standin-mediaserver-" + Integer.toHexString(name.hashCode());
        add(new Node("0", "-1", "Root", "object.container", "", ""));
        Node music = add(new Node("1", "0", "Music", "object.container.storageFolder", "", ""));
        add(new Node("2", "0", "Pictures", "object.container.album.photoAlbum", "", ""));
        add(new Node("3", "0", "Videos", "object.container.storageFolder", "", ""));
        add(new Node("10", "1", "Road Songs", "object.container.album.musicAlbum", "The Drivers", "Road Songs"));
        add(new Node("100", "10", "Open Highway", "object.item.audioItem.musicTrack", "The Drivers", "Road Songs"));
        add(new Node("101", "10", "Night Drive", "object.item.audioItem.musicTrack", "The Drivers", "Road Songs"));
        add(new Node("11", "1", "Loose Track", "object.item.audioItem.musicTrack", "Solo", "Singles"));
        add(new Node("20", "2", "Beach", "object.item.imageItem.photo", "", ""));
    }

    private Node add(Node node) {
        nodes.put(node.id, node);
        Node parent = nodes.get(node.parentId);
        if (parent != null) {
            parent.children.add(node);
        }
        return node;
    }

    public StandInMediaServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/description.xml", this::description);
        server.createContext("/cds/control", this::browse);
        server.createContext("/media/", this::media);
        server.start();
        return this;
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    public String base() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public String descriptionUrl() {
        return base() + "/description.xml";
    }

    public String udn() {
        return udn;
    }

    private void description(HttpExchange exchange) throws IOException {
        // The SCPD and event URLs advertised here have no context on this server, so requests to
        // them get the HttpServer's 404. A real UPnP device serves its service description at
        // SCPDURL.
        String xml = "<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\"><specVersion><major>1</major><minor>0</minor></specVersion>"
                + "<device><deviceType>urn:schemas-upnp-org:device:MediaServer:1</deviceType><friendlyName>" + escape(name)
                + "</friendlyName><UDN>" + udn + "</UDN><serviceList><service><serviceType>urn:schemas-upnp-org:service:ContentDirectory:1</serviceType>"
                + "<serviceId>urn:upnp-org:serviceId:ContentDirectory</serviceId><controlURL>/cds/control</controlURL><eventSubURL>/cds/event</eventSubURL>"
                + "<SCPDURL>/cds/scpd.xml</SCPDURL></service></serviceList></device></root>";
        send(exchange, 200, "text/xml", xml.getBytes(StandardCharsets.UTF_8));
    }

    private void browse(HttpExchange exchange) throws IOException {
        String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        String objectId = value(body, "ObjectID");
        Node folder = nodes.get(objectId);
        // Any failure here, including a wrong method or an action other than Browse, gets fault
        // 701. UPnP control keeps 401 for an invalid action.
        if (!"POST".equals(exchange.getRequestMethod()) || !body.contains("Browse") || folder == null) {
            send(exchange, 500, "text/xml", fault(701, "No such object").getBytes(StandardCharsets.UTF_8));
            return;
        }
        StringBuilder didl = new StringBuilder("<DIDL-Lite xmlns=\"urn:schemas-upnp-org:metadata-1-0/DIDL-Lite/\" xmlns:dc=\"http://purl.org/dc/elements/1.1/\" xmlns:upnp=\"urn:schemas-upnp-org:metadata-1-0/upnp/\">");
        for (Node child : folder.children) {
            if (child.isContainer()) {
                didl.append("<container id=\"").append(child.id).append("\" parentID=\"").append(child.parentId)
                        .append("\" childCount=\"").append(child.children.size()).append("\"><dc:title>").append(escape(child.title))
                        .append("</dc:title><upnp:class>").append(child.upnpClass).append("</upnp:class></container>");
            } else {
                // Every item here gets an audio/mpeg res ending in .mp3, the photo under Pictures
                // included. A real server gives each resource its own media type.
                didl.append("<item id=\"").append(child.id).append("\" parentID=\"").append(child.parentId).append("\"><dc:title>")
                        .append(escape(child.title)).append("</dc:title><dc:creator>").append(escape(child.creator))
                        .append("</dc:creator><upnp:album>").append(escape(child.album)).append("</upnp:album><upnp:class>")
                        .append(child.upnpClass).append("</upnp:class><res protocolInfo=\"http-get:*:audio/mpeg:*\">")
                        .append(base()).append("/media/").append(child.id).append(".mp3</res></item>");
            }
        }
        didl.append("</DIDL-Lite>");
        String xml = "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body>"
                + "<u:BrowseResponse xmlns:u=\"urn:schemas-upnp-org:service:ContentDirectory:1\"><Result>" + escape(didl.toString())
                + "</Result><NumberReturned>" + folder.children.size() + "</NumberReturned><TotalMatches>" + folder.children.size()
                + "</TotalMatches><UpdateID>1</UpdateID></u:BrowseResponse></s:Body></s:Envelope>";
        send(exchange, 200, "text/xml; charset=\"utf-8\"", xml.getBytes(StandardCharsets.UTF_8));
    }

    private void media(HttpExchange exchange) throws IOException {
        String id = exchange.getRequestURI().getPath().replaceAll("^/media/|\\.mp3$", "");
        Node track = nodes.get(id);
        if (track == null || track.isContainer()) {
            send(exchange, 404, "text/plain", new byte[0]);
            return;
        }
        send(exchange, 200, "audio/mpeg", ("ID3 " + track.title).getBytes(StandardCharsets.UTF_8));
    }

    private static String value(String xml, String tag) {
        Matcher m = Pattern.compile("<" + tag + ">(.*?)</" + tag + ">", Pattern.DOTALL).matcher(xml);
        return m.find() ? m.group(1).trim() : "";
    }

    private static String fault(int code, String text) {
        return "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><s:Fault><faultcode>s:Client</faultcode>"
                + "<faultstring>UPnPError</faultstring><detail><UPnPError xmlns=\"urn:schemas-upnp-org:control-1-0\"><errorCode>" + code
                + "</errorCode><errorDescription>" + text + "</errorDescription></UPnPError></detail></s:Fault></s:Body></s:Envelope>";
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    public static void main(String[] args) throws IOException {
        for (String name : args.length == 0 ? new String[]{"Home Media Server"} : args) {
            System.out.println(new StandInMediaServer(name).start().descriptionUrl());
        }
    }
}
