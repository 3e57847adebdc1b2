/*
 * Serves made-up answers over loopback HTTP. handle routes each request by host and path to one of
 * four builders, each returning an Answer that handle sends, gzipped when the client accepts gzip.
 * Every builder turns coordinates into a Point, which takes the nearest row of the city table and
 * a zone. Day and Hour then derive sky and readings from Point.random, a hash of place, date and
 * keys, so repeated requests for one place and hour agree. The city table, read once in the
 * constructor, is the only state kept between requests.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.zone.ZoneRules;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.zip.GZIPOutputStream;

/**
 * Stand-in for the four web services the app calls, which can't be reached here: Foreca's weather
 * XML (drabeto.fcawx.net), MyWeather2.com's weather JSON (drabeto.weatherunlocked.com), and
 * Google's geocoding JSON and time-zone XML (maps.googleapis.com). The app keeps its own URLs and
 * reaches this server as its HTTP proxy (http.proxyHost / http.proxyPort), so requests arrive in
 * absolute form and are routed by host. Every answer is computed from the request: places come
 * from the table in cities.txt beside this file (forward geocoding by name, reverse by the nearest
 * city), and a point's weather and time zone from its coordinates, its local date and hour and the
 * units asked for, so two places or two days differ. The time-zone service is https, tunnelled by
 * CONNECT through a proxy: no TLS is offered here, and the JDK server drops a CONNECT request
 * unanswered, so the client's request fails ("Unexpected end of file from server") and the app's
 * own fallback runs; over plain http the time-zone path answers.
 */
public final class WebServicesStandIn {

    private static final double REVERSE_GEOCODE_RADIUS_KM = 300;
    private static final double CITY_ZONE_RADIUS_KM = 1000;
    private static final String[] COMPASS = {"N", "NNE", "NE", "ENE", "E", "ESE", "SE", "SSE",
            "S", "SSW", "SW", "WSW", "W", "WNW", "NW", "NNW"};

    private final List<City> cities;
    private HttpServer server;

    public WebServicesStandIn() throws IOException {
        this.cities = loadCities();
    }

    /** Starts on a free port of the loopback interface and returns that port. */
    public int start() throws IOException {
        return start(0);
    }

