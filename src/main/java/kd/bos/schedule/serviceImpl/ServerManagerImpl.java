/*
 * Reports scheduler health from the master and executor registration nodes in a key-value store,
 * which is fetched anew on each use through ActiveKeyValueStore.create(). When
 * ZkConfig.isSupportZk() is false, the master is read from Redis paths instead of ZooKeeper paths.
 * The status queries feed the checks: checkExecutorService relies on queryExecutorServerStatus,
 * and checkScheduleService runs the ZooKeeper and MQ probes only after schduleServerIsStarted
 * reports false. Each check returns a SchCheckResult whose code and message prefix come from a
 * Status value.
 */
package kd.bos.schedule.serviceImpl;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bundle.BosRes;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.ExecutorServerInfo;
import kd.bos.schedule.api.SchCheckResult;
import kd.bos.schedule.api.SchCheckResult.Status;
import kd.bos.schedule.api.ServerManager;
import kd.bos.schedule.redis.RedisConfig;
import kd.bos.schedule.redis.RedisStore;
import kd.bos.schedule.server.next.ServerObservableUtils;
import kd.bos.schedule.zk.ActiveKeyValueStore;
import kd.bos.schedule.zk.ZkConfig;

import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.data.Stat;

public class ServerManagerImpl implements ServerManager{

	private static Log log = LogFactory.getLog(ServerManagerImpl.class);

	/**
	 * ZooKeeper 客户端会话超时时间.
	 */
	private static final int SESSIONTIMEOUT = 5000;

	/**
	 * MQ服务器的配置文件key值
	 */
	private static final String MQ_SERVER = "mq.server";
	
	@Override
	public boolean schduleServerIsStarted() {
		// Both reads use the ZooKeeper master path whatever the store mode.
		String flag = getZkStore().read(ZkConfig.getMasterServerPath(), null);
		List<String> childs = getZkStore().getChildren(ZkConfig.getMasterServerPath());
		//主节点有数据且不为start，或主节点下没有子节点时返回true
        if(flag!=null&&(!"start".equals(flag)||childs.isEmpty())) {
        	return true;
        }
		return false;
	}
	
	@SuppressWarnings("deprecation")
	public Map<String, Object> getMasterServerInfo() {
		Map<String,Object> masterInfoMap = new HashMap<>();
		if(ZkConfig.isSupportZk()) {
			// In ZooKeeper mode, exists yields a Stat, or null when the node is absent; in Redis
			// mode, it yields a Boolean.
			Stat stat = (Stat)getZkStore().exists(ZkConfig.getMasterServerPath());
			masterInfoMap.put("isStarted", false);
			if(stat!=null) {
				String data = getZkStore().read(ZkConfig.getMasterServerPath(),null);
				// The value "start" counts as not started, so only a real master name sets
				// isStarted and the start time, which comes from the node's modification time.
				boolean isStarted= data!=null&&!"start".equals(data);
				if(isStarted) {
					masterInfoMap.put("isStarted", isStarted);
					masterInfoMap.put("masterName", data);
					masterInfoMap.put("startTime",new Date(stat.getMtime()));
				}
			}
		}else {
			Boolean stat = (Boolean)getZkStore().exists(RedisConfig.getMasterServerPath());
			masterInfoMap.put("isStarted", false);
			if(stat) {
				String data = getZkStore().read(RedisConfig.getMasterServerPath(),null);
				String time = getZkStore().read(RedisConfig.getmasterServerBgTimePath(),null);
				// Both the master name and its begin time must be present. The time is parsed as
				// epoch milliseconds, so a non-numeric value throws NumberFormatException.
				boolean isStarted= data!=null && time!=null;
				if(isStarted) {
					masterInfoMap.put("isStarted", isStarted);
					masterInfoMap.put("masterName", data);
					masterInfoMap.put("startTime",new Date(Long.parseLong(time)));
				}else {
					log.info("Schedule***server isStarted fail, data : {}, time ：{}", data, time);
				}
			} 
		}
		return masterInfoMap;
	}

