package standin.cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the vTuner radio service's favourites under its prefix (e.g. /vtuner, the app's
 * setting vtuner.host): GET .../asp/browsexml/FavXML.asp?mac=M lists the favourite stations of the
 * listener known by the speaker's MAC M, as
 * {@code <ListOfItems><Item><ItemType>Station</ItemType><StationId>ID</StationId><StationName>…</StationName></Item>…</ListOfItems>};
 * with {@code &sFavAction=add|del&StationId=ID} it first adds a station of its small directory or
 * removes one of the favourites (anything else, or no MAC, is refused). Favourites are kept per MAC.
 */
public class VtunerHandler implements HttpHandler {

    /** The directory: station id to name. */
    public final Map<Long, String> stations = new TreeMap<Long, String>();
    /** Each listener's favourite station ids, in the order added, by MAC. */
    public final Map<String, List<Long>> favourites = new ConcurrentHashMap<String, List<Long>>();

    public VtunerHandler() {
        stations.put(12L, "Harbour Jazz");
        stations.put(47L, "Night Owl Talk");
        stations.put(305L, "Alpine Folk");
    }

    @Override
    public void handle(HttpExchange ex) throws IOException {
        Map<String, String> q = StandInCloud.params(ex.getRequestURI().getRawQuery());
        String mac = q.get("mac");
        if (!ex.getRequestURI().getPath().endsWith("/asp/browsexml/FavXML.asp") || mac == null || mac.isEmpty()) {
            StandInCloud.send(ex, 404, "");
            return;
        }
        List<Long> list = favourites.computeIfAbsent(mac, m -> new CopyOnWriteArrayList<Long>());
        String action = q.get("sFavAction");
        if (action != null) {
            Long id;
            try {
                id = Long.valueOf(q.get("StationId"));
            } catch (NumberFormatException e) {
                StandInCloud.send(ex, 400, "no StationId");
                return;
            }
            boolean done = action.equals("add") ? stations.containsKey(id) && (list.contains(id) || list.add(id))
                    : action.equals("del") && list.remove(id);
            if (!done) {
                StandInCloud.send(ex, 404, "no such station");
                return;
            }
        }
        StringBuilder xml = new StringBuilder("<ListOfItems>");
        for (Long id : list) {
            xml.append("<Item><ItemType>Station</ItemType><StationId>").append(id).append("</StationId><StationName>")
                    .append(stations.get(id).replace("&", "&amp;").replace("<", "&lt;")).append("</StationName></Item>");
        }
        StandInCloud.send(ex, 200, "text/xml", xml.append("</ListOfItems>").toString().getBytes("UTF-8"));
    }
}
