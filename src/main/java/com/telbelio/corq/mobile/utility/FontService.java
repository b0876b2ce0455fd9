/*
 * Keeps one shared instance that loads every AppFont typeface from the app's assets when it is
 * constructed. Later lookups only read that table and never touch the assets again.
 */
package com.telbelio.corq.mobile.utility;

import android.graphics.Typeface;

import com.telbelio.corq.mobile.AppController;

import java.util.Hashtable;

public class FontService
{
  /** Private instance. */
  static private FontService instance = null;

  private Hashtable<AppFont, Typeface> typefaces;

  /** Private restricted constructor. */
  private FontService()
  {
    loadFonts();
  }

  /** Get singleton instance. */
  static public FontService getInstance()
  {
    // The first call builds the instance and loads all fonts; later calls return the same object.
    if (instance == null)
    {
      instance = new FontService();
    }

    return instance;
  }

  private void loadFonts()
  {
    typefaces = new Hashtable<AppFont, Typeface>();

    for (AppFont font : AppFont.values())
    {
      // The asset path is "fonts/" plus the enum's file name, so FONT_AWESOME loads
      // "fonts/font_awesome_pro.otf".
      Typeface typeface = Typeface.createFromAsset(AppController.getInstance().getAssets(), String.format("fonts/%s", font.toString()));
      typefaces.put(font, typeface);
    }
  }

  public Typeface getTypeface(AppFont font)
  {
    // Hashtable rejects null keys, so passing null throws NullPointerException rather than
    // returning null.
    return typefaces.get(font);
  }

  public enum AppFont
  {
    ION_ICONS("ionicons.ttf"),
    FONT_AWESOME("font_awesome_pro.otf"),
    FONT_AWESOME_SOLID("font_awesome_pro_solid.otf");

    private final String name;

    AppFont(String s)
    {
      name = s;
    }

    public static AppFont getEnum(String enumString)
    {
      for (AppFont appFont : values())
      {
        // Matching uses the file name, ignoring case, so "IONICONS.TTF" gives ION_ICONS; any
        // string that matches nothing, including null, falls back to ION_ICONS.
        if (appFont.name.equalsIgnoreCase(enumString)) return appFont;
      }

      return ION_ICONS;
    }

    @Override
    public String toString()
    {
      return name;
    }
  }
}
