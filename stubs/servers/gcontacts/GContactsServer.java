// Replacement for the Google contacts feeds (groups and contacts as Atom), on loopback, for the
// import screens; it accepts only the bearer token of the one account it is made for.
package gcontacts;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class GContactsServer {
    private record Contact(String name, String email, List<String> groups, String[] phones) {}

    private final String account;
    private final String token;
    private final Map<String, String> groups = new LinkedHashMap<>();
    private final List<Contact> contacts = new ArrayList<>();
    private HttpServer server;

    /** Serves the feeds of account to requests that carry "Authorization: Bearer token". */
    public GContactsServer(String account, String token) {
        this.account = account;
        this.token = token;
    }

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/m8/feeds/", this::handle);
        server.start();
    }

    /** "http://127.0.0.1:PORT/m8/feeds/", followed by "groups/" or "contacts/default/full". */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/m8/feeds/";
    }

    public void stop() {
        server.stop(0);
    }

    /** Adds a group (after start) and returns its id, which the app sends back as the contacts feed's group filter. */
    public synchronized String addGroup(String title) {
        String id = baseUrl() + "groups/default/base/" + (groups.size() + 1);
        groups.put(id, title);
        return id;
    }

    /** Adds a contact (name and email may be null) belonging to the groups with the given ids. */
    public synchronized void addContact(String name, String email, List<String> groupIds, String... phones) {
        contacts.add(new Contact(name, email, groupIds, phones));
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        if (!("Bearer " + token).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
            ex.getResponseHeaders().set("WWW-Authenticate", "Bearer realm=\"" + baseUrl() + "\"");
            reply(ex, 401, "text/plain", "Token invalid");
            return;
        }
        String path = ex.getRequestURI().getPath();
        StringBuilder feed = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
        // The groups feed answers only for the account given to the constructor. Any other user
        // segment gets 404 here, including "default", which the Google Contacts API accepts for
        // the signed-in user.
        if (path.equals("/m8/feeds/groups/" + account + "/full")) {
            feed.append("<feed xmlns=\"http://www.w3.org/2005/Atom\">\n");
            for (Map.Entry<String, String> g : groups.entrySet()) {
                feed.append("<entry><id>").append(esc(g.getKey())).append("</id><title>").append(esc(g.getValue()))
                        .append("</title><link rel=\"self\" type=\"application/atom+xml\" href=\"")
                        .append(esc(g.getKey().replace("/base/", "/full/"))).append("\"/></entry>\n");
            }
        } else if (path.equals("/m8/feeds/contacts/default/full")) {
            String group = null;
            String query = ex.getRequestURI().getRawQuery();
            // Every query parameter except group is ignored. Paging parameters such as max-results
            // and start-index, which the Google Contacts API honours, therefore have no effect,
            // and all matching contacts come back in one feed.
            for (String param : query == null ? new String[0] : query.split("&")) {
                if (param.startsWith("group=")) group = URLDecoder.decode(param.substring(6), StandardCharsets.UTF_8);
            }
            feed.append("<feed xmlns=\"http://www.w3.org/2005/Atom\" xmlns:gd=\"http://schemas.google.com/g/2005\">\n");
            for (Contact c : contacts) {
                if (group != null && !c.groups().contains(group)) continue;
                feed.append("<entry>");
                if (c.name() != null && !c.name().isEmpty()) {
                    feed.append("<gd:name><gd:fullName>").append(esc(c.name())).append("</gd:fullName></gd:name>");
                }
                if (c.email() != null) feed.append("<gd:email address=\"").append(esc(c.email())).append("\"/>");
                for (String phone : c.phones()) {
                    feed.append("<gd:phoneNumber>").append(esc(phone)).append("</gd:phoneNumber>");
                }
                feed.append("</entry>\n");
            }
        } else {
            reply(ex, 404, "text/plain", "Not found");
            return;
        }
        reply(ex, 200, "application/atom+xml; charset=UTF-8", feed.append("</feed>\n").toString());
    }

    private static void reply(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
