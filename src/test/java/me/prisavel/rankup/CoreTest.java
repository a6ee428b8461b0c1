/*
 * Runs the RankUp plug-in's Core through the stub Server from start to finish. Each test types
 * player and console lines with handle, then checks chat messages, economy balances, config.yml
 * and ranks.yml on disk, and open menus. Each test gets a fresh server root from TemporaryFolder.
 * Calling start again builds a new Server and Core on the same folder, which acts as a restart
 * that must read back what the earlier run saved. startLadder relies on this twice: once so Core
 * writes its defaults, and once after config.yml has been edited.
 */
package me.prisavel.rankup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Each job through the stand-in server, which loads Core from plugin.yml on a test folder.
 */
public class CoreTest
{

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private Server server;

	private Core core;

	private void start(boolean economy) throws Exception
	{
		// Core.eco is static and outlives any Core instance, so it is cleared before every load to
		// keep an earlier server's economy from leaking in.
		Core.eco = null;
		// With economy false no Economy provider is registered, which the disabled-plug-in test
		// relies on.
		server = new Server(folder.getRoot(), economy);
		core = (Core) server.load();
	}

	private FileConfiguration file(String name)
	{
		// Reads the file from disk on every call, so it reflects what Core has saved rather than
		// its memory; a missing file gives an empty configuration.
		return YamlConfiguration.loadConfiguration(new File(core.getDataFolder(), name));
	}

	/**
	 * Sets pairs of path and value in config.yml on disk.
	 */
	private void config(Object... changes) throws IOException
	{
		FileConfiguration config = file("config.yml");
		// Arguments alternate path and value: config("Ranks.B", 4) sets Ranks.B to 4. An odd count
		// fails with ArrayIndexOutOfBoundsException on the last path.
		for (int i = 0; i < changes.length; i += 2)
		{
			config.set((String) changes[i], changes[i + 1]);
		}
		// Only the file changes; a running Core sees the edit after a restart or a /ranks reload.
		config.save(new File(core.getDataFolder(), "config.yml"));
	}

	/**
	 * Core's first-run defaults with a third rank C costing 20 and the given changes, restarted.
	 */
	private void startLadder(Object... changes) throws Exception
	{
		// The first start makes Core write its default config.yml, which the edits below then
		// extend.
		start(true);
		config("Ranks.C", 20);
		config(changes);
		// Restarts so the new Core reads the ladder A at 0, B at 10 and C at 20, as the chat list
		// test shows.
		start(true);
	}

	private List<String> messages(String player)
	{
		// A player exists only after typing a line, so an unseen name gives a NullPointerException
		// here.
		return server.getPlayer(player).getMessages();
	}

	private String last(String player)
	{
		List<String> messages = messages(player);
		return messages.get(messages.size() - 1);
	}

	@Test
	public void enablesWithDefaultConfig() throws Exception
	{
		start(true);

		FileConfiguration config = file("config.yml");
		assertTrue(core.isEnabled());
		// Comparing lists also checks that A comes before B in the file.
		assertEquals(Arrays.asList("A", "B"), Arrays.asList(config.getConfigurationSection("Ranks").getKeys(false).toArray()));
		assertEquals(10, config.getInt("Ranks.B"));
		assertTrue(config.getBoolean("Registered") && config.getBoolean("Settings.GUI") && config.getBoolean("GUI.Fancy"));
		assertEquals(152, config.getInt("GUI.CurrentRank.ID"));
		assertTrue(new File(core.getDataFolder(), "ranks.yml").isFile());

		// The first /ranks is what records a player in ranks.yml, at the lowest rank A.
		server.handle("steve: /ranks");
		assertEquals("A", file("ranks.yml").getString("Ranks.steve.Rank"));
	}

	@Test
	public void disablesWithoutEconomy() throws Exception
	{
		start(false);

		assertFalse(core.isEnabled());
		server.handle("steve: /rankup");
		// Server.dispatchCommand sends this for any plugin.yml command while the plug-in is
		// disabled, so Core never runs.
		assertEquals("Cannot execute command 'rankup': plugin RankUp is disabled", last("steve"));
		assertFalse(file("ranks.yml").isSet("Ranks.steve"));
	}

