package kd.bos.schedule.api;

import java.util.List;

public interface ServerManager {
	boolean schduleServerIsStarted();
	List<ExecutorServerInfo> queryExecutorServerStatus();
	boolean isScheduleServiceStarted();
	SchCheckResult checkZkConnected();
	SchCheckResult checkMqConnected();
	SchCheckResult checkExecutorService();
	SchCheckResult checkScheduleService();
	SchCheckResult checkRedisConnected();
}
