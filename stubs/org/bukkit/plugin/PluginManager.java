// Stand-in for Bukkit's PluginManager: event listeners and disabling a plug-in.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager
{

	private final Map<Listener, JavaPlugin> listeners = new LinkedHashMap<Listener, JavaPlugin>();

	public void registerEvents(Listener listener, JavaPlugin plugin)
	{
		listeners.put(listener, plugin);
	}

	public void disablePlugin(JavaPlugin plugin)
	{
		plugin.setEnabled(false);
	}

	/**
	 * Calls each @EventHandler method of an enabled plug-in's listeners whose parameter takes the
	 * event.
	 */
	public void callEvent(Object event)
	{
		for (Map.Entry<Listener, JavaPlugin> listener : listeners.entrySet())
		{
			for (Method method : listener.getKey().getClass().getMethods())
			{
				if (listener.getValue().isEnabled() && method.isAnnotationPresent(EventHandler.class) && method.getParameterCount() == 1 && method.getParameterTypes()[0].isInstance(event))
				{
					try
					{
						method.invoke(listener.getKey(), event);
					} catch (IllegalAccessException | InvocationTargetException e)
					{
						// A failing handler stops the dispatch with this exception, unlike Bukkit,
						// which logs it and calls the remaining handlers.
						throw new RuntimeException(e);
					}
				}
			}
		}
	}
}
