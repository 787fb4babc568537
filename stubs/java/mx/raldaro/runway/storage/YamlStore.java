// Stand-in for the host platform's YamlStore: reads and writes YAML documents through Jackson.
package mx.raldaro.runway.storage;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Optional;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

public class YamlStore {

    private final ObjectMapper mapper = new ObjectMapper(new YAMLFactory());

    /** The document at {@code file}, or empty when there is no file. */
    public <T> Optional<T> read(Path file, Class<T> type) throws IOException {
        if (!Files.exists(file)) {
            return Optional.empty();
        }
        return Optional.ofNullable(mapper.readValue(file.toFile(), type));
    }

    /** Writes {@code value} to {@code file} through a temporary file, so a reader never sees half. */
    public void write(Path file, Object value) throws IOException {
        Files.createDirectories(file.toAbsolutePath().getParent());
        Path tmp = file.resolveSibling(file.getFileName() + ".tmp");
        mapper.writeValue(tmp.toFile(), value);
        Files.move(tmp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
    }
}
