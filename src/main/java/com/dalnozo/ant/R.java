package com.dalnozo.ant;

public final class R 
{
	private R() {}
	public static final class drawable { private drawable() {}
	public static final int icon = 2131165415;
	}
	public static final class string { private string() {}
	public static final int app_name = 2131558428;
	}
}
