package kd.bos.schedule.zk;

import kd.bos.dataentity.utils.StringUtils;

public class ZkConfig {

	public static String getHosts() {
		return System.getProperty("Schedule.zk.server");
	}

	public static boolean isSupportZk() {
		return !StringUtils.isBlank(getHosts());
	}

	public static String getMasterServerPath() {
		return "/schedule/master";
	}

	public static String getExecutorServerPath() {
		return "/schedule/executor";
	}

	public static String getMessageMode() {
		return System.getProperty("Schedule.messageMode");
	}
}
