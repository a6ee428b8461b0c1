// Stand-in for a Bukkit server and its console: loads the plug-in that plugin.yml names, then runs
// typed lines ("steve: /rankup", "steve: click 10", "steve: close", or a console command).
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.MemoryEconomy;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.RegisteredServiceProvider;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class Server
{

	private final File folder;

	private final PluginManager pluginManager = new PluginManager();

	private final ServicesManager servicesManager = new ServicesManager();

	private final Map<String, Command> commands = new HashMap<String, Command>();

	/**
	 * Lower-cased permissions that plugin.yml gives every player (default: true).
	 */
	private final Set<String> defaults = new HashSet<String>();

	private final Map<String, Player> players = new LinkedHashMap<String, Player>();

	private final CommandSender console = new CommandSender()
	{
		public void sendMessage(String message)
		{
			System.out.println(message);
		}

		public boolean hasPermission(String permission)
		{
			return true;
		}
	};

	private String pluginName;

	private JavaPlugin plugin;

	public Server(File folder, boolean economy)
	{
		this.folder = folder;
		// Each new Server replaces the static one; Bukkit.setServer refuses to replace a server
		// once it is set.
		Bukkit.server = this;
		if (economy)
		{
			servicesManager.register(Economy.class, new MemoryEconomy());
		}
	}

	/**
	 * Creates the main class that plugin.yml names, registers its commands and enables it.
	 */
	@SuppressWarnings("unchecked")
	public JavaPlugin load() throws ReflectiveOperationException
	{
		Map<String, Object> description = new Yaml().load(Server.class.getResourceAsStream("/plugin.yml"));
		pluginName = (String) description.get("name");
		for (String command : ((Map<String, Object>) description.get("commands")).keySet())
		{
			commands.put(command.toLowerCase(), new Command(command));
		}
		for (Map.Entry<String, Map<String, Object>> permission : ((Map<String, Map<String, Object>>) description.get("permissions")).entrySet())
		{
			// Only default: true grants a permission to every player here; Bukkit also grants
			// default: not op permissions to players who are not op.
			if (Boolean.TRUE.equals(permission.getValue().get("default")))
			{
				defaults.add(permission.getKey().toLowerCase());
			}
		}
		plugin = (JavaPlugin) Class.forName((String) description.get("main")).getDeclaredConstructor().newInstance();
		plugin.setEnabled(true);
		return plugin;
	}

	public File getPluginFolder()
	{
		return new File(new File(folder, "plugins"), pluginName);
	}

	public PluginManager getPluginManager()
	{
		return pluginManager;
	}

	public ServicesManager getServicesManager()
	{
		return servicesManager;
	}

	public CommandSender getConsoleSender()
	{
		return console;
	}

	public Player getPlayer(String name)
	{
		return players.get(name);
	}

	public Command getPluginCommand(String name)
	{
		return commands.get(name.toLowerCase());
	}

	/**
	 * Runs a plug-in command; the console also has op, eco give and broadcast.
	 */
	public boolean dispatchCommand(CommandSender sender, String line)
	{
		String[] words = line.trim().split(" +");
		Command command = getPluginCommand(words[0]);
		RegisteredServiceProvider<Economy> economy = servicesManager.getRegistration(Economy.class);
		if (command != null && plugin.isEnabled())
		{
			// The executor's return value is dropped; in Bukkit a false result makes the server
			// send the command's plugin.yml usage to the sender.
			command.getExecutor().onCommand(sender, command, words[0], Arrays.copyOfRange(words, 1, words.length));
		} else if (command != null)
		{
			sender.sendMessage("Cannot execute command '" + words[0] + "': plugin " + pluginName + " is disabled");
		} else if (sender == console && words[0].equals("op") && words.length == 2)
		{
			join(words[1]).setOp(true);
			console.sendMessage("Made " + words[1] + " a server operator");
		} else if (sender == console && line.startsWith("eco give ") && words.length == 4 && economy != null)
		{
			economy.getProvider().depositPlayer(words[2], Double.parseDouble(words[3]));
			console.sendMessage(words[2] + " has " + economy.getProvider().getBalance(words[2]));
		} else if (sender == console && words[0].equals("broadcast"))
		{
			String message = line.trim().substring("broadcast".length()).trim();
			for (Player player : players.values())
			{
				player.sendMessage(message);
			}
			console.sendMessage(message);
		} else
		{
			sender.sendMessage("Unknown command");
			return false;
		}
		return true;
	}

	private Player join(String name)
	{
		if (!players.containsKey(name))
		{
			players.put(name, new Player(name, defaults));
		}
		return players.get(name);
	}

	/**
	 * One typed line: "name: /command", "name: click slot" and "name: close" act as that player
	 * (joining on first mention); any other line is a console command.
	 */
	public void handle(String line)
	{
		Matcher typed = Pattern.compile("(\\w+): (.*)").matcher(line.trim());
		if (!typed.matches())
		{
			dispatchCommand(console, line);
			return;
		}
		Player player = join(typed.group(1));
		String input = typed.group(2).trim();
		Inventory open = player.getOpenInventory();
		if (input.startsWith("/"))
		{
			dispatchCommand(player, input.substring(1));
		} else if (input.matches("click \\d+") && open != null)
		{
			int slot = Integer.parseInt(input.substring("click ".length()));
			InventoryClickEvent click = new InventoryClickEvent(open);
			pluginManager.callEvent(click);
			if (!click.isCancelled())
			{
				open.setItem(slot, null);
			}
			System.out.println("[" + player.getName() + "] click " + slot + (click.isCancelled() ? " cancelled, slot holds " : " took the item, slot holds ") + open.getItem(slot));
		} else if (input.equals("close") && open != null)
		{
			player.closeInventory();
			System.out.println("[" + player.getName() + "] closes " + open.getName());
		} else
		{
			player.sendMessage("Type /<command>, or click <slot> or close with a menu open");
		}
	}

	/**
	 * Arguments: the server folder (default: the working directory) and --no-economy.
	 */
	public static void main(String[] args) throws Exception
	{
		File folder = new File(".");
		for (String arg : args)
		{
			if (!arg.startsWith("--"))
			{
				folder = new File(arg);
			}
		}
		Server server = new Server(folder, !Arrays.asList(args).contains("--no-economy"));
		server.load();
		BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		for (String line = input.readLine(); line != null; line = input.readLine())
		{
			System.out.println("> " + line);
			try
			{
				server.handle(line);
			} catch (RuntimeException e)
			{
				e.printStackTrace();
			}
		}
	}
}
