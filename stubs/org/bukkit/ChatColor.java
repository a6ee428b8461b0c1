// Stand-in for Bukkit's ChatColor: the colour code translation Core calls.
package org.bukkit;

public class ChatColor
{

	public static String translateAlternateColorCodes(char altColorChar, String textToTranslate)
	{
		char[] text = textToTranslate.toCharArray();
		for (int i = 0; i + 1 < text.length; i++)
		{
			if (text[i] == altColorChar && "0123456789abcdefklmnorABCDEFKLMNOR".indexOf(text[i + 1]) >= 0)
			{
				text[i] = '§';
			}
		}
		return new String(text);
	}
}
