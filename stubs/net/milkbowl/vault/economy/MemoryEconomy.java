// Stand-in economy plug-in: balances kept in memory, starting at 0.
package net.milkbowl.vault.economy;

import java.util.HashMap;
import java.util.Map;

public class MemoryEconomy implements Economy
{

	private final Map<String, Double> balances = new HashMap<String, Double>();

	public double getBalance(String player)
	{
		return balances.getOrDefault(player, 0.0);
	}

	/**
	 * Refuses to take more than the player has.
	 */
	public boolean withdrawPlayer(String player, double amount)
	{
		if (getBalance(player) < amount)
		{
			return false;
		}
		balances.put(player, getBalance(player) - amount);
		return true;
	}

	public boolean depositPlayer(String player, double amount)
	{
		balances.put(player, getBalance(player) + amount);
		return true;
	}
}
