package kd.bos.schedule.serviceImpl;

import static org.junit.Assert.*;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Date;

import kd.bos.schedule.api.SchCheckResult.Status;

import org.apache.zookeeper.CreateMode;
import org.apache.zookeeper.ZKUtil;
import org.apache.zookeeper.ZooDefs.Ids;
import org.apache.zookeeper.ZooKeeper;
import org.apache.zookeeper.server.ServerCnxnFactory;
import org.apache.zookeeper.server.ZooKeeperServer;
import org.junit.*;

import redis.clients.jedis.RedisClient;

public class ServerManagerImplTest {

	private static final String MASTER = "/schedule/master", EXECUTOR = "/schedule/executor", E1 = "{\"serverName\":\"e1\",\"ip\":\"127.0.0.1\"}";

	private static final RedisClient redis = RedisClient.create("redis://127.0.0.1:6379");

	private static String hosts;

	private static ZooKeeper zk;

	private static ZooKeeperServer server;

	private final ServerManagerImpl manager = new ServerManagerImpl();

	@BeforeClass
	public static void startZk() throws Exception {
		var dir = Files.createTempDirectory("zk").toFile();
		var factory = ServerCnxnFactory.createFactory(new InetSocketAddress("127.0.0.1", 0), 10);
		factory.startup(server = new ZooKeeperServer(dir, dir, 2000));
		hosts = "127.0.0.1:" + factory.getLocalPort();
		zk = new ZooKeeper(hosts, 5000, null);
	}

	@Before
	public void zkMode() throws Exception {
		System.setProperty("Schedule.zk.server", hosts);
		System.setProperty("Schedule.redis.server", "redis://127.0.0.1:6379");
		create("/schedule", null);
	}

	@After
	public void clear() throws Exception {
		ZKUtil.deleteRecursive(zk, "/schedule");
		redis.del("schedule:master", "schedule:master:bgtime", EXECUTOR, "checkRedisConnected");
		System.clearProperty("Schedule.messageMode");
	}

	private void create(String path, byte[] data) throws Exception {
		zk.create(path, data, Ids.OPEN_ACL_UNSAFE, CreateMode.PERSISTENT);
	}

	@Test
	public void registrationsInZk() throws Exception {
		assertNull(manager.queryExecutorServerStatus());
		assertEquals(Status.EXECUTORSERVICEEXCEPTION.getCode(), manager.checkExecutorService().getCode());
		create(MASTER, "start".getBytes());
		create(MASTER + "/m1", null);
		assertFalse(manager.schduleServerIsStarted());
		assertFalse(manager.isScheduleServiceStarted());
		var result = manager.checkScheduleService();
		assertEquals(Status.SCHEDULESERVCIEEXCEPTION.getCode(), result.getCode());
		assertTrue(result.getMessage().contains("zookeeper和rabbitMQ连接检查正常"));
		create(EXECUTOR, null);
		create(EXECUTOR + "/e1", E1.getBytes());
		create(EXECUTOR + "/e2", new byte[] { 1 });
		assertEquals(1, manager.queryExecutorServerStatus().size());
		assertEquals("e1", manager.queryExecutorServerStatus().get(0).getServerName());
		assertEquals(0, (int) manager.checkExecutorService().getCode());
		assertTrue(manager.isScheduleServiceStarted());
		long mtime = zk.setData(MASTER, "m1".getBytes(), -1).getMtime();
		assertTrue(manager.schduleServerIsStarted());
		var info = manager.getMasterServerInfo();
		assertEquals("m1", info.get("masterName"));
		assertEquals(new Date(mtime), info.get("startTime"));
		assertEquals(0, (int) manager.checkScheduleService().getCode());
	}

	@Test
	public void checkZkConnected() {
		long sessions = server.getZKDatabase().getSessionCount();
		assertEquals(0, (int) manager.checkZkConnected().getCode());
		assertEquals(sessions, server.getZKDatabase().getSessionCount());
		System.setProperty("Schedule.zk.server", " ");
		var result = manager.checkZkConnected();
		assertEquals(Status.ZKEXCEPTION.getCode(), result.getCode());
		assertTrue(result.getMessage().contains("请配置Schedule.zk.server"));
	}

	@Test
	public void registrationsInRedis() {
		System.clearProperty("Schedule.zk.server");
		redis.hset(EXECUTOR, "e1", E1);
		redis.hset(EXECUTOR, "e2", "");
		assertEquals(1, manager.queryExecutorServerStatus().size());
		assertFalse(manager.isScheduleServiceStarted());
		redis.set("schedule:master", "m1");
		assertTrue(manager.isScheduleServiceStarted());
		assertEquals(false, manager.getMasterServerInfo().get("isStarted"));
		redis.set("schedule:master:bgtime", "1000");
		var info = manager.getMasterServerInfo();
		assertEquals("m1", info.get("masterName"));
		assertEquals(new Date(1000), info.get("startTime"));
	}

	@Test
	public void checkRedisConnected() {
		assertEquals(0, (int) manager.checkRedisConnected().getCode());
		System.setProperty("Schedule.redis.server", "redis://127.0.0.1:1");
		var result = manager.checkRedisConnected();
		assertEquals(Status.REDISEXCEPTION.getCode(), result.getCode());
		assertTrue(result.getMessage().contains("127.0.0.1:1"));
	}

	@Test
	public void checkMqConnected() {
		System.setProperty("mq.server", "amqp://guest:guest@127.0.0.1:1");
		assertEquals(0, (int) manager.checkMqConnected().getCode());
		System.setProperty("Schedule.messageMode", "mq");
		var result = manager.checkMqConnected();
		assertEquals(Status.MQEXCEPTION.getCode(), result.getCode());
		assertTrue(result.getMessage().contains("Connection refused"));
		System.setProperty("mq.server", "amqp://guest:guest@127.0.0.1:5672");
		assertEquals(0, (int) manager.checkMqConnected().getCode());
	}
}
