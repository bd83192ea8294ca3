package tycoon.building.simulator.games.aldagames.com;

/**
 * Automatically generated file. DO NOT MODIFY
 */
public final class BuildConfig {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "tycoon.building.simulator.games.aldagames.com";
  public static final String BUILD_TYPE = "release";
  public static final int VERSION_CODE = 292;
  public static final String VERSION_NAME = "2.13.0";
}
