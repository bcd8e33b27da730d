package kd.bos.schedule.serviceImpl;

import java.util.List;

import kd.bos.schedule.api.ExecutorServerInfo;
import kd.bos.schedule.api.SchCheckResult;

public class ServerManagerExample {

	public static void main(String[] args) {
		ServerManagerImpl manager = new ServerManagerImpl();
		print("schduleServerIsStarted", manager.schduleServerIsStarted());
		print("getMasterServerInfo", manager.getMasterServerInfo());
		List<ExecutorServerInfo> servers = manager.queryExecutorServerStatus();
		print("queryExecutorServerStatus", servers == null ? null : servers.stream().map(s -> s.getServerName() + " " + s.getIp()).toList());
		print("isScheduleServiceStarted", manager.isScheduleServiceStarted());
		print("checkZkConnected", manager.checkZkConnected());
		print("checkMqConnected", manager.checkMqConnected());
		print("checkExecutorService", manager.checkExecutorService());
		print("checkScheduleService", manager.checkScheduleService());
		print("checkRedisConnected", manager.checkRedisConnected());
	}

	private static void print(String name, Object result) {
		if (result instanceof SchCheckResult check) {
			result = check.getCode() + " " + check.getMessage();
		}
		System.out.println(name + ": " + result);
	}
}