	@Test
	public void rankupPaysRunsCommandsAndSurvivesRestart() throws Exception
	{
		startLadder();
		// alex joins first so he is online when steve's rankup is announced.
		server.handle("alex: /ranks");
		// Worked balance: 35 less 10 for B gives 25, then less 20 for C gives 5.
		server.handle("eco give steve 35");

		server.handle("steve: /rankup");
		assertEquals(25, Core.eco.getBalance("steve"), 0);
		assertEquals(Arrays.asList("steve has ranked up to B from A cost: 10", "steve just ranked up to B from A costing 10"), messages("steve"));
		assertEquals("steve just ranked up to B from A costing 10", last("alex"));

		server.handle("steve: /rankup");
		assertEquals(5, Core.eco.getBalance("steve"), 0);
		assertEquals("§asteve has ranked up to C from B costing : 20", last("steve"));
		assertEquals("C", file("ranks.yml").getString("Ranks.steve.Rank"));
		assertEquals(Arrays.asList("A", "B"), file("ranks.yml").getStringList("Ranks.steve.Past"));

		// The restart proves that the rank and past ranks were read back from ranks.yml, not kept
		// in memory.
		start(true);
		server.handle("steve: /rankup");
		assertEquals("§cYou're currently the highest rank!", last("steve"));
		assertEquals(Arrays.asList("A", "B"), core.getPastRanks(server.getPlayer("steve")));
	}

	@Test
	public void rankupRefusesShortfallAndUnknownRank() throws Exception
	{
		startLadder();
		server.handle("eco give steve 3.5");
		server.handle("steve: /rankup");
		// The shortfall is the cost less the balance: 10 minus 3.5 gives 6.5.
		assertEquals("§cYou do not have enough money, you need 6.5 for B", last("steve"));
		assertEquals(3.5, Core.eco.getBalance("steve"), 0);
		assertEquals("A", file("ranks.yml").getString("Ranks.steve.Rank"));

		FileConfiguration ranks = file("ranks.yml");
		// Z is not a rank in config.yml; it is saved and reloaded so Core starts from it.
		ranks.set("Ranks.steve.Rank", "Z");
		ranks.save(new File(core.getDataFolder(), "ranks.yml"));
		start(true);
		server.handle("steve: /rankup");
		assertEquals("§cCould not load next rank!", last("steve"));
	}

	@Test
	public void nextRankFollowsLadderIgnoringCase() throws Exception
	{
		startLadder();
		// Matching ignores case, so b gives C; the top rank gives null while an unknown rank gives
		// an empty string.
		assertEquals("C", core.getNextRank("b"));
		assertNull(core.getNextRank("C"));
		assertEquals("", core.getNextRank("Z"));
	}

	@Test
	public void chatListMarksCurrentAndPastRanks() throws Exception
	{
		// With Settings.GUI false, /ranks writes to chat instead of opening a menu.
		startLadder("Settings.GUI", false);
		server.handle("steve: /ranks");
		assertEquals(Arrays.asList("§cRanks"), messages("steve"));
		assertEquals("A", file("ranks.yml").getString("Ranks.steve.Rank"));

		server.handle("eco give steve 10");
		server.handle("steve: /rankup");
		messages("steve").clear();
		server.handle("steve: /ranks");
		// Ranks are tagged Past or Current relative to steve's rank B, later ranks carry no tag,
		// and a blank line ends the list.
		assertEquals(Arrays.asList("§cRanks", "  §8- §7A : $0 §7(Past)", "  §8- §7B : $10 §7(Current)", "  §8- §7C : $20", " "), messages("steve"));
	}