	@Override
	public List<ExecutorServerInfo> queryExecutorServerStatus() {
		if(ZkConfig.isSupportZk()) {
			List<String> exeServerList = getZkStore().getChildren(ZkConfig.getExecutorServerPath());
			if(exeServerList==null||exeServerList.isEmpty()) {
				// Returns null rather than an empty list when nothing is registered, so callers
				// must handle both cases.
				return null;
			}
			List<ExecutorServerInfo> serverInfoList = new ArrayList<>();
			for(String exeServerNode : exeServerList) {
				byte[] data = getZkStore().readByte(ZkConfig.getExecutorServerPath()+"/"+exeServerNode, null);
				// Entries with no data, or whose first byte is 1, are skipped and never parsed as
				// JSON.
				if (data == null || data[0] == 1) {
		        	   continue;
				}
				String dataStr = new String(data, ActiveKeyValueStore.CHARSET);
				ExecutorServerInfo serverInfo = SerializationUtils.fromJsonString(dataStr, ExecutorServerInfo.class);
				if(serverInfo!=null) {
					serverInfoList.add(serverInfo);
				}
			}
			return serverInfoList;
		}
		// The non-ZooKeeper branch reads each child's value as a string keyed by child name, still
		// under the ZooKeeper executor path.
		Map<String,String> serverMap = getZkStore().getChildrenData(ZkConfig.getExecutorServerPath(), null);
		if(serverMap==null||serverMap.isEmpty()) {
			return null;
		}
		
		List<ExecutorServerInfo> serverInfoList = new ArrayList<>();
		for(Map.Entry<String, String> entry : serverMap.entrySet()) {
			String dataStr = entry.getValue();
			if(StringUtils.isEmpty(dataStr)){
				continue;
			}
			ExecutorServerInfo serverInfo = SerializationUtils.fromJsonString(dataStr, ExecutorServerInfo.class);
			if(serverInfo!=null) {
				serverInfoList.add(serverInfo);
			}
		}
		return serverInfoList;
	}

	/**
	 * No store is cached, so a method that calls this several times gets a separate instance each
	 * time.
	 */
	private ActiveKeyValueStore getZkStore() {
		return ActiveKeyValueStore.create();
	}

	@Override
	public boolean isScheduleServiceStarted() {
		//1、检查Master是否启动, 2、检查Executor是否启动
		List<String> masterNodes = new ArrayList<>();
		if(ZkConfig.isSupportZk()) {
			masterNodes = getZkStore().getChildren(ZkConfig.getMasterServerPath());
		}else {
			String masterServer = getZkStore().read(RedisConfig.getMasterServerPath(),null);
			if(StringUtils.isNotEmpty(masterServer)) {
				masterNodes.add(masterServer);
			}
		}
		// Executors are always listed through the ZooKeeper path. The result is true only when
		// both the executor list and the master list are non-empty.
		List<String> executeServers = getZkStore().getChildren(ZkConfig.getExecutorServerPath());
		return !executeServers.isEmpty()&&!masterNodes.isEmpty();
	}

	@Override
	public SchCheckResult checkZkConnected() {
		// 获取zk
		String url = ZkConfig.getHosts();
		try {
			if (StringUtils.isBlank(url)) {
				Status status = Status.ZKEXCEPTION;
				return SchCheckResult.create(status.getCode(), status.getStatus()
						+ BosRes.get("mservice-schedule", "ServerManagerImpl_0", "url不能为空，请配置Schedule.zk.server。"));
			}
			// Opens a short-lived client with a 5000 ms session timeout and no watcher. The exists
			// call on the root forces a server round trip, and try-with-resources closes the
			// client even on failure.
			try (ZooKeeper zooKeeper = new ZooKeeper(url, SESSIONTIMEOUT, null)) {
				zooKeeper.exists("/", false);
			}
		} catch (Exception e) {
			log.error("schedule***error", e);
			Status status = Status.ZKEXCEPTION;
			// Any failure, including a connection failure or an interrupted close, becomes
			// ZKEXCEPTION with the exception message appended.
			return SchCheckResult.create(status.getCode(),status.getStatus()+e.getMessage());
		}
		return SchCheckResult.success();
	}

