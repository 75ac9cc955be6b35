/*
 * Reads config.json from the classpath as UTF-8 and binds it with Gson into a new ConfigureEntity
 * on each call, with no caching between calls.
 */
package cool.taomu.framework.configure;

import com.google.gson.Gson;

import cool.taomu.framework.configure.entity.ConfigureEntity;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

import org.eclipse.xtext.xbase.lib.Exceptions;

/**
 * Loads config.json from the classpath, anew on every call.
 */
public class ConfigureManage {

    public static ConfigureEntity loadConfig() {
        try (Reader reader = new InputStreamReader(
                ConfigureManage.class.getClassLoader().getResourceAsStream("config.json"), StandardCharsets.UTF_8)) {
            return new Gson().fromJson(reader, ConfigureEntity.class);
        } catch (Throwable e) {
            // A missing config.json makes the reader constructor throw NullPointerException; that
            // and any read or parse error are rethrown unchanged.
            throw Exceptions.sneakyThrow(e);
        }
    }
}
