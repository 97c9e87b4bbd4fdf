// Stand-in for the agent's back office and for the live-result server, which can't be had here.
// It is not the real servers: it answers the app's requests from the plain files beside it,
// re-read on each request. Run it from the project's root with the JDK alone:
//
//     java stubs/StubServer.java [port]
//
// It listens on 127.0.0.1, port 18765 unless another is given (the app's settings name 18765).
//   POST /backoffice/search  format, userid, password, type, ids, version, unixtime
//        agents.txt and tickets.txt: the matching tickets (type reprint) or their totals per
//        date (type dailyreport); 401 for an unknown agent or a wrong password hash, 400 for a
//        wrong type or ids.
//   POST /live/result        date, digit, md5, unixtime
//        results.txt: the draw of that date (yyyy-MM-dd; the latest one for an empty date) as
//        the JSON object that the app's Dragon parses; 401 for a wrong md5.
//   POST /live/hit           number, md5, unixtime
//        results.txt: one line "date prize" for each place where that number has hit.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class StubServer {

    // The keys that the app's Utility shares with its servers.
    static final String SECRET_KEY = "lanmebex-backoffice-key";
    static final String SECRET_KEY_LIVE_RESULT = "lanmebex-live-result-key";

    static final Path DIR = Paths.get(System.getProperty("stubs.dir", "stubs"));
    static final String[] GROUPS = {"1", "2", "3", "P", "C"};
    static final String[] PRIZES = {"1st", "2nd", "3rd", "Special", "Consolation"};

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18765;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/backoffice/search", exchange -> handle(exchange, StubServer::search));
        server.createContext("/live/result", exchange -> handle(exchange, StubServer::liveResult));
        server.createContext("/live/hit", exchange -> handle(exchange, StubServer::hit));
        server.start();
        System.out.println("Stand-in servers on http://127.0.0.1:" + port + "/, data in " + DIR.toAbsolutePath());
    }

    /** An answer: the HTTP status and the body. */
    static class Answer {
        final int status;
        final String body;

        Answer(int status, String body) {
            this.status = status;
            this.body = body;
        }
    }

    interface Handler {
        Answer answer(Map<String, String> form) throws IOException;
    }

    static void handle(HttpExchange exchange, Handler handler) throws IOException {
        Answer answer;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            answer = handler.answer(parseForm(body));
        } catch (RuntimeException | IOException e) {
            answer = new Answer(500, "error: " + e + "\n");
        }
        System.out.println(exchange.getRequestURI() + " -> " + answer.status);
        byte[] bytes = answer.body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(answer.status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    static Map<String, String> parseForm(String body) {
        Map<String, String> form = new HashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return form;
    }

    static String md5(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The lines of a data file, less blank lines and # comments, split on whitespace. */
    static List<String[]> read(String name) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(DIR.resolve(name), StandardCharsets.UTF_8)) {
            line = line.trim();
            if (!line.isEmpty() && !line.startsWith("#")) {
                rows.add(line.split("\\s+"));
            }
        }
        return rows;
    }

    // ------------------------------------------------------------------------------ back office

    /** The password is md5(md5(password) "." unixtime "." key). */
    static boolean isAgent(String userId, String password, String unixTime) throws IOException {
        long time;
        try {
            time = Long.parseLong(unixTime);
        } catch (NumberFormatException e) {
            return false;
        }
        for (String[] agent : read("agents.txt")) {
            if (agent[0].equals(userId) && md5(md5(agent[1]) + "." + time + "." + SECRET_KEY).equals(password)) {
                return true;
            }
        }
        return false;
    }

    /** The pattern of the "ids" dates for the "format" field, as the app's forms choose it. */
    static DateTimeFormatter idsDateFormat(String format) {
        switch (format == null ? "" : format) {
            case "1":
            case "3":
                return DateTimeFormatter.ofPattern("ddMMyyyy");
            case "2":
            case "4":
                return DateTimeFormatter.ofPattern("yyyyMMdd");
            default:
                return DateTimeFormatter.ofPattern("dd.MM.yyyy");
        }
    }

    /** A ticket of tickets.txt: agent date id bid number phone amount. */
    static class Ticket {
        final String agent, id, bid, number, phone;
        final LocalDate date;
        final BigDecimal amount;

        Ticket(String[] row) {
            agent = row[0];
            date = LocalDate.parse(row[1]);
            id = row[2];
            bid = row[3];
            number = row[4];
            phone = row[5];
            amount = new BigDecimal(row[6]);
        }
    }

    static Answer search(Map<String, String> form) throws IOException {
        String userId = form.get("userid");
        if (!isAgent(userId, form.get("password"), form.get("unixtime"))) {
            return new Answer(401, "wrong agent or password\n");
        }
        String type = form.get("type");
        if (!"reprint".equals(type) && !"dailyreport".equals(type)) {
            return new Answer(400, "unknown type: " + type + "\n");
        }

        List<Ticket> tickets = new ArrayList<>();
        for (String[] row : read("tickets.txt")) {
            Ticket ticket = new Ticket(row);
            if (ticket.agent.equals(userId)) {
                tickets.add(ticket);
            }
        }

        List<Ticket> found;
        try {
            found = match(tickets, form.get("ids"), idsDateFormat(form.get("format")));
        } catch (DateTimeParseException | NumberFormatException | StringIndexOutOfBoundsException e) {
            return new Answer(400, "bad ids: " + form.get("ids") + "\n");
        }
        return new Answer(200, type.equals("reprint") ? listTickets(found) : totals(found));
    }

    /**
     * The tickets that "ids" asks for: "D" the nearest (latest) date's; "D<from>*<to>" a date
     * range; "D<date>+,<id1>[*<id2>]" an id or a range of ids on a date; "D<date>+<number or
     * phone>" on a date; anything else a bid.
     */
    static List<Ticket> match(List<Ticket> tickets, String ids, DateTimeFormatter format) {
        List<Ticket> found = new ArrayList<>();
        if (ids == null || ids.isEmpty()) {
            throw new NumberFormatException("empty ids");
        }
        if (ids.equals("D")) {
            LocalDate nearest = null;
            for (Ticket t : tickets) {
                if (nearest == null || t.date.isAfter(nearest)) {
                    nearest = t.date;
                }
            }
            for (Ticket t : tickets) {
                if (t.date.equals(nearest)) {
                    found.add(t);
                }
            }
        } else if (ids.startsWith("D") && ids.contains("+")) {
            int plus = ids.indexOf('+');
            LocalDate date = LocalDate.parse(ids.substring(1, plus), format);
            String rest = ids.substring(plus + 1);
            for (Ticket t : tickets) {
                if (!t.date.equals(date)) {
                    continue;
                }
                if (rest.startsWith(",")) {
                    String[] range = rest.substring(1).split("\\*", -1);
                    long id = Long.parseLong(t.id);
                    long first = Long.parseLong(range[0]);
                    long last = range.length > 1 ? Long.parseLong(range[1]) : first;
                    if (id >= first && id <= last) {
                        found.add(t);
                    }
                } else if (t.number.equals(rest) || t.phone.equals(rest)) {
                    found.add(t);
                }
            }
        } else if (ids.startsWith("D") && ids.contains("*")) {
            String[] range = ids.substring(1).split("\\*", -1);
            LocalDate from = LocalDate.parse(range[0], format);
            LocalDate to = LocalDate.parse(range[1], format);
            for (Ticket t : tickets) {
                if (!t.date.isBefore(from) && !t.date.isAfter(to)) {
                    found.add(t);
                }
            }
        } else {
            for (Ticket t : tickets) {
                if (t.bid.equals(ids)) {
                    found.add(t);
                }
            }
        }
        return found;
    }

    static String listTickets(List<Ticket> tickets) {
        if (tickets.isEmpty()) {
            return "No tickets found.\n";
        }
        StringBuilder out = new StringBuilder();
        for (Ticket t : tickets) {
            out.append(String.format("%s #%s bid %s %s %s RM %s%n", t.date, t.id, t.bid, t.number, t.phone, t.amount));
        }
        return out.toString();
    }

    static String totals(List<Ticket> tickets) {
        if (tickets.isEmpty()) {
            return "No tickets found.\n";
        }
        Map<LocalDate, List<Ticket>> byDate = new TreeMap<>();
        for (Ticket t : tickets) {
            byDate.computeIfAbsent(t.date, d -> new ArrayList<>()).add(t);
        }
        StringBuilder out = new StringBuilder();
        BigDecimal total = BigDecimal.ZERO;
        for (Map.Entry<LocalDate, List<Ticket>> day : byDate.entrySet()) {
            BigDecimal sum = BigDecimal.ZERO;
            for (Ticket t : day.getValue()) {
                sum = sum.add(t.amount);
            }
            total = total.add(sum);
            out.append(String.format("%s %d tickets RM %s%n", day.getKey(), day.getValue().size(), sum));
        }
        out.append(String.format("Total %d tickets RM %s%n", tickets.size(), total));
        return out.toString();
    }

    // ----------------------------------------------------------------------------- live results

    static boolean isSigned(Map<String, String> form) {
        return md5(SECRET_KEY_LIVE_RESULT + "." + form.get("unixtime")).equals(form.get("md5"));
    }

    /** The draws of results.txt, by date: each line is a date, then GROUP=value,value,... */
    static TreeMap<String, Map<String, String[]>> draws() throws IOException {
        TreeMap<String, Map<String, String[]>> draws = new TreeMap<>();
        for (String[] row : read("results.txt")) {
            Map<String, String[]> groups = new LinkedHashMap<>();
            for (int i = 1; i < row.length; i++) {
                int eq = row[i].indexOf('=');
                groups.put(row[i].substring(0, eq), row[i].substring(eq + 1).split(","));
            }
            draws.put(row[0], groups);
        }
        return draws;
    }

    static Answer liveResult(Map<String, String> form) throws IOException {
        if (!isSigned(form)) {
            return new Answer(401, "wrong md5\n");
        }
        TreeMap<String, Map<String, String[]>> draws = draws();
        String date = form.getOrDefault("date", "");
        if (date.isEmpty() && !draws.isEmpty()) {
            date = draws.lastKey();
        }
        Map<String, String[]> draw = draws.get(date);
        if (draw == null) {
            return new Answer(200, "{}");
        }
        StringBuilder json = new StringBuilder("{\"DrawDate\":\"").append(date).append('"');
        for (String group : GROUPS) {
            if (draw.containsKey(group)) {
                json.append(",\"").append(group).append("\":[");
                String[] values = draw.get(group);
                for (int i = 0; i < values.length; i++) {
                    json.append(i > 0 ? "," : "").append('"').append(values[i]).append('"');
                }
                json.append(']');
            }
        }
        return new Answer(200, json.append('}').toString());
    }

    static Answer hit(Map<String, String> form) throws IOException {
        if (!isSigned(form)) {
            return new Answer(401, "wrong md5\n");
        }
        String number = form.getOrDefault("number", "");
        StringBuilder out = new StringBuilder();
        for (Map.Entry<String, Map<String, String[]>> draw : draws().descendingMap().entrySet()) {
            for (int g = 0; g < GROUPS.length; g++) {
                for (String value : draw.getValue().getOrDefault(GROUPS[g], new String[0])) {
                    if (value.equals(number)) {
                        out.append(draw.getKey()).append(' ').append(PRIZES[g]).append('\n');
                    }
                }
            }
        }
        return new Answer(200, out.toString());
    }
}