	@Test
	public void reloadReadsEditedConfig() throws Exception
	{
		startLadder();
		// Edited behind the running Core, which keeps charging 10 until the reload.
		config("Ranks.B", 4);
		server.handle("op admin");
		server.handle("admin: /ranks reload");
		assertEquals("§aYou have reloaded RankUp configuration!", last("admin"));

		server.handle("eco give steve 4");
		server.handle("steve: /rankup");
		// 4 given, 4 charged, 0 left: the reloaded cost is the one used.
		assertEquals(0, Core.eco.getBalance("steve"), 0);
		assertEquals("steve has ranked up to B from A cost: 4", messages("steve").get(0));
	}

	@Test
	public void resetIsSavedAndRunsResetCommands() throws Exception
	{
		// The placeholders are filled with the player and the rank they are reset from, as the
		// messages below check.
		startLadder("Reset-Commands", Arrays.asList("broadcast %player% was reset from %rank%"));
		server.handle("eco give steve 10");
		server.handle("steve: /rankup");
		server.handle("op admin");
		server.handle("admin: /ranks reset steve");
		assertEquals("§aYou have reset steve rankup stats!", last("admin"));
		// The broadcast run by the reset command reaches every joined player, steve included.
		assertEquals("steve was reset from B", last("steve"));
		// With no "name:" prefix the line runs as the console; steve is already at A, so A is
		// reported.
		server.handle("ranks reset steve");
		assertEquals("steve was reset from A", last("steve"));

		start(true);
		// After a reset the test expects the rank stored directly under Ranks.steve, not under
		// Ranks.steve.Rank.
		assertEquals("A", file("ranks.yml").getString("Ranks.steve"));
		server.handle("steve: /rankup");
		// steve's 10 was spent on B and not returned by the reset, so the full 10 is missing,
		// printed as a double.
		assertEquals("§cYou do not have enough money, you need 10.0 for B", last("steve"));
		// The refused rankup rewrites the entry as a section with a Rank key again.
		assertEquals("A", file("ranks.yml").getString("Ranks.steve.Rank"));
	}

	@Test
	public void ranksRefusesBadArgumentsAndMissingPermissions() throws Exception
	{
		startLadder("Settings.GUI", false);
		server.handle("op admin");
		server.handle("admin: /ranks reset nobody");
		assertEquals("§cCould not find player!", last("admin"));
		server.handle("admin: /ranks foo bar");
		assertEquals("§8/§cranks reset <player>", last("admin"));

		server.handle("steve: /ranks reload");
		assertEquals("§cSorry, but you do not have permission to list ranks!", last("steve"));
		server.handle("alex: /ranks");
		server.handle("steve: /ranks reset alex");
		// A reset by a non-op falls back to listing ranks, which here is the chat header, and
		// leaves alex untouched.
		assertEquals("§cRanks", last("steve"));
		assertEquals("A", file("ranks.yml").getString("Ranks.alex.Rank"));
	}

	private void assertItem(Inventory menu, int slot, Material type, String name, String... lore)
	{
		ItemStack item = menu.getItem(slot);
		assertEquals(type, item.getType());
		assertEquals(name, item.getItemMeta().getDisplayName());
		assertEquals(Arrays.asList(lore), item.getItemMeta().getLore());
	}

	@Test
	public void fancyMenuShowsBorderRanksAndFiller() throws Exception
	{
		startLadder();
		server.handle("eco give steve 10");
		server.handle("steve: /ranks");
		// The first /ranks only registers steve, so no menu opens yet.
		assertNull(server.getPlayer("steve").getOpenInventory());
		server.handle("steve: /rankup");
		server.handle("steve: /ranks");

		Inventory menu = server.getPlayer("steve").getOpenInventory();
		assertEquals("§9§lRanks", menu.getName());
		assertEquals(54, menu.getSize());
		// At rank B the menu holds a header in slot 4, then from slot 10 the past ranks as
		// SMOOTH_BRICK, the current rank as REDSTONE_BLOCK and later ranks as STONE.
		assertItem(menu, 4, Material.PAPER, "§c§lCurrent-Rank : B", " ");
		assertItem(menu, 10, Material.SMOOTH_BRICK, "§c§lPast", "§a§lPast");
		assertItem(menu, 11, Material.REDSTONE_BLOCK, "§bB", "§cCost : $10");
		assertItem(menu, 12, Material.STONE, "§bC", "§c§lCost : $20");
		for (int slot = 0; slot < 54; slot++)
		{
			// The border is the top row (0 to 8), the bottom row (45 to 53), the left column (slot
			// % 9 == 0) and the right column (slot % 9 == 8); slot 17 is on it, slot 19 is not.
			boolean border = slot < 9 || slot > 44 || slot % 9 == 0 || slot % 9 == 8;
			if (slot != 4 && (slot < 10 || slot > 12))
			{
				assertEquals(border ? Material.STAINED_GLASS_PANE : Material.COAL_BLOCK, menu.getItem(slot).getType());
				// Border panes carry damage 7; the coal filler has 0.
				assertEquals(border ? 7 : 0, menu.getItem(slot).getDurability());
			}
		}
	}

