package com.torvotra.app;

public final class R {
	private R() {}

	public static final class drawable {
		private drawable() {}
		public static int torvotra_icon = 2131165320;
	}

	public static final class string {
		private string() {}
		public static int app_name = 2131492892;
		public static int restart_game_view = 2131492938;
	}

	public static final class style {
		private style() {}
		public static int AppTheme = 2131558405;
		public static int AppTheme_Launch = 2131558406;
	}

	public static final class xml {
		private xml() {}
		public static int data_extraction_rules = 2131689472;
	}
}
