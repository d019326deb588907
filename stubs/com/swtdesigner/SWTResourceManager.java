/*
 * Stand-in for com.swtdesigner.SWTResourceManager, the resource helper that the SWT Designer GUI builder
 * adds to a project (no registry serves it): only the calls Racing Rivals makes, each caching what it creates.
 */
package com.swtdesigner;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;

public class SWTResourceManager {
	private static final Map<String, Image> images = new HashMap<>();
	private static final Map<String, Font> fonts = new HashMap<>();
	private static final Map<RGB, Color> colors = new HashMap<>();

	public static Image getImage(Class<?> clazz, String path) {
		String key = clazz.getName() + '|' + path;
		Image image = images.get(key);
		if (image == null || image.isDisposed()) {
			try (InputStream in = clazz.getResourceAsStream(path)) {
				image = new Image(Display.getCurrent(), in);
			} catch (IOException e) {
				// An image that cannot be read throws here, whereas the library's
				// SWTResourceManager returns and caches a placeholder image instead.
				throw new IllegalStateException("cannot read image " + path, e);
			}
			images.put(key, image);
		}
		return image;
	}

	public static Font getFont(String name, int size, int style) {
		String key = name + '|' + size + '|' + style;
		Font font = fonts.get(key);
		if (font == null || font.isDisposed()) {
			font = new Font(Display.getCurrent(), name, size, style);
			fonts.put(key, font);
		}
		return font;
	}

	public static Color getColor(int systemColorID) {
		return Display.getCurrent().getSystemColor(systemColorID);
	}

	public static Color getColor(int r, int g, int b) {
		RGB rgb = new RGB(r, g, b);
		Color color = colors.get(rgb);
		if (color == null || color.isDisposed()) {
			color = new Color(Display.getCurrent(), rgb);
			colors.put(rgb, color);
		}
		return color;
	}
}
