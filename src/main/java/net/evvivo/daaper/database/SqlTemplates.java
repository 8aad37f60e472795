package net.evvivo.daaper.database;

final class SqlTemplates {

	// Fills the online flags and the EXISTS / NOT EXISTS operator into an update template.
	static String formatExistsClause(String sql, boolean online) {
		// The online flag selects which rows flip. true sets 0 to 1 where a match EXISTS, and
		// false sets 1 to 0 where NOT EXISTS, so each call touches only rows in the opposite
		// state.
		return online
			? String.format(sql, 1, 0, "EXISTS")
			: String.format(sql, 0, 1, "NOT EXISTS");
	}
}
