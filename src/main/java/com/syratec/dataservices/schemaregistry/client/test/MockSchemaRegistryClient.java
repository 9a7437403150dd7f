/*
 * Carries out the registry client's operations on in-memory maps, so code using the client can run
 * without a server. Schema texts live in one map keyed by schema id and subjects in another, while
 * a third map holds references that tie a subject to a schema id at a version number. Registration
 * creates a subject on first use, reuses an existing schema text or stores a new one, and checks
 * compatibility against the subject's earlier versions before appending the next version. Lookups
 * and deletes resolve versions through a version-sorted snapshot of the subject's references.
 * Public methods that read or change references are synchronized on the instance, and the rest
 * rely on the concurrent maps and the atomic global level.
 */
package com.syratec.dataservices.schemaregistry.client.test;

import com.syratec.dataservices.schemaregistry.api.model.SchemaRequest;
import com.syratec.dataservices.schemaregistry.api.model.SchemaResponse;
import com.syratec.dataservices.schemaregistry.client.SchemaRegistryClient;
import com.syratec.dataservices.schemaregistry.compatibility.CompatibilityValidators;
import com.syratec.dataservices.schemaregistry.configuration.constants.CompatibilityLevel;
import com.syratec.dataservices.schemaregistry.configuration.constants.SchemaType;
import com.syratec.dataservices.schemaregistry.exceptions.EventGroupAlreadyExistsException;
import com.syratec.dataservices.schemaregistry.exceptions.EventGroupNotFoundException;
import com.syratec.dataservices.schemaregistry.exceptions.IncompatibleSchemaException;
import com.syratec.dataservices.schemaregistry.exceptions.ReferenceNotFoundException;
import com.syratec.dataservices.schemaregistry.exceptions.SchemaNotFoundException;
import com.syratec.dataservices.schemaregistry.exceptions.SubjectNotFoundException;
import com.syratec.dataservices.schemaregistry.exceptions.VersionNotFoundException;
import com.syratec.dataservices.schemaregistry.utils.Five9EventUtils;
import com.syratec.dataservices.schemaregistry.utils.HashUtils;

import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;

@Slf4j
public class MockSchemaRegistryClient extends SchemaRegistryClient {

    /**
     * Starting global level; each new subject copies whatever the global level is at the moment it
     * is created.
     */
    final static CompatibilityLevel DEFAULT_COMPATIBILITY_LEVEL = CompatibilityLevel.FULL_TRANSITIVE;

    final AtomicReference<CompatibilityLevel> globalCompatibilityLevel = new AtomicReference<>(
            DEFAULT_COMPATIBILITY_LEVEL);

    /**
     * Maps schema id to schema text and is shared by all subjects, so the same text registered
     * under two subjects is stored once.
     */
    final Map<String, String> schemaEntities = new ConcurrentHashMap<>();

    final Map<String, MockSubjectEntity> subjectEntities = new ConcurrentHashMap<>();

    /**
     * Maps a key taken from referenceCounter to a subject/schema/version link; keys are not reused
     * because the counter only grows.
     */
    final Map<Long, MockSubjectToSchemaReferenceEntity> referenceEntities = new ConcurrentHashMap<>();

    final AtomicInteger schemaCounter = new AtomicInteger(1);

    final AtomicLong referenceCounter = new AtomicLong(1);

    /**
     * Passes nulls and false to the parent constructor; the overrides below either work on this
     * class's maps or throw.
     */
    public MockSchemaRegistryClient() {
        super(null, null, null, null, null, false);
    }

    /**
     * Checks the request against only the single version named by versionId, by handing the
     * validator a one-entry map. A missing version throws from the lookup. A request type that
     * differs from the subject's type throws IncompatibleSchemaException instead of returning
     * false. The subject's own level and the request's type choose the validator.
     */
    @Override
    public synchronized boolean isCompatible(String subject, String versionId, SchemaRequest schemaRequest) {
        SchemaResponse schemaToTestAgainst = getSchemaInfoBySubjectAndVersion(subject, versionId);

        Map<Integer, String> testAgainst = new HashMap<>();
        testAgainst.put(schemaToTestAgainst.getVersion(), schemaToTestAgainst.getSchema());

        MockSubjectEntity subjectEntity = getSubjectEntity(subject);

        if (!subjectEntity.getType().equals(schemaRequest.getType())) {
            log.error("Subject schema type " + subjectEntity.getType() + " is not equal to " + schemaRequest.getType());
            throw new IncompatibleSchemaException();
        }

        return CompatibilityValidators.get(subjectEntity.getCompatibilityLevel(), schemaRequest.getType())
                .isCompatible(schemaRequest.getSchema(), testAgainst);
    }

