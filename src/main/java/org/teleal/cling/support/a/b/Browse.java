/*
 * Runs one ContentDirectory Browse of a container's direct children as a hand-built SOAP POST over
 * HttpURLConnection. The DIDL-Lite in the reply's Result element becomes MediaEntry folders and
 * tracks, which are passed to received. run builds the arguments, posts them to the service's
 * control URL and checks the HTTP status. readDidl then parses the already unescaped Result text a
 * second time with the same parse helper. A missing service, a bad status or any exception goes to
 * failure, with response code 0 for everything but an HTTP status.
 */
package org.teleal.cling.support.a.b;

import android.util.Log;

import com.galsaza.model.MediaEntry;

import org.teleal.cling.model.a.ActionInvocation;
import org.teleal.cling.model.c.UpnpResponse;
import org.teleal.cling.model.meta.Service;
import org.teleal.cling.support.model.Res;
import org.teleal.cling.support.model.container.Container;
import org.teleal.cling.support.model.item.Item;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Browses the direct children of one folder of a media server's ContentDirectory (run it through
 * the control point). received(list) gets the folders and tracks found; failure(invocation, response, message)
 * is told of a failure.
 */
public abstract class Browse implements Runnable {
    /**
     * Service type URN, used both as the namespace of the u:Browse element and in the SOAPACTION
     * header.
     */
    private static final String CDS = "urn:schemas-upnp-org:service:ContentDirectory:1";

    /**
     * Service whose control URL receives the request. When it is null, run reports failure without
     * any network call. readDidl attaches it to every entry it builds.
     */
    private final Service service;
    /**
     * Folder whose id becomes the ObjectID argument.
     */
    private final Container container;

    public Browse(Service service, Container container) {
        this.service = service;
        this.container = container;
    }

    public abstract void received(ArrayList<MediaEntry> list);

    /**
     * The default handler only logs. invocation is never null here, because run builds it before
     * any failure path.
     */
    public void failure(ActionInvocation invocation, UpnpResponse response, String message) {
        Log.e("Browse", "browse " + invocation.getInput() + " failed: " + message);
    }

