package kd.bos.schedule.redis;

import java.net.URI;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.schedule.zk.ActiveKeyValueStore;

import org.apache.zookeeper.Watcher;

import redis.clients.jedis.RedisClient;

//有子节点的节点存为hash：子节点名为field，数据为value
public class RedisStore extends ActiveKeyValueStore {

	private static final Map<String, RedisStore> STORES = new ConcurrentHashMap<>();

	private final RedisClient client;

	private RedisStore(String url) {
		client = RedisClient.create(URI.create(url));
	}

	public static RedisStore create() {
		return STORES.computeIfAbsent(RedisConfig.getServer(), RedisStore::new);
	}

	public void write(String key, String value) {
		client.set(key, value);
	}

	@Override
	public String read(String key, Watcher watcher) {
		return client.get(key);
	}

	@Override
	public Object exists(String key) {
		return client.exists(key);
	}

	@Override
	public List<String> getChildren(String key) {
		return List.copyOf(client.hkeys(key));
	}

	@Override
	public Map<String, String> getChildrenData(String key, Watcher watcher) {
		return client.hgetAll(key);
	}
}
