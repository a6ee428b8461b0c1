// Stand-in for Bukkit's static access to the running server.
package org.bukkit;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.plugin.PluginManager;

public class Bukkit
{

	static Server server;

	public static Server getServer()
	{
		return server;
	}

	public static PluginManager getPluginManager()
	{
		return server.getPluginManager();
	}

	public static CommandSender getConsoleSender()
	{
		return server.getConsoleSender();
	}

	public static Player getPlayer(String name)
	{
		return server.getPlayer(name);
	}

	/**
	 * The owner is ignored here; Bukkit records it as the inventory's holder.
	 */
	public static Inventory createInventory(Object owner, int size, String title)
	{
		return new Inventory(size, title);
	}
}
