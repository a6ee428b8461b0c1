// Stand-in for Vault's Economy API: the calls Core makes on the economy provider.
package net.milkbowl.vault.economy;

public interface Economy
{

	double getBalance(String player);

	boolean withdrawPlayer(String player, double amount);

	boolean depositPlayer(String player, double amount);
}
