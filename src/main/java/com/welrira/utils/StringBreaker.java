/*
 * Splits text into lines that each fit a width in a font, for drawing as wrapped text.
 */
package com.welrira.utils;

import java.awt.Font;
import java.awt.font.FontRenderContext;
import java.awt.font.LineBreakMeasurer;
import java.awt.font.TextAttribute;
import java.awt.font.TextLayout;
import java.text.AttributedString;
import java.util.Vector;

public class StringBreaker
{
	/**
	 * Wraps the text in the font to lines no wider than width, one TextLayout a line.
	 */
	public static Vector<TextLayout> breakString(String text, Font font, float width)
	{
		Vector<TextLayout> lines = new Vector<TextLayout>();
		// Null or empty text gives no lines.
		if (text == null || text.equals(""))
			return lines;
		AttributedString attributed = new AttributedString(text);
		attributed.addAttribute(TextAttribute.FONT, font);
		LineBreakMeasurer measurer = new LineBreakMeasurer(attributed.getIterator(), new FontRenderContext(null, true, true));
		// Each nextLayout consumes the next line's characters, so the loop ends once every
		// character is placed.
		while (measurer.getPosition() < text.length())
			lines.addElement(measurer.nextLayout(width));
		return lines;
	}
}