    /**
     * Affects only subjects created afterwards, because existing subjects keep the level they
     * copied when they were created.
     */
    @Override
    public CompatibilityLevel setGlobalCompatibilityLevel(CompatibilityLevel compatibilityLevel) {
        this.globalCompatibilityLevel.set(compatibilityLevel);
        return this.globalCompatibilityLevel.get();
    }

    @Override
    public CompatibilityLevel getGlobalCompatibilityLevel() {
        return this.globalCompatibilityLevel.get();
    }

    /**
     * Throws SubjectNotFoundException for an unknown subject; the returned level is read back from
     * the entity that was just updated.
     */
    @Override
    public CompatibilityLevel setSubjectCompatibilityLevel(String subject, CompatibilityLevel compatibilityLevel) {
        getSubjectEntity(subject).setCompatibilityLevel(compatibilityLevel);
        return getSubjectEntity(subject).getCompatibilityLevel();
    }

    @Override
    public CompatibilityLevel getSubjectCompatibilityLevel(String subject) {
        return getSubjectEntity(subject).getCompatibilityLevel();
    }

    /**
     * Throws SchemaNotFoundException when no text is stored under the id.
     */
    @Override
    public String getSchemaById(String id) {
        return Optional.ofNullable(schemaEntities.get(id)).orElseThrow(() -> new SchemaNotFoundException(id));
    }

    /**
     * Yields one name per subject that has an event group and skips subjects registered without
     * one.
     */
    @Override
    public Collection<String> getEventGroups() {
        return subjectEntities.values().stream()
                .map(MockSubjectEntity::getEventGroup)
                .filter(Objects::nonNull)
                .collect(Collectors.toList());
    }

    /**
     * Scans subjects in map order and returns the first whose event group equals the argument;
     * eventGroup must not be null, because equals is called on it.
     */
    @Override
    public String getSubject(String eventGroup) {
        for (Map.Entry<String, MockSubjectEntity> entry : subjectEntities.entrySet()) {
            if (eventGroup.equals(entry.getValue().getEventGroup())) {
                return entry.getKey();
            }
        }
        throw new EventGroupNotFoundException(eventGroup);
    }

    /**
     * Returns the map's live key view, so later registrations and deletions show through it.
     */
    @Override
    public Collection<String> getSubjects() {
        return subjectEntities.keySet();
    }

    /**
     * May return null for a subject registered without an event group; only an unknown subject
     * throws.
     */
    @Override
    public String getEventGroup(String subject) {
        MockSubjectEntity mockSubjectEntity = subjectEntities.get(subject);
        if (mockSubjectEntity == null) {
            throw new SubjectNotFoundException(subject);
        }
        return mockSubjectEntity.getEventGroup();
    }

    /**
     * The versions come from a freshly built TreeMap, so they are in ascending order and do not
     * change after return. An unknown subject throws SubjectNotFoundException.
     */
    @Override
    public synchronized Collection<Integer> getSubjectVersions(String subjectId) {
        return readAllReferencesBySubject(subjectId).keySet();
    }

    /**
     * Resolves versionId to a number and then to the subject's reference at that number. Any
     * failure inside the try becomes ReferenceNotFoundException: "latest" on a subject with no
     * versions (lastKey throws), non-numeric text, or a number with no reference. With versions
     * {1, 2, 3}, "LATEST" gives 3 and "5" throws.
     */
    @Override
    public synchronized SchemaResponse getSchemaInfoBySubjectAndVersion(final String subjectId, String versionId) {
        Objects.requireNonNull(getSubjectEntity(subjectId));

        MockSubjectToSchemaReferenceEntity reference;
        TreeMap<Integer, MockSubjectToSchemaReferenceEntity> references = readAllReferencesBySubject(subjectId);
        try {
            int version;
            if ("latest".equalsIgnoreCase(versionId)) {
                version = references.lastKey();
            } else {
                version = Integer.parseInt(versionId);
            }
            reference = Objects.requireNonNull(references.get(version));
        } catch (Exception e) {
            throw new ReferenceNotFoundException(subjectId, versionId);
        }
        // The text lookup runs outside the try, so a missing schema text surfaces as
        // SchemaNotFoundException.
        return new SchemaResponse(
                reference.getSchemaId(),
                reference.getVersion(),
                subjectId,
                getSchemaById(reference.getSchemaId())
        );
    }

    @Override
    public synchronized String getSchemaBySubjectAndVersion(String subjectId, String versionId) {
        return getSchemaInfoBySubjectAndVersion(subjectId, versionId).getSchema();
    }

