/*
 * ToolsServer: a small working stand-in for the tools server, which can't be had here. It is not
 * part of the compiler; it serves the two endpoints the compiler calls, on 127.0.0.1 only:
 *
 *   java -cp target/fdl-compiler.jar stubs/ToolsServer.java --port 8090 --data /tmp/tenant.json
 *
 * (--port 0 picks a free port; the port in use is printed on start. A push rewrites the data file,
 * so start it on a copy of stubs/tenant.json.)
 *
 * The data file holds one tenant: "environments" (id, name, isProduction, warehouseLocation, "fdl"
 * as a list of {"name", "content"} files, "warehouseTables" with their partitions and fields),
 * "features", "enums", "metrics" and "audiences", in the shape the compiler's model reads.
 *
 * POST /api/graphql takes {"query": "query { authedTenant { ... } }"}, needs an Authorization
 * header (any value), and answers {"data": {"authedTenant": {...}}} with exactly the fields the
 * query selects, read from the data file. authedTenant's "environment(id: ...)" is the environment
 * with that id, and its "fdl" is the JSON text of its files. A "numberOfDays: N" argument limits
 * every "partitions" list under its field to the partitions of the last N days, counted back from
 * the newest "ds=YYYY-MM-DD" partition in the data file (not from today, so the data does not age);
 * a negative N keeps them all. A missing Authorization header, an unknown environment or a query
 * it can't read gets {"errors": [{"message": ...}]} and no "data". The query language is GraphQL's
 * fields, arguments and selections only: no variables, fragments or aliases.
 *
 * POST /fdl-push takes {"env", "token", "files": [{"name", "content"}]} (the complete set, which
 * replaces the environment's FDL) or {"env", "token", "partials": [...], "deletions": [names]}
 * (files added or replaced by name, then names removed), and writes the data file back.
 */

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.NullNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.fasterxml.jackson.databind.node.TextNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ToolsServer {
	public static void main(String[] args) throws IOException {
		int port = 8090;
		Path data = null;
		for (int i = 0; i + 1 < args.length; i += 2) {
			if (args[i].equals("--port")) {
				port = Integer.parseInt(args[i + 1]);
			} else if (args[i].equals("--data")) {
				data = Path.of(args[i + 1]);
			}
		}
		if (data == null) {
			System.err.println("Usage: java -cp <compiler jar> stubs/ToolsServer.java [--port 8090] --data tenant.json");
			System.exit(2);
		}
		ToolsServer tools = new ToolsServer(data);
		// With no executor, the requests are handled one at a time, so the data needs no locking.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		server.createContext("/api/graphql", tools::graphql);
		server.createContext("/fdl-push", tools::push);
		server.start();
		System.out.println("ToolsServer listening on http://127.0.0.1:" + server.getAddress().getPort()
				+ " with data " + data);
	}

	private static final ObjectMapper m_mapper = new ObjectMapper();
	private static final Pattern DAY = Pattern.compile("ds=(\\d{4}-\\d{2}-\\d{2})");
	private final Path m_dataFile;
	private final ObjectNode m_data;
	private LocalDate m_newestDay;

	ToolsServer(Path dataFile) throws IOException {
		m_dataFile = dataFile;
		m_data = (ObjectNode) m_mapper.readTree(dataFile.toFile());
	}

	private void graphql(HttpExchange exchange) throws IOException {
		if (!exchange.getRequestMethod().equals("POST")) {
			send(exchange, 405, "text/plain", "POST only");
			return;
		}
		ObjectNode answer = m_mapper.createObjectNode();
		try {
			if (exchange.getRequestHeaders().getFirst("Authorization") == null) {
				throw new QueryException("Not authorized: the request has no Authorization header");
			}
			JsonNode query = m_mapper.readTree(exchange.getRequestBody()).path("query");
			if (!query.isTextual()) {
				throw new QueryException("The request has no query");
			}
			answer.set("data", execute(query.asText()));
		} catch (QueryException | IOException | RuntimeException e) {
			answer.removeAll();
			answer.putArray("errors").addObject().put("message", e.getMessage());
		}
		log(exchange, answer.has("errors") ? "errors: " + answer.get("errors") : "ok");
		send(exchange, 200, "application/json", answer.toString());
	}

	private JsonNode execute(String query) throws QueryException, IOException {
		m_newestDay = newestDay(m_data);
		ObjectNode result = m_mapper.createObjectNode();
		for (Field field : new QueryReader(query).document()) {
			if (!field.name().equals("authedTenant") || field.selection() == null) {
				throw new QueryException("Cannot query field '" + field.name() + "' on type 'Query'");
			}
			ObjectNode tenant = m_data.deepCopy();
			for (Field sub : field.selection()) {
				if (sub.name().equals("environment")) {
					String id = sub.args().get("id");
					ObjectNode environment = environment(id);
					if (environment == null) {
						throw new QueryException("Unknown environment '" + id + "'");
					}
					tenant.set("environment", environment);
				}
			}
			result.set(field.name(), select(tenant, field, -1));
		}
		return result;
	}

	/**
	 * Keeps only the selected fields of value, element by element for a list. An absent value
	 * with a selection reads as an empty list (every such field of the model is a list, but
	 * "environment", which is always set), an absent scalar as null.
	 */
	private JsonNode select(JsonNode value, Field field, int days) throws QueryException {
		String limit = field.args().get("numberOfDays");
		if (limit != null) {
			days = Integer.parseInt(limit);
		}
		// A field the data file lacks answers null, or [] when it has a selection, even if no
		// schema defines it; a GraphQL server rejects a field outside its schema.
		if (value == null || value.isNull()) {
			return field.selection() == null ? NullNode.getInstance() : m_mapper.createArrayNode();
		}
		if (field.name().equals("fdl") && value.isArray()) {
			return new TextNode(value.toString());
		}
		if (value.isArray()) {
			ArrayNode list = m_mapper.createArrayNode();
			for (JsonNode element : value) {
				if (!field.name().equals("partitions") || withinDays(element, days)) {
					list.add(select(element, field, days));
				}
			}
			return list;
		}
		if (field.selection() == null) {
			if (value.isObject()) {
				throw new QueryException("Field '" + field.name() + "' must have a selection of subfields");
			}
			return value;
		}
		if (!value.isObject()) {
			throw new QueryException("Field '" + field.name() + "' has no subfields");
		}
		ObjectNode object = m_mapper.createObjectNode();
		for (Field sub : field.selection()) {
			object.set(sub.name(), select(value.get(sub.name()), sub, days));
		}
		return object;
	}

	private boolean withinDays(JsonNode partition, int days) {
		LocalDate day = dayOf(partition);
		return days < 0 || day == null || day.isAfter(m_newestDay.minusDays(days));
	}

	private static LocalDate dayOf(JsonNode node) {
		Matcher matcher = DAY.matcher(node.isTextual() ? node.asText() : "");
		return matcher.lookingAt() ? LocalDate.parse(matcher.group(1)) : null;
	}

	private static LocalDate newestDay(JsonNode node) {
		LocalDate newest = dayOf(node);
		for (JsonNode child : node) {
			LocalDate day = newestDay(child);
			if (newest == null || (day != null && day.isAfter(newest))) {
				newest = day;
			}
		}
		return newest;
	}

	private ObjectNode environment(String id) {
		for (JsonNode environment : m_data.path("environments")) {
			if (environment.path("id").asText().equals(id)) {
				return (ObjectNode) environment;
			}
		}
		return null;
	}

	private void push(HttpExchange exchange) throws IOException {
		if (!exchange.getRequestMethod().equals("POST")) {
			send(exchange, 405, "text/plain", "POST only");
			return;
		}
		JsonNode body;
		try {
			body = m_mapper.readTree(exchange.getRequestBody());
		} catch (JsonProcessingException e) {
			send(exchange, 400, "text/plain", "The push is not JSON: " + e.getOriginalMessage());
			return;
		}
		ObjectNode environment = environment(body.path("env").asText());
		int status = 200;
		String message;
		if (body.path("token").asText("").isEmpty()) {
			status = 401;
			message = "Not authorized: the push has no token";
		} else if (environment == null) {
			status = 404;
			message = "Unknown environment '" + body.path("env").asText() + "'";
		} else if (!body.has("files") && !body.has("partials")) {
			status = 400;
			message = "The push has no files or partials";
		} else {
			ArrayNode fdl = m_mapper.createArrayNode();
			if (!body.has("files")) {
				environment.path("fdl").forEach(fdl::add);
			}
			for (JsonNode file : body.has("files") ? body.get("files") : body.get("partials")) {
				int i = indexOf(fdl, file.path("name").asText());
				if (i < 0) {
					fdl.add(file);
				} else {
					fdl.set(i, file);
				}
			}
			for (JsonNode name : body.path("deletions")) {
				int i = indexOf(fdl, name.asText());
				if (i >= 0) {
					fdl.remove(i);
				}
			}
			environment.set("fdl", fdl);
			m_mapper.writerWithDefaultPrettyPrinter().writeValue(m_dataFile.toFile(), m_data);
			message = "Stored " + fdl.size() + " FDL files for environment '" + environment.path("name").asText() + "'";
		}
		log(exchange, status + " " + message);
		send(exchange, status, "text/plain", message);
	}

	private static int indexOf(ArrayNode files, String name) {
		for (int i = 0; i < files.size(); i++) {
			if (files.get(i).path("name").asText().equals(name)) {
				return i;
			}
		}
		return -1;
	}

	private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private static void log(HttpExchange exchange, String outcome) {
		System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + ": " + outcome);
	}

	static class QueryException extends Exception {
		QueryException(String message) {
			super(message);
		}
	}

	/** A selected field: its arguments, and the fields selected from it (null for a scalar). */
	record Field(String name, Map<String, String> args, List<Field> selection) {
	}

	/** Reads a query's fields, with arguments and nested selections; commas count as blanks. */
	static class QueryReader {
		private static final Pattern TOKEN = Pattern.compile("[\\s,]*(\"(?:[^\"\\\\]|\\\\.)*\"|[-\\w]+|\\S)");
		private final Matcher m_tokens;
		private String m_token;

		QueryReader(String query) {
			m_tokens = TOKEN.matcher(query);
			next();
		}

		/** Skips the operation type and name ("query Name") up to the top selection. */
		List<Field> document() throws QueryException, IOException {
			while (m_token != null && !m_token.equals("{")) {
				next();
			}
			List<Field> fields = selection();
			if (m_token != null) {
				throw new QueryException("Unexpected " + found() + " after the query");
			}
			return fields;
		}

		private List<Field> selection() throws QueryException, IOException {
			expect("{");
			List<Field> fields = new ArrayList<>();
			while (!"}".equals(m_token)) {
				String name = name();
				Map<String, String> args = new HashMap<>();
				if ("(".equals(m_token)) {
					next();
					while (!")".equals(m_token)) {
						String arg = name();
						expect(":");
						if (m_token == null) {
							throw new QueryException("Missing value for argument '" + arg + "'");
						}
						args.put(arg, m_token.startsWith("\"") ? m_mapper.readValue(m_token, String.class) : m_token);
						next();
					}
					next();
				}
				fields.add(new Field(name, args, "{".equals(m_token) ? selection() : null));
			}
			next();
			return fields;
		}

		private String name() throws QueryException {
			String name = m_token;
			if (name == null || !name.matches("[_A-Za-z]\\w*")) {
				throw new QueryException("Expected a name, found " + found());
			}
			next();
			return name;
		}

		private void expect(String token) throws QueryException {
			if (!token.equals(m_token)) {
				throw new QueryException("Expected '" + token + "', found " + found());
			}
			next();
		}

		private String found() {
			return m_token == null ? "the end of the query" : "'" + m_token + "'";
		}

		private void next() {
			m_token = m_tokens.find() ? m_tokens.group(1) : null;
		}
	}
}
