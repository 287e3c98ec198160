package jp.co.dorsazo.kewbt;

/**
 * Ids of the string resources that the Java side shows.
 */
public class StringIds {
	public static final int migrationNotice = R.string.migrationNotice;
}