	@Override
	public SchCheckResult checkMqConnected() {
		StringBuilder msg = new StringBuilder();
		try{
			// Message modes other than MQ need no broker, so they pass without probing.
			if(!"MQ".equalsIgnoreCase(ZkConfig.getMessageMode())){
				return SchCheckResult.success();
			}
        	if(SchCheckResult.success().getCode().equals(ServerObservableUtils.checkMqConnected().getCode())){
        		return SchCheckResult.success();
        	} else {
				msg.append("connection is not Opened");
			}
        }catch(Exception e){
        	msg.append(e.getMessage());
        }
		Status status = Status.MQEXCEPTION;
		// Unlike the other checks, the failure reason comes first here and the status text follows
		// it.
		return SchCheckResult.create(status.getCode(),msg.append(status.getStatus()).toString());
	}

	@Override
	public SchCheckResult checkExecutorService() {
		List<ExecutorServerInfo> esi = queryExecutorServerStatus();
		if(esi == null || esi.isEmpty()){
			Status status = Status.EXECUTORSERVICEEXCEPTION;
			return SchCheckResult.create(status.getCode(),status.getStatus() + BosRes.get("mservice-schedule", "ServerManagerImpl_1", "没有注册的执行服务器"));
		}
		return SchCheckResult.success();
	}

	@Override
	public SchCheckResult checkScheduleService() {
		StringBuilder builder = new StringBuilder();
		// A running master short-circuits all diagnostics, so the probes below run only on
		// failure.
		if (schduleServerIsStarted()) {
			return SchCheckResult.success();
		}
		SchCheckResult zkConnected = checkZkConnected();
		// Any non-zero code counts as a failed probe, and its message is followed by a
		// configuration hint.
		if(zkConnected.getCode()!=0) {
			builder.append(zkConnected.getMessage()).append(BosRes.get("mservice-schedule", "ServerManagerImpl_2", "请检查Schedule.zk.server的属性配置是否正确，以及zookeeper的集群服务是否正常。"));
		}
		SchCheckResult mqConnected = checkMqConnected();
		
		if(mqConnected.getCode()!=0) {
			builder.append(mqConnected.getMessage()).append(BosRes.get("mservice-schedule", "ServerManagerImpl_3", "请检查mq.server的属性配置是否正确，及rabbitMQ集群服务是否正常。"));
		}
		// When both probes pass, the message records that, so the cause is looked for in the
		// deployment settings listed next.
		if(zkConnected.getCode()==0&&mqConnected.getCode()==0) {
			builder.append(BosRes.get("mservice-schedule", "ServerManagerImpl_4", "zookeeper和rabbitMQ连接检查正常。"));
		}
		// These configuration hints are appended on every failure path, whatever the probe results
		// were.
		builder.append(BosRes.get("mservice-schedule", "ServerManagerImpl_5", "请检查Schedule.deployMode的配置，默认是NOLIMIT模式：执行服务和调度服务都启动。其他3个配置包括，SCHEDULE_NODE：只启动调度服务；DISABLE：不启动调度服务；EXECUTE_NODE：只启动执行服务。"));
		builder.append(BosRes.get("mservice-schedule", "ServerManagerImpl_6", "请检查Schedule.disableToWork的配置，默认为false（false：启动调度服务；true：禁用调度服务）。"));
		builder.append(BosRes.get("mservice-schedule", "ServerManagerImpl_7", "请检查该节点是否为轻分析节点，轻分析节点默认不启用调度。"));
		Status status = Status.SCHEDULESERVCIEEXCEPTION;
		return SchCheckResult.create(status.getCode(), builder.append(status.getStatus()).toString());
	}

	@Override
	public SchCheckResult checkRedisConnected() {
		try {
			//写数据表示redis集群是可以的
			RedisStore redisStore = RedisStore.create();
			// Writes and then reads a fixed key. The value read back is not compared, so only an
			// exception marks Redis as unreachable.
			redisStore.write("checkRedisConnected", "true");
			redisStore.read("checkRedisConnected", null);
		} catch (Exception e) {
			log.error("schedule***error", e);
			Status status = Status.REDISEXCEPTION;
			return SchCheckResult.create(status.getCode(),status.getStatus()+e.getMessage());
		}
		return SchCheckResult.success();
	}
}
