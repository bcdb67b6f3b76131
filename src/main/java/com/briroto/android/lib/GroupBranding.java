/*
 * Holds a group's branding: a table of named themes with one selected as current, a list of
 * defined routes, and a display-entire-route flag. Most getters and setters forward to the current
 * theme. When no current theme is found, getters return null (or true for the two member flags)
 * and setters do nothing. Colors are checked as hex on read and on write, and writes also accept
 * empty values. `toPrimitive` writes the same keys that `update` reads. `update`, given null or a
 * themes array with no named entries, installs a default theme named "0".
 */
package com.briroto.android.lib;

import com.briroto.android.api.GDefinedRoute;
import com.briroto.android.api.GGroupAd;
import com.briroto.android.api.GImage;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GHashtable;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;

import java.util.Enumeration;

/*package*/ class GroupBranding implements GGroupBrandingPrivate {

	/**
	 * Null until `update` or `createDefaultTheme` sets it. While it is null, every theme lookup
	 * yields null and every forwarding setter is a no-op.
	 */
	private String currentTheme;
	private GVector<GDefinedRoute> definedRoutes;
	/**
	 * Kept on the branding itself, not in a theme, so switching themes does not change it.
	 */
	private boolean displayEntireRoute;
	private GHashtable<String, GGroupThemePrivate> themes;

	public GroupBranding() {
		definedRoutes = new GVector<GDefinedRoute>();
		currentTheme = null;
		displayEntireRoute = false;
		themes = new GHashtable<String, GGroupThemePrivate>();
	}

	/**
	 * Adds the default theme and makes it current without removing any themes already in the
	 * table.
	 */
	private void createDefaultTheme(GBrirotoPrivate briroto) {
		currentTheme = Helpers.staticString("0");
		GPrimitive value = CoreFactory.createPrimitive(2);
		value.put(Helpers.staticString("name"), currentTheme);
		GroupThemeImpl theme = new GroupThemeImpl(value, briroto);
		themes.put(currentTheme, theme);
	}

	/**
	 * The one lookup that every forwarding getter and setter goes through.
	 */
	private GGroupThemePrivate getCurrentTheme() {
		if (null != currentTheme) {
			return themes.get(currentTheme);
		}
		return null;
	}

	@Override
	public GArray<GGroupAd> getAds() {
		GGroupThemePrivate theme = getCurrentTheme();
		if (null != theme) {
			return theme.getAds();
		}
		return null;
	}

	@Override
	public GImage getAvatar() {
		GGroupThemePrivate theme = getCurrentTheme();
		if (null != theme) {
			return theme.getAvatar();
		}
		return null;
	}

	@Override
	public GArray<GDefinedRoute> getDefinedRoutes() {
		return definedRoutes;
	}

	/**
	 * A stored color is returned only if it passes hex validation, so a malformed color loaded
	 * from data reads as null.
	 */
	@Override
	public String getHeaderColor() {
		GGroupThemePrivate theme = getCurrentTheme();
		if (null != theme) {
			String color = theme.getHeaderColor();
			if (Helpers.isValidHexColor(color)) {
				return color;
			}
		}
		return null;
	}

	@Override
	public String getHeaderHref() {
		GGroupThemePrivate theme = getCurrentTheme();
		if (null != theme) {
			return theme.getHeaderHref();
		}
		return null;
	}

	@Override
	public GImage getLogo() {
		GGroupThemePrivate theme = getCurrentTheme();
		if (null != theme) {
			return theme.getLogo();
		}
		return null;
	}

	@Override
	public String getLogoAlignment() {
		GGroupThemePrivate theme = getCurrentTheme();
		if (null != theme) {
			return theme.getLogoAlignment();
		}
		return null;
	}

	@Override
	public String getPrimaryColor() {
		GGroupThemePrivate theme = getCurrentTheme();
		if (null != theme) {
			String color = theme.getPrimaryColor();
			if (Helpers.isValidHexColor(color)) {
				return color;
			}
		}
		return null;
	}

	@Override
	public String getSecondaryColor() {
		GGroupThemePrivate theme = getCurrentTheme();
		if (null != theme) {
			String color = theme.getSecondaryColor();
			if (Helpers.isValidHexColor(color)) {
				return color;
			}
		}
		return null;
	}

	@Override
	public String getTagNickname() {
		GGroupThemePrivate theme = getCurrentTheme();
		if (null != theme) {
			return theme.getTagNickname();
		}
		return null;
	}

	@Override
	public String getTertiaryColor() {
		GGroupThemePrivate theme = getCurrentTheme();
		if (null != theme) {
			String color = theme.getTertiaryColor();
			if (Helpers.isValidHexColor(color)) {
				return color;
			}
		}
		return null;
	}

	@Override
	public boolean isAvatarAppliedToMembers() {
		GGroupThemePrivate theme = getCurrentTheme();
		if (null != theme) {
			return theme.isAvatarAppliedToMembers();
		}
		return true;
	}

	@Override
	public boolean isNicknameAppliedToMembers() {
		GGroupThemePrivate theme = getCurrentTheme();
		if (null != theme) {
			return theme.isNicknameAppliedToMembers();
		}
		return true;
	}

	@Override
	public void setAdHref(String href) {
		GGroupThemePrivate theme = getCurrentTheme();
		if (null != theme) {
			theme.setAdHref(Helpers.cleanUrl(href));
		}
	}

	@Override
	public void setAdPath(String path) {
		GGroupThemePrivate theme = getCurrentTheme();
		if (null != theme) {
			theme.setAdPath(path);
		}
	}

	@Override
	public void setAvatarAppliedToMembers(boolean flag) {
		GGroupThemePrivate theme = getCurrentTheme();
		if (null != theme) {
			theme.setAvatarAppliedToMembers(flag);
		}
	}

	@Override
	public void setAvatarPath(String path) {
		GGroupThemePrivate theme = getCurrentTheme();
		if (null != theme) {
			theme.setAvatarPath(path);
		}
	}

	@Override
	public void setDefinedRoutes(GVector<GDefinedRoute> definedRoutes) {
		this.definedRoutes = definedRoutes;
	}

	@Override
	public void setDisplayEntireRoute(boolean flag) {
		displayEntireRoute = flag;
	}

	@Override
	public void setHeaderColor(String color) {
		GGroupThemePrivate theme = getCurrentTheme();
		// An invalid non-empty color is silently dropped and the previous value is kept. An empty
		// value is passed on to the theme.
		if ((null != theme) && (Helpers.isEmpty(color) || Helpers.isValidHexColor(color))) {
			theme.setHeaderColor(color);
		}
	}

	@Override
	public void setHeaderHref(String href) {
		GGroupThemePrivate theme = getCurrentTheme();
		if (null != theme) {
			theme.setHeaderHref(Helpers.cleanUrl(href));
		}
	}

	@Override
	public void setLogoAlignment(String alignment) {
		GGroupThemePrivate theme = getCurrentTheme();
		if (null != theme) {
			theme.setLogoAlignment(alignment);
		}
	}

	@Override
	public void setLogoPath(String path) {
		GGroupThemePrivate theme = getCurrentTheme();
		if (null != theme) {
			theme.setLogoPath(path);
		}
	}

	@Override
	public void setNicknameAppliedToMembers(boolean flag) {
		GGroupThemePrivate theme = getCurrentTheme();
		if (null != theme) {
			theme.setNicknameAppliedToMembers(flag);
		}
	}

	@Override
	public void setPrimaryColor(String color) {
		GGroupThemePrivate theme = getCurrentTheme();
		if ((null != theme) && (Helpers.isEmpty(color) || Helpers.isValidHexColor(color))) {
			theme.setPrimaryColor(color);
		}
	}

	@Override
	public void setSecondaryColor(String color) {
		GGroupThemePrivate theme = getCurrentTheme();
		if ((null != theme) && (Helpers.isEmpty(color) || Helpers.isValidHexColor(color))) {
			theme.setSecondaryColor(color);
		}
	}

	@Override
	public void setTagNickname(String nickname) {
		GGroupThemePrivate theme = getCurrentTheme();
		if (null != theme) {
			theme.setTagNickname(nickname);
		}
	}

	@Override
	public void setTertiaryColor(String color) {
		GGroupThemePrivate theme = getCurrentTheme();
		if ((null != theme) && (Helpers.isEmpty(color) || Helpers.isValidHexColor(color))) {
			theme.setTertiaryColor(color);
		}
	}

	@Override
	public boolean shouldDisplayEntireRoute() {
		return displayEntireRoute;
	}

	@Override
	public GPrimitive toPrimitive() {
		// The keys written here match the ones `update` reads, so this output can be passed back
		// into `update`.
		GPrimitive container = CoreFactory.createPrimitive(2);
		container.put(Helpers.staticString("currentTheme"), currentTheme);

		GPrimitive definedRoutesArray = CoreFactory.createPrimitive(1);
		int count = definedRoutes.size();
		GPrimitive descriptorObj;
		GDefinedRoute descriptor;
		// Each route is saved as its name and path. `update` URL-decodes the name when reading it
		// back.
		for (int i = 0; i < count; ++i) {
			descriptorObj = CoreFactory.createPrimitive(2);
			descriptor = definedRoutes.at(i);
			descriptorObj.put(Helpers.staticString("name"), descriptor.getName());
			descriptorObj.put(Helpers.staticString("path"), descriptor.getPath());
			definedRoutesArray.put(descriptorObj);
		}
		container.put(Helpers.staticString("definedRoutes"), definedRoutesArray);

		container.put(Helpers.staticString("displayEntireRoute"), displayEntireRoute);

		GPrimitive themesArray = CoreFactory.createPrimitive(1);
		Enumeration<String> keys = themes.keys();
		GGroupThemePrivate theme;
		// Themes are written in whatever order `keys()` yields, and `update` keeps only entries
		// that carry a "name".
		while (keys.hasMoreElements()) {
			theme = themes.get(keys.nextElement());
			themesArray.put(theme.toPrimitive());
		}
		container.put(Helpers.staticString("themes"), themesArray);

		return container;
	}

	@Override
	public void update(GPrimitive container, GBrirotoPrivate briroto) {
		// If no container then create a default theme using the current briroto.
		if (null == container) {
			// A null container adds the default theme but leaves existing routes, flag and other
			// themes untouched.
			createDefaultTheme(briroto);
			return;
		}

		// Every key is optional, and an absent key leaves its field unchanged, so a partial
		// container updates only what it holds.
		if (container.hasKey(Helpers.staticString("currentTheme"))) {
			currentTheme = container.getString(Helpers.staticString("currentTheme"));
		}

		if (container.hasKey(Helpers.staticString("definedRoutes"))) {
			GArray<GPrimitive> descriptors = container.get(Helpers.staticString("definedRoutes")).getArray();
			// Existing routes are cleared first. Each new route then has `load()` called on it
			// inside this loop before it is added.
			definedRoutes.removeAllElements();
			int count = descriptors.length();
			GPrimitive descriptorObj;
			for (int i = 0; i < count; ++i) {
				descriptorObj = descriptors.at(i);
				String name = descriptorObj.getString(Helpers.staticString("name"));
				String path = descriptorObj.getString(Helpers.staticString("path"));
				name = Helpers.urlDecode(name);
				GDefinedRoute descriptor = new DefinedRouteImpl(name, path, briroto);
				descriptor.load();
				definedRoutes.addElement(descriptor);
			}
		}

		if (container.hasKey(Helpers.staticString("displayEntireRoute"))) {
			displayEntireRoute = container.getBool(Helpers.staticString("displayEntireRoute"));
		}

		if (container.hasKey(Helpers.staticString("themes"))) {
			GArray<GPrimitive> themes = container.get(Helpers.staticString("themes")).getArray();
			// When "themes" is present, the table is replaced wholesale. When it is absent, the
			// existing themes are kept.
			this.themes.clear();
			int count = themes.length();
			GPrimitive themeContainer;
			GroupThemeImpl theme;
			for (int i = 0; i < count; ++i) {
				themeContainer = themes.at(i);
				// Entries without a "name" are skipped. Of two entries with the same name, the
				// later one overwrites the earlier.
				if (themeContainer.hasKey(Helpers.staticString("name"))) {
					String name = themeContainer.getString(Helpers.staticString("name"));
					theme = new GroupThemeImpl(themeContainer, briroto);
					this.themes.put(name, theme);
				}
			}

			// If we found no themes then create a default theme using the current briroto.
			if (!this.themes.keys().hasMoreElements()) {
				createDefaultTheme(briroto);
			}
		}
	}
}
