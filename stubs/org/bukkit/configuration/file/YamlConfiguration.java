// Stand-in for Bukkit's YamlConfiguration: loads a FileConfiguration from a YAML file.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends FileConfiguration
{

	private YamlConfiguration(Map<String, Object> values)
	{
		super(values);
	}

	/**
	 * Empty when the file is missing or empty.
	 */
	public static YamlConfiguration loadConfiguration(File file)
	{
		Object loaded = null;
		if (file.isFile())
		{
			try
			{
				loaded = new Yaml().load(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
			} catch (IOException e)
			{
				throw new UncheckedIOException(e);
			}
		}
		return new YamlConfiguration(section(loaded));
	}

	/**
	 * A copy of a loaded map with every key as a string (a rank named 1 is the key "1").
	 */
	private static Map<String, Object> section(Object loaded)
	{
		Map<String, Object> values = new LinkedHashMap<String, Object>();
		if (loaded instanceof Map)
		{
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) loaded).entrySet())
			{
				Object value = entry.getValue();
				values.put(String.valueOf(entry.getKey()), value instanceof Map ? section(value) : value);
			}
		}
		return values;
	}
}
