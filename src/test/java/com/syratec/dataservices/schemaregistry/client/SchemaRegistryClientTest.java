/*
 * One registry started through StandInSchemaRegistry and one client built on it are shared by the
 * first four tests, so each of them registers under its own subject name to keep the others'
 * versions and levels out of its way. The later tests each open a FixedRegistry, set the status
 * and body it answers with before every call, and then check the exception the client throws, the
 * number of requests it sent or the Authorization header it passed. Within a test the order of
 * calls matters: registrations come before reads and deletes, and setsGlobalLevel puts the global
 * level back in finally because later tests run against the same registry.
 */
package com.syratec.dataservices.schemaregistry.client;

import com.sun.net.httpserver.HttpServer;
import com.syratec.dataservices.schemaregistry.api.model.SchemaRequest;
import com.syratec.dataservices.schemaregistry.api.model.SchemaResponse;
import com.syratec.dataservices.schemaregistry.configuration.constants.CompatibilityLevel;
import com.syratec.dataservices.schemaregistry.configuration.constants.SchemaType;
import com.syratec.dataservices.schemaregistry.exceptions.IncompatibleSchemaException;
import com.syratec.dataservices.schemaregistry.exceptions.InvalidCompatibilityLevelException;
import com.syratec.dataservices.schemaregistry.exceptions.InvalidSchemaException;
import com.syratec.dataservices.schemaregistry.exceptions.ReferenceNotFoundException;
import com.syratec.dataservices.schemaregistry.exceptions.SchemaNotFoundException;
import com.syratec.dataservices.schemaregistry.exceptions.SubjectNotFoundException;
import com.syratec.dataservices.schemaregistry.exceptions.VersionNotFoundException;
import com.syratec.dataservices.schemaregistry.standin.StandInSchemaRegistry;
import com.syratec.dataservices.schemaregistry.utils.HashUtils;
import com.syratec.dataservices.tools.http.exceptions.HttpException;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The client's jobs against the stand-in registry, then its error mapping, caching and absence
 * handling against a registry that gives fixed answers.
 */
class SchemaRegistryClientTest {

    static HttpServer registry;
    static SchemaRegistryClient client;

    @BeforeAll
    static void startRegistry(@TempDir Path dir) throws IOException {
        // In properties syntax the escaped equals sign belongs to the value, so key orders maps to
        // "topic=orders", the text getEventGroupMetadata("orders") is expected to return.
        Path metadata = Files.writeString(dir.resolve("metadata.properties"), "orders=topic\\=orders\n");
        // Port 0 is passed, so the real port is read back from the server through url().
        registry = StandInSchemaRegistry.start(0, metadata);
        client = SchemaRegistryClient.newBuilder(url(registry)).build();
    }

    @AfterAll
    static void stopRegistry() {
        // stop(0) closes the server without waiting for exchanges still open.
        registry.stop(0);
    }

    /**
     * Reads the bound port from the server's address rather than the requested one, which matters
     * whenever 0 was asked for.
     */
    static String url(HttpServer server) {
        return "http://localhost:" + server.getAddress().getPort();
    }

    /**
     * Builds an Avro record schema as text; a null eventGroup leaves the property out and fields
     * is pasted raw into the array, so record("X", null, "") gives
     * {"type":"record","name":"X","fields":[]}.
     */
    static SchemaRequest record(String name, String eventGroup, String fields) {
        return new SchemaRequest("{\"type\":\"record\",\"name\":\"" + name + "\","
                + (eventGroup == null ? "" : "\"eventGroup\":\"" + eventGroup + "\",")
                + "\"fields\":[" + fields + "]}", SchemaType.AVRO);
    }

