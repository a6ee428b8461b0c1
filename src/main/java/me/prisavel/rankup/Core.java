/*
 * Runs a rank ladder on a Bukkit server. The "Ranks" section of config.yml maps rank names to
 * costs, and its key order is the ladder order. A separate ranks.yml stores each player's current
 * rank and the list of ranks they have passed. /rankup finds the player's stored rank and gets the
 * following key from getNextRank. It withdraws that rank's cost through the Vault economy found by
 * setupEconomy, runs the configured console commands and saves ranks.yml. /ranks reloads the
 * config, resets a named player, or shows the ladder either as chat lines or in one of two shared
 * menus built in onEnable. The click and close listeners guard those menus and prune the
 * per-viewer snapshots kept in invs.
 */
package me.prisavel.rankup;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Material;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.HumanEntity;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Registered in onEnable as the executor for both commands and as its own event listener, so one
 * instance owns all menu and snapshot state.
 */
public class Core extends JavaPlugin implements CommandExecutor, Listener
{

	/**
	 * Loaded once when the plugin object is constructed, before onEnable creates the file. The
	 * plugin never reads ranks.yml again, and /ranks reload does not touch it. Every change is
	 * written back with save().
	 */
	private FileConfiguration rranks = YamlConfiguration.loadConfiguration(new File(getDataFolder(), "ranks.yml"));

	/**
	 * Rows menu, sized 9 times GUI.Rows in onEnable and filled from slot 0 when GUI.Fancy is
	 * false; the size is fixed for the life of the plugin.
	 */
	private Inventory ranks;

	/**
	 * Bordered 54-slot menu used when GUI.Fancy is true: filler panes on the border, a paper at
	 * slot 4 and the ranks inside the border.
	 */
	private Inventory fancy;

	/**
	 * Maps a player name to a menu's contents, captured from each current viewer just before
	 * /ranks overwrites the shared menu; onClose removes entries.
	 */
	private HashMap<String, ItemStack[]> invs = new HashMap<String, ItemStack[]>();

