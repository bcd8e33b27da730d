package kd.bos.schedule.zk;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import kd.bos.schedule.redis.RedisStore;

import org.apache.zookeeper.KeeperException.NoNodeException;
import org.apache.zookeeper.Watcher;
import org.apache.zookeeper.Watcher.Event.KeeperState;
import org.apache.zookeeper.ZooKeeper;

public class ActiveKeyValueStore {

	public static final Charset CHARSET = StandardCharsets.UTF_8;

	//每个连接串一个连接，供后续调用复用
	private static final Map<String, ActiveKeyValueStore> STORES = new ConcurrentHashMap<>();

	private ZooKeeper zk;

	public static ActiveKeyValueStore create() {
		if (!ZkConfig.isSupportZk()) {
			return RedisStore.create();
		}
		return STORES.computeIfAbsent(ZkConfig.getHosts(), hosts -> call(() -> {
			CountDownLatch connected = new CountDownLatch(1);
			ActiveKeyValueStore store = new ActiveKeyValueStore();
			store.zk = new ZooKeeper(hosts, 5000, event -> {
				if (event.getState() == KeeperState.SyncConnected) {
					connected.countDown();
				}
			});
			connected.await(5, TimeUnit.SECONDS);
			return store;
		}, null));
	}

	public Object exists(String path) {
		return call(() -> zk.exists(path, false), null);
	}

	public String read(String path, Watcher watcher) {
		byte[] data = readByte(path, watcher);
		return data == null ? null : new String(data, CHARSET);
	}

	public byte[] readByte(String path, Watcher watcher) {
		return call(() -> zk.getData(path, watcher, null), null);
	}

	public List<String> getChildren(String path) {
		return call(() -> zk.getChildren(path, false), new ArrayList<>());
	}

	public Map<String, String> getChildrenData(String path, Watcher watcher) {
		Map<String, String> data = new HashMap<>();
		for (String child : getChildren(path)) {
			data.put(child, read(path + "/" + child, watcher));
		}
		return data;
	}

	private static <T> T call(Callable<T> zkCall, T absent) {
		try {
			return zkCall.call();
		} catch (NoNodeException e) {
			return absent;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