    @Test
    void registersAndReadsSchemaBack() {
        SchemaRequest v1 = record("Order", "orders", "{\"name\":\"id\",\"type\":\"string\"}");
        // The added field has a default, so old and new data stay readable in both directions
        // under whatever level the subject gets.
        SchemaRequest v2 = record("Order", "orders", "{\"name\":\"id\",\"type\":\"string\"},"
                + "{\"name\":\"note\",\"type\":\"string\",\"default\":\"\"}");

        // The returned id is expected to be the SHA-256 hex of the schema text, as checked just
        // below.
        String id = client.registerNewSchemaForSubject("orders-value", v1);
        String id2 = client.registerNewSchemaForSubject("orders-value", v2);

        assertEquals(HashUtils.getSchemaHash(v1.getSchema()), id);
        assertEquals(v1.getSchema(), client.getSchemaById(id));
        // Versions count from 1 in registration order; List.copyOf turns the returned collection
        // into a List so equals compares order as well as items.
        assertEquals(List.of(1, 2), List.copyOf(client.getSubjectVersions("orders-value")));
        assertEquals(new SchemaResponse(id, 1, "orders-value", v1.getSchema()),
                client.getSchemaInfoBySubjectAndVersion("orders-value", "1"));
        // "latest" is expected to resolve to version 2, the one registered last.
        assertEquals(id2, client.getSchemaInfoBySubjectAndVersion("orders-value", "latest").getId());
        assertEquals(v2.getSchema(), client.getSchemaBySubjectAndVersion("orders-value", "2"));
        assertTrue(client.getSubjects().contains("orders-value"));
        assertTrue(client.getEventGroups().contains("orders"));
        // The eventGroup property in the schema links the group and the subject both ways.
        assertEquals("orders", client.getEventGroup("orders-value"));
        assertEquals("orders-value", client.getSubject("orders"));
        assertEquals("topic=orders", client.getEventGroupMetadata("orders"));
        // A group absent from the metadata file is expected to surface as SchemaNotFoundException.
        assertThrows(SchemaNotFoundException.class, () -> client.getEventGroupMetadata("unknown"));
    }

    @Test
    void checksCompatibilityAtTheSubjectsLevel() {
        SchemaRequest text = record("Note", null, "{\"name\":\"text\",\"type\":\"string\"}");
        client.registerNewSchemaForSubject("notes-value", text);
        // The new int field has no default: old readers can ignore it (FORWARD holds), but the new
        // schema cannot fill it from old data (BACKWARD fails).
        SchemaRequest added = record("Note", null, "{\"name\":\"text\",\"type\":\"string\"},"
                + "{\"name\":\"size\",\"type\":\"int\"}");

        assertEquals(CompatibilityLevel.FORWARD,
                client.setSubjectCompatibilityLevel("notes-value", CompatibilityLevel.FORWARD));
        assertEquals(CompatibilityLevel.FORWARD, client.getSubjectCompatibilityLevel("notes-value"));
        // The check here runs against version "1", the only one registered so far.
        assertTrue(client.isCompatible("notes-value", "1", added));

        client.setSubjectCompatibilityLevel("notes-value", CompatibilityLevel.BACKWARD);
        // isCompatible answers false for an incompatible schema, while registration of the same
        // schema throws.
        assertFalse(client.isCompatible("notes-value", "latest", added));
        assertThrows(IncompatibleSchemaException.class, () -> client.registerNewSchemaForSubject("notes-value", added));
    }

    @Test
    void setsGlobalLevel() {
        // finally restores FULL_TRANSITIVE even when an assertion fails, so later tests run under
        // that level and not NONE.
        try {
            assertEquals(CompatibilityLevel.NONE, client.setGlobalCompatibilityLevel(CompatibilityLevel.NONE));
            assertEquals(CompatibilityLevel.NONE, client.getGlobalCompatibilityLevel());
        } finally {
            client.setGlobalCompatibilityLevel(CompatibilityLevel.FULL_TRANSITIVE);
        }
    }

    @Test
    void deletesVersionsAndSubjects() {
        client.registerNewSchemaForSubject("items-value", record("Item", null, "{\"name\":\"a\",\"type\":\"int\"}"));
        // Field b carries a default so that the second version passes the level in force.
        client.registerNewSchemaForSubject("items-value", record("Item", null,
                "{\"name\":\"a\",\"type\":\"int\"},{\"name\":\"b\",\"type\":\"int\",\"default\":0}"));

        // deleteSchemaBySubjectAndVersion gives back the number of the version it removed, here 2.
        assertEquals(2, client.deleteSchemaBySubjectAndVersion("items-value", "2"));
        assertEquals(List.of(1), List.copyOf(client.getSubjectVersions("items-value")));
        client.deleteSubject("items-value");
        assertFalse(client.getSubjects().contains("items-value"));
        // Once the subject is deleted, asking for its versions is expected to throw rather than
        // return an empty list.
        assertThrows(SubjectNotFoundException.class, () -> client.getSubjectVersions("items-value"));
    }

    /**
     * A registry on a free port that gives every request the same answer.
     */
    static class FixedRegistry implements AutoCloseable {
        /**
         * Each registry picks its own free port, so tests that open several of them do not clash.
         */
        final HttpServer server;
        /**
         * Counted with an AtomicInteger because the handler runs on the server's threads while the
         * test thread reads the count.
         */
        final AtomicInteger requests = new AtomicInteger();
        /**
         * volatile for the same reason: the handler writes these fields and the test thread reads
         * them, or the reverse.
         */
        volatile String authorization;
        volatile int status = 200;
        /**
         * Until answer() is called, every request gets status 200 with an empty JSON object.
         */
        volatile String body = "{}";