	/**
	 * Listeners are registered and both menus are created before the commands are bound, so no
	 * command or click can reach a null menu. The default config is written only when the
	 * Registered flag is absent, so later edits to the values are kept across restarts.
	 */
	public void onEnable()
	{
		// Same path that rranks was loaded from at construction; the file is created below only
		// when it is missing.
		File ranksfile = new File(getDataFolder(), "ranks.yml");

		Bukkit.getPluginManager().registerEvents(this, this);

		// When GUI.Rows is absent it is set to 2, giving an 18-slot menu; the value reaches disk
		// only through the saveConfig call in the first-run block below.
		if (!getConfig().isSet("GUI.Rows"))
		{
			getConfig().set("GUI.Rows", 2);
			this.ranks = Bukkit.createInventory(null, 18, "§9§lRanks");
			this.fancy = Bukkit.createInventory(null, 54, "§9§lRanks");
		} else
		{
			// For example, GUI.Rows 3 gives 27 slots; multiplying by 9 keeps the size on whole
			// chest rows, which Bukkit requires.
			int rows = getConfig().getInt("GUI.Rows");
			this.ranks = Bukkit.createInventory(null, 9 * rows, "§9§lRanks");
			this.fancy = Bukkit.createInventory(null, 54, "§9§lRanks");
		}

		// Ranking up needs a Vault Economy provider; without one the plugin asks the plugin
		// manager to disable it.
		if (!setupEconomy())
		{
			System.out.println("No economy plugin found!");
			Bukkit.getPluginManager().disablePlugin(this);
		}

		// First-run defaults: rank A costs 0 and rank B costs 10, written in that order, so A is
		// the starting rank and B is the only step up.
		if (!getConfig().isSet("Registered"))
		{
			getConfig().set("Registered", true);

			List<String> commands = new ArrayList<String>();
			// %player%, %nextrank%, %rank% and %cost% are replaced in onCommand when a player
			// ranks up to a rank whose Commands list holds this line.
			commands.add("broadcast %player% just ranked up to %nextrank% from %rank% costing %cost%");

			this.getConfig().set("Ranks.A", 0);
			this.getConfig().set("Ranks.B", 10);

			this.getConfig().set("Rank.A.Commands", commands);
			this.getConfig().set("Rank.A.Rank", "A");

			// Only B gets a custom Message; reaching a rank without one sends the built-in text
			// built in onCommand.
			String message = "%player% has ranked up to %nextrank% from %rank% cost: %cost%";
			this.getConfig().set("Rank.B.Message", message);
			this.getConfig().set("Rank.B.Commands", commands);
			this.getConfig().set("Rank.B.Rank", "B");

			// The RankList lines are used only when Settings.GUI is false, and one is chosen per
			// rank: current, past or other.
			this.getConfig().set("RankList.Current", "  &8- &7%rank% : $%cost% &7(Current)");
			this.getConfig().set("RankList.Past", "  &8- &7%rank% : $%cost% &7(Past)");
			this.getConfig().set("RankList.Other", "  &8- &7%rank% : $%cost%");
			this.getConfig().set("RankList.Header", "&cRanks");
			this.getConfig().set("RankList.Footer", " ");

			// %price% is filled with the shortfall, the cost minus the balance, as a decimal.
			this.getConfig().set("Messages.NotEnough", "&cYou do not have enough money, you need %price% for %nextrank%");

			this.getConfig().set("Settings.GUI", true);

			List<String> lore = new ArrayList<String>();
			lore.add("&cCost : $%cost%");

			List<String> lore2 = new ArrayList<String>();
			lore2.add("&c&lCost : $%cost%");

			List<String> lore3 = new ArrayList<String>();
			lore3.add("&a&lPast");

			// These IDs are numeric material ids, later passed to Material.getMaterial(int) when
			// the menu items are built.
			this.getConfig().set("GUI.PastRanks.ID", 98);
			this.getConfig().set("GUI.PastRanks.Lore", lore3);
			this.getConfig().set("GUI.PastRanks.Name", "&c&lPast");

			this.getConfig().set("GUI.CurrentRank.ID", 152);
			this.getConfig().set("GUI.CurrentRank.Lore", lore);
			this.getConfig().set("GUI.CurrentRank.Name", "&b%rank%");

			this.getConfig().set("GUI.OtherRank.ID", 1);
			this.getConfig().set("GUI.OtherRank.Lore", lore2);
			this.getConfig().set("GUI.OtherRank.Name", "&b%rank%");

			// True selects the 54-slot bordered menu over the rows menu; Settings.GUI must also be
			// true for either menu to be used.
			this.getConfig().set("GUI.Fancy", true);

			// Run from the console by /ranks reset, with %player% and %rank% filled in.
			List<String> rcommands = new ArrayList<String>();
			rcommands.add("your commands here");
			this.getConfig().set("Reset-Commands", rcommands);

			saveConfig();
		}
		// rranks has already loaded this path, so creating the file here only makes sure later
		// saves have a file to write to.
		if (!ranksfile.exists())
		{
			try
			{
				ranksfile.createNewFile();
			} catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		// Both names must be declared in the plugin descriptor for getCommand to find them.
		getCommand("ranks").setExecutor(this);
		getCommand("rankup").setExecutor(this);
	}

	/**
	 * Static, set by setupEconomy and read only by the rankup branch of onCommand.
	 */
	public static Economy eco;

	/**
	 * Looks up Vault's Economy registration in the services manager and keeps its provider;
	 * returns true only when eco ends up non-null.
	 */
	private Boolean setupEconomy()
	{
		RegisteredServiceProvider<Economy> economyProvider = getServer().getServicesManager().getRegistration(Economy.class);
		if (economyProvider != null)
		{
			eco = economyProvider.getProvider();
		}
		if (eco == null)
		{
			return false;
		}
		return true;
	}

	/**
	 * Returns the Ranks key that follows current, matching current ignoring case, using the order
	 * getKeys(false) gives, which for a loaded YAML file follows the file. With keys A and B: "a"
	 * matches at i 0, 0 + 2 > 2 is false, so "B" is returned. "B" matches at i 1, 3 > 2 is true,
	 * so null is returned. A name that matches no key leaves next as the empty string.
	 */
	public String getNextRank(String current)
	{
		Set<String> ranksin = this.getConfig().getConfigurationSection("Ranks").getKeys(false);
		List<String> ranks = new ArrayList<String>();
		ranks.addAll(ranksin);

		String next = "";

		for (int i = 0; i < ranks.size(); i++)
		{
			if (!current.equalsIgnoreCase(ranks.get(i)))
			{

			} else
			{
				// i + 2 > size holds exactly when i is the last index, so the matched rank has
				// nothing above it.
				if (i + 2 > ranks.size())
				{
					return null;
				} else
				{
					next = ranks.get(i + 1);
					break;
				}
			}
		}

		return next;

	}

	/**
	 * Cancelling stops players moving the display items. The two menus and the per-viewer copies
	 * opened later are all created with the same title string.
	 */
	@EventHandler
	public void onInteract(InventoryClickEvent e)
	{
		if (e.getInventory().getName() == this.ranks.getName() || e.getInventory().getName() == this.fancy.getName())
			e.setCancelled(true);
	}

	/**
	 * Dropping the closer's snapshot stops the reopen loops in onCommand from reopening a copy for
	 * a player who has left the menu.
	 */
	@EventHandler
	public void onClose(InventoryCloseEvent e)
	{
		if (e.getInventory().getName() == this.ranks.getName())
			this.invs.remove(e.getPlayer().getName());
	}

	/**
	 * Copies the player's Past list from ranks.yml into a new list, in the order the ranks were
	 * left; a player with no Past entry gets an empty list.
	 */
	public ArrayList<String> getPastRanks(Player p)
	{

		ArrayList<String> pastranks = new ArrayList<String>();

		for (String s : this.rranks.getStringList("Ranks." + p.getName() + ".Past"))
		{
			pastranks.add(s);
		}

		return pastranks;

	}

	/**
	 * Handles rankup first and then ranks. Every path ends in return true, so Bukkit never prints
	 * the command's usage text.
	 */
	public boolean onCommand(CommandSender sender, Command cmd, String label, String[] args)
	{
		if (cmd.getName().equalsIgnoreCase("rankup"))
		{
			// The rankup branch casts without checking, so it expects a player sender.
			Player p = (Player) sender;

			// Without RankUp.use, nothing is sent and the method reaches the final return.
			if (p.hasPermission("RankUp.use"))
			{
				String rank = "";

				// A player with no stored rank is given the first Ranks key, which is saved at
				// once. The command then goes on, so a first /rankup moves from the first rank to
				// the second.
				if (!rranks.isSet("Ranks." + p.getName() + ".Rank"))
				{
					Set<String> ranksin = this.getConfig().getConfigurationSection("Ranks").getKeys(false);
					List<String> ranks = new ArrayList<String>();
					ranks.addAll(ranksin);

					rank = ranks.get(0);

					this.rranks.set("Ranks." + p.getName() + ".Rank", rank);
					try
					{
						this.rranks.save(new File(getDataFolder(), "ranks.yml"));
					} catch (IOException e)
					{
						e.printStackTrace();
					}
				} else
				{
					rank = this.rranks.getString("Ranks." + p.getName() + ".Rank");
				}

				// The stored rank must still be an exact key of Ranks, for instance after a rank
				// was removed from the config; otherwise the command stops here.
				if (!getConfig().getConfigurationSection("Ranks").getKeys(false).contains(rank))
				{
					p.sendMessage("§cCould not load next rank!");
					return true;
				}

				// A null result means the stored rank is the last key.
				String nextrank = getNextRank(rank);

				if (nextrank == null)
				{
					p.sendMessage("§cYou're currently the highest rank!");
					return true;
				}
				if (this.getConfig().isSet("Ranks." + nextrank))
				{
					// The cost is the next rank's value; with the defaults, moving from A to B
					// costs 10.
					int amount = this.getConfig().getInt("Ranks." + nextrank);

					// For example, a balance of 12 against a cost of 10 passes, and the withdrawal
					// leaves 2.
					if (eco.getBalance(p.getName()) >= amount)
					{
						eco.withdrawPlayer(p.getName(), amount);

						String message = "";

						// Without a Message for the new rank, a fixed text naming the player, both
						// ranks and the cost is used.
						if (!this.getConfig().isSet("Rank." + nextrank + ".Message"))
						{
							message = "§a" + p.getName() + " has ranked up to " + nextrank + " from " + rank + " costing : " + amount;

						} else
						{
							message = this.getConfig().getString("Rank." + nextrank + ".Message");

							message = message.replace("%player%", p.getName()).replace("%nextrank%", nextrank).replace("%rank%", rank).replace("%cost%", Integer.toString(amount));
						}

						p.sendMessage(ChatColor.translateAlternateColorCodes('&', message));

						if (!this.getConfig().isSet("Rank." + nextrank + ".Commands"))
						{

						} else
						{
							// Each line runs as the console with placeholders filled. For a player
							// moving from A to B, the default line becomes "broadcast <name> just
							// ranked up to B from A costing 10".
							for (String s : this.getConfig().getStringList("Rank." + nextrank + ".Commands"))
							{
								String news = s.replace("%player%", p.getName()).replace("%nextrank%", nextrank).replace("%rank%", rank).replace("%cost%", Integer.toString(amount));

								Bukkit.getServer().dispatchCommand(Bukkit.getConsoleSender(), news);
							}
						}

						// The rank being left is appended to Past, which the menus and the chat
						// list use to mark past ranks.
						if (rranks.isSet("Ranks." + p.getName() + ".Past"))
						{
							List<String> rankspast = rranks.getStringList("Ranks." + p.getName() + ".Past");

							rankspast.add(rank);

							rranks.set("Ranks." + p.getName() + ".Past", rankspast);
						} else
						{
							List<String> rankspast = new ArrayList<String>();

							rankspast.add(rank);

							rranks.set("Ranks." + p.getName() + ".Past", rankspast);

						}

						// The new rank and the updated Past list go to disk in a single save.
						rranks.set("Ranks." + p.getName() + ".Rank", nextrank);

						try
						{
							rranks.save(new File(getDataFolder(), "ranks.yml"));
						} catch (IOException e)
						{
							e.printStackTrace();
						}

						return true;
					} else
					{
						// For example, a cost of 10 and a balance of 4.5 give 5.5, which is shown
						// as "5.5".
						double needed = amount - eco.getBalance(p.getName());

						String message = this.getConfig().getString("Messages.NotEnough");
						// Only %price%, %player% and %nextrank% are replaced in this message.
						message = message.replace("%price%", Double.toString(needed)).replace("%player%", p.getName()).replace("%nextrank%", nextrank);

						p.sendMessage(ChatColor.translateAlternateColorCodes('&', message));

						return true;

					}
				}
			}
		}
		if (cmd.getName().equalsIgnoreCase("ranks"))
		{
			if (args.length >= 1)
			{
				// reloadConfig rereads config.yml only. The menus keep the sizes they were given
				// in onEnable, and ranks.yml is not reread.
				if (args[0].equalsIgnoreCase("reload"))
				{
					if (sender.hasPermission("Ranks.reload"))
					{
						reloadConfig();
						sender.sendMessage("§aYou have reloaded RankUp configuration!");
					} else
					{
						sender.sendMessage("§cSorry, but you do not have permission to list ranks!");
					}
					return true;
				}
			}

			// Reset needs exactly two arguments. Any other first word with two arguments gets the
			// usage line.
			if (args.length == 2)
			{
				if (args[0].equalsIgnoreCase("reset"))
				{
					if (sender.hasPermission("Ranks.reset"))
					{
						String target = args[1];
						// The target must have an entry in ranks.yml under the exact name typed.
						if (rranks.isSet("Ranks." + target))
						{
							Set<String> ranksin = this.getConfig().getConfigurationSection("Ranks").getKeys(false);
							List<String> ranks = new ArrayList<String>();
							ranks.addAll(ranksin);

							String firstrank = ranks.get(0);
							// The rank before the reset is read from the Rank child if there is
							// one; otherwise it is read from the plain value that an earlier reset
							// left at Ranks.<target>.
							String rank = rranks.isSet("Ranks." + target + ".Rank") ? rranks.getString("Ranks." + target + ".Rank") : rranks.getString("Ranks." + target);

							// This replaces the whole entry, Rank and Past included, with the
							// first rank name as a plain value. The player's next /rankup or
							// /ranks then finds no Rank child and starts them again at the first
							// rank with no past ranks.
							rranks.set("Ranks." + target, firstrank);
							try
							{
								rranks.save(new File(getDataFolder(), "ranks.yml"));
							} catch (IOException e)
							{
								e.printStackTrace();
							}

							// In Reset-Commands, %player% is the target name and %rank% is the
							// player's rank before the reset.
							for (String s : this.getConfig().getStringList("Reset-Commands"))
							{
								String news = s.replace("%player%", target).replace("%rank%", rank);

								Bukkit.getServer().dispatchCommand(Bukkit.getConsoleSender(), news);
							}

							sender.sendMessage("§aYou have reset " + target + " rankup stats!");

						} else
						{
							sender.sendMessage("§cCould not find player!");
						}
						return true;
					}
				} else
				{
					sender.sendMessage("§8/§cranks reset <player>");
					return true;
				}
			}
			// The rank display below needs a player sender.
			Player p = (Player) sender;
			// Ranks.Use gates the display; without it, the method reaches the final return.
			if (p.hasPermission("Ranks.Use"))
			{
				// Settings.GUI true shows a menu, chosen by GUI.Fancy; false sends the chat list.
				if (this.getConfig().getBoolean("Settings.GUI"))
				{
					String rank = "";
					// Slot cursor for placing rank items in whichever menu is built.
					int itemnum = 0;

					// Border slots of the fancy menu; index 24 stays at the default 0
					int[] fancyslots = new int[25];
					// Slots count row by row from 0 in a 9-wide grid: 9 and 17 are the ends of row
					// two, and 45 to 53 form the bottom row.
					fancyslots[0] = 1;
					fancyslots[1] = 2;
					fancyslots[2] = 3;
					fancyslots[3] = 5;
					fancyslots[4] = 6;
					fancyslots[5] = 7;
					fancyslots[6] = 8;
					fancyslots[7] = 9;
					fancyslots[8] = 17;
					fancyslots[9] = 18;
					fancyslots[10] = 26;
					fancyslots[11] = 27;
					fancyslots[12] = 35;
					fancyslots[13] = 36;
					fancyslots[14] = 44;
					fancyslots[15] = 45;
					fancyslots[16] = 46;
					fancyslots[17] = 47;
					fancyslots[18] = 48;
					fancyslots[19] = 49;
					fancyslots[20] = 50;
					fancyslots[21] = 51;
					fancyslots[22] = 52;
					fancyslots[23] = 53;
					
					// Both menus are single inventories, shown to the latest requester. The
					// current contents are recorded per viewer before they are overwritten.
					for (HumanEntity pp : this.ranks.getViewers())
					{
						// Taken before the menu is rebuilt, so each snapshot holds what that
						// viewer was looking at.
						this.invs.put(pp.getName(), this.ranks.getContents());
					}

					for (HumanEntity pp : this.fancy.getViewers())
					{
						this.invs.put(pp.getName(), this.fancy.getContents());
					}

					if (getConfig().getBoolean("GUI.Fancy"))
					{

						// A filler pane with a blank name and a one-space lore line, so hovering
						// shows nothing.
						ItemStack glass = new ItemStack(Material.STAINED_GLASS_PANE, 1, (short) 7);
						ItemMeta gmeta;
						ArrayList<String> lore = new ArrayList<String>();
						lore.add(" ");

						gmeta = glass.getItemMeta();
						gmeta.setDisplayName(" ");
						gmeta.setLore(lore);
						glass.setItemMeta(gmeta);
						// The trailing 0 entry puts a pane in slot 0 as well, which completes the
						// top row around slot 4.
						for (int slot : fancyslots)
						{
							this.fancy.setItem(slot, glass);
						}

						// A player without a rank is given the first rank and saved, and the
						// command ends without opening the menu; running it again shows the menu.
						if (!rranks.isSet("Ranks." + p.getName() + ".Rank"))
						{
							Set<String> ranksin = this.getConfig().getConfigurationSection("Ranks").getKeys(false);
							List<String> ranks = new ArrayList<String>();
							ranks.addAll(ranksin);

							rank = ranks.get(0);

							this.rranks.set("Ranks." + p.getName() + ".Rank", rank);
							try
							{
								this.rranks.save(new File(getDataFolder(), "ranks.yml"));
							} catch (IOException e)
							{
								e.printStackTrace();
							}
							return true;
						} else
						{
							rank = this.rranks.getString("Ranks." + p.getName() + ".Rank");
						}

						// The paper at slot 4, the middle of the top row, names the player's
						// current rank.
						ItemStack paper = new ItemStack(Material.PAPER, 1);
						ItemMeta pmeta;
						ArrayList<String> plore = new ArrayList<String>();
						plore.add(" ");

						pmeta = paper.getItemMeta();
						pmeta.setDisplayName("§c§lCurrent-Rank : " + rank);
						pmeta.setLore(plore);
						paper.setItemMeta(pmeta);

						this.fancy.setItem(4, paper);

						// Ranks go one per slot in ladder order from slot 10, stepping over the
						// border: 10 to 16, then 19 to 25, and so on.
						itemnum = 10;

						// Before each rank is placed, itemnum moves up once for every border slot
						// it equals. The array ascends, so neighbouring border slots chain: after
						// slot 16, itemnum 17 matches 17 and becomes 18, then matches 18 and
						// becomes 19.
						for (String s : this.getConfig().getConfigurationSection("Ranks").getKeys(false))
						{
							for (int slot : fancyslots)
							{
								if (itemnum == slot)
								{
									itemnum++;
								}
							}

							// The item type depends on the rank's category. The player's current
							// rank comes first, then ranks listed in Past, and all others use the
							// OtherRank ID.
							ItemStack item = null;
							if (getPastRanks(p) == null)
							{
								if (rank.equals(s))
								{
									item = new ItemStack(Material.getMaterial(this.getConfig().getInt("GUI.CurrentRank.ID")));
								} else
								{
									item = new ItemStack(Material.getMaterial(this.getConfig().getInt("GUI.OtherRank.ID")));
								}
							} else
							{
								if (rank.equals(s))
								{
									item = new ItemStack(Material.getMaterial(this.getConfig().getInt("GUI.CurrentRank.ID")));
								} else
								{
									if (getPastRanks(p).contains(s))
									{

										item = new ItemStack(Material.getMaterial(this.getConfig().getInt("GUI.PastRanks.ID")));
									} else
									{
										item = new ItemStack(Material.getMaterial(this.getConfig().getInt("GUI.OtherRank.ID")));
									}
								}
							}

							ItemMeta meta = item.getItemMeta();
							ArrayList<String> newlore = new ArrayList<String>();

							if (getPastRanks(p) == null)
							{
								if (rank.equals(s))
								{
									// The lore list declared for the pane is reused here as
									// scratch space, cleared and refilled with the chosen template
									// for each rank.
									lore.clear();

									for (String ss : this.getConfig().getStringList("GUI.CurrentRank.Lore"))
									{
										lore.add(ss);
									}

									for (String loree : lore)
									{

										// The placeholders are filled for each lore line. For rank
										// B at cost 10, "&c&lCost : $%cost%" becomes "&c&lCost :
										// $10" before & codes are translated.
										loree = loree.replace("%rank%", s);
										loree = loree.replace("%cost%", Integer.toString(this.getConfig().getInt("Ranks." + s)));
										loree = loree.replace("%player%", p.getName());

										newlore.add(ChatColor.translateAlternateColorCodes('&', loree));

									}
								} else
								{
									lore.clear();

									for (String ss : this.getConfig().getStringList("GUI.OtherRank.Lore"))
									{
										lore.add(ss);
									}

									for (String loree : lore)
									{

										loree = loree.replace("%rank%", s);
										loree = loree.replace("%cost%", Integer.toString(this.getConfig().getInt("Ranks." + s)));
										loree = loree.replace("%player%", p.getName());

										newlore.add(ChatColor.translateAlternateColorCodes('&', loree));

									}
								}
							} else
							{
								if (rank.equals(s))
								{
									lore.clear();

									for (String ss : this.getConfig().getStringList("GUI.CurrentRank.Lore"))
									{
										lore.add(ss);
									}

									for (String loree : lore)
									{

										loree = loree.replace("%rank%", s);
										loree = loree.replace("%cost%", Integer.toString(this.getConfig().getInt("Ranks." + s)));
										loree = loree.replace("%player%", p.getName());

										newlore.add(ChatColor.translateAlternateColorCodes('&', loree));

									}
								} else
								{
									if (getPastRanks(p).contains(s))
									{
										lore.clear();

										for (String ss : this.getConfig().getStringList("GUI.PastRanks.Lore"))
										{
											lore.add(ss);
										}

										for (String loree : lore)
										{

											loree = loree.replace("%rank%", s);
											loree = loree.replace("%cost%", Integer.toString(this.getConfig().getInt("Ranks." + s)));
											loree = loree.replace("%player%", p.getName());

											newlore.add(ChatColor.translateAlternateColorCodes('&', loree));

										}
									} else
									{
										lore.clear();

										for (String ss : this.getConfig().getStringList("GUI.OtherRank.Lore"))
										{
											lore.add(ss);
										}

										for (String loree : lore)
										{

											loree = loree.replace("%rank%", s);
											loree = loree.replace("%cost%", Integer.toString(this.getConfig().getInt("Ranks." + s)));
											loree = loree.replace("%player%", p.getName());

											newlore.add(ChatColor.translateAlternateColorCodes('&', loree));

										}
									}
								}
							}

							meta.setLore(newlore);

							// The display name template follows the same current, past and other
							// choice as the item type and lore.
							String name = null;

							if (getPastRanks(p) == null)
							{
								if (rank.equals(s))
								{
									name = this.getConfig().getString("GUI.CurrentRank.Name");
								} else
								{
									name = this.getConfig().getString("GUI.OtherRank.Name");
								}
							} else
							{
								if (rank.equals(s))
								{
									name = this.getConfig().getString("GUI.CurrentRank.Name");
								} else
								{
									if (getPastRanks(p).contains(s))
									{
										name = this.getConfig().getString("GUI.PastRanks.Name");
									} else
									{
										name = this.getConfig().getString("GUI.OtherRank.Name");
									}
								}
							}
							name = name.replace("%rank%", s);
							name = name.replace("%cost%", Integer.toString(this.getConfig().getInt("Ranks." + s)));
							name = name.replace("%player%", p.getName());

							meta.setDisplayName(ChatColor.translateAlternateColorCodes('&', name));
							item.setItemMeta(meta);

							// Places the item at the cursor and advances it, so the next rank
							// starts its border check from the following slot.
							this.fancy.setItem(itemnum, item);
							itemnum++;
						}

						// Every slot still empty after the ranks are placed gets the coal block
						// filler, so the menu shows no gaps.
						if (this.getConfig().getBoolean("Settings.GUI"))
						{
							ItemStack later = new ItemStack(Material.COAL_BLOCK, 1);

							ArrayList<String> lore2 = new ArrayList<String>();
							lore2.add(" ");

							ItemMeta meta = later.getItemMeta();

							meta.setDisplayName(" ");
							meta.setLore(lore2);

							later.setItemMeta(meta);

							for (int i = 0; i < this.fancy.getSize(); i++)
							{
								ItemStack item = this.fancy.getItem(i);
								if (item == null)
								{
									this.fancy.setItem(i, later);
								}
							}

						}
						// Each earlier viewer is reopened on a menu of their own that holds their
						// recorded contents, as the shared menu now shows the requester's.
						p.openInventory(this.fancy);
						// The keys are copied first because opening a new inventory closes the
						// viewer's current one, and onClose can then remove entries from invs.
						for (String player : new ArrayList<String>(this.invs.keySet()))
						{
							Player pp = Bukkit.getPlayer(player);
							// The copy is sized to the snapshot's length and titled like the
							// shared menu.
							Inventory own = Bukkit.createInventory(null, this.invs.get(pp.getName()).length, this.fancy.getName());
							own.setContents(this.invs.get(pp.getName()));
							pp.openInventory(own);
						}
						return true;
					} else
					{

						// Same first-rank assignment as the fancy path: it is saved and the
						// command returns before the menu opens.
						if (!rranks.isSet("Ranks." + p.getName() + ".Rank"))
						{
							Set<String> ranksin = this.getConfig().getConfigurationSection("Ranks").getKeys(false);
							List<String> ranks = new ArrayList<String>();
							ranks.addAll(ranksin);

							rank = ranks.get(0);

							this.rranks.set("Ranks." + p.getName() + ".Rank", rank);
							try
							{
								this.rranks.save(new File(getDataFolder(), "ranks.yml"));
							} catch (IOException e)
							{
								e.printStackTrace();
							}
							return true;
						} else
						{
							rank = this.rranks.getString("Ranks." + p.getName() + ".Rank");
						}

						// The rows menu fills slots from 0 with one rank per slot, in key order.
						itemnum = 0;
						for (String s : this.getConfig().getConfigurationSection("Ranks").getKeys(false))
						{

							for (int slot : fancyslots)
							{
								if (itemnum == slot)
								{
									slot++;
								}
							}

							// Uses the same current, past and other choice as the fancy menu, with
							// the same config IDs.
							ItemStack item = null;
							if (getPastRanks(p) == null)
							{
								if (rank.equals(s))
								{
									item = new ItemStack(Material.getMaterial(this.getConfig().getInt("GUI.CurrentRank.ID")));
								} else
								{
									item = new ItemStack(Material.getMaterial(this.getConfig().getInt("GUI.OtherRank.ID")));
								}
							} else
							{
								if (rank.equals(s))
								{
									item = new ItemStack(Material.getMaterial(this.getConfig().getInt("GUI.CurrentRank.ID")));
								} else
								{
									if (getPastRanks(p).contains(s))
									{

										item = new ItemStack(Material.getMaterial(this.getConfig().getInt("GUI.PastRanks.ID")));
									} else
									{
										item = new ItemStack(Material.getMaterial(this.getConfig().getInt("GUI.OtherRank.ID")));
									}
								}
							}

							ItemMeta meta = item.getItemMeta();
							// A fresh lore list for each rank, used in the same way as the scratch
							// list in the fancy path.
							ArrayList<String> lore = new ArrayList<String>();
							ArrayList<String> newlore = new ArrayList<String>();

							if (getPastRanks(p) == null)
							{
								if (rank.equals(s))
								{
									lore.clear();

									for (String ss : this.getConfig().getStringList("GUI.CurrentRank.Lore"))
									{
										lore.add(ss);
									}

									for (String loree : lore)
									{

										loree = loree.replace("%rank%", s);
										loree = loree.replace("%cost%", Integer.toString(this.getConfig().getInt("Ranks." + s)));
										loree = loree.replace("%player%", p.getName());

										newlore.add(ChatColor.translateAlternateColorCodes('&', loree));

									}
								} else
								{
									lore.clear();

									for (String ss : this.getConfig().getStringList("GUI.OtherRank.Lore"))
									{
										lore.add(ss);
									}

									for (String loree : lore)
									{

										loree = loree.replace("%rank%", s);
										loree = loree.replace("%cost%", Integer.toString(this.getConfig().getInt("Ranks." + s)));
										loree = loree.replace("%player%", p.getName());

										newlore.add(ChatColor.translateAlternateColorCodes('&', loree));

									}
								}
							} else
							{
								if (rank.equals(s))
								{
									lore.clear();

									for (String ss : this.getConfig().getStringList("GUI.CurrentRank.Lore"))
									{
										lore.add(ss);
									}

									for (String loree : lore)
									{

										loree = loree.replace("%rank%", s);
										loree = loree.replace("%cost%", Integer.toString(this.getConfig().getInt("Ranks." + s)));
										loree = loree.replace("%player%", p.getName());

										newlore.add(ChatColor.translateAlternateColorCodes('&', loree));

									}
								} else
								{
									if (getPastRanks(p).contains(s))
									{
										lore.clear();

										for (String ss : this.getConfig().getStringList("GUI.PastRanks.Lore"))
										{
											lore.add(ss);
										}

										for (String loree : lore)
										{

											loree = loree.replace("%rank%", s);
											loree = loree.replace("%cost%", Integer.toString(this.getConfig().getInt("Ranks." + s)));
											loree = loree.replace("%player%", p.getName());

											newlore.add(ChatColor.translateAlternateColorCodes('&', loree));

										}
									} else
									{
										lore.clear();

										for (String ss : this.getConfig().getStringList("GUI.OtherRank.Lore"))
										{
											lore.add(ss);
										}

										for (String loree : lore)
										{

											loree = loree.replace("%rank%", s);
											loree = loree.replace("%cost%", Integer.toString(this.getConfig().getInt("Ranks." + s)));
											loree = loree.replace("%player%", p.getName());

											newlore.add(ChatColor.translateAlternateColorCodes('&', loree));

										}
									}
								}
							}

							meta.setLore(newlore);

							String name = null;

							if (getPastRanks(p) == null)
							{
								if (rank.equals(s))
								{
									name = this.getConfig().getString("GUI.CurrentRank.Name");
								} else
								{
									name = this.getConfig().getString("GUI.OtherRank.Name");
								}
							} else
							{
								if (rank.equals(s))
								{
									name = this.getConfig().getString("GUI.CurrentRank.Name");
								} else
								{
									if (getPastRanks(p).contains(s))
									{
										name = this.getConfig().getString("GUI.PastRanks.Name");
									} else
									{
										name = this.getConfig().getString("GUI.OtherRank.Name");
									}
								}
							}
							name = name.replace("%rank%", s).replace("%cost%", Integer.toString(this.getConfig().getInt("Ranks." + s))).replace("%player%", p.getName());
							meta.setDisplayName(ChatColor.translateAlternateColorCodes('&', name));
							item.setItemMeta(meta);

							// Places the item at the cursor; ranks beyond the first fill the
							// following slots.
							this.ranks.setItem(itemnum, item);
							itemnum++;
						}

						if (this.getConfig().getBoolean("Settings.GUI"))
						{

							// Empty slots in the rows menu get an iron fence filler with a blank
							// name and lore.
							ItemStack later = new ItemStack(Material.IRON_FENCE, 1);

							ArrayList<String> lore = new ArrayList<String>();
							lore.add(" ");

							ItemMeta gmeta = later.getItemMeta();

							gmeta.setDisplayName(" ");
							gmeta.setLore(lore);

							later.setItemMeta(gmeta);

							for (int i = 0; i < this.ranks.getSize(); i++)
							{
								ItemStack item = this.ranks.getItem(i);
								if (item == null)
								{
									this.ranks.setItem(i, later);
								}
							}
						}

						// The requester sees the shared menu, which now holds their own rank
						// items.
						p.openInventory(this.ranks);
						// Each earlier viewer is reopened on a menu of their own that holds their
						// recorded contents, as the shared menu now shows the requester's.
						for (String player : new ArrayList<String>(this.invs.keySet()))
						{
							Player pp = Bukkit.getPlayer(player);
							// The copy is sized to the snapshot's length and titled like the
							// shared menu.
							Inventory own = Bukkit.createInventory(null, this.invs.get(pp.getName()).length, this.ranks.getName());
							own.setContents(this.invs.get(pp.getName()));
							pp.openInventory(own);
						}
						return true;
					}
				} else
				{

					// The chat list sends the header, then one line per rank in key order, then
					// the footer.
					String header = this.getConfig().getString("RankList.Header");
					p.sendMessage(ChatColor.translateAlternateColorCodes('&', header));

					String rank = "";

					// A player without a rank sees only the header on this call while the first
					// rank is assigned and saved.
					if (!rranks.isSet("Ranks." + p.getName() + ".Rank"))
					{
						Set<String> ranksin = this.getConfig().getConfigurationSection("Ranks").getKeys(false);
						List<String> ranks = new ArrayList<String>();
						ranks.addAll(ranksin);

						rank = ranks.get(0);

						this.rranks.set("Ranks." + p.getName() + ".Rank", rank);
						try
						{
							this.rranks.save(new File(getDataFolder(), "ranks.yml"));
						} catch (IOException e)
						{
							e.printStackTrace();
						}
						return true;
					} else
					{
						rank = this.rranks.getString("Ranks." + p.getName() + ".Rank");
					}

					for (String s : this.getConfig().getConfigurationSection("Ranks").getKeys(false))

					{
						// The current rank is matched here ignoring case, whereas the menus
						// compare with equals.
						if (getPastRanks(p) == null)
						{
							if (rank.equalsIgnoreCase(s))
							{
								String message = this.getConfig().getString("RankList.Current");

								// With the defaults, a player who has moved from A to B sees "
								// &8- &7A : $0 &7(Past)" and "  &8- &7B : $10 &7(Current)" before
								// & codes are translated.
								int amount = this.getConfig().getInt("Ranks." + s);

								message = message.replace("%player%", p.getName()).replace("%rank%", s).replace("%cost%", Integer.toString(amount));

								p.sendMessage(ChatColor.translateAlternateColorCodes('&', message));
							} else
							{
								String message = this.getConfig().getString("RankList.Other");

								int amount = this.getConfig().getInt("Ranks." + s);

								message = message.replace("%player%", p.getName()).replace("%rank%", s).replace("%cost%", Integer.toString(amount));

								p.sendMessage(ChatColor.translateAlternateColorCodes('&', message));
							}
						} else
						{
							if (rank.equalsIgnoreCase(s))
							{
								String message = this.getConfig().getString("RankList.Current");

								int amount = this.getConfig().getInt("Ranks." + s);

								message = message.replace("%player%", p.getName()).replace("%rank%", s).replace("%cost%", Integer.toString(amount));

								p.sendMessage(ChatColor.translateAlternateColorCodes('&', message));
							} else
							{
								if (getPastRanks(p).contains(s))
								{
									String message = this.getConfig().getString("RankList.Past");

									int amount = this.getConfig().getInt("Ranks." + s);

									message = message.replace("%player%", p.getName()).replace("%rank%", s).replace("%cost%", Integer.toString(amount));

									p.sendMessage(ChatColor.translateAlternateColorCodes('&', message));
								} else
								{
									String message = this.getConfig().getString("RankList.Other");

									int amount = this.getConfig().getInt("Ranks." + s);

									message = message.replace("%player%", p.getName()).replace("%rank%", s).replace("%cost%", Integer.toString(amount));

									p.sendMessage(ChatColor.translateAlternateColorCodes('&', message));
								}
							}
						}
					}

					// The footer closes the list; the default is a single space, which sends a
					// blank-looking line.
					String footer = this.getConfig().getString("RankList.Footer");

					p.sendMessage(ChatColor.translateAlternateColorCodes('&', footer));
				}
				return true;
			}
		}
		// Reached when a permission check fails or when no branch above returned.
		return true;
	}
}
