// Stand-in for the platform's cache factory: the temp file cache writes to a temporary folder and answers a file URL.
package kd.bos.cache;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;

public class CacheFactory {
    public static CacheFactory getCommonCacheFactory() {
        return new CacheFactory();
    }

    public TempFileCache getTempFileCache() {
        return new TempFileCache();
    }

    public static class TempFileCache {
        public String saveAsUrl(String name, byte[] data, int timeout) {
            try {
                Path file = Files.createTempDirectory("kd-tempfile").resolve(name);
                Files.write(file, data);
                return file.toUri().toString();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }
}
