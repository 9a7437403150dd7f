package com.syratec.dataservices.schemaregistry.compatibility;

import com.syratec.dataservices.schemaregistry.configuration.constants.CompatibilityLevel;
import com.syratec.dataservices.schemaregistry.configuration.constants.SchemaType;
import com.syratec.dataservices.schemaregistry.exceptions.IncompatibleSchemaException;
import com.syratec.dataservices.schemaregistry.exceptions.InvalidSchemaException;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.avro.AvroRuntimeException;
import org.apache.avro.Schema;
import org.apache.avro.SchemaValidationException;
import org.apache.avro.SchemaValidator;
import org.apache.avro.SchemaValidatorBuilder;

/**
 * Compatibility rules of the AVRO schemas: BACKWARD means the new schema can read the data of the
 * old ones, FORWARD that the old ones can read the new one's data, FULL both. Plain levels check
 * the highest version only, _TRANSITIVE levels every version; NONE checks nothing.
 */
public final class CompatibilityValidators {

    private CompatibilityValidators() {
    }

    public interface Validator {
        /**
         * @param schema - schema text to check.
         * @param versionToSchema - the subject's schema texts by version.
         * @return true; an incompatible schema throws IncompatibleSchemaException, an unparsable one
         * InvalidSchemaException.
         */
        boolean isCompatible(String schema, Map<Integer, String> versionToSchema);
    }

    public static Validator get(CompatibilityLevel level, SchemaType type) {
        SchemaValidator validator = avroValidator(level);
        return (schema, versionToSchema) -> {
            Schema toValidate = parse(schema);
            if (validator != null) {
                // Avro reads the list as most recent first.
                List<Schema> existing = versionToSchema.entrySet().stream()
                        .sorted(Map.Entry.<Integer, String>comparingByKey(Comparator.reverseOrder()))
                        .map(entry -> parse(entry.getValue()))
                        .collect(Collectors.toList());
                try {
                    validator.validate(toValidate, existing);
                } catch (SchemaValidationException e) {
                    throw new IncompatibleSchemaException();
                }
            }
            return true;
        };
    }

    private static SchemaValidator avroValidator(CompatibilityLevel level) {
        SchemaValidatorBuilder builder = new SchemaValidatorBuilder();
        switch (level) {
            case BACKWARD: return builder.canReadStrategy().validateLatest();
            case BACKWARD_TRANSITIVE: return builder.canReadStrategy().validateAll();
            case FORWARD: return builder.canBeReadStrategy().validateLatest();
            case FORWARD_TRANSITIVE: return builder.canBeReadStrategy().validateAll();
            case FULL: return builder.mutualReadStrategy().validateLatest();
            case FULL_TRANSITIVE: return builder.mutualReadStrategy().validateAll();
            default: return null;
        }
    }

    private static Schema parse(String schema) {
        try {
            return new Schema.Parser().parse(schema);
        } catch (AvroRuntimeException e) {
            throw new InvalidSchemaException();
        }
    }
}
