// Stand-in for Bukkit's Inventory: a titled menu of slots that players view.
package org.bukkit.inventory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bukkit.entity.HumanEntity;

public class Inventory
{

	private final String title;

	private ItemStack[] items;

	private final List<HumanEntity> viewers = new ArrayList<HumanEntity>();

	public Inventory(int size, String title)
	{
		this.items = new ItemStack[size];
		this.title = title;
	}

	public String getName()
	{
		return title;
	}

	public int getSize()
	{
		return items.length;
	}

	public ItemStack getItem(int slot)
	{
		return items[slot];
	}

	public void setItem(int slot, ItemStack item)
	{
		items[slot] = item;
	}

	public ItemStack[] getContents()
	{
		return items.clone();
	}

	public void setContents(ItemStack[] items)
	{
		// Cuts a longer array to size; Bukkit rejects arrays longer than the inventory.
		this.items = Arrays.copyOf(items, this.items.length);
	}

	public List<HumanEntity> getViewers()
	{
		return viewers;
	}

	public String toString()
	{
		StringBuilder text = new StringBuilder(title + " (" + items.length + " slots)");
		for (int slot = 0; slot < items.length; slot++)
		{
			if (items[slot] != null)
			{
				text.append("\n  ").append(slot).append(": ").append(items[slot]);
			}
		}
		return text.toString();
	}
}