    /**
     * Returns the schema id the subject references for this text. Registering text that the
     * subject already has returns the existing id without adding a version.
     */
    @Override
    public synchronized String registerNewSchemaForSubject(String subjectId, SchemaRequest request) {
        MockSubjectEntity subjectEntity = subjectEntities.get(subjectId);
        // A new subject takes the event group derived from the request, the request's type and the
        // current global level. It is stored before any compatibility check runs, so it stays if a
        // later step throws.
        if (subjectEntity == null) {
            String eventGroup = Five9EventUtils.getEventGroupOfValidFive9Event(request);
            // Rejects a new subject whose derived event group is already held by another subject;
            // a null group skips this check.
            if (eventGroup!=null && subjectEntities.values().stream()
                    .anyMatch(mockSubjectEntity -> eventGroup.equals(mockSubjectEntity.getEventGroup()))) {
                throw new EventGroupAlreadyExistsException(eventGroup);
            }
            subjectEntity = new MockSubjectEntity();
            subjectEntity.setEventGroup(eventGroup);
            subjectEntity.setType(request.getType());
            subjectEntity.setCompatibilityLevel(globalCompatibilityLevel.get());
            subjectEntities.put(subjectId, subjectEntity);
        }

        // Texts are matched by exact string equality, so texts that differ only in whitespace get
        // separate ids.
        Optional<Map.Entry<String, String>> schemaEntry = schemaEntities.entrySet().stream()
                .filter(mockSchemaEntity -> mockSchemaEntity.getValue().equals(request.getSchema()))
                .findFirst();
        if (schemaEntry.isPresent()) {
            TreeMap<Integer, MockSubjectToSchemaReferenceEntity> references = readAllReferencesBySubject(subjectId);
            // Looks for a version of this subject that already points at the matching schema id.
            Optional<MockSubjectToSchemaReferenceEntity> referenceEntity = references.values()
                    .stream()
                    .filter(entity -> entity.getSchemaId().equals(schemaEntry.get().getKey()))
                    .findFirst();

            if (referenceEntity.isPresent()) {
                // There's actually nothing to do here
                return referenceEntity.get().getSchemaId();
            }

            // The baseline is every stored version of the subject, and the subject's stored type
            // picks the validator, so the request's own type is not compared here.
            CompatibilityValidators.get(subjectEntity.getCompatibilityLevel(), subjectEntity.getType()).isCompatible(
                    request.getSchema(), getSubjectSchemas(subjectId));

            MockSubjectToSchemaReferenceEntity newReferenceEntity = new MockSubjectToSchemaReferenceEntity();
            newReferenceEntity.setSchemaId(schemaEntry.get().getKey());
            // The next version is the highest existing one plus one, not the count. With versions
            // {1, 3} the next is 4, and with none it is 1.
            newReferenceEntity.setVersion((references.isEmpty() ? 0 : references.lastKey()) + 1);
            newReferenceEntity.setSubjectId(subjectId);
            referenceEntities.put(referenceCounter.getAndIncrement(), newReferenceEntity);

            return newReferenceEntity.getSchemaId();
        }

        // A new text is checked against all existing versions in the same way before its hash
        // becomes its id.
        CompatibilityValidators.get(subjectEntity.getCompatibilityLevel(), subjectEntity.getType()).isCompatible(
                request.getSchema(), getSubjectSchemas(subjectId));

        String newSchemaId = HashUtils.getSchemaHash(request.getSchema());
        // put replaces any text already stored under the same id.
        schemaEntities.put(newSchemaId, request.getSchema());

        TreeMap<Integer, MockSubjectToSchemaReferenceEntity> knownVersions = readAllReferencesBySubject(subjectId);
        MockSubjectToSchemaReferenceEntity newReferenceEntity = new MockSubjectToSchemaReferenceEntity();
        newReferenceEntity.setSchemaId(newSchemaId);
        newReferenceEntity.setVersion((knownVersions.isEmpty() ? 0 : knownVersions.lastKey()) + 1);
        newReferenceEntity.setSubjectId(subjectId);
        referenceEntities.put(referenceCounter.getAndIncrement(), newReferenceEntity);

        return newReferenceEntity.getSchemaId();
    }

    /**
     * Removes all of the subject's references and the subject itself, but leaves the schema texts,
     * so their ids still resolve through getSchemaById. Returns 0 when the subject had no
     * references, and otherwise the largest referenceEntities key among those removed.
     * Math.toIntExact throws ArithmeticException if that key is beyond the int range.
     */
    @Override
    public synchronized int deleteSubject(String subjectId) {
        Objects.requireNonNull(getSubjectEntity(subjectId));

        List<Long> referenceIds = referenceEntities.entrySet().stream()
                .filter(entry -> entry.getValue().getSubjectId().equals(subjectId))
                .map(Map.Entry::getKey)
                .collect(Collectors.toList());

        if (referenceIds.isEmpty()) {
            subjectEntities.remove(subjectId);
            return 0;
        }

        long resultVersion = referenceIds.stream().max(Comparator.naturalOrder()).orElse(0L);

        referenceIds.forEach(referenceEntities::remove);
        subjectEntities.remove(subjectId);

        return Math.toIntExact(resultVersion);
    }