    @Override
    public void run() {
        // A LinkedHashMap keeps insertion order, so the argument elements are written into the
        // SOAP body in exactly this order. RequestedCount 0 asks for all children from
        // StartingIndex 0, and Filter * asks for all properties.
        Map<String, String> input = new LinkedHashMap<String, String>();
        input.put("ObjectID", container.getId());
        input.put("BrowseFlag", "BrowseDirectChildren");
        input.put("Filter", "*");
        input.put("StartingIndex", "0");
        input.put("RequestedCount", "0");
        input.put("SortCriteria", "");
        // Built before the service check so that even the missing-service failure has an
        // invocation to report.
        ActionInvocation invocation = new ActionInvocation("Browse", input);
        if (service == null) {
            failure(invocation, new UpnpResponse(0, "no ContentDirectory"), "no ContentDirectory");
            return;
        }
        StringBuilder body = new StringBuilder();
        // Values go through escape, while the keys are fixed argument names and are written as
        // they stand.
        body.append("<?xml version=\"1.0\" encoding=\"utf-8\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\" s:encodingStyle=\"http://schemas.xmlsoap.org/soap/encoding/\"><s:Body><u:Browse xmlns:u=\"").append(CDS).append("\">");
        for (Map.Entry<String, String> arg : input.entrySet()) {
            body.append('<').append(arg.getKey()).append('>').append(escape(arg.getValue())).append("</").append(arg.getKey()).append('>');
        }
        body.append("</u:Browse></s:Body></s:Envelope>");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(service.getControlUrl()).openConnection();
            // The connection must open within 5 s and the read must finish within 10 s. A timeout
            // surfaces as an exception and ends in failure with code 0.
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(10000);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "text/xml; charset=\"utf-8\"");
            connection.setRequestProperty("SOAPACTION", "\"" + CDS + "#Browse\"");
            OutputStream out = connection.getOutputStream();
            out.write(body.toString().getBytes("UTF-8"));
            out.close();
            // Any status other than 200 is reported with the server's status and message, and
            // nothing is parsed.
            int status = connection.getResponseCode();
            if (status != 200) {
                failure(invocation, new UpnpResponse(status, connection.getResponseMessage()), "HTTP " + status);
                return;
            }
            InputStream in = connection.getInputStream();
            Document response;
            // The stream is closed even if parsing throws, and the exception then reaches the
            // outer catch.
            try {
                response = parse(in);
            } finally {
                in.close();
            }
            // The parser is not namespace aware, so Result is matched by its plain tag name. A
            // reply without it counts as an empty listing rather than an error.
            NodeList result = response.getElementsByTagName("Result");
            // getTextContent returns the DIDL-Lite with its XML escaping already undone, ready for
            // the second parse.
            String didl = result.getLength() == 0 ? "" : result.item(0).getTextContent();
            received(readDidl(didl));
        } catch (Exception e) {
            // e.getMessage() may be null, and String.valueOf turns that into the text "null" for
            // the message argument.
            failure(invocation, new UpnpResponse(0, e.getMessage()), String.valueOf(e.getMessage()));
        } finally {
            // Disconnect runs on every path once the connection was opened, including the early
            // return on a bad status.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Returns an empty list for blank input. Only the root's direct element children are read. A
     * tag ending in container becomes a folder entry flagged TRUE. A tag ending in item becomes a
     * track whose resources are every res descendant. Anything else is skipped. Because tag names
     * keep their prefixes here, a tag such as didl:item still matches endsWith.
     */
    private ArrayList<MediaEntry> readDidl(String didl) throws Exception {
        ArrayList<MediaEntry> list = new ArrayList<MediaEntry>();
        if (didl.trim().length() == 0) {
            return list;
        }
        Element root = parse(new ByteArrayInputStream(didl.getBytes("UTF-8"))).getDocumentElement();
        NodeList children = root.getChildNodes();
        for (int n = 0; n < children.getLength(); n++) {
            Node node = children.item(n);
            if (!(node instanceof Element)) {
                continue;
            }
            Element element = (Element) node;
            String name = element.getTagName();
            if (name.endsWith("container")) {
                // getAttribute returns an empty string for a missing attribute, and text returns
                // one for a missing child, so none of these fields is null.
                Container folder = new Container().setId(element.getAttribute("id")).setParentID(element.getAttribute("parentID")).setTitle(text(element, "dc:title"));
                folder.setUpnpClass(text(element, "upnp:class"));
                folder.setAlbumArtUri(text(element, "upnp:albumArtURI"));
                list.add(new MediaEntry(folder, service, Boolean.TRUE));
            } else if (name.endsWith("item")) {
                Item item = new Item(element.getAttribute("id"), element.getAttribute("parentID"), text(element, "dc:title"), text(element, "dc:creator"));
                item.setAlbumArtUri(text(element, "upnp:albumArtURI"));
                // getElementsByTagName searches all descendants in document order, so nested res
                // elements are collected too.
                NodeList resources = element.getElementsByTagName("res");
                for (int r = 0; r < resources.getLength(); r++) {
                    Element res = (Element) resources.item(r);
                    item.getResources().add(new Res(res.getAttribute("protocolInfo"), res.getTextContent().trim()));
                }
                list.add(new MediaEntry(item, service));
            }
        }
        return list;
    }

    /**
     * A new factory per call. Namespace awareness is off, so tags are matched with their prefixes,
     * as in dc:title.
     */
    private static Document parse(InputStream in) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(false);
        return factory.newDocumentBuilder().parse(in);
    }

    /**
     * Text of the first descendant with that exact tag name, trimmed, or an empty string when
     * there is none.
     */
    private static String text(Element parent, String tag) {
        NodeList nodes = parent.getElementsByTagName(tag);
        return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent().trim();
    }

    /**
     * Escapes only &, < and >, which is enough for element content. & is replaced first so the
     * entities added after it are not escaped again; for example a<b&c becomes a&lt;b&amp;c.
     */
    private static String escape(String value) {
        return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
