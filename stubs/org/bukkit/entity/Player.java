// Stand-in for Bukkit's Player: a player typing at the stand-in console.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;

public class Player implements HumanEntity, CommandSender
{

	private final String name;

	/**
	 * Lower-cased permissions that plugin.yml gives every player (default: true).
	 */
	private final Set<String> defaults;

	private final List<String> messages = new ArrayList<String>();

	private boolean op;

	private Inventory open;

	public Player(String name, Set<String> defaults)
	{
		this.name = name;
		this.defaults = defaults;
	}

	public String getName()
	{
		return name;
	}

	public void sendMessage(String message)
	{
		System.out.println("[" + name + "] " + message);
		messages.add(message);
	}

	public List<String> getMessages()
	{
		return messages;
	}

	public boolean hasPermission(String permission)
	{
		return op || defaults.contains(permission.toLowerCase());
	}

	public void setOp(boolean op)
	{
		this.op = op;
	}

	public Inventory getOpenInventory()
	{
		return open;
	}

	public void openInventory(Inventory inventory)
	{
		closeInventory();
		inventory.getViewers().add(this);
		open = inventory;
		System.out.println("[" + name + "] opens " + inventory);
	}

	/**
	 * Fires InventoryCloseEvent for the open inventory, as opening another one does too.
	 */
	public void closeInventory()
	{
		if (open != null)
		{
			Bukkit.getPluginManager().callEvent(new InventoryCloseEvent(this, open));
			open.getViewers().remove(this);
		}
		open = null;
	}
}