    /**
     * Resolves versionId as getSchemaInfoBySubjectAndVersion does, but raises
     * VersionNotFoundException. It then finds the stored key by comparing whole references with
     * Lombok's equals. An absent version makes knownReferences.get return null, which matches
     * nothing and throws. Returns the resolved number, and the subject and text remain even after
     * the last version goes. Deleting the highest version lets the next registration reuse that
     * number.
     */
    @Override
    public synchronized int deleteSchemaBySubjectAndVersion(String subjectId, String versionId) {
        Objects.requireNonNull(getSubjectEntity(subjectId));
        TreeMap<Integer, MockSubjectToSchemaReferenceEntity> knownReferences = readAllReferencesBySubject(subjectId);
        int version;
        try {
            if ("latest".equalsIgnoreCase(versionId)) {
                version = knownReferences.lastKey();
            } else {
                version = Integer.parseInt(versionId);
            }
        } catch (Exception e) {
            throw new VersionNotFoundException(subjectId, versionId);
        }
        Long referenceIdToDelete = referenceEntities.entrySet().stream()
                .filter(entry -> entry.getValue().equals(knownReferences.get(version)))
                .map(Map.Entry::getKey)
                .findFirst()
                .orElseThrow(() -> new VersionNotFoundException(subjectId, versionId));
        referenceEntities.remove(referenceIdToDelete);
        return version;
    }

    /**
     * Always throws UnsupportedOperationException, because this class keeps no metadata in memory.
     */
    @Override
    public String getEventGroupMetadata(String eventGroup) {
        throw new UnsupportedOperationException(
                "Requires connection to actual Schema Registry and Datastore"
        );
    }

    /**
     * Wraps the id in Optional before the lookup because ConcurrentHashMap.get rejects null keys.
     * A null id and an unknown id both end in SubjectNotFoundException.
     */
    private MockSubjectEntity getSubjectEntity(String subjectId) {
        return Optional.ofNullable(subjectId)
                .map(subjectEntities::get)
                .orElseThrow(() -> new SubjectNotFoundException(subjectId));
    }

    /**
     * Builds a version-sorted snapshot of one subject's references by scanning every reference, so
     * lastKey is the highest version. If two references share a version, the first one met is
     * kept. Throws SubjectNotFoundException for an unknown subject.
     */
    private TreeMap<Integer, MockSubjectToSchemaReferenceEntity> readAllReferencesBySubject(String subjectId) {
        Objects.requireNonNull(getSubjectEntity(subjectId));

        return referenceEntities.values()
                .stream()
                .filter(entity -> entity.getSubjectId().equals(subjectId))
                .collect(
                        Collectors.toMap(
                                MockSubjectToSchemaReferenceEntity::getVersion,
                                Function.identity(),
                                (v1, v2) -> v1,
                                TreeMap::new
                        )
                );
    }

    /**
     * Maps each version of the subject to its schema text, which is the baseline form the
     * compatibility validators take. A version whose text is missing throws
     * SchemaNotFoundException.
     */
    private Map<Integer, String> getSubjectSchemas(String subjectId) {
        Map<Integer, String> result = new HashMap<>();
        for (Map.Entry<Integer, MockSubjectToSchemaReferenceEntity> entry :
                readAllReferencesBySubject(subjectId).entrySet()) {
            result.put(entry.getKey(), getSchemaById(entry.getValue().getSchemaId()));
        }
        return result;
    }

    /**
     * Holds per-subject state, with accessors and value equality generated by Lombok. The type is
     * AVRO when the entity is built with the no-args constructor, and eventGroup may stay null.
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    static class MockSubjectEntity {
        private String eventGroup;
        private SchemaType type = SchemaType.AVRO;
        private CompatibilityLevel compatibilityLevel;
    }

    /**
     * Links a subject to a schema id at a version. deleteSchemaBySubjectAndVersion relies on
     * Lombok's field-by-field equals to find the map key of a reference.
     */
    @Data
    @NoArgsConstructor
    @AllArgsConstructor
    static class MockSubjectToSchemaReferenceEntity {
        private String subjectId;
        private String schemaId;
        private Integer version;
    }
}