	@Test
	public void listMenuNamesItsRanks() throws Exception
	{
		// Fancy off with GUI.Rows 3 gives a plain list of 3 × 9 = 27 slots.
		startLadder("GUI.Fancy", false, "GUI.Rows", 3);
		server.handle("steve: /ranks");
		server.handle("steve: /ranks");

		Inventory menu = server.getPlayer("steve").getOpenInventory();
		assertEquals(27, menu.getSize());
		assertItem(menu, 0, Material.REDSTONE_BLOCK, "§bA", "§cCost : $0");
		assertItem(menu, 1, Material.STONE, "§bB", "§c§lCost : $10");
		assertItem(menu, 2, Material.STONE, "§bC", "§c§lCost : $20");
		for (int slot = 3; slot < 27; slot++)
		{
			// Every slot after the last rank holds a blank iron fence.
			assertItem(menu, slot, Material.IRON_FENCE, " ", " ");
		}

		// A player at another rank opens the list while steve still views his.
		server.handle("eco give alex 10");
		server.handle("alex: /rankup");
		server.handle("alex: /ranks");
		// At rank B, alex sees A as past, while steve's open menu still shows A with its cost.
		assertItem(server.getPlayer("alex").getOpenInventory(), 0, Material.SMOOTH_BRICK, "§c§lPast", "§a§lPast");
		assertItem(server.getPlayer("steve").getOpenInventory(), 0, Material.REDSTONE_BLOCK, "§bA", "§cCost : $0");
	}

	@Test
	public void menuClicksAreCancelledAndViewersAreReopened() throws Exception
	{
		startLadder();
		server.handle("steve: /ranks");
		server.handle("steve: /ranks");
		Player steve = server.getPlayer("steve");
		Inventory menu = steve.getOpenInventory();
		ItemStack item = menu.getItem(10);
		server.handle("steve: click 10");
		// The click was cancelled, so the item is still in slot 10; an uncancelled click empties
		// the slot.
		assertSame(item, menu.getItem(10));

		// Each /ranks reopens the menu's other viewers on their own contents, until they close it.
		server.handle("eco give alex 10");
		server.handle("alex: /rankup");
		server.handle("alex: /ranks");
		server.handle("bob: /ranks");
		server.handle("bob: /ranks");
		// Opening the menu for alex and bob reopened steve on his own contents, still at rank A.
		assertEquals("§c§lCurrent-Rank : A", steve.getOpenInventory().getItem(4).getItemMeta().getDisplayName());
		assertEquals("§c§lCurrent-Rank : B", server.getPlayer("alex").getOpenInventory().getItem(4).getItemMeta().getDisplayName());
		assertEquals("§c§lCurrent-Rank : A", server.getPlayer("bob").getOpenInventory().getItem(4).getItemMeta().getDisplayName());
		server.handle("steve: close");
		server.handle("bob: /ranks");
		assertNull(steve.getOpenInventory());
		// The Inventory is one shared object: bob now views the very menu steve first opened.
		assertSame(menu, server.getPlayer("bob").getOpenInventory());
	}
}
