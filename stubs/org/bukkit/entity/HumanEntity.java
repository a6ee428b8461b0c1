// Stand-in for Bukkit's HumanEntity: what a menu knows of its viewers.
package org.bukkit.entity;

public interface HumanEntity
{

	String getName();
}
