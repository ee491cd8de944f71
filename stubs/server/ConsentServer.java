/*
 * Stand-in for the consent REST service the consent module calls (the service itself can't be had
 * here): a small HTTP server on loopback with its four routes. It reads the preference centres'
 * purposes and the API key from a JSON file, hands out collection point tokens, records the
 * consent receipts it is sent and answers each identifier's purposes from them (a CONFIRMED
 * purpose becomes ACTIVE, a WITHDRAWN one WITHDRAWN). Every call must carry the apikey header.
 *
 * Start: java -cp <gson jar> stubs/server/ConsentServer.java [port] [file]
 * (port 8089 and stubs/server/consent-service.json by default; port 0 takes a free port).
 */
package server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves the consent calls over one loopback HTTP context that starts as soon as the object is
 * constructed, and lets callers read back what it recorded through purposesOf and dataElementsOf.
 * A receipt is accepted only if its requestInformation token was issued earlier by the token
 * route, so callers must fetch a token first. Each accepted receipt merges its purpose statuses
 * into those already held for its identifier, but replaces that identifier's data elements.
 * Request handling and the read accessors share one lock, and any runtime error while routing,
 * such as a missing JSON field, is answered with HTTP 400.
 */
public final class ConsentServer {

   private static final String BASE = "/v2/reference-data/vendor-api/consent-manager/";
   private static final Pattern TOKEN = Pattern.compile(BASE + "collectionpoints/([^/]+)/token");
   private static final Pattern PREFERENCES = Pattern.compile(BASE + "preferencecenters/([^/]+)/preferences");
   private static final Pattern SUBJECT = Pattern.compile(BASE + "preferencecenters/([^/]+)/datasubjects/preferences");
   private static final String RECEIPTS = BASE + "consentreceipts";

   private final HttpServer http;
   private final String apiKey;
   /** Preference centre id to its purposes, as the file gives them. */
   private final JsonObject centres;
   /** Collection point tokens handed out, to the collection point each belongs to. */
   private final Map<String, String> tokens = new HashMap<>();
   /** Identifier to its purposes: purpose id to ACTIVE or WITHDRAWN. */
   private final Map<String, Map<String, String>> purposes = new HashMap<>();
   /** Identifier to the data elements of its last receipt. */
   private final Map<String, Map<String, String>> dataElements = new HashMap<>();

   public ConsentServer(int port, String file) throws IOException {
      JsonObject settings = JsonParser.parseString(Files.readString(Paths.get(file))).getAsJsonObject();
      apiKey = settings.get("apiKey").getAsString();
      centres = settings.getAsJsonObject("preferenceCenters");
      http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
      http.createContext("/", this::handle);
      http.start();
   }

   public String baseUrl() {
      return "http://127.0.0.1:" + http.getAddress().getPort();
   }

   public String apiKey() {
      return apiKey;
   }

   public synchronized Map<String, String> purposesOf(String identifier) {
      return new LinkedHashMap<>(purposes.getOrDefault(identifier, Map.of()));
   }

   public synchronized Map<String, String> dataElementsOf(String identifier) {
      return dataElements.getOrDefault(identifier, Map.of());
   }

   public void stop() {
      http.stop(0);
   }

   private synchronized void handle(HttpExchange exchange) throws IOException {
      String path = exchange.getRequestURI().getPath();
      String method = exchange.getRequestMethod();
      Matcher match;
      try {
         if (!apiKey.equals(exchange.getRequestHeaders().getFirst("apikey"))) {
            answer(exchange, 401, error("Missing or wrong apikey"));
         } else if (method.equals("GET") && (match = TOKEN.matcher(path)).matches()) {
            String token = UUID.randomUUID().toString();
            tokens.put(token, match.group(1));
            JsonObject body = new JsonObject();
            body.addProperty("token", token);
            answer(exchange, 200, body);
         } else if (method.equals("GET") && (match = PREFERENCES.matcher(path)).matches()) {
            JsonArray centre = centres.getAsJsonArray(match.group(1));
            answer(exchange, centre == null ? 404 : 200, centre == null ? error("No preference centre " + match.group(1)) : preferenceCentre(match.group(1), centre));
         } else if (method.equals("GET") && (match = SUBJECT.matcher(path)).matches()) {
            JsonArray centre = centres.getAsJsonArray(match.group(1));
            answer(exchange, centre == null ? 404 : 200, centre == null ? error("No preference centre " + match.group(1)) : dataSubject(exchange.getRequestHeaders().getFirst("identifier"), centre));
         } else if (method.equals("POST") && path.equals(RECEIPTS)) {
            JsonObject receipt = JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
            String problem = record(receipt);
            answer(exchange, problem == null ? 201 : 400, problem == null ? new JsonObject() : error(problem));
         } else {
            answer(exchange, 404, error("No route " + method + " " + path));
         }
      } catch (RuntimeException e) {
         answer(exchange, 400, error("Bad request: " + e));
      }
   }

