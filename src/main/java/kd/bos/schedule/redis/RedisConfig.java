package kd.bos.schedule.redis;

public class RedisConfig {

	public static String getServer() {
		return System.getProperty("Schedule.redis.server");
	}

	public static String getMasterServerPath() {
		return "schedule:master";
	}

	public static String getmasterServerBgTimePath() {
		return "schedule:master:bgtime";
	}
}
