/*
 * Part of the stand-in for the servers the app calls (see StubServer); not the real service.
 * content.example: config, about, mdum/myaccount, ping, the feedback survey at the path the
 * config names (any other surveys/<name> from content/survey-<name>.json), and
 * packagegrab/ztransform (transformId=news turns the RSS named by transform.xmlrss.source
 * into a feed of articles; transformId=weather gives the weather of the location ids asked
 * for). api.example: the location search. feeds.news.example and www.nrl.com: the RSS feeds,
 * one file each under stubs/data/rss.
 */
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.TextStyle;
import java.time.temporal.ChronoUnit;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

final class Content {

    private static final String ANDROID = "/foundation/boost/v3/android/";
    /** Weather icons are named here by condition; no image is served, so they load as missing. */
    private static final String ICONS = "http://content.example/assets/weather/";
    private static final long MINUTE = 60000L;
    private static final String[] COMPASS = {"N", "NNE", "NE", "ENE", "E", "ESE", "SE", "SSE",
            "S", "SSW", "SW", "WSW", "W", "WNW", "NW", "NNW"};
    /** The date form CategorisedArticles parses pubDate with. */
    private static final DateTimeFormatter PUB_DATE =
            DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH);
    private static final DateTimeFormatter SHORT_DATE = DateTimeFormatter.ofPattern("d MMM", Locale.ENGLISH);
    private static final DateTimeFormatter FULL_DATE = DateTimeFormatter.ofPattern("dd/MM/yyyy", Locale.ENGLISH);

    private Content() {
    }

    static StubServer.Response content(StubServer.Request request) {
        String path = request.path;
        if (path.equals(ANDROID + "ping")) {
            return StubServer.text(200, "OK");
        } else if (path.equals(ANDROID + "config")) {
            return feed(request, StubServer.readJson("content/config.json"));
        } else if (path.equals(ANDROID + "about")) {
            return feed(request, StubServer.readJson("content/about.json"));
        } else if (path.equals(ANDROID + "mdum/myaccount")) {
            return feed(request, myAccount());
        } else if (path.equals(feedbackSurveyPath())) {
            return feed(request, StubServer.readJson("content/survey.json"));
        } else if (path.startsWith(ANDROID + "surveys/") && !path.contains("..")
                && Files.isRegularFile(StubServer.data("content/survey-" + path.substring(ANDROID.length() + 8) + ".json"))) {
            return feed(request, StubServer.readJson("content/survey-" + path.substring(ANDROID.length() + 8) + ".json"));
        } else if (path.equals("/packagegrab/ztransform")) {
            String transform = request.param("transformId");
            if ("news".equals(transform)) {
                return news(request);
            } else if ("weather".equals(transform)) {
                return weather(request);
            }
            return StubServer.json(request, 400, error("Unknown transformId: " + transform));
        }
        return StubServer.text(404, "Not found: " + path);
    }

    static StubServer.Response api(StubServer.Request request) {
        if (!request.path.equals("/packagegrab/ztransform")
                || !"jsonpostcodelocation".equals(request.param("transformId"))) {
            return StubServer.text(404, "Not found: " + request.path);
        }
        String typed = request.param("transform.postcodeLocation.postcodeLocation");
        String query = typed == null ? "" : typed.trim().toLowerCase(Locale.ROOT);
        JsonArray results = new JsonArray();
        if (!query.isEmpty()) {
            for (JsonElement element : StubServer.readJson("weather/locations.json").getAsJsonArray("locations")) {
                JsonObject location = element.getAsJsonObject();
                if (location.get("postcode").getAsString().startsWith(query)
                        || location.get("location").getAsString().toLowerCase(Locale.ROOT).contains(query)) {
                    JsonObject result = new JsonObject();
                    for (String field : new String[] {"id", "location", "postcode", "state"}) {
                        result.add(field, location.get(field));
                    }
                    results.add(result);
                }
            }
        }
        JsonObject answer = new JsonObject();
        answer.add("results", results);
        return StubServer.json(request, 200, answer);
    }

    static StubServer.Response rss(StubServer.Request request) {
        String file = "rss/" + request.host + request.path;
        String feedId = request.param("feedId");
        if (feedId != null) {
            file += "-" + feedId;
        }
        if (!file.endsWith(".xml")) {
            file += ".xml";
        }
        Path path = StubServer.data(file);
        if (file.contains("..") || !Files.isRegularFile(path)) {
            return StubServer.text(404, "No such feed: " + request.host + request.path);
        }
        try {
            return new StubServer.Response(200, "application/rss+xml; charset=UTF-8", Files.readAllBytes(path));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---------------------------------------------------------------------------------------

    /** A document or feed, stamped with the server's time in epoch seconds. */
    private static StubServer.Response feed(StubServer.Request request, JsonObject document) {
        document.addProperty("timestamp", Instant.now().getEpochSecond());
        return StubServer.json(request, 200, document);
    }

    private static JsonObject error(String message) {
        JsonObject error = new JsonObject();
        error.addProperty("error", message);
        return error;
    }

    /** The path of the feedback survey, as the config document names it. */
    static String feedbackSurveyPath() {
        for (JsonElement feed : StubServer.readJson("content/config.json").getAsJsonArray("Responses")) {
            for (JsonElement item : feed.getAsJsonObject().getAsJsonArray("content")) {
                if (item.getAsJsonObject().has("feedbackSurvey")) {
                    return item.getAsJsonObject().get("feedbackSurvey").getAsString();
                }
            }
        }
        return null;
    }

    /**
     * The account document, with the usage snapshot dated today in its billing cycle: the prepaid
     * account of content/myaccount.json, or the one the system property stubs.account names
     * (e.g. "myaccount-postpaid" for content/myaccount-postpaid.json).
     */
    private static JsonObject myAccount() {
        JsonObject document = StubServer.readJson("content/" + System.getProperty("stubs.account", "myaccount") + ".json");
        int billDay = document.remove("billing").getAsJsonObject().get("dayOfMonth").getAsInt();
        LocalDate today = LocalDate.now();
        LocalDate last = billDay(today, billDay);
        if (last.isAfter(today)) {
            last = billDay(today.minusMonths(1), billDay);
        }
        LocalDate next = billDay(last.plusMonths(1), billDay);
        for (JsonElement feed : document.getAsJsonArray("Responses")) {
            if (!"mdumdata".equals(feed.getAsJsonObject().get("contentType").getAsString())) {
                continue;
            }
            for (JsonElement element : feed.getAsJsonObject().getAsJsonArray("content")) {
                JsonObject usage = element.getAsJsonObject();
                usage.addProperty("timestamp", Instant.now().getEpochSecond());
                usage.addProperty("date", FULL_DATE.format(today));
                usage.addProperty("lastBillDate", SHORT_DATE.format(last));
                usage.addProperty("nextBillDate", SHORT_DATE.format(next));
                usage.addProperty("fullLastBillDate", FULL_DATE.format(last));
                usage.addProperty("fullNextBillDate", FULL_DATE.format(next));
                usage.addProperty("daysleft", ChronoUnit.DAYS.between(today, next));
                usage.addProperty("daysInPeriod", ChronoUnit.DAYS.between(last, next));
                long quota = usage.get("quotaBytes").getAsLong();
                if (quota > 0) {
                    usage.addProperty("usedPercent", Math.round(100.0 * usage.get("usedBytes").getAsLong() / quota));
                }
            }
        }
        return document;
    }

    private static LocalDate billDay(LocalDate month, int day) {
        return month.withDayOfMonth(Math.min(day, month.lengthOfMonth()));
    }

    /** transformId=news: the RSS named by transform.xmlrss.source, as a feed of articles. */
    private static StubServer.Response news(StubServer.Request request) {
        String source = request.param("transform.xmlrss.source");
        if (source == null || source.isEmpty()) {
            return StubServer.json(request, 400, error("transform.xmlrss.source is required"));
        }
        StubServer.Response rss = StubServer.get(source);
        if (rss.status != 200) {
            return StubServer.json(request, 502, error("The RSS source answered " + rss.status + ": " + source));
        }
        Document xml;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            xml = factory.newDocumentBuilder().parse(new ByteArrayInputStream(rss.body));
        } catch (Exception e) {
            return StubServer.json(request, 502, error("The RSS source is not valid XML: " + source));
        }
        Element channel = (Element) xml.getElementsByTagName("channel").item(0);
        String channelTitle = channel == null ? null : child(channel, "title");
        JsonArray content = new JsonArray();
        NodeList items = xml.getElementsByTagName("item");
        for (int i = 0; i < items.getLength(); i++) {
            Element item = (Element) items.item(i);
            String link = child(item, "link");
            String guid = child(item, "guid");
            JsonObject article = new JsonObject();
            article.addProperty("id", guid != null ? guid : link);
            // The first article is the wide one, the second the tall one, the rest are squares.
            article.addProperty("layout", i == 0 ? 3003 : i == 1 ? 3002 : 3001);
            article.addProperty("itemOrder", i);
            article.addProperty("wallWidth", i == 0 ? 4 : 2);
            article.addProperty("wallHeight", i == 1 ? 4 : 2);
            article.addProperty("title", child(item, "title"));
            String description = child(item, "description");
            article.addProperty("text", description == null ? null : description.replaceAll("<[^>]*>", "").trim());
            article.addProperty("pubDate", pubDate(child(item, "pubDate")));
            article.addProperty("action_url", link);
            article.addProperty("source", channelTitle);
            NodeList enclosures = item.getElementsByTagName("enclosure");
            for (int e = 0; e < enclosures.getLength(); e++) {
                Element enclosure = (Element) enclosures.item(e);
                if (enclosure.getAttribute("type").startsWith("image/")) {
                    article.addProperty("assetURL", enclosure.getAttribute("url"));
                    break;
                }
            }
            content.add(article);
        }
        JsonObject feed = new JsonObject();
        feed.addProperty("freshPeriod", 15 * MINUTE);
        feed.addProperty("validPeriod", 24 * 60 * MINUTE);
        feed.addProperty("timestamp", Instant.now().getEpochSecond());
        feed.add("content", content);
        return StubServer.json(request, 200, feed);
    }

    private static String child(Element parent, String name) {
        NodeList nodes = parent.getElementsByTagName(name);
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent().trim();
    }

    /** An RSS date (RFC 1123, any zone form) in the form the app parses; unparsable ones pass as they are. */
    private static String pubDate(String rssDate) {
        if (rssDate == null) {
            return null;
        }
        try {
            return PUB_DATE.format(ZonedDateTime.parse(rssDate, DateTimeFormatter.RFC_1123_DATE_TIME));
        } catch (DateTimeParseException e) {
            return rssDate;
        }
    }

    /** transformId=weather: WeatherData for each location id asked, then the add-location button. */
    private static StubServer.Response weather(StubServer.Request request) {
        JsonObject weather = StubServer.readJson("weather/weather.json");
        JsonObject observations = weather.getAsJsonObject("locations");
        JsonObject colours = weather.getAsJsonObject("colours");
        JsonObject locations = new JsonObject();
        for (JsonElement element : StubServer.readJson("weather/locations.json").getAsJsonArray("locations")) {
            locations.add(element.getAsJsonObject().get("id").getAsString(), element);
        }
        JsonArray content = new JsonArray();
        String asked = request.param("transform.t1eweather.locations");
        int order = 0;
        for (String id : asked == null ? new String[0] : asked.split(",")) {
            id = id.trim();
            if (observations.has(id) && locations.has(id)) {
                content.add(weatherData(id, locations.getAsJsonObject(id), observations.getAsJsonObject(id),
                        colours, order++));
            }
        }
        JsonObject button = weather.getAsJsonObject("addLocationButton");
        button.addProperty("itemOrder", order);
        content.add(button);

        JsonObject feed = new JsonObject();
        feed.addProperty("contentType", "weatherdata");
        feed.addProperty("freshPeriod", 30 * MINUTE);
        feed.addProperty("validPeriod", 6 * 60 * MINUTE);
        feed.addProperty("timestamp", Instant.now().getEpochSecond());
        feed.add("content", content);
        return StubServer.json(request, 200, feed);
    }

    private static JsonObject weatherData(String id, JsonObject location, JsonObject observed,
                                          JsonObject colours, int order) {
        ZonedDateTime now = ZonedDateTime.now(ZoneId.of(location.get("timezone").getAsString()));
        String type = observed.get("weathertype").getAsString();
        int colour = colour(colours, type);

        JsonObject data = new JsonObject();
        data.addProperty("id", id);
        // A location marked "large" in weather.json gets the 4x2 brick, the others the 2x1.
        boolean large = observed.has("large") && observed.get("large").getAsBoolean();
        data.addProperty("layout", large ? 4004 : 4002);
        data.addProperty("itemOrder", order);
        data.addProperty("wallWidth", large ? 4 : 2);
        data.addProperty("wallHeight", large ? 2 : 1);
        data.addProperty("bgcolor", colour);
        data.addProperty("assetURL", ICONS + type + ".png");
        data.add("name", location.get("location"));
        data.add("state", location.get("state"));
        data.add("postcode", location.get("postcode"));
        data.addProperty("timeUtc", Instant.now().truncatedTo(ChronoUnit.SECONDS).toString());
        data.addProperty("timeLocal", now.toLocalDateTime().truncatedTo(ChronoUnit.SECONDS).toString());
        for (String field : new String[] {"tempC", "feelsLikeC", "dpC", "rh", "pressure_qnh_hpa",
                "windSpeedKph", "windGustKph", "windDirDegrees", "rainfallmm"}) {
            data.add(field, observed.get(field));
        }
        data.addProperty("windSpeedKnt", Math.round(observed.get("windSpeedKph").getAsDouble() / 1.852));
        data.addProperty("windGustKnt", Math.round(observed.get("windGustKph").getAsDouble() / 1.852));
        data.addProperty("windDirCompass",
                COMPASS[(int) Math.round(observed.get("windDirDegrees").getAsDouble() / 22.5) % 16]);
        data.add("warnings", observed.has("warnings") ? observed.get("warnings") : new JsonArray());

        JsonObject detail = new JsonObject();
        detail.addProperty("id", id + "-detail");
        detail.addProperty("layout", 44410);
        detail.addProperty("itemOrder", 0);
        detail.addProperty("wallWidth", 4);
        detail.addProperty("wallHeight", 4);
        detail.addProperty("bgcolor", colour);
        JsonArray details = new JsonArray();
        details.add(detail);
        data.add("details", details);

        // Four days from today in the location's own time zone: the widget has four slots.
        JsonArray forecast = new JsonArray();
        JsonArray days = observed.getAsJsonArray("forecast");
        for (int i = 0; i < 4 && i < days.size(); i++) {
            JsonObject given = days.get(i).getAsJsonObject();
            LocalDate date = now.toLocalDate().plusDays(i);
            String dayName = date.getDayOfWeek().getDisplayName(TextStyle.FULL, Locale.ENGLISH);
            JsonObject day = new JsonObject();
            day.addProperty("dayName", dayName);
            day.addProperty("forecastDay", i == 0 ? "Today" : i == 1 ? "Tomorrow" : dayName);
            day.addProperty("date", date.toString());
            day.add("tempMinC", given.get("tempMinC"));
            day.add("tempMaxC", given.get("tempMaxC"));
            day.add("precip", given.get("precip"));
            day.add("weathertype", given.get("weathertype"));
            day.addProperty("assetURL", ICONS + given.get("weathertype").getAsString() + ".png");
            forecast.add(day);
        }
        data.add("forecast", forecast);
        return data;
    }

    /** The condition's colour "#AARRGGBB" as the int the app draws with. */
    private static int colour(JsonObject colours, String type) {
        String hex = colours.has(type) ? colours.get(type).getAsString() : "#FF808080";
        return (int) Long.parseLong(hex.substring(1), 16);
    }
}
