// Stand-in for Bukkit's Material: the items Core names and the ids of its default config.
package org.bukkit;

public enum Material
{
	STONE(1), SMOOTH_BRICK(98), IRON_FENCE(101), REDSTONE_BLOCK(152), STAINED_GLASS_PANE(160), COAL_BLOCK(173), PAPER(339);

	private final int id;

	Material(int id)
	{
		this.id = id;
	}

	public static Material getMaterial(int id)
	{
		for (Material material : values())
		{
			if (material.id == id)
			{
				return material;
			}
		}
		return null;
	}
}
