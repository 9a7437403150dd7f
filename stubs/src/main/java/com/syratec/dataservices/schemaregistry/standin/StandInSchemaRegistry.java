// Stand-in for the schema registry server, which can't be had here: it serves the endpoints of client/api/*.java
// on localhost and keeps the registry's state in a MockSchemaRegistryClient.
package com.syratec.dataservices.schemaregistry.standin;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.syratec.dataservices.schemaregistry.api.model.CompatibilityCheckResponse;
import com.syratec.dataservices.schemaregistry.api.model.CompatibilityConfig;
import com.syratec.dataservices.schemaregistry.api.model.EventGroupResponse;
import com.syratec.dataservices.schemaregistry.api.model.MetadataShortResponse;
import com.syratec.dataservices.schemaregistry.api.model.SchemaRegisterResponse;
import com.syratec.dataservices.schemaregistry.api.model.SchemaRequest;
import com.syratec.dataservices.schemaregistry.api.model.SchemaShortResponse;
import com.syratec.dataservices.schemaregistry.api.model.SubjectResponse;
import com.syratec.dataservices.schemaregistry.client.test.MockSchemaRegistryClient;
import com.syratec.dataservices.schemaregistry.configuration.constants.CompatibilityLevel;
import com.syratec.dataservices.schemaregistry.exceptions.EventGroupAlreadyExistsException;
import com.syratec.dataservices.schemaregistry.exceptions.EventGroupNotFoundException;
import com.syratec.dataservices.schemaregistry.exceptions.IncompatibleSchemaException;
import com.syratec.dataservices.schemaregistry.exceptions.InvalidCompatibilityLevelException;
import com.syratec.dataservices.schemaregistry.exceptions.InvalidSchemaException;
import com.syratec.dataservices.schemaregistry.exceptions.ReferenceNotFoundException;
import com.syratec.dataservices.schemaregistry.exceptions.SchemaNotFoundException;
import com.syratec.dataservices.schemaregistry.exceptions.SubjectNotFoundException;
import com.syratec.dataservices.schemaregistry.exceptions.VersionNotFoundException;
import com.syratec.dataservices.tools.http.exceptions.responses.HttpError;
import com.syratec.dataservices.tools.http.exceptions.responses.HttpErrorDetail;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

/**
 * Arguments: the port (default 8081) and, optionally, a properties file of event group = subscription metadata.
 */
@Slf4j
public class StandInSchemaRegistry implements HttpHandler {

    /**
     * Error detail code of each exception; the HTTP status is the code's first three digits.
     */
    private static final Map<Class<? extends Exception>, String> ERROR_CODES = Map.of(
            SubjectNotFoundException.class, "SCMRGSTR-40401",
            VersionNotFoundException.class, "SCMRGSTR-40402",
            SchemaNotFoundException.class, "SCMRGSTR-40403",
            EventGroupNotFoundException.class, "SCMRGSTR-40404",
            IncompatibleSchemaException.class, "SCMRGSTR-40901",
            EventGroupAlreadyExistsException.class, "SCMRGSTR-40902",
            InvalidSchemaException.class, "SCMRGSTR-42201",
            ReferenceNotFoundException.class, "SCMRGSTR-42202",
            InvalidCompatibilityLevelException.class, "SCMRGSTR-42203");

    private final MockSchemaRegistryClient registry = new MockSchemaRegistryClient();
    private final ObjectMapper mapper = new ObjectMapper();
    private final Properties metadata;

