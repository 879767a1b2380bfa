/*
 * Part of the stand-in for the servers the app calls (see StubServer); not the real service.
 * m.carrier.example: a plain stand-in for the carrier's prepaid billing system, answering
 * api.mml?a=viewBalance (the usage: bundles and add-ons) and api.mml?a=view (the plan) from the
 * account in stubs/data/carrier/prepaid-account.json. tapp.carrier.example: POST
 * foundation/surveyresponse/ takes one survey completion, checks it against the survey the
 * stand-in serves, keeps it in memory when it is valid and answers {"success": true|false}.
 */
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

final class Carrier {

    private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd/MM/yyyy", Locale.ENGLISH);
    private static final String[] USAGE_LISTS = {"bundles", "boltons", "addons", "callstextdata", "rewards"};
    private static final Set<String> QUESTION_TYPES = new HashSet<>(Arrays.asList("question_yesno",
            "question_rating", "question_options2xn", "question_options1xn", "question_textentry"));

    private static final List<JsonObject> UPLOADS = new CopyOnWriteArrayList<>();

    private Carrier() {
    }

    static List<JsonObject> uploads() {
        List<JsonObject> copies = new ArrayList<>();
        for (JsonObject upload : UPLOADS) {
            copies.add(upload.deepCopy());
        }
        return copies;
    }

    /** api.mml: a=viewBalance gives PrePaidUsage, a=view gives PrePaidPlanInfo. */
    static StubServer.Response prepaid(StubServer.Request request) {
        if (!request.path.equals("/api.mml")) {
            return StubServer.text(404, "Not found: " + request.path);
        }
        JsonObject account = StubServer.readJson("carrier/prepaid-account.json");
        // Everything on the account renews with each recharge period, counted from the
        // recharge date; it expires at the end of the period that holds today.
        LocalDate recharged = LocalDate.parse(account.get("rechargeDate").getAsString());
        long period = account.get("rechargePeriodDays").getAsLong();
        long elapsed = Math.max(0, ChronoUnit.DAYS.between(recharged, LocalDate.now()));
        String expiry = DATE.format(recharged.plusDays((elapsed / period + 1) * period));

        String action = request.param("a");
        JsonObject answer = new JsonObject();
        if ("viewBalance".equals(action)) {
            for (String list : USAGE_LISTS) {
                JsonArray bundles = new JsonArray();
                if (account.has(list)) {
                    for (JsonElement element : account.getAsJsonArray(list)) {
                        JsonObject given = element.getAsJsonObject();
                        JsonObject bundle = new JsonObject();
                        bundle.add("bundleName", given.get("bundleName"));
                        bundle.add("bundleQuantity", given.get("bundleQuantity"));
                        bundle.addProperty("bundleExpiryDate", expiry);
                        bundles.add(bundle);
                    }
                }
                answer.add(list, bundles);
            }
            return StubServer.json(request, 200, answer);
        } else if ("view".equals(action)) {
            answer.add("commercialOfferCode", account.get("commercialOfferCode"));
            answer.add("commercialOfferName", account.get("commercialOfferName"));
            answer.addProperty("balanceExpiryDate", expiry);
            return StubServer.json(request, 200, answer);
        }
        answer.addProperty("errorDescription", "Unknown action: " + action);
        return StubServer.json(request, 400, answer);
    }

    /** POST foundation/surveyresponse/: one completion, as FoundationService builds it. */
    static StubServer.Response surveyResponse(StubServer.Request request) {
        if (!request.path.equals("/foundation/surveyresponse/")) {
            return StubServer.text(404, "Not found: " + request.path);
        }
        if (!request.method.equals("POST")) {
            return StubServer.text(405, "POST a survey completion");
        }
        boolean accepted;
        try {
            JsonObject completion = new JsonParser().parse(new String(request.body, StandardCharsets.UTF_8))
                    .getAsJsonObject();
            accepted = isValid(completion, StubServer.readJson("content/survey.json"));
            if (accepted) {
                UPLOADS.add(completion);
            }
        } catch (RuntimeException e) {
            // not a JSON object
            accepted = false;
        }
        JsonObject answer = new JsonObject();
        answer.addProperty("success", accepted);
        return StubServer.json(request, 200, answer);
    }

    /** True when the completion names the served survey and each answer names one of its questions. */
    private static boolean isValid(JsonObject completion, JsonObject surveyFeed) {
        JsonObject survey = surveyFeed.getAsJsonArray("content").get(0).getAsJsonObject();
        Set<String> questions = new HashSet<>();
        for (JsonElement page : survey.getAsJsonArray("surveyPages")) {
            JsonArray pageQuestions = page.getAsJsonObject().getAsJsonArray("questions");
            for (JsonElement question : pageQuestions == null ? new JsonArray() : pageQuestions) {
                questions.add(question.getAsJsonObject().get("itemId").getAsString());
            }
        }
        if (!isString(completion, "surveyItemId")
                || !completion.get("surveyItemId").getAsString().equals(survey.get("itemId").getAsString())
                || !isString(completion, "surveyTitle")
                || !isNumber(completion, "startedTimestamp") || !isNumber(completion, "completedTimestamp")
                || completion.get("startedTimestamp").getAsLong() <= 0
                || completion.get("completedTimestamp").getAsLong() < completion.get("startedTimestamp").getAsLong()
                || (completion.has("isGoodOutcome") && !isBoolean(completion, "isGoodOutcome"))
                || !completion.has("answers") || !completion.get("answers").isJsonArray()
                || completion.getAsJsonArray("answers").size() == 0) {
            return false;
        }
        for (JsonElement element : completion.getAsJsonArray("answers")) {
            if (!element.isJsonObject()) {
                return false;
            }
            JsonObject answer = element.getAsJsonObject();
            if (!isString(answer, "questionItemId") || !questions.contains(answer.get("questionItemId").getAsString())
                    || !isString(answer, "questionType")
                    || !QUESTION_TYPES.contains(answer.get("questionType").getAsString())
                    || !isBoolean(answer, "isDeterministic") || !isBoolean(answer, "isAnswerGood")
                    || !isString(answer, "answer")
                    || (answer.has("sensitiveAnswer") && !isString(answer, "sensitiveAnswer"))) {
                return false;
            }
        }
        return true;
    }

    private static boolean isString(JsonObject object, String name) {
        return object.has(name) && object.get(name).isJsonPrimitive() && object.getAsJsonPrimitive(name).isString();
    }

    private static boolean isNumber(JsonObject object, String name) {
        return object.has(name) && object.get(name).isJsonPrimitive() && object.getAsJsonPrimitive(name).isNumber();
    }

    private static boolean isBoolean(JsonObject object, String name) {
        return object.has(name) && object.get(name).isJsonPrimitive() && object.getAsJsonPrimitive(name).isBoolean();
    }
}