        FixedRegistry() throws IOException {
            // Binds to loopback on port 0; backlog 0 leaves the queue size to the system default.
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            // The context "/" matches every path, so every endpoint of the client reaches this
            // handler.
            server.createContext("/", exchange -> {
                requests.incrementAndGet();
                // Only the latest request's header is kept; it is null when the request had none.
                authorization = exchange.getRequestHeaders().getFirst("Authorization");
                byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
                // The length sent is the exact byte count, so the client can read the body to its
                // end.
                exchange.sendResponseHeaders(status, bytes.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes);
                }
            });
            server.start();
        }

        /**
         * A new answer applies to the requests that come after it.
         */
        void answer(int status, String body) {
            this.status = status;
            this.body = body;
        }

        @Override
        public void close() {
            server.stop(0);
        }
    }

    @Test
    void buildsWithEveryOptionAndSendsTokenOnlyWithFullOAuth() throws IOException {
        try (FixedRegistry fixed = new FixedRegistry()) {
            // Subject list answer, readable whichever options are set.
            fixed.answer(200, "[\"a\"]");
            SchemaRegistryClient withAuth = SchemaRegistryClient.newBuilder(url(fixed.server))
                    .objectMapper(new com.fasterxml.jackson.databind.ObjectMapper())
                    .cacheMaximumSize(10).cacheExpireAfterWriteMs(1000).cacheExpireAfterAccessMs(1000)
                    .tolerateRegistryAbsence(false)
                    .httpConnectTimeout(2, TimeUnit.SECONDS).httpReadTimeout(Duration.ofSeconds(2))
                    .httpMaxConnectionsPerHost(2).httpPooledConnectionTimeout(Duration.ofSeconds(5)).httpMaxRetries(1)
                    .oAuth("http://localhost/auth", "client-1", "secret")
                    .build();
            assertEquals(List.of("a"), List.copyOf(withAuth.getSubjects()));
            // With every OAuth part given, the request is expected to carry a bearer token.
            assertTrue(fixed.authorization.startsWith("Bearer "));

            // A blank secret (a single space) is expected to make the client send no Authorization
            // header at all.
            SchemaRegistryClient.newBuilder(url(fixed.server)).oAuth("http://localhost/auth", "client-1", " ")
                    .build().getSubjects();
            assertNull(fixed.authorization);
        }
    }

    @Test
    void mapsRegistryErrorCodes() throws IOException {
        // An empty field list is still a valid record, so each call reaches the registry and fails
        // only on the error answer.
        SchemaRequest schema = record("X", null, "");
        // Maps a call name to one client call, so each row of the table below can name the call it
        // makes.
        Map<String, Consumer<SchemaRegistryClient>> calls = Map.of(
                "isCompatible", c -> c.isCompatible("s", "1", schema),
                "setGlobal", c -> c.setGlobalCompatibilityLevel(CompatibilityLevel.FULL),
                "byId", c -> c.getSchemaById("id"),
                "subject", c -> c.getSubject("group"),
                "eventGroup", c -> c.getEventGroup("s"),
                "info", c -> c.getSchemaInfoBySubjectAndVersion("s", "1"),
                "text", c -> c.getSchemaBySubjectAndVersion("s", "1"),
                "register", c -> c.registerNewSchemaForSubject("s", schema),
                "metadata", c -> c.getEventGroupMetadata("group"));
        // Each row gives a call name, the status to answer with, the error code in the body and
        // the exception expected; the same code can map differently per call, as 42202 gives
        // ReferenceNotFoundException for "text" but HttpException for "register".
        Object[][] cases = {
                {"eventGroup", 404, "SCMRGSTR-40401", SubjectNotFoundException.class},
                {"info", 404, "SCMRGSTR-40402", VersionNotFoundException.class},
                {"byId", 404, "SCMRGSTR-40403", SchemaNotFoundException.class},
                {"subject", 404, "SCMRGSTR-40404", SubjectNotFoundException.class},
                {"isCompatible", 422, "SCMRGSTR-42201", InvalidSchemaException.class},
                {"text", 422, "SCMRGSTR-42202", ReferenceNotFoundException.class},
                {"setGlobal", 422, "SCMRGSTR-42203", InvalidCompatibilityLevelException.class},
                {"register", 409, "SCMRGSTR-40999", IncompatibleSchemaException.class},
                {"register", 422, "SCMRGSTR-42201", InvalidSchemaException.class},
                {"register", 422, "SCMRGSTR-42202", HttpException.class},
                {"metadata", 404, "SCMRGSTR-40499", SchemaNotFoundException.class},
                {"byId", 500, "SCMRGSTR-50000", HttpException.class},
        };
        try (FixedRegistry fixed = new FixedRegistry()) {
            SchemaRegistryClient fixedClient = SchemaRegistryClient.newBuilder(url(fixed.server)).build();
            for (Object[] c : cases) {
                // The body has the HttpError shape: a code, a message and a details list that
                // repeats the code.
                fixed.answer((int) c[1], "{\"code\":\"" + c[2] + "\",\"message\":\"m\","
                        + "\"details\":[{\"code\":\"" + c[2] + "\",\"message\":\"m\"}]}");
                // The cast is unchecked; the third argument puts the error code into the failure
                // message so a failing row can be found.
                assertThrows((Class<? extends Throwable>) c[3], () -> calls.get(c[0]).accept(fixedClient), c[2].toString());
            }
            // A 503 still carrying code 40401 gives SubjectNotFoundException, so the code in the
            // body, not the status alone, picks the exception.
            fixed.answer(503, "{\"code\":\"SCMRGSTR-40401\",\"message\":\"gone\",\"details\":[]}");
            assertThrows(SubjectNotFoundException.class, () -> fixedClient.getEventGroup("s"));
            // A body that is not JSON cannot be read as an HttpError, yet the client is expected
            // to throw HttpException carrying the 502 status.
            fixed.answer(502, "not json");
            assertEquals(502, assertThrows(HttpException.class, () -> fixedClient.getEventGroup("s")).getStatus());
        }
    }

    @Test
    void cachesByIdAndByRegisteredTextButNotLatest() throws IOException {
        try (FixedRegistry fixed = new FixedRegistry()) {
            SchemaRegistryClient fixedClient = SchemaRegistryClient.newBuilder(url(fixed.server)).build();
            fixed.answer(200, "{\"schema\":\"s\"}");
            // Two reads of id 1 are expected to send one request, the second read being served
            // from the cache.
            fixedClient.getSchemaById("1");
            assertEquals("s", fixedClient.getSchemaById("1"));
            assertEquals(1, fixed.requests.get());

            fixed.answer(200, "{\"id\":\"1\",\"version\":1,\"subject\":\"a\",\"schema\":\"s\"}");
            // Reads of "latest" are not cached, since the version it stands for can change: both
            // calls reach the registry, making 3.
            fixedClient.getSchemaInfoBySubjectAndVersion("a", "latest");
            fixedClient.getSchemaInfoBySubjectAndVersion("a", "latest");
            assertEquals(3, fixed.requests.get());

            fixed.answer(200, "{\"id\":\"1\"}");
            SchemaRequest schema = record("X", null, "");
            // Registering the same text for a different subject sends a new request, while
            // repeating subject a does not, so the count goes 3 to 4 to 5 and stays.
            fixedClient.registerNewSchemaForSubject("a", schema);
            fixedClient.registerNewSchemaForSubject("b", schema);
            fixedClient.registerNewSchemaForSubject("a", schema);
            assertEquals(5, fixed.requests.get());
        }
    }

    @Test
    void registrationFallsBackToHashOnlyWhenAbsenceIsTolerated() throws IOException {
        String nobody;
        // The socket is closed right after its port is read, so nothing listens there and
        // connections are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            nobody = "http://localhost:" + socket.getLocalPort();
        }
        SchemaRequest schema = record("X", null, "");
        // Built without the option, the client is expected to tolerate an absent registry.
        SchemaRegistryClient tolerant = SchemaRegistryClient.newBuilder(nobody).build();
        SchemaRegistryClient strict = SchemaRegistryClient.newBuilder(nobody).tolerateRegistryAbsence(false).build();

        // With the registry unreachable, registration falls back to the hash of the schema text,
        // the same id a live registry gives.
        assertEquals(HashUtils.getSchemaHash(schema.getSchema()), tolerant.registerNewSchemaForSubject("s", schema));
        // Tolerance covers only some calls: listing subjects still throws UncheckedIOException.
        assertThrows(UncheckedIOException.class, () -> tolerant.getSubjects());
        // With tolerance turned off, the same registration throws instead of falling back.
        assertThrows(UncheckedIOException.class, () -> strict.registerNewSchemaForSubject("s", schema));
    }
}
