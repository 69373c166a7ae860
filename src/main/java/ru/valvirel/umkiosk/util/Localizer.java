package ru.valvirel.umkiosk.util;

import java.io.File;
import java.util.Locale;
import java.util.Map;

// Picks the device language's variant of a value or a file, falling back to the plain one.
public class Localizer {
	private final String language;

	public Localizer() {
		language = Locale.getDefault().getLanguage();
	}

	// map[key_<lang>] when present, else map[key]
	public Object getLocalized( Map< ?, ? > map , String key ) {
		Object value = map.get( key + "_" + language );
		return value != null ? value : map.get( key );
	}

	// "dir/name.ext" -> "dir/name_<lang>.ext" ("dir/name" -> "dir/name_<lang>") if that file exists
	public String localizePath( String path ) {
		int dot = path.lastIndexOf( '.' );
		String localized;
		if( dot > path.lastIndexOf( '/' ) ) {
			localized = path.substring( 0 , dot ) + "_" + language + path.substring( dot );
		} else {
			localized = path + "_" + language;
		}
		return new File( localized ).exists() ? localized : path;
	}

	// dir/name_<lang>ext if that file exists, else dir/name + ext
	public String localizePath( String dir , String name , String ext ) {
		String localized = dir + "/" + name + "_" + language + ext;
		return new File( localized ).exists() ? localized : dir + "/" + name + ext;
	}
}
