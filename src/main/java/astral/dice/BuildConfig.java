package astral.dice;

/**
 * version 2024.12.16+17:30:53 No.13655
 */
public final class BuildConfig {
    public static final int BUILD_TIMES = 13655;
    public static final String BUILD_DATE = "2024.12.16+17:30:53";
    public static final String BUILD_ID = BUILD_DATE + "(No"+ BUILD_TIMES +")";
	public static final String BUILD_ID_SIGN = "MEUCIQDW7PvvdE/x10nLqlaslSsKaIjwk8xNwYKF9LmpB/nMTQIgNpJTH3O/bw35wD9eQ9lYJ2WlxAxcXQUGIx8mqlGU5XI=";
}
