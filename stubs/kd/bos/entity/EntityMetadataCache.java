// Stand-in of the host platform API: entity metadata, read from metadata/entities.properties.
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String name) {
        // This stub reads and parses the properties file again on every call and caches nothing
        // between calls.
        Properties entities = new Properties();
        try (InputStreamReader in = new InputStreamReader(
                EntityMetadataCache.class.getResourceAsStream("/metadata/entities.properties"), StandardCharsets.UTF_8)) {
            entities.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return new MainEntityType(entities.getProperty(name).split(","));
    }
}