    /** Starts on the given port of the loopback interface (0: a free one) and returns the port. */
    public int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        // Requests are answered side by side, as a web service does: the weather map asks for
        // dozens of cities at once, each with a read timeout of a few seconds.
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "web-services-stand-in");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
        return server.getAddress().getPort();
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        WebServicesStandIn standIn = new WebServicesStandIn();
        System.out.println("Web-services stand-in listening on port " + standIn.start(port));
    }

    // ---------------------------------------------------------------------------------------
    // Requests

    private void handle(HttpExchange exchange) throws IOException {
        try {
            URI uri = exchange.getRequestURI();
            String host = uri.getHost();
            if (host == null) {
                host = exchange.getRequestHeaders().getFirst("Host");
            }
            host = host == null ? "" : host.replaceAll(":\\d+$", "").toLowerCase(Locale.ROOT);
            // No key parameter is read, whereas Google's Maps APIs answer REQUEST_DENIED when the
            // key is missing or invalid.
            Map<String, String> query = query(uri.getRawQuery());
            String path = uri.getPath() == null ? "" : uri.getPath();
            Answer answer;
            if (host.equals("drabeto.fcawx.net")) {
                answer = foreca(query);
            } else if (host.equals("drabeto.weatherunlocked.com") && path.startsWith("/api/weather/")) {
                answer = myWeather2(URLDecoder.decode(path.substring("/api/weather/".length()), StandardCharsets.UTF_8));
            } else if (host.equals("maps.googleapis.com") && path.equals("/maps/api/geocode/json")) {
                answer = geocode(query);
            } else if (host.equals("maps.googleapis.com") && path.equals("/maps/api/timezone/xml")) {
                answer = timeZone(query);
            } else {
                answer = new Answer(404, "text/plain", "No such service here: " + host + path + "\n");
            }
            String acceptEncoding = exchange.getRequestHeaders().getFirst("Accept-Encoding");
            if (answer.status == 200 && acceptEncoding != null && acceptEncoding.contains("gzip")) {
                ByteArrayOutputStream zipped = new ByteArrayOutputStream();
                try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
                    gzip.write(answer.body.getBytes(StandardCharsets.UTF_8));
                }
                exchange.getResponseHeaders().set("Content-Encoding", "gzip");
                exchange.getResponseHeaders().set("Content-Type", answer.contentType + "; charset=UTF-8");
                exchange.sendResponseHeaders(200, zipped.size());
                try (OutputStream out = exchange.getResponseBody()) {
                    zipped.writeTo(out);
                }
            } else {
                reply(exchange, answer.status, answer.contentType, answer.body);
            }
        } catch (RuntimeException e) {
            reply(exchange, 500, "text/plain", "Stand-in failure: " + e + "\n");
        }
    }

    private static void reply(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType + "; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> params = new LinkedHashMap<>();
        if (rawQuery == null) {
            return params;
        }
        for (String pair : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }

    private static Double number(String text) {
        try {
            double value = Double.parseDouble(text.trim());
            return Double.isNaN(value) || Double.isInfinite(value) ? null : value;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static final class Answer {
        final int status;
        final String contentType;
        final String body;

        Answer(int status, String contentType, String body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }
    }

    // ---------------------------------------------------------------------------------------
    // Foreca XML: /?format=xml&units=imperial|metric&lat=..&lon=..

    private Answer foreca(Map<String, String> query) {
        Double lat = number(query.getOrDefault("lat", ""));
        Double lon = number(query.getOrDefault("lon", ""));
        if (lat == null || lon == null || Math.abs(lat) > 90 || Math.abs(lon) > 180) {
            return new Answer(400, "text/plain", "lat and lon must be numbers\n");
        }
        boolean imperial = !"metric".equalsIgnoreCase(query.get("units"));
        Point point = new Point(lat, lon);
        ZonedDateTime now = ZonedDateTime.now(point.zone);
        LocalDate today = now.toLocalDate();

        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<weather>\n");
        xml.append("<loc id=\"").append(point.city.id).append("\" name=\"").append(esc(point.city.name))
                .append("\" country=\"").append(esc(point.city.country)).append("\" lat=\"").append(fmt(lat, 4))
                .append("\" lon=\"").append(fmt(lon, 4)).append("\" tz=\"").append(offsetText(point.zone, now.toInstant()))
                .append("\"/>\n");

        // The current reading is the generated weather for the local fractional hour, with the
        // nearest city named as the station; unlike a live service it is not a measurement, and
        // the same place and hour give the same values on every request.
        Hour obs = point.hour(today, now.getHour() + now.getMinute() / 60.0);
        xml.append("<obs station=\"").append(esc(point.city.name)).append("\" dt=\"").append(today).append(' ')
                .append(two(now.getHour())).append(':').append(two(now.getMinute())).append("\" s=\"").append(obs.forecaSymbol())
                .append("\" t=\"").append(temp(obs.tempF, imperial)).append("\" tf=\"").append(temp(obs.feelsLikeF(), imperial))
                .append("\" rh=\"").append(obs.humidity).append("\" ws=\"").append(speed(obs.windMph, imperial))
                .append("\" wn=\"").append(COMPASS[obs.windDir]).append("\" p=\"").append(pressure(obs.pressureIn, imperial))
                .append("\" dp=\"").append(temp(obs.dewPointF(), imperial)).append("\" v=\"").append(visibility(obs, imperial))
                .append("\" uv=\"").append(obs.uv).append("\" pw=\"").append(obs.fog ? "10" : "0").append("\"/>\n");

        for (int d = 0; d < 10; d++) {
            Day day = point.day(today.plusDays(d));
            xml.append("<fcd dt=\"").append(day.date).append("\" s=\"").append(day.forecaSymbol())
                    .append("\" tx=\"").append(temp(day.highF, imperial)).append("\" tn=\"").append(temp(day.lowF, imperial))
                    .append("\" rhx=\"").append(Math.min(100, day.humidity + 15)).append("\" rhn=\"").append(Math.max(5, day.humidity - 20))
                    .append("\" pr=\"").append(amount(day.amountIn, imperial)).append("\" px=\"").append(amount(day.amountIn, imperial))
                    .append("\" sr=\"").append(day.sunrise).append("\" ss=\"").append(day.sunset)
                    .append("\" uv=\"").append(day.uvMax).append("\" ws=\"").append(speed(day.windMph, imperial))
                    .append("\" wn=\"").append(COMPASS[day.windDir]).append("\"/>\n");
        }

        ZonedDateTime slot = now.withMinute(0).withSecond(0).withNano(0).plusHours(1);
        for (int h = 0; h < 24; h++, slot = slot.plusHours(1)) {
            Hour hour = point.hour(slot.toLocalDate(), slot.getHour());
            xml.append("<fch dt=\"").append(slot.toLocalDate()).append('T').append(two(slot.getHour())).append(":00")
                    .append("\" s=\"").append(hour.forecaSymbol()).append("\" t=\"").append(temp(hour.tempF, imperial))
                    .append("\" rh=\"").append(hour.humidity).append("\" pr=\"").append(amount(hour.amountIn, imperial))
                    .append("\" p=\"").append(pressure(hour.pressureIn, imperial)).append("\" uv=\"").append(hour.uv)
                    .append("\" ws=\"").append(speed(hour.windMph, imperial)).append("\" wn=\"").append(COMPASS[hour.windDir])
                    .append("\"/>\n");
        }
        xml.append("</weather>\n");
        return new Answer(200, "text/xml", xml.toString());
    }

    private static String temp(double fahrenheit, boolean imperial) {
        return String.valueOf(Math.round(imperial ? fahrenheit : (fahrenheit - 32) * 5 / 9));
    }

    private static String speed(double mph, boolean imperial) {
        return String.valueOf(Math.round(imperial ? mph : mph * 1.609344));
    }

    private static String pressure(double inHg, boolean imperial) {
        return imperial ? fmt(inHg, 2) : String.valueOf(Math.round(inHg * 33.8639));
    }

    private static String amount(double inches, boolean imperial) {
        return imperial ? fmt(inches, 2) : fmt(inches * 25.4, 1);
    }

    private static String visibility(Hour hour, boolean imperial) {
        double miles = hour.visibilityMiles();
        return imperial ? fmt(miles, 1) : fmt(miles * 1.609344, 1);
    }

    // ---------------------------------------------------------------------------------------
    // MyWeather2.com JSON: /api/weather/<lat>,<lon> (values in °F, mph, inHg, miles)

    private Answer myWeather2(String where) {
        String[] parts = where.split(",");
        Double lat = parts.length == 2 ? number(parts[0]) : null;
        Double lon = parts.length == 2 ? number(parts[1]) : null;
        if (lat == null || lon == null || Math.abs(lat) > 90 || Math.abs(lon) > 180) {
            return new Answer(400, "application/json", "{\"error\":\"expected <lat>,<lon>\"}\n");
        }
        Point point = new Point(lat, lon);
        ZonedDateTime now = ZonedDateTime.now(point.zone);
        LocalDate today = now.toLocalDate();
        Hour obs = point.hour(today, now.getHour() + now.getMinute() / 60.0);
        Day todayDay = point.day(today);

        StringBuilder json = new StringBuilder("{\"c\":{");
        json.append("\"ln\":").append(str(point.city.name + ", " + point.city.region + ", " + point.city.country))
                .append(",\"wx\":").append(obs.myWeatherCode()).append(",\"wxd\":").append(str(obs.description()))
                .append(",\"f\":").append(Math.round(obs.tempF)).append(",\"flf\":").append(Math.round(obs.feelsLikeF()))
                .append(",\"h\":").append(obs.humidity).append(",\"ws\":").append(Math.round(obs.windMph))
                .append(",\"wd\":").append(str(COMPASS[obs.windDir])).append(",\"ap\":").append(fmt(obs.pressureIn, 2))
                .append(",\"dw\":").append(Math.round(obs.dewPointF())).append(",\"v\":").append(fmt(obs.visibilityMiles(), 1))
                .append(",\"sr\":").append(str(todayDay.sunrise)).append(",\"ss\":").append(str(todayDay.sunset))
                .append(",\"tz\":").append(str(offsetText(point.zone, now.toInstant()))).append(",\"uv\":").append(obs.uv)
                .append("},\"s\":{\"ds\":[");
        for (int d = 0; d < 7; d++) {
            Day day = point.day(today.plusDays(d));
            json.append(d == 0 ? "" : ",").append("{\"dt\":").append(str(dmy(day.date)))
                    .append(",\"wx\":").append(day.myWeatherCode()).append(",\"mxf\":").append(Math.round(day.highF))
                    .append(",\"mnf\":").append(Math.round(day.lowF)).append(",\"ap\":").append(fmt(day.pressureIn, 2))
                    .append(",\"uv\":").append(day.uvMax).append(",\"ws\":").append(Math.round(day.windMph))
                    .append(",\"wd\":").append(str(COMPASS[day.windDir])).append(",\"h\":").append(day.humidity)
                    .append(",\"sr\":").append(str(day.sunrise)).append(",\"ss\":").append(str(day.sunset)).append('}');
        }
        json.append("]},\"f\":{\"ds\":[");
        for (int d = 0; d < 7; d++) {
            LocalDate date = today.plusDays(d);
            json.append(d == 0 ? "" : ",").append("{\"dt\":").append(str(dmy(date))).append(",\"tfs\":[");
            for (int h = 0; h < 24; h += 3) {
                Hour hour = point.hour(date, h);
                json.append(h == 0 ? "" : ",").append("{\"t\":").append(str(h == 0 ? "0" : String.valueOf(h * 100)))
                        .append(",\"f\":").append(Math.round(hour.tempF)).append(",\"wx\":").append(hour.myWeatherCode())
                        .append(",\"ap\":").append(fmt(hour.pressureIn, 2)).append(",\"uv\":").append(hour.uv)
                        .append(",\"ws\":").append(Math.round(hour.windMph)).append(",\"wd\":").append(str(COMPASS[hour.windDir]))
                        .append(",\"h\":").append(hour.humidity).append('}');
            }
            json.append("]}");
        }
        json.append("]}}\n");
        return new Answer(200, "application/json", json.toString());
    }

    private static String dmy(LocalDate date) {
        return two(date.getDayOfMonth()) + "/" + two(date.getMonthValue()) + "/" + date.getYear();
    }

    // ---------------------------------------------------------------------------------------
    // Google geocoding JSON: ?address=<name>[, <region or country>] or ?latlng=<lat>,<lng>

    private Answer geocode(Map<String, String> query) {
        City found;
        if (query.containsKey("address")) {
            // The app encodes the name after turning its spaces into '+', so '+' is a space here.
            found = byName(query.get("address").replace('+', ' '));
        } else if (query.containsKey("latlng")) {
            String[] parts = query.get("latlng").split(",");
            Double lat = parts.length == 2 ? number(parts[0]) : null;
            Double lng = parts.length == 2 ? number(parts[1]) : null;
            if (lat == null || lng == null) {
                return new Answer(200, "application/json", "{\"results\":[],\"status\":\"INVALID_REQUEST\"}\n");
            }
            found = nearest(lat, lng);
            // Reverse geocoding finds only a table city within 300 km and otherwise answers
            // ZERO_RESULTS, while Google's service resolves an address for most points on land.
            if (found != null && distanceKm(lat, lng, found.lat, found.lon) > REVERSE_GEOCODE_RADIUS_KM) {
                found = null;
            }
        } else {
            return new Answer(200, "application/json", "{\"results\":[],\"status\":\"INVALID_REQUEST\"}\n");
        }
        if (found == null) {
            return new Answer(200, "application/json", "{\"results\":[],\"status\":\"ZERO_RESULTS\"}\n");
        }
        // At most one result is sent, the first matching table row, while Google may list several
        // candidates for an ambiguous name.
        String countryShort = found.countryCode.equals("US") ? "USA" : found.country;
        String json = "{\"results\":[{\"address_components\":["
                + "{\"long_name\":" + str(found.name) + ",\"short_name\":" + str(found.name) + ",\"types\":[\"locality\",\"political\"]},"
                + "{\"long_name\":" + str(found.region) + ",\"short_name\":" + str(found.region) + ",\"types\":[\"administrative_area_level_1\",\"political\"]},"
                + "{\"long_name\":" + str(found.country) + ",\"short_name\":" + str(found.countryCode) + ",\"types\":[\"country\",\"political\"]}],"
                + "\"formatted_address\":" + str(found.name + ", " + found.region + ", " + countryShort) + ","
                + "\"geometry\":{\"location\":{\"lat\":" + fmt(found.lat, 4) + ",\"lng\":" + fmt(found.lon, 4) + "},"
                + "\"location_type\":\"APPROXIMATE\"},"
                + "\"types\":[\"locality\",\"political\"]}],\"status\":\"OK\"}\n";
        return new Answer(200, "application/json", json);
    }

    /** "Name" or "Name, Region or Country": the first table row whose name (and region/country) match. */
    private City byName(String address) {
        String[] parts = address.split(",");
        String name = parts[0].trim();
        String qualifier = parts.length > 1 ? parts[1].trim() : "";
        for (City city : cities) {
            if (city.name.equalsIgnoreCase(name) && (qualifier.isEmpty() || city.region.equalsIgnoreCase(qualifier)
                    || city.country.equalsIgnoreCase(qualifier) || city.countryCode.equalsIgnoreCase(qualifier))) {
                return city;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------------------------------
    // Google time-zone XML: ?timestamp=<epoch seconds>&location=<lat>,<lng>

    private Answer timeZone(Map<String, String> query) {
        String[] parts = query.getOrDefault("location", "").split(",");
        Double lat = parts.length == 2 ? number(parts[0]) : null;
        Double lng = parts.length == 2 ? number(parts[1]) : null;
        Double timestamp = number(query.getOrDefault("timestamp", ""));
        if (lat == null || lng == null || timestamp == null) {
            return new Answer(200, "text/xml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<TimeZoneResponse>\n <status>INVALID_REQUEST</status>\n</TimeZoneResponse>\n");
        }
        // The zone comes from the nearest table city within 1000 km, not from Google's zone
        // boundaries, so a point near a border may get the neighbouring country's zone.
        Point point = new Point(lat, lng);
        Instant at = Instant.ofEpochSecond(timestamp.longValue());
        ZoneRules rules = point.zone.getRules();
        long raw = rules.getStandardOffset(at).getTotalSeconds();
        long dst = rules.getDaylightSavings(at).getSeconds();
        String name = TimeZone.getTimeZone(point.zone).getDisplayName(dst != 0, TimeZone.LONG, Locale.ENGLISH);
        String xml = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<TimeZoneResponse>\n <status>OK</status>\n"
                + " <raw_offset>" + raw + ".0000000</raw_offset>\n"
                + " <dst_offset>" + dst + ".0000000</dst_offset>\n"
                + " <time_zone_id>" + esc(point.zone.getId()) + "</time_zone_id>\n"
                + " <time_zone_name>" + esc(name) + "</time_zone_name>\n</TimeZoneResponse>\n";
        return new Answer(200, "text/xml", xml);
    }

    /** "+02:00", "-05:00", "+05:45": the zone's whole offset at that instant. */
    private static String offsetText(ZoneId zone, Instant at) {
        int seconds = zone.getRules().getOffset(at).getTotalSeconds();
        int minutes = Math.abs(seconds) / 60;
        return (seconds < 0 ? "-" : "+") + two(minutes / 60) + ":" + two(minutes % 60);
    }

    // ---------------------------------------------------------------------------------------
    // Places

    private static final class City {
        final int id;
        final String name;
        final String region;
        final String country;
        final String countryCode;
        final double lat;
        final double lon;
        final ZoneId zone;

        City(int id, String[] fields) {
            this.id = id;
            this.name = fields[0].trim();
            this.region = fields[1].trim();
            this.country = fields[2].trim();
            this.countryCode = fields[3].trim();
            this.lat = Double.parseDouble(fields[4].trim());
            this.lon = Double.parseDouble(fields[5].trim());
            this.zone = ZoneId.of(fields[6].trim());
        }
    }

    /** The table: cities.txt as a class-path resource beside this class, else under stubs/server. */
    private static List<City> loadCities() throws IOException {
        InputStream in = WebServicesStandIn.class.getResourceAsStream("cities.txt");
        if (in == null) {
            Path file = Paths.get("stubs", "server", "standin", "cities.txt");
            if (!Files.exists(file)) {
                file = Paths.get("cities.txt");
            }
            in = Files.newInputStream(file);
        }
        List<City> cities = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                if (line.trim().isEmpty() || line.startsWith("#")) {
                    continue;
                }
                // Location ids are 100001 plus the row's position among data rows, so they follow
                // cities.txt order rather than the service's own ids; inserting a row shifts every
                // later id.
                cities.add(new City(100001 + cities.size(), line.split("\\|")));
            }
        }
        return cities;
    }

    private City nearest(double lat, double lon) {
        City best = null;
        double bestKm = Double.MAX_VALUE;
        for (City city : cities) {
            double km = distanceKm(lat, lon, city.lat, city.lon);
            if (km < bestKm) {
                bestKm = km;
                best = city;
            }
        }
        return best;
    }

    private static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /**
     * A point asked about: the nearest city names it; its zone is that city's when the city is
     * within 1000 km, else the whole-hour zone of its longitude.
     */
    private final class Point {
        final double lat;
        final double lon;
        final City city;
        final ZoneId zone;

        Point(double lat, double lon) {
            this.lat = lat;
            this.lon = lon;
            this.city = nearest(lat, lon);
            if (distanceKm(lat, lon, city.lat, city.lon) <= CITY_ZONE_RADIUS_KM) {
                this.zone = city.zone;
            } else {
                // Far from every table city the zone is a whole-hour Etc zone from longitude
                // alone, unlike real zone boundaries. Etc names invert the sign: lon 45 gives
                // hours 3 and Etc/GMT-3, which is UTC+3; lon -75 gives Etc/GMT+5, which is UTC-5.
                int hours = (int) Math.max(-12, Math.min(12, Math.round(lon / 15)));
                this.zone = hours == 0 ? ZoneId.of("Etc/GMT") : ZoneId.of("Etc/GMT" + (hours > 0 ? "-" : "+") + Math.abs(hours));
            }
        }

        /** Clock hours of the zone's offset on that date (at noon). */
        double offsetHours(LocalDate date) {
            return zone.getRules().getOffset(date.atTime(12, 0).atZone(ZoneOffset.UTC).toInstant()).getTotalSeconds() / 3600.0;
        }

        Day day(LocalDate date) {
            return new Day(this, date);
        }

        /** The weather at a local clock hour (fractional) of that date. */
        Hour hour(LocalDate date, double clockHour) {
            return new Hour(this, date, clockHour);
        }

        /** A number in [0, 1) that depends only on the place (to 0.1°), the date and the keys. */
        double random(LocalDate date, long... keys) {
            long seed = mix(Math.round(lat * 10) * 100003L + Math.round(lon * 10));
            seed = mix(seed ^ date.toEpochDay());
            for (long key : keys) {
                seed = mix(seed ^ key);
            }
            return (seed >>> 11) * 0x1.0p-53;
        }
    }

    private static long mix(long z) {
        z += 0x9E3779B97F4A7C15L;
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        return z ^ (z >>> 31);
    }

    // ---------------------------------------------------------------------------------------
    // Weather made from place and date: a climate by latitude and season, the day's sky drawn
    // from the place and date, the hour's from the day.

    /** Sky: cloud 0 (clear) to 4 (overcast); precipitation 0 none, 1 light, 2 showers, 3 heavy, 4 thunder; kind 0 rain, 1 sleet, 2 snow. */
    private abstract static class Sky {
        int cloud;
        int precipitation;
        int kind;
        boolean fog;
        boolean daytime = true;

        void settle(double tempF) {
            kind = tempF < 30 ? 2 : tempF < 36 ? 1 : 0;
            if (precipitation > 0 && cloud < 2) {
                cloud = 2;
            }
            if (precipitation == 3) {
                cloud = 4;
            }
            if (precipitation == 4 && kind != 0) {
                precipitation = 2;
            }
        }

        String forecaSymbol() {
            String code;
            if (fog) {
                code = "600";
            } else if (precipitation == 0) {
                code = cloud + "00";
            } else {
                code = "" + cloud + precipitation + kind;
            }
            return (daytime ? "d" : "n") + code;
        }

        String myWeatherCode() {
            if (fog) {
                return "45";
            }
            if (precipitation == 0) {
                return new String[]{"0", "1", "1", "2", "3"}[cloud];
            }
            boolean showers = cloud == 2;
            if (precipitation == 4) {
                return cloud == 4 ? "92" : "91";
            }
            if (kind == 0) {
                return showers ? (precipitation == 1 ? "80" : "81") : new String[]{"", "61", "63", "65"}[precipitation];
            }
            if (kind == 1) {
                return showers ? (precipitation == 1 ? "83" : "84") : (precipitation == 1 ? "68" : "69");
            }
            return showers ? (precipitation == 1 ? "85" : "86") : new String[]{"", "71", "73", "75"}[precipitation];
        }

        String description() {
            switch (myWeatherCode()) {
                case "0": return daytime ? "Sunny" : "Clear";
                case "1": return "Partly cloudy";
                case "2": return "Cloudy";
                case "3": return "Overcast";
                case "45": return "Fog";
                case "61": return "Light rain";
                case "63": return "Moderate rain";
                case "65": return "Heavy rain";
                case "68": return "Light sleet";
                case "69": return "Moderate or heavy sleet";
                case "71": return "Light snow";
                case "73": return "Moderate snow";
                case "75": return "Heavy snow";
                case "80": return "Light rain shower";
                case "81": return "Moderate or heavy rain shower";
                case "83": return "Light sleet showers";
                case "84": return "Moderate or heavy sleet showers";
                case "85": return "Light snow showers";
                case "86": return "Moderate or heavy snow showers";
                case "91": return "Patchy light rain with thunder";
                default: return "Moderate or heavy rain with thunder";
            }
        }
    }

    private static final class Day extends Sky {
        final LocalDate date;
        final double meanF;
        final double highF;
        final double lowF;
        final int humidity;
        final double windMph;
        final int windDir;
        final double pressureIn;
        final double amountIn;
        final String sunrise;
        final String sunset;
        final int uvMax;

        Day(Point point, LocalDate date) {
            this.date = date;
            double absLat = Math.abs(point.lat);
            // Temperatures follow a latitude-and-season formula plus hashed noise, not a forecast.
            // At latitude 55 north the base is 27 - 0.4 × 40 = 11 °C; on day 200 the season term
            // adds 0.25 × 55 = 13.75, giving 24.75 °C, and in mid-January it subtracts about as
            // much, before the ±4 °C noise.
            double meanC = 27 - 0.4 * Math.max(0, absLat - 15);
            double season = Math.cos(2 * Math.PI * (date.getDayOfYear() - 200) / 365.25) * (point.lat >= 0 ? 1 : -1);
            meanC += 0.25 * absLat * season + (point.random(date, 4) - 0.5) * 8;
            cloud = (int) (point.random(date, 1) * 5);
            double r = point.random(date, 2);
            // The sky is drawn, not forecast: with cloud 0 or 1 nothing falls; otherwise r 0.6
            // gives light (1) and 0.8 showers (2), while r 0.9 gives heavy (3) only when cloud is
            // 4 and thunder (4) otherwise, as does any r from 0.93 up.
            precipitation = cloud < 2 || r < 0.45 ? 0 : r < 0.7 ? 1 : r < 0.85 ? 2 : cloud == 4 && r < 0.93 ? 3 : 4;
            humidity = (int) Math.min(98, 45 + 8 * cloud + 8 * precipitation + 20 * point.random(date, 3));
            fog = precipitation == 0 && cloud >= 3 && humidity >= 90;
            double swing = 1.5 + 2 * (1 - humidity / 100.0) + (4 - cloud) * 0.4;
            meanF = meanC * 9 / 5 + 32;
            highF = meanF + swing * 9 / 5;
            lowF = meanF - swing * 9 / 5;
            settle(meanF);
            windMph = 2 + 18 * point.random(date, 5) + 3 * precipitation;
            windDir = (int) (point.random(date, 6) * 16);
            pressureIn = 29.6 + 0.8 * point.random(date, 7) - 0.08 * cloud;
            double[] amounts = {0, 0.02, 0.1, 0.4, 0.3};
            amountIn = amounts[precipitation] * (1 + 2 * point.random(date, 9));

            Sun sun = new Sun(point, date);
            sunrise = sun.polar ? "" : clock(sun.rise);
            sunset = sun.polar ? "" : clock(sun.set);
            double noonElevation = 90 - Math.abs(point.lat - sun.declination);
            uvMax = (int) Math.round(Math.max(0, 12 * Math.sin(Math.toRadians(Math.max(0, noonElevation)))) * (1 - 0.12 * cloud));
        }
    }

    private static final class Hour extends Sky {
        final double tempF;
        final int humidity;
        final double windMph;
        final int windDir;
        final double pressureIn;
        final double amountIn;
        final int uv;

        Hour(Point point, LocalDate date, double clockHour) {
            Day day = new Day(point, date);
            long slot = (long) Math.floor(clockHour);
            double solarHour = clockHour - point.offsetHours(date) + point.lon / 15;
            // Hourly temperature is a fixed daily curve around the day's mean, not a forecast: at
            // solar hour 15 the cosine is 1 and the day's high is reached, at solar hour 3 it is
            // -1 and the low is reached.
            tempF = day.meanF + (day.highF - day.meanF) * Math.cos(2 * Math.PI * (solarHour - 15) / 24);
            cloud = Math.max(0, Math.min(4, day.cloud + (int) (point.random(date, 20, slot) * 3) - 1));
            precipitation = day.precipitation > 0 && point.random(date, 21, slot) < 0.5 ? day.precipitation : 0;
            settle(tempF);
            humidity = (int) Math.max(10, Math.min(100, day.humidity - 10 * Math.cos(2 * Math.PI * (solarHour - 15) / 24)));
            fog = precipitation == 0 && cloud >= 3 && humidity >= 92;
            windMph = Math.max(0, day.windMph + (point.random(date, 22, slot) - 0.5) * 6);
            windDir = (day.windDir + (int) (point.random(date, 23, slot) * 3) + 15) % 16;
            pressureIn = day.pressureIn + (point.random(date, 24, slot) - 0.5) * 0.06;
            amountIn = precipitation > 0 ? day.amountIn / 6 : 0;

            Sun sun = new Sun(point, date);
            daytime = sun.polar ? sun.polarDay : clockHour >= sun.rise && clockHour < sun.set;
            uv = daytime ? (int) Math.round(day.uvMax * Math.max(0, Math.sin(Math.PI * (solarHour - 6) / 12))) : 0;
        }

        /** Apparent temperature: wind chill when cold and windy, heat index when hot and humid. */
        double feelsLikeF() {
            if (tempF <= 50 && windMph > 3) {
                double v = Math.pow(windMph, 0.16);
                return 35.74 + 0.6215 * tempF - 35.75 * v + 0.4275 * tempF * v;
            }
            if (tempF >= 80) {
                double t = tempF;
                double h = humidity;
                return -42.379 + 2.04901523 * t + 10.14333127 * h - 0.22475541 * t * h - 0.00683783 * t * t
                        - 0.05481717 * h * h + 0.00122874 * t * t * h + 0.00085282 * t * h * h - 0.00000199 * t * t * h * h;
            }
            return tempF;
        }

        double dewPointF() {
            double c = (tempF - 32) * 5 / 9;
            double gamma = Math.log(Math.max(1, humidity) / 100.0) + 17.62 * c / (243.12 + c);
            return (243.12 * gamma / (17.62 - gamma)) * 9 / 5 + 32;
        }

        double visibilityMiles() {
            return fog ? 0.4 : precipitation >= 3 ? 2 : precipitation > 0 ? 5 : 10;
        }
    }

    /** Sunrise and sunset in local clock hours (fractional) for a date, by the usual approximation. */
    private static final class Sun {
        final double declination;
        final double rise;
        final double set;
        final boolean polar;
        final boolean polarDay;

        Sun(Point point, LocalDate date) {
            int n = date.getDayOfYear();
            declination = 23.44 * Math.sin(2 * Math.PI * (284 + n) / 365.0);
            double b = 2 * Math.PI * (n - 81) / 364.0;
            double equationOfTime = 9.87 * Math.sin(2 * b) - 7.53 * Math.cos(b) - 1.5 * Math.sin(b);
            double noon = 12 - point.lon / 15 - equationOfTime / 60 + point.offsetHours(date);
            double phi = Math.toRadians(point.lat);
            double delta = Math.toRadians(declination);
            double cosH = (Math.sin(Math.toRadians(-0.833)) - Math.sin(phi) * Math.sin(delta)) / (Math.cos(phi) * Math.cos(delta));
            polar = cosH > 1 || cosH < -1;
            polarDay = cosH < -1;
            double half = polar ? 0 : Math.toDegrees(Math.acos(cosH)) / 15;
            rise = noon - half;
            set = noon + half;
        }
    }

    private static String clock(double hours) {
        int minutes = (int) Math.round(((hours % 24) + 24) % 24 * 60) % (24 * 60);
        return two(minutes / 60) + ":" + two(minutes % 60);
    }

    // ---------------------------------------------------------------------------------------
    // Text

    private static String two(int n) {
        return n < 10 ? "0" + n : String.valueOf(n);
    }

    private static String fmt(double value, int decimals) {
        return String.format(Locale.ROOT, "%." + decimals + "f", value);
    }

    private static String esc(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String str(String text) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : text.toCharArray()) {
            if (c == '"' || c == '\\') {
                out.append('\\').append(c);
            } else if (c < 0x20) {
                out.append(String.format(Locale.ROOT, "\\u%04x", (int) c));
            } else {
                out.append(c);
            }
        }
        return out.append('"').toString();
    }
}