   private JsonObject preferenceCentre(String id, JsonArray centre) {
      JsonObject body = new JsonObject();
      body.addProperty("PreferenceCentreId", id);
      body.add("Purposes", centre);
      body.addProperty("Status", 200);
      body.add("messages", new JsonArray());
      body.addProperty("DisplayNotificationPurpose", false);
      JsonArray languages = new JsonArray();
      for (JsonElement purpose : centre) {
         for (JsonElement language : purpose.getAsJsonObject().getAsJsonArray("Languages")) {
            JsonElement code = language.getAsJsonObject().get("Language");
            if (!languages.contains(code)) languages.add(code);
         }
      }
      body.add("Languages", languages);
      return body;
   }

   /** An identifier with no receipt yet is answered with HTTP 200 and a body Status of 404. */
   private JsonObject dataSubject(String identifier, JsonArray centre) {
      Map<String, String> known = identifier == null ? null : purposes.get(identifier);
      JsonObject body = new JsonObject();
      body.addProperty("DataSubjectId", identifier);
      body.addProperty("Language", "en");
      JsonArray list = new JsonArray();
      if (known != null) {
         for (JsonElement element : centre) {
            JsonObject purpose = element.getAsJsonObject();
            String status = known.get(purpose.get("Id").getAsString());
            if (status == null) continue;
            JsonObject item = new JsonObject();
            for (String key : new String[] { "Id", "Label", "Description", "Status", "ExternalReference" }) {
               item.add(key, purpose.get(key));
            }
            item.addProperty("TransactionStatus", status);
            list.add(item);
         }
      }
      body.add("Purposes", list);
      body.addProperty("Status", known == null ? 404 : 200);
      JsonArray messages = new JsonArray();
      if (known == null) messages.add("No data subject " + identifier);
      body.add("messages", messages);
      return body;
   }

   /** Records a receipt; returns what is wrong with it, or null. */
   private String record(JsonObject receipt) {
      String identifier = receipt.get("identifier").getAsString();
      if (identifier.isEmpty()) return "No identifier";
      if (!tokens.containsKey(receipt.get("requestInformation").getAsString())) return "Unknown request information token";
      Map<String, String> statuses = new LinkedHashMap<>();
      for (JsonElement element : receipt.getAsJsonArray("purposes")) {
         JsonObject purpose = element.getAsJsonObject();
         String id = purpose.get("Id").getAsString();
         if (!knownPurpose(id)) return "Unknown purpose " + id;
         switch (purpose.get("TransactionType").getAsString()) {
            case "CONFIRMED": statuses.put(id, "ACTIVE"); break;
            case "WITHDRAWN": statuses.put(id, "WITHDRAWN"); break;
            default: return "Unknown transaction type for " + id;
         }
      }
      purposes.computeIfAbsent(identifier, key -> new LinkedHashMap<>()).putAll(statuses);
      Map<String, String> elements = new LinkedHashMap<>();
      JsonObject given = receipt.getAsJsonObject("dsDataElements");
      if (given != null) given.entrySet().forEach(entry -> elements.put(entry.getKey(), entry.getValue().getAsString()));
      dataElements.put(identifier, elements);
      return null;
   }

   private boolean knownPurpose(String id) {
      for (String centre : centres.keySet()) {
         for (JsonElement purpose : centres.getAsJsonArray(centre)) {
            if (purpose.getAsJsonObject().get("Id").getAsString().equals(id)) return true;
         }
      }
      return false;
   }

   private static JsonObject error(String message) {
      JsonObject body = new JsonObject();
      body.addProperty("message", message);
      return body;
   }

   private static void answer(HttpExchange exchange, int code, JsonObject body) throws IOException {
      byte[] bytes = new Gson().toJson(body).getBytes(StandardCharsets.UTF_8);
      exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
      exchange.sendResponseHeaders(code, bytes.length);
      try (OutputStream out = exchange.getResponseBody()) {
         out.write(bytes);
      }
   }

   public static void main(String[] args) throws IOException {
      int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
      String file = args.length > 1 ? args[1] : "stubs/server/consent-service.json";
      ConsentServer server = new ConsentServer(port, file);
      System.out.println("Consent service stand-in on " + server.baseUrl() + " (apikey " + server.apiKey + ")");
   }
}
