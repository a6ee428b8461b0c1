// Stand-in for Bukkit's JavaPlugin: a plug-in's data folder, config.yml, commands and enabled state.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;

public class JavaPlugin
{

	// Set before the subclass's own fields, which may read the data folder.
	private final Server server = Bukkit.getServer();

	private final File dataFolder = server.getPluginFolder();

	private FileConfiguration config;

	private boolean enabled;

	public void onEnable()
	{
	}

	public File getDataFolder()
	{
		return dataFolder;
	}

	public FileConfiguration getConfig()
	{
		if (config == null)
		{
			reloadConfig();
		}
		return config;
	}

	public void reloadConfig()
	{
		config = YamlConfiguration.loadConfiguration(new File(dataFolder, "config.yml"));
	}

	public void saveConfig()
	{
		try
		{
			getConfig().save(new File(dataFolder, "config.yml"));
		} catch (IOException e)
		{
			e.printStackTrace();
		}
	}

	public Command getCommand(String name)
	{
		return server.getPluginCommand(name);
	}

	public Server getServer()
	{
		return server;
	}

	public boolean isEnabled()
	{
		return enabled;
	}

	/**
	 * Enabling runs onEnable.
	 */
	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
		if (enabled)
		{
			onEnable();
		}
	}
}