    StandInSchemaRegistry(Properties metadata) {
        this.metadata = metadata;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8081,
                args.length > 1 ? Path.of(args[1]) : null);
        log.info("Stand-in schema registry listening on http://localhost:{}/", server.getAddress().getPort());
    }

    /**
     * Starts a registry on localhost.
     * @param port - the port, 0 for a free one.
     * @param metadataFile - event group = subscription metadata properties, or null for none.
     * @return the running server.
     */
    public static HttpServer start(int port, Path metadataFile) throws IOException {
        Properties metadata = new Properties();
        if (metadataFile != null) {
            try (Reader reader = Files.newBufferedReader(metadataFile)) {
                metadata.load(reader);
            }
        }
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", new StandInSchemaRegistry(metadata));
        server.start();
        return server;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getRawPath();
        log.info("{} {} (Authorization header {})", method, path,
                exchange.getRequestHeaders().containsKey("Authorization") ? "present" : "absent");
        int status = 200;
        Object answer;
        try {
            answer = route(method, Arrays.stream(path.substring(1).split("/"))
                    .map(segment -> URLDecoder.decode(segment.replace("+", "%2B"), StandardCharsets.UTF_8))
                    .collect(Collectors.toList()), exchange);
        } catch (Exception e) {
            String code = ERROR_CODES.get(e.getClass());
            status = e instanceof NoEndpointException ? 404 : code == null ? 500 : Integer.parseInt(code.substring(9, 12));
            HttpError error = new HttpError();
            error.setCode(code == null ? String.valueOf(status) : code);
            error.setMessage(e.getMessage());
            error.getDetails().add(new HttpErrorDetail(error.getCode(), e.getMessage()));
            answer = error;
        }
        byte[] body = mapper.writeValueAsBytes(answer);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private Object route(String method, List<String> path, HttpExchange exchange) throws IOException {
        int size = path.size();
        String resource = size > 1 && "v1".equals(path.get(0)) ? path.get(1) : "";
        String name = size > 2 ? path.get(2) : null;
        String part = size > 3 ? path.get(3) : "";
        if ("config".equals(resource) && size == 2) {
            return config(method, null, exchange);
        } else if ("schemas".equals(resource) && size == 3 && "GET".equals(method)) {
            return new SchemaShortResponse(registry.getSchemaById(name));
        } else if ("event-groups".equals(resource) && "GET".equals(method)) {
            if (size == 2) {
                return registry.getEventGroups();
            } else if (size == 3) {
                return new SubjectResponse(registry.getSubject(name));
            } else if (size == 4 && "subscription-metadata".equals(part)) {
                String eventGroupMetadata = metadata.getProperty(name);
                if (eventGroupMetadata == null) {
                    throw new EventGroupNotFoundException(name);
                }
                return new MetadataShortResponse(eventGroupMetadata);
            }
        } else if ("subjects".equals(resource)) {
            if (size == 2 && "GET".equals(method)) {
                return registry.getSubjects();
            } else if (size == 3 && "POST".equals(method)) {
                return new SchemaRegisterResponse(registry.registerNewSchemaForSubject(name, read(exchange, SchemaRequest.class)));
            } else if (size == 3 && "DELETE".equals(method)) {
                return registry.deleteSubject(name);
            } else if (size == 4 && "config".equals(part)) {
                return config(method, name, exchange);
            } else if (size == 4 && "GET".equals(method) && "event-group".equals(part)) {
                return new EventGroupResponse(registry.getEventGroup(name));
            } else if (size == 4 && "GET".equals(method) && "versions".equals(part)) {
                return registry.getSubjectVersions(name);
            } else if (size == 5 && "versions".equals(part)) {
                return version(method, name, path.get(4), exchange);
            } else if (size == 6 && "GET".equals(method) && "versions".equals(part) && "schema".equals(path.get(5))) {
                return registry.getSchemaBySubjectAndVersion(name, path.get(4));
            }
        }
        throw new NoEndpointException(method + " /" + String.join("/", path));
    }

    private Object version(String method, String subject, String version, HttpExchange exchange) throws IOException {
        if ("PUT".equals(method) && version.endsWith(":test")) {
            SchemaRequest request = read(exchange, SchemaRequest.class);
            try {
                return new CompatibilityCheckResponse(
                        registry.isCompatible(subject, version.substring(0, version.length() - ":test".length()), request));
            } catch (IncompatibleSchemaException e) {
                return new CompatibilityCheckResponse(false);
            }
        } else if ("GET".equals(method)) {
            return registry.getSchemaInfoBySubjectAndVersion(subject, version);
        } else if ("DELETE".equals(method)) {
            return registry.deleteSchemaBySubjectAndVersion(subject, version);
        }
        throw new NoEndpointException(method + " version " + version);
    }

    /**
     * Reads or sets the global level when subject is null, else the subject's.
     */
    private CompatibilityConfig config(String method, String subject, HttpExchange exchange) throws IOException {
        CompatibilityLevel level;
        if ("PUT".equals(method)) {
            CompatibilityConfig config = read(exchange, CompatibilityConfig.class);
            try {
                level = config.getCompatibilityLevel();
            } catch (IllegalArgumentException | NullPointerException e) {
                throw new InvalidCompatibilityLevelException(config.getCompatibility());
            }
            level = subject == null
                    ? registry.setGlobalCompatibilityLevel(level)
                    : registry.setSubjectCompatibilityLevel(subject, level);
        } else if ("GET".equals(method)) {
            level = subject == null ? registry.getGlobalCompatibilityLevel() : registry.getSubjectCompatibilityLevel(subject);
        } else {
            throw new NoEndpointException(method + " config");
        }
        return new CompatibilityConfig(level.name());
    }

    private <T> T read(HttpExchange exchange, Class<T> type) throws IOException {
        return mapper.readValue(exchange.getRequestBody(), type);
    }

    private static class NoEndpointException extends RuntimeException {
        NoEndpointException(String endpoint) {
            super("No endpoint: " + endpoint);
        }
    }
}
